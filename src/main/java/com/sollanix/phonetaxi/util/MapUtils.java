/*
 * Queries Google web services over HTTP and maps their JSON replies onto bean classes: reverse
 * geocoding of a point, address search inside a square around a map centre, nearby place search
 * and place details. The constructor builds three GET requests once, from a factory that adds
 * Google headers and a Jackson parser. Each query method reuses one of these requests and clears
 * its URL parameters before putting in new ones. Place search reads the point stored by
 * setLatAndLng, and each place found is handed this instance before its detail is loaded.
 */
package com.sollanix.phonetaxi.util;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sollanix.core.util.LocationUtil;
import com.sollanix.phonetaxi.bean.GPlace;
import com.sollanix.phonetaxi.bean.GeocodeAPIBase;
import com.sollanix.phonetaxi.bean.PlaceDetail;
import com.sollanix.phonetaxi.bean.PlaceDetailBase;
import com.sollanix.phonetaxi.bean.PlacesList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;

public class MapUtils {

	/**
	 * Sent as the key parameter by place search and detail calls only; the geocode calls send no
	 * key.
	 */
	private static final String API_KEY = "YOUR_API_KEY";

	private static final String GEOCODE_URL = "http://maps.google.com/maps/api/geocode/json?";
	private static final String PLACES_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/search/json?";
	private static final String PLACES_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?";

	/**
	 * When true, each query prints the raw reply and parses nothing, so the geocode and detail
	 * methods return null and place search returns an empty list.
	 */
	private boolean PRINT_AS_STRING = false;

	/**
	 * Centre read by performSearch; it stays 0,0 until setLatAndLng is called.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private int radius = 500;

	/**
	 * Built once and reused by every call, so each URL keeps whatever parameters the last call put
	 * in until it is cleared.
	 */
	private HttpRequest geocodeRequest = null;
	private HttpRequest request = null;
	private HttpRequest detailRequest = null;

	public MapUtils() {
		HttpTransport httpTransport = new ApacheHttpTransport();
		HttpRequestFactory httpRequestFactory = createRequestFactory(httpTransport);

		try {

			this.geocodeRequest = httpRequestFactory
					.buildGetRequest(new GenericUrl(GEOCODE_URL));

			this.request = httpRequestFactory
					.buildGetRequest(new GenericUrl(PLACES_SEARCH_URL));

			this.detailRequest = httpRequestFactory
					.buildGetRequest(new GenericUrl(PLACES_DETAILS_URL));

		} catch (IOException e) {
			// If building a request fails, the error is only printed and the matching field stays
			// null.
			e.printStackTrace();
		}
	}

	/**
	 * 执行GEO码
	 */
	public GeocodeAPIBase performGEOcode(double latitude, double longitude)
			throws Exception {
		GeocodeAPIBase ba = null;
		try {

			System.out.println("Perform GEOcode....");
			System.out.println("-------------------");
			// Clearing drops parameters such as address and bounds left by performGEOcodeSearch,
			// which share this request and would otherwise be sent with the reverse lookup.
			geocodeRequest.getUrl().clear();

			geocodeRequest.getUrl().put("latlng",
					latitude + "," + longitude);

			// Joins the default locale's language and country, for example "zh" and "CN" give
			// "zh_CN"; with no country the value is just "zh".
			String language = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			if (country != null && country.length() > 0) {
				language = language + "_" + country;
			}

			System.out.println("language = " + language);

			if (language != null && language.length() > 0) {
				geocodeRequest.getUrl().put("language", language);
			}

			geocodeRequest.getUrl().put("sensor", "false");

			System.out.println("geocodeRequest=" + geocodeRequest.getUrl());

			if (PRINT_AS_STRING) {

				System.out.println(geocodeRequest.execute().parseAsString());

			} else {

				// parseAs relies on the JSON parser added in createRequestFactory; the status is
				// printed, but the result is returned whatever it is.
				ba = geocodeRequest.execute().parseAs(GeocodeAPIBase.class);

				System.out.println("STATUS = " + ba.status);
				if ("OK".equals(ba.status)) {

				}
			}
			return ba;
		}catch (Exception e) {
			e.printStackTrace();
            throw e;
		} 
	}

	/**
	 * 执行GEO码部分名称搜索
	 */
	public GeocodeAPIBase performGEOcodeSearch(double mapCenterLatitude,
			double mapCenterLongititude, double extentOfnortheast,
			String placeName) throws Exception {

		GeocodeAPIBase ba = null;

        try{

		System.out.println("Perform GEOcode Search....");
		System.out.println("-------------------");

		// The four returned numbers are sent in order as "b0,b1|b2,b3" in the bounds parameter.
		double[] bounds = LocationUtil.squareCoordinate(mapCenterLatitude,
				mapCenterLongititude, extentOfnortheast);

		// Cleared for the same reason as in performGEOcode, since both methods share
		// geocodeRequest.
		geocodeRequest.getUrl().clear();

		geocodeRequest.getUrl().put("address", placeName);

		geocodeRequest.getUrl().put(
				"bounds",
				bounds[0] + "," + bounds[1] + "|" + bounds[2] + ","
						+ bounds[3]);

		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country != null && country.length() > 0) {
			language = language + "_" + country;
		}

		System.out.println("language = " + language);

		if (language != null && language.length() > 0) {
			geocodeRequest.getUrl().put("language", language);
		}

		geocodeRequest.getUrl().put("sensor", "false");

		System.out.println("geocodeRequest=" + geocodeRequest.getUrl());

		if (PRINT_AS_STRING) {

			System.out.println(geocodeRequest.execute().parseAsString());

		} else {

			ba = geocodeRequest.execute().parseAs(GeocodeAPIBase.class);

			System.out.println("STATUS = " + ba.status);
			if ("OK".equals(ba.status)) {

			}
		}
        }  catch (Exception e) {
	        e.printStackTrace();
	        throw e;
        }
		return ba;
	}

	public HttpRequestFactory createRequestFactory(
			final HttpTransport transport) {
		// Every request built from this factory gets these headers and the Jackson parser, which
		// is what lets the query methods call parseAs on their responses.
		return transport.createRequestFactory(new HttpRequestInitializer() {
			public void initialize(HttpRequest request) {
				GoogleHeaders headers = new GoogleHeaders();
				headers.setApplicationName("Google-Places-API");
				request.setHeaders(headers);
				JsonHttpParser parser = new JsonHttpParser(new JacksonFactory());
				request.addParser(parser);
			}
		});
	}

	public void setLatAndLng(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;

	}

	public List<GPlace> performSearch() {

		return performSearch(null, null);
	}

	public List<GPlace> performSearch(String name) {

		return performSearch(name, null);
	}

	public List<GPlace> performSearch(String name, String types) {

		// Uses the field radius and a limit of 0, which keeps every result.
		return performSearch(name, types, radius, 0);
	}

	/**
	 * 执行搜索
	 */
	public List<GPlace> performSearch(String name, String types, int radius,
			int limit) {
		
		List<GPlace> placeList = new ArrayList<GPlace>();
		try {

			System.out.println("Perform Search ....");
			System.out.println("name=" + name + ",types=" + types + ",radius="
					+ radius);
			System.out.println("-------------------");

			request.getUrl().clear();

			request.getUrl().put("key", API_KEY);

			request.getUrl().put("location", latitude + "," + longitude);
			request.getUrl().put("radius", radius);
			
			request.getUrl().put("sensor", "false");

			// Only the language code is sent here, for example "zh" without the country.
			String languagecode = Locale.getDefault().getLanguage();

			request.getUrl().put("language", languagecode);

			// An empty name is skipped like null, while types is sent whenever it is not null.
			if (name != null && !name.equals("")) {
				request.getUrl().put("name", name);
			}

			if (types != null) {
				request.getUrl().put("types", types);
			}

			System.out.println(request);

			if (PRINT_AS_STRING) {
				System.out.println(request.execute().parseAsString());
			} else {
				PlacesList places = request.execute()
						.parseAs(PlacesList.class);
				
				System.out.println("STATUS = " + places.status);
				// i counts the places already added. With limit 3 the loop returns once i reaches
				// 3, so at most three places are kept; a limit of 0 never stops it.
				int i = 0;
				for (GPlace place : places.results) {
					
					if (limit != 0 && limit == i) {
						return placeList;
					}

					// The place gets this instance before setPlaceDetail() runs on it, and its
					// detail is then read for printing.
					place.setMapUtils(this);
					place.setPlaceDetail();
					System.out.println(place.getName());
					System.out.println(place.getPlaceDetail()
							.getFormatted_address());
					System.out.println("place.getPlaceDetail().getUrl():"
							+ place.getPlaceDetail().getUrl());
					placeList.add(place);
					i++;
				}
			}

		} catch (Exception e) {
			// Any failure, even one partway through the loop, is printed and swallowed, and the
			// caller gets the places added so far, possibly none.
			e.printStackTrace();
		}
		return placeList;
	}

	/**
	 * 地点的详细描述
	 */
	public PlaceDetail performDetails(String reference) {

		PlaceDetail pp = null;
		try {

			System.out.println("Perform Place Detail....");
			System.out.println("-------------------");

			detailRequest.getUrl().clear();

			detailRequest.getUrl().put("key", API_KEY);
			detailRequest.getUrl().put("reference", reference);
			detailRequest.getUrl().put("sensor", "false");

			if (PRINT_AS_STRING) {

				System.out.println(detailRequest.execute().parseAsString());

			} else {

				PlaceDetailBase pl = detailRequest.execute().parseAs(
						PlaceDetailBase.class);

				// Only the inner result is returned; on any failure, or with PRINT_AS_STRING set,
				// the method returns null.
				pp = pl.result;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return pp;
	}

	/**
	 * Reads the content line by line and joins the lines with no separator, so line breaks are
	 * lost. A read error ends the loop and returns what was read so far.
	 */
	private static String getStringFromHttp(HttpEntity entity) {
		StringBuffer sb = new StringBuffer();
		try {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			String temp;
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		return sb.toString();
	}
}
