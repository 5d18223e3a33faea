/*
 * Sends HTTP requests to the taxi web service and to an in-car box, and turns the JSON replies
 * into TaxiEntity objects by reflection. The performWEBSERVICE variants build an https URL from
 * the server stored in Preferences and add query arguments plus token and compid. They send a GET
 * through the Google HTTP client and decode the body into a RequestResult. parseEntity, parseValue
 * and the list helpers map each JSON key onto a field or setter of the same name. The main path
 * keeps its URL parts and the request in static fields, so those methods are synchronized on the
 * class and set the base URL, function path, request and arguments in that order.
 */
package com.sollanix.phonetaxi.util;

import android.content.Context;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.communication.TaxiEntity;
import com.sollanix.phonetaxi.preferences.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HttpClientUtil {
	 /**
	  * Service path appended to the home URL when performWEBSERVICE gets a null webservicename,
	  * and always used by getJSONFromUrl.
	  */
	 private static final String defaultWebservicename = "driver/webservice_driver_android";

	private static HttpRequestFactory httpRequestFactory;
	// the request being built and sent: its methods are synchronized (the TaxiBoxx calls build their own)
	private static HttpRequest request = null;
	/**
	 * Home URL plus service path, written by performWEBSERVICE and getJSONFromUrl and read by
	 * addFunctionID, so it holds whatever the last of those calls set.
	 */
	private static String WEBSERVICE_URL = "";
	/**
	 * Full request URL built by addFunctionID, for example WEBSERVICE_URL + "/login?" for the
	 * function "login".
	 */
	private static String CombinedWEBSERVICE_URL = "";
	static InputStream is = null;
	static String jsonresponse = "";


	public static String getRemoteAudioPath(Context context){
		String webserviceIP = Preferences.getServer(context);
        String WEBSERVICE_URL_HOME = "https://" + webserviceIP +"/taxiapp/trunk/index.php/";
        String WEBSERVICE_URL = WEBSERVICE_URL_HOME.substring(0,WEBSERVICE_URL_HOME.indexOf("/taxiapp"))+"/xmppfiles/";
		return WEBSERVICE_URL;
	}
	
	/**
	 * Every request from this factory gets an application-name header and a Jackson JSON parser
	 * registered for the text/html content type, so parseAs can decode replies the server labels
	 * as HTML.
	 */
	public static HttpRequestFactory createRequestFactory(
			final HttpTransport transport) {
		return transport.createRequestFactory(new HttpRequestInitializer() {
			public void initialize(HttpRequest request) {
				GoogleHeaders headers = new GoogleHeaders();
				headers.setApplicationName("WEBSERVICE");
				request.setHeaders(headers);
				JsonHttpParser parser = new JsonHttpParser(new JacksonFactory());
				parser.contentType = "text/html";//important!
				request.addParser(parser);
			}
		});
	}

	/**
	 * Needs WEBSERVICE_URL to be set first; the trailing "?" leaves an empty query that addArgs
	 * and the token/compid puts fill in.
	 */
	private static void addFunctionID(String url) {
		CombinedWEBSERVICE_URL = WEBSERVICE_URL + "/" + url + "?";

	}

	/**
	 * Writes into the static request, so it must run after that request is built; null keys are
	 * skipped, and each other key is added as its string form with its value unchanged.
	 */
	private static void addArgs(Map urlargs) {
		request.getUrl().clear();
		for (Object key : urlargs.keySet()) {
			if (null != key) {
				Object value = urlargs.get(key);
				request.getUrl().put(String.valueOf(key), value);
			}
		}
	}

	/**
	 * Needs a no-argument constructor; if instantiation fails the exception is swallowed and null
	 * is returned.
	 */
	private static TaxiEntity createNewEntity(Class<?> sClass) {
		TaxiEntity entity = null;
		try {
			entity = (TaxiEntity) sClass.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return entity;
	}

	/**
	 * Returns null, not an empty array, for an object with no keys; parseEntity treats that as
	 * nothing to set.
	 */
	private static String[] getFieldNames(JSONObject object) {
		String[] jArray;
		int tLength = object.length();
		if (tLength == 0) {
			jArray = null;
		} else {
			@SuppressWarnings("rawtypes")
			Iterator keys = object.keys();
			jArray = new String[tLength];
			int i = 0;
			while (keys.hasNext()) {
				jArray[i] = (String) keys.next();
				i++;
			}
		}
		return jArray;
	}

	private static Class<?> getFieldClass(Class<?> eClass, String name) {
		Field field = getField(eClass, name);
		return field != null ? field.getType() : null;
	}

	/**
	 * Looks in the class itself, then walks up the superclasses, and stops with null once the next
	 * superclass is Object; the field found is made accessible so private fields can be set.
	 */
	private static Field getField(Class<?> eClass, String name) {
		Field field = null;
		try {
			field = eClass.getDeclaredField(name);
			field.setAccessible(true);
		} catch (SecurityException e) {
			field = null;
		} catch (NoSuchFieldException e) {
			Class<?> superClass = eClass.getSuperclass();
			if (superClass.equals(Object.class)) {
				field = null;
			} else {
				field = getField(superClass, name);
			}
		}
		return field;
	}

	/**
	 * Matches on name only, so the first declared method called, for example, setDriver_id for key
	 * "driver_id" is returned whatever its parameters; the subclass's own methods come before
	 * inherited ones.
	 */
	private static Method getSetterMethod(Class<?> eClass, String name) {
		Method result = null;
		String methodName = "set" + Character.toUpperCase(name.charAt(0))
				+ name.substring(1);
		List<Method> methods = getMethods(eClass);
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				result = method;
				break;
			}
		}
		return result;
	}

	/**
	 * Collects declared methods of the class followed by each superclass's, stopping before
	 * Object.
	 */
	private static List<Method> getMethods(Class<?> eClass) {
		List<Method> result = new ArrayList<Method>(Arrays.asList(eClass
				.getDeclaredMethods()));
		if (!eClass.getSuperclass().equals(Object.class)) {
			result.addAll(getMethods(eClass.getSuperclass()));
		}
		return result;
	}

	/**
	 * For each JSON key, a field of that name is set directly; failing that, a one-argument setter
	 * is invoked with the value parsed to its parameter type. A key with neither throws only when
	 * ignoreIfFieldIsMissing is false. A setter found with any other number of parameters throws
	 * in every case.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static TaxiEntity parseEntity(Class<?> eClass, JSONObject object,
			boolean ignoreIfFieldIsMissing) throws Exception {
		TaxiEntity result = createNewEntity(eClass);
		String[] fields = getFieldNames(object);
		if (fields != null) {
			for (String field : fields) {
				Class fClass = getFieldClass(result.getClass(), field);
				if (fClass == null) {
					Method m = getSetterMethod(result.getClass(), field);
					if (m == null) {
						if (!ignoreIfFieldIsMissing) {
							throw new Exception("Could not find field "
									+ field + " from "
									+ result.getClass().getName() + " class");
						}
					} else {
						Class[] args = m.getParameterTypes();
						if (args.length == 1) {
							fClass = args[0];
							try {
								m.setAccessible(true);
								m.invoke(result, parseValue(fClass, object, field, ignoreIfFieldIsMissing));
							} catch (JSONException e) {
								throw new Exception(e);
							} catch (IllegalArgumentException e) {
								throw new Exception(e);
							} catch (IllegalAccessException e) {
								throw new Exception(e);
							} catch (InvocationTargetException e) {
								throw new Exception(e);
							}
						} else {
							throw new Exception("Could not find field "
									+ field + " from "
									+ result.getClass().getName() + " class");
						}
					}
				} else {
					try {
						setEntityFieldValue(result, field, parseValue(fClass,
								object, field, ignoreIfFieldIsMissing));
					} catch (JSONException e) {
						throw new Exception(e);
					}
				}
			}
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void setEntityFieldValue(TaxiEntity entity, String name,
			Object value) throws Exception {
		try {
			Class fClass = entity.getClass();
			Field field = getField(fClass, name);
			field.setAccessible(true);
			field.set(entity, value);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Only interfaces listed directly on the class or on one of its superclasses count; the search
	 * climbs superclasses until Object.
	 */
	private static boolean isTaxiEntity(Class<?> eClass) {
		boolean result = false;
		Class<?>[] superInterfaces = eClass.getInterfaces();
		for (Class<?> c : superInterfaces) {
			if (c.equals(TaxiEntity.class)) {
				result = true;
				break;
			}
		}
		if (!result) {
			Class<?> superclass = eClass.getSuperclass();
			if (superclass != null && !superclass.equals(Object.class)) {
				result = isTaxiEntity(superclass);
			}
		}
		return result;
	}

	/**
	 * Supports the boxed types String, Integer, Long, Double and Boolean and TaxiEntity types,
	 * plus arrays of them; any other type, primitives included, throws. Nested entities recurse
	 * into parseEntity with the same ignore flag.
	 */
	@SuppressWarnings("unchecked")
	private static Object parseValue(Class fClass, JSONObject object,
			String field, boolean ignoreMissing) throws JSONException,
			Exception {
		Object fieldValue = null;
		if (fClass.isArray()) {
			JSONArray jArray = object.getJSONArray(field);
			Class bClass = fClass.getComponentType();
			// The array is created with the real component type, so an Integer[] field receives an
			// Integer[], not an Object[].
			fieldValue = (Object[]) Array.newInstance(bClass, jArray.length());
			for (int i = 0, tArray = jArray.length(); i < tArray; i++) {
				if (bClass.equals(String.class)) {
					((Object[]) fieldValue)[i] = jArray.getString(i);
				} else if (bClass.equals(Integer.class)) {
					((Object[]) fieldValue)[i] = jArray.getInt(i);
				} else if (bClass.equals(Long.class)) {
					((Object[]) fieldValue)[i] = jArray.getLong(i);
				} else if (bClass.equals(Double.class)) {
					((Object[]) fieldValue)[i] = jArray.getDouble(i);
				} else if (bClass.equals(Boolean.class)) {
					((Object[]) fieldValue)[i] = jArray.getBoolean(i);
				} else if (isTaxiEntity(bClass)) {
					((Object[]) fieldValue)[i] = parseEntity(bClass, jArray.getJSONObject(i),ignoreMissing);
				} else {
					throw new Exception("Unknown array type: " + bClass);
				}
			}
		} else {
			if (fClass.equals(String.class)) {
				fieldValue = object.getString(field);
			} else if (fClass.equals(Integer.class)) {
				fieldValue = object.getInt(field);
			} else if (fClass.equals(Long.class)) {
				fieldValue = object.getLong(field);
			} else if (fClass.equals(Double.class)) {
				fieldValue = object.getDouble(field);
			} else if (fClass.equals(Boolean.class)) {
				fieldValue = object.getBoolean(field);
			} else if (isTaxiEntity(fClass)) {
				fieldValue = parseEntity(fClass, object.getJSONObject(field),ignoreMissing);
			} else if (fClass.equals(Integer.class)) {
				fieldValue = object.getInt(field);
			} else {
				throw new Exception("Unknown type: " + fClass);
			}
		}
		return fieldValue;
	}

	/**
	 * The result array has eClass as its component type, so eClass must implement TaxiEntity for
	 * the cast to succeed; any element that is not a JSON object raises a JSONException, rethrown
	 * wrapped.
	 */
	public static TaxiEntity[] parseEntitiesArray(Class<?> eClass,
			JSONArray array,boolean ignoreMissing) throws Exception {
		TaxiEntity[] taxiEntities = (TaxiEntity[]) Array.newInstance(eClass,
				array.length());
		for (int i = 0, aLength = array.length(); i < aLength; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				taxiEntities[i] = parseEntity(eClass, object,ignoreMissing);
			} catch (JSONException e) {
				throw new Exception(e);
			}
		}
		return taxiEntities;
	}

	public static List<TaxiEntity> parseEntitiesList(Class<?> eClass,
			JSONArray array,boolean ignoreMissing) throws Exception {
		List<TaxiEntity> taxiEntities = new ArrayList<TaxiEntity>();
		for (int i = 0, aLength = array.length(); i < aLength; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				taxiEntities.add(parseEntity(eClass, object,ignoreMissing));
			} catch (JSONException e) {
				throw new Exception(e);
			}
		}
		return taxiEntities;
	}
/*
 * @responseSwithData  With Success response ,return Data or not
 * 
 * */	
	public static <T> RequestResult<T> performWEBSERVICEOneRow(String url, Map<?, ?> args,Class<?> clazz,Context context ) {
		return performWEBSERVICE(url,args, clazz,false,null,false,false,context,false,null,false);	
	}
	
	/**
	 * Sets isGoogleObject, so a reply without a "response" key is fetched again and parsed by the
	 * Google client into clazz.
	 */
	public static <T> RequestResult<T> performWEBSERVICEWithGoogleObject(String url, Map<?, ?> args,Class<?> clazz,Context context ) {
		return performWEBSERVICE(url,args, clazz,false,null,false,false,context,true,null,false);
	}
		
	/**
	 * Same as the one-row call, but on SUCCESS or ACCEPTED the whole reply is parsed into clazz.
	 */
	public static <T> RequestResult<T> performWEBSERVICEOneRowResponseSwithData(String url, Map<?, ?> args,Class<?> clazz,Context context ) {
		return performWEBSERVICE(url,args, clazz,false,null,false,true,context,false,null,false);		
	}
	
	/*  
	 * errorname when return error with reasons ,the name of error give the error desc
	 * */
	public static <T> RequestResult<T> performWEBSERVICEOneRowResponseSwithDataAndErrorname(String url, Map<?, ?> args,Class<?> clazz,Context context,String errorname) {
		return performWEBSERVICE(url,args, clazz,false,null,false,true,context,false,errorname,false);		
	}
	/**
	 * Sets isArray with no arrayName, so a single object reply is wrapped into a one-element list.
	 */
	public static <T> RequestResult<T> performWEBSERVICEMulti(String url, Map<?, ?> args,Class<?> clazz,Context context ) {
		return performWEBSERVICE(url,args, clazz,true,null,false,false,context,false,null,false);		
	}	
	
	public static <T> RequestResult<T> performWEBSERVICE(String url, Map<?, ?> args,Class<?> clazz,Boolean isArray,String arrayName,boolean hastoken,Context context,String errorname,boolean isStringValue) {
		return performWEBSERVICE(url,args, clazz,isArray,arrayName,hastoken,false,context,false,errorname,isStringValue);
	}
/*	  
	 * errorname when return error with reasons on server side,the name of error give the error desc.
	 * 
	 * */
	public static <T> RequestResult<T> performWEBSERVICE(String url, Map<?, ?> args,Class<?> clazz,Boolean isArray,String arrayName,boolean hastoken,boolean responseSwithData,Context context,boolean isGoogleObject,String errorname,boolean isStringValue) {
		return performWEBSERVICE(null,url, args, clazz, isArray, arrayName,
				hastoken, responseSwithData, context, isGoogleObject, errorname,
				isStringValue);
	}

	/**
	 * Failures before a body arrives give RequestResult("Can't connect to server!"), and any later
	 * parse failure gives RequestResult("JSON_ERROR"). ignoreIfFieldIsMissing is fixed to true, so
	 * unknown keys in the reply are skipped.
	 */
	public static synchronized <T> RequestResult<T> performWEBSERVICE(String webservicename,String url, Map<?, ?> args,Class<?> clazz,Boolean isArray,String arrayName,boolean hastoken,boolean responseSwithData,Context context,boolean isGoogleObject,String errorname,boolean isStringValue) {
		HttpTransport transport = new NetHttpTransport();
		httpRequestFactory = createRequestFactory(transport);
		boolean ignoreIfFieldIsMissing = true;
		String webserviceIP = Preferences.getServer(context);
        final String WEBSERVICE_URL_HOME = "https://" + webserviceIP +"/taxiapp/trunk/index.php/";
		 
		Object requestResult = null;
		String locationsJSONString;
		try {
			if(webservicename!=null){
				// url can be: vehicle/webservice_vehicle_android
				WEBSERVICE_URL = WEBSERVICE_URL_HOME + webservicename;
			}else{
				WEBSERVICE_URL = WEBSERVICE_URL_HOME + defaultWebservicename;
			}
			
			addFunctionID(url);
			request = httpRequestFactory
					.buildGetRequest(new GenericUrl(CombinedWEBSERVICE_URL));
			// Connect timeout of 10 seconds.
			request.setConnectTimeout(10 * 1000);
			if (args != null)  {
				addArgs(args);
			}	
			// Token and compid come from Preferences unless the caller passed a non-null value
			// under the same key.
			if(args == null || args.get("token")==null){
				request.getUrl().put("token", Preferences.getToken(context));
			}
			if(args == null || args.get("compid")==null){
				request.getUrl().put("compid", Preferences.getCompid(context));
			}
			// the query holds the token, so only the base url is printed
			System.out.println(CombinedWEBSERVICE_URL);
			
			locationsJSONString = request.execute().parseAsString()
					.trim();
			System.out.println(locationsJSONString);
		} catch (Exception e) {
			e.printStackTrace();
			requestResult = new RequestResult("Can't connect to server!");
			return (RequestResult<T>) requestResult;
		}
		try {
			// A top-level JSON array is always decoded as a list of clazz, whatever the flags say.
			if (locationsJSONString.startsWith("[")) {
				JSONArray ja = new JSONArray(locationsJSONString);
				requestResult = new RequestResult(parseEntitiesList(clazz,ja,ignoreIfFieldIsMissing));
			} else {
				JSONObject jo = new JSONObject(locationsJSONString);
				String response = "";
				boolean hasResponse = true;
				try {
					// A "response" value that is not a string throws ClassCastException, which the
					// outer catch turns into JSON_ERROR.
					response = (String) jo.get("response");
				}
				catch (JSONException e){
					hasResponse = false;
				}
				if(!hasResponse){  // no "response" field
					if (isGoogleObject) {
						// Performs the request a second time and lets the Google client parse that
						// new body into clazz.
						requestResult = new RequestResult(request.execute().parseAs(clazz));
					}else if(isArray){
						if(arrayName==null){
							// Wrapping the object in brackets turns {..} into [{..}], giving a
							// one-element list.
							JSONArray ja = new JSONArray("[" + locationsJSONString +"]");
							requestResult = new RequestResult(parseEntitiesList(clazz,ja,ignoreIfFieldIsMissing));	
								
						}else{
							// The member is re-serialized and parsed as an array, so it must be a
							// JSON array or the result is JSON_ERROR.
							JSONArray ja = new JSONArray(new JSONObject(locationsJSONString).get(arrayName).toString());
							requestResult = new RequestResult(parseEntitiesList(clazz,ja,ignoreIfFieldIsMissing));
						}
					}else{
						if(arrayName==null){
							jo = new JSONObject(locationsJSONString);
							requestResult = new RequestResult(parseEntity(clazz,jo,ignoreIfFieldIsMissing));								
						}else{
							if(!isStringValue){
								jo = new JSONObject(new JSONObject(locationsJSONString).get(arrayName).toString());
								requestResult = new RequestResult(parseEntity(clazz,jo,ignoreIfFieldIsMissing));
							}else{    //StringValue
								jo = new JSONObject(locationsJSONString);
								// Concatenating with "" turns any member into text, for example a
								// number 5 into "5".
								requestResult = new RequestResult(jo.get(arrayName)+"");
							}
						}								
					}																				
				}					
				else {  // Json.put("response",...)
					// Both SUCCESS and ACCEPTED take the success path; every other response text
					// is treated as an error.
					if (response.equals("SUCCESS")
							|| response.equals("ACCEPTED")) {     //success  
						if(arrayName==null){									// the server answers either SUCCESS or ACCEPTED on success
							if(responseSwithData){
								JSONObject jo1 = new JSONObject(
										locationsJSONString);
								// The whole reply, "response" key included, is mapped onto clazz;
								// keys without a matching field are skipped.
								requestResult = new RequestResult(parseEntity(clazz,jo1,ignoreIfFieldIsMissing));			
							}else{
								requestResult = new RequestResult();
							}
						}else{
							jo = new JSONObject(
									locationsJSONString);
							// The raw member value is stored unparsed, whether it is an object, an
							// array or a scalar.
							requestResult = new RequestResult(jo.get(arrayName));
							if(hastoken){
								try{
									((RequestResult) requestResult).setToken(jo.getString("token"));
								}catch (Exception e){
									e.printStackTrace();			
								}
							}
						}
					} else {    //    error  
						if(errorname==null){
							requestResult = new RequestResult(response);								
						}else{
							try{
								jo = new JSONObject(locationsJSONString);
								// The text under errorname replaces the response code; if that key
								// is absent or not a string, the response code is used.
								requestResult = new RequestResult((String)jo.get(errorname));
							}catch(Exception e){
								requestResult = new RequestResult(response);	 
							}
						}							
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			requestResult = new RequestResult("JSON_ERROR");
		}
		return (RequestResult<T>) requestResult;
	}
	
	
	/*
	 * Sends the arguments to the xmpp bridge servlet with GET, ignoring the answer
	 */
	public static synchronized void performWEBSERVICEForJavaWithOutReturn(Map<?, ?> args, Context context) {
		String webserviceIP = Preferences.getServer(context);
		final String WEBSERVICE_JAVA_URL = "http://" + webserviceIP	+ ":8080/xmppbridge/servlet/XmppServlet?";
		try {
			 HttpTransport transport = new NetHttpTransport();
			 httpRequestFactory = createRequestFactory(transport);			
			 request = httpRequestFactory.buildGetRequest(new GenericUrl(WEBSERVICE_JAVA_URL));
			 request.setConnectTimeout(10 * 1000);		
			 if (args != null) {
				addArgs(args);
			 }	 
			 System.out.println(request.getUrl());
			 String locationsJSONString = request.execute().parseAsString().trim();
			 System.out.println(locationsJSONString);
		} catch (Exception e) {
			 e.printStackTrace();		
		}
	}
	/*
	 * @GET  this just called in by Taxiboxx to get return flag
	 * @return String
	 */
	public static String performWEBSERVICEForTaxiboxx_getflag(Context context) {
		Preferences.getServer(context);
		// Talks to the box at the address from Preferences rather than to the web service.
		final String WEBSERVICE_URL = "http://" + Preferences.getTaxiboxxIP(context) + "/cgi-bin/getflag.sh";		
		String stat = "-1";
		try {
			 HttpTransport transport = new NetHttpTransport();
			 httpRequestFactory = createRequestFactory(transport);
			 HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(WEBSERVICE_URL));
			 request.setConnectTimeout(10 * 1000);		
			 System.out.println(request.getUrl());
			 String locationsJSONString = request.execute().parseAsString().trim();
			 System.out.println(locationsJSONString);
			 JSONObject jo = new JSONObject(locationsJSONString);
			 // Returns the "stat" member as text; "-1" means the request or parsing failed or the
			 // member was missing.
			 stat = jo.get("stat").toString();
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return stat ;
	}
	/*
	 * @GET  this just called in by Taxiboxx to get its MAC address
	 */
	public static String performWEBSERVICEForTaxiboxx_getid(Context context) {
		Preferences.getServer(context);
		final String WEBSERVICE_URL = "http://" + Preferences.getTaxiboxxIP(context) + "/cgi-bin/getid.sh";		
		String mac = "";
		try {
			 HttpTransport transport = new NetHttpTransport();
			 httpRequestFactory = createRequestFactory(transport);
			 HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(WEBSERVICE_URL));
			 request.setConnectTimeout(10 * 1000);			 
			 System.out.println(request.getUrl());
			 String locationsJSONString = request.execute().parseAsString().trim();
			 System.out.println(locationsJSONString);
			 JSONObject jo = new JSONObject(locationsJSONString);
			 String id = jo.get("MAC").toString();
			 // Inserts a colon after every two characters, so "aabbccddeeff" becomes
			 // "aa:bb:cc:dd:ee:ff"; an id shorter than 12 characters throws, and the caught
			 // exception leaves the result "".
			 mac = id.substring(0, 2) + ":" + id.substring(2, 4) + ":" + id.substring(4, 6) + ":" + id.substring(6, 8) + ":" + id.substring(8, 10) + ":" + id.substring(10, 12) ;
		} catch (Exception e) {
			 e.printStackTrace();
	 	}
		return mac;
	 }
	
	//==========Below private method function==========================================
	private static void changeStr() {
		// Encodes spaces only, so "a b" becomes "a%20b"; other characters are left as they are.
		CombinedWEBSERVICE_URL = CombinedWEBSERVICE_URL.replace(" ", "%20");
	}
	
	/**
	 * Lines are joined with no separator, so "a\nb" reads as "ab"; on a read error the text
	 * gathered so far is returned.
	 */
	private static String getStringFromHttp(HttpEntity e) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader bfReader = new BufferedReader(
					new InputStreamReader(e.getContent()));;
			String temp = null;

			while ((temp = bfReader.readLine()) != null) {
				sb.append(temp);
			}
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Always uses the default service path and returns the raw trimmed body. The token from
	 * Preferences is put last, so it replaces any token in args. On failure the exception's text
	 * is returned instead of JSON, so callers cannot tell the two apart by type.
	 */
	public static synchronized String getJSONFromUrl(String url, Map<?, ?> args,Context context) {
		HttpTransport transport = new NetHttpTransport();
		httpRequestFactory = createRequestFactory(transport);
		String locationsJSONString = "";
		String webserviceIP = Preferences.getServer(context);
        final String WEBSERVICE_URL_HOME = "https://" + webserviceIP +"/taxiapp/trunk/index.php/";
		try {
			WEBSERVICE_URL = WEBSERVICE_URL_HOME + defaultWebservicename;
			addFunctionID(url);
			request = httpRequestFactory
					.buildGetRequest(new GenericUrl(CombinedWEBSERVICE_URL));
			request.setConnectTimeout(10 * 1000);			
			if (args != null) {
				addArgs(args);
			}
			if(args == null || args.get("compid")==null){
				request.getUrl().put("compid", Preferences.getCompid(context));
			}
			
			// the query may hold the token, so only the base url is printed
			System.out.println(CombinedWEBSERVICE_URL);
			request.getUrl().put("token", Preferences.getToken(context));
			System.out.println(CombinedWEBSERVICE_URL);
			locationsJSONString = request.execute().parseAsString().trim();
			System.out.println(locationsJSONString);
		} catch (Exception e) {
			e.printStackTrace();
			locationsJSONString = e.toString();
		}
		return locationsJSONString;
	}

	/**
	 * Does not set WEBSERVICE_URL itself, so the URL is built on whatever base the last
	 * performWEBSERVICE or getJSONFromUrl call left, or on "" before any such call. A null args
	 * map throws, and the catch only prints it.
	 */
	public static synchronized <T> RequestResult<T> performWEBSERVICEWithDefaultHttpClient(String url,
			Map<?, ?> args, Class<?> clazz) {
		RequestResult<T> requestResult = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			addFunctionID(url);
			GenericUrl posturl = new GenericUrl(CombinedWEBSERVICE_URL);
			for (Object key : args.keySet()) {
				posturl.put(String.valueOf(key), args.get(key));
			}
			System.out.println(CombinedWEBSERVICE_URL);
			// Starting and ending an object with nothing in between yields the string "{}".
			JSONStringer js = new JSONStringer();
			js.object();
			js.endObject();
			String jr = js.toString();
			System.out.println(jr);
			StringEntity se = new StringEntity(jr);
			HttpPost httpost = new HttpPost(posturl.build());
			HttpResponse response = client.execute(httpost);
			String locationsJSONString = getStringFromHttp(response.getEntity());
			System.out.println("locationsJSONString="+locationsJSONString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestResult;
	}
}
