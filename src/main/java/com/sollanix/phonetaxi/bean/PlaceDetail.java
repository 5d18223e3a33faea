/*
 * Models one place from a place-details JSON response. The @Key fields are filled by the Google
 * HTTP client, while street number, route, locality, region, country and postal code carry no key
 * and are derived on demand from address_components. A short summary address is cut from
 * formatted_address around the locality component unless one was set explicitly, and small private
 * helpers match component types and trim the cut text. The component getters store what they find
 * back into their fields, so a setter's value is replaced whenever a matching component exists.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class PlaceDetail implements Serializable {

	private static final long serialVersionUID = 4683566576896486355L;
	@Key
	private List<PAddressComponents> address_components;
	@Key
	private String formatted_address;
	@Key
	private Geometry geometry;
	@Key
	private String icon;
	@Key
	private String id;
	@Key
	private String name;
	@Key
	private String reference;
	@Key
	private String vicinity;
	@Key
	private String formatted_phone_number;
	@Key
	private String website;
	private String street_number;
	private String route;
	private String locality;
	private String administrative_area_level_1;
	private String country;
	private String postal_code;
	
	@Key
	private List<String> types;
	@Key
	private float rating;
	@Key
	private String url;
	
	/**
	 * When set, summery_address is returned by getSummeryAddress as it is, skipping the derivation
	 * from formatted_address.
	 */
	private String summery_address;
	private Double distance;
 
	public String getFormatted_phone_number() {
		return formatted_phone_number;
	}

	public void setFormatted_phone_number(String formatted_phone_number) {
		this.formatted_phone_number = formatted_phone_number;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public List<PAddressComponents> getAddress_components() {
		return address_components;
	}

	public void setAddress_components(
			List<PAddressComponents> address_components) {
		this.address_components = address_components;
	}
	
	/******** Begin Address Components ***/
	private static final String type_street_number = "street_number";
	/**
	 * These type strings are matched exactly, and case-sensitively, against each component's types
	 * list by hasType.
	 */
	private static final String type_route = "route";
	private static final String type_locality = "locality";
	private static final String type_administrative_area_level_1= "administrative_area_level_1";
	private static final String type_country = "country";
	private static final String type_postal_code = "postal_code";
	/**************** End Address Components ************/
	
	public String getSummeryAddress()	{
		// Takes the first locality-typed component whose long name occurs in formatted_address,
		// skipping components whose name is absent. If a comma follows that name, the result is
		// the text before it with trailing commas and spaces trimmed: "aa bb, LOC, cc" gives "aa
		// bb", while a trimmed prefix with no space, as in "aa, LOC, cc", is discarded as "". If
		// no comma follows, the result is everything after the name, untrimmed, so "LOC cc" gives
		// " cc". With no locality component the result is "".
		String summeryAddress;  
		if(null!=summery_address)
			summeryAddress=summery_address;	
		else {
			summeryAddress="";
			if((null!=address_components)) {
				for (PAddressComponents bean : address_components) {
					if (hasType(bean.getTypes(), type_locality)) {
						String long_name = bean.getLong_name();
 						if (formatted_address.indexOf(long_name)==-1)
 							continue;
						if(hasCommaAfter(formatted_address, long_name)) {
 							String subAddress =formatted_address.substring(0,
 								formatted_address.indexOf(long_name));
							summeryAddress = trimLastSpaceAndComma(subAddress);
							if(summeryAddress.indexOf(" ")==-1) 
								summeryAddress="";
						} else 
							summeryAddress = formatted_address.substring(
								formatted_address.indexOf(long_name)+
								long_name.length(), formatted_address.length()); 
						break;
					}
				} 
			}
		}
		return summeryAddress;
	}
	
	private String trimLastSpaceAndComma(String subAddress)	{
		
		// Strips any run of trailing commas and spaces one character at a time, so "aa bb, ,"
		// becomes "aa bb", and an empty or all-separator string ends as "".
		while(subAddress.endsWith(",") || subAddress.endsWith(" "))
			subAddress=subAddress.substring(0,subAddress.length()-1);
		
		return subAddress;
	}

	private boolean hasCommaAfter(String wholeAddress, String locality) {
		// Cuts the text after the first occurrence of locality, trims whitespace and checks for a
		// leading comma, so "LOC , cc" counts as having a comma after it. getSummeryAddress calls
		// this only after indexOf has found the name.
		wholeAddress=wholeAddress.substring( wholeAddress.indexOf(locality) + locality.length(), wholeAddress.length());
		wholeAddress=wholeAddress.trim();
		return wholeAddress.startsWith(",");
	}

	private boolean hasType(List<String> typeList, String searchtype) {
		// Exact, case-sensitive membership test; a null or empty list gives false.
		boolean hasType=false;
		
		if (null!=typeList && typeList.size()!=0)
		{
			for (String type : typeList)
				if(type.equals(searchtype))
					{
						hasType=true;
						break;
					}
		}	 
		return hasType;
	}

	public void printAddressComponents()
	{
		// Writes each component's names and types to standard output, and prints nothing when
		// there are no components.
		if (null!=address_components)
		for (PAddressComponents bean : address_components)
		{
			System.out.println("long_name=" + bean.getLong_name());
			System.out.println("short_name=" + bean.getShort_name());
			System.out.println("types=" + bean.getTypes());
		}
	}
	 
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getVicinity() {
		return vicinity;
	}

	public void setVicinity(String vicinity) {
		this.vicinity = vicinity;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public String getIconName() {
		// For an icon starting with http, keeps the last path segment, drops "-71.png" and adds
		// the prefix googleicon_, so a path ending in /restaurant-71.png gives
		// googleicon_restaurant. Any other icon gives null.
		String iconname = null;
		if (icon.startsWith("http", 0))
			iconname  = "googleicon_"
					+ icon.split("/")[icon.split("/").length - 1]
							.replace("-71.png", "");
		return iconname;
	}

	public String getAllTypes() {
		// Joins the types with commas and drops the trailing comma, so [cafe, food] gives
		// "cafe,food" and an empty list gives "".
		StringBuffer sb = new StringBuffer();
		for (String type : types)
			sb.append(type).append(",");
		return (sb.length() > 0) ? sb.substring(0, sb.length() - 1) : "";
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getStreet_number() {
		// Scans every component and keeps the last one typed street_number, storing it in the
		// field. With no match or no components, the field keeps whatever the setter put there,
		// possibly null.
		if (null!=address_components) {
			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_street_number)) 
					street_number= bean.getLong_name();
			} 
		}
		return street_number;
	}

	public void setStreet_number(String street_number) {
		this.street_number = street_number;
	}

	public String getRoute () {
		// Runs the same scan as getStreet_number for type route; the last match wins and
		// overwrites the field.
		if (null!=address_components) {
			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_route)) 
					route= bean.getLong_name();
			}
		}
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getLocality() {
		// Runs the same scan for type locality. getSummeryAddress does its own search and takes
		// the first usable locality instead, so the two can differ when several components carry
		// that type.
		if (null!=address_components) {
			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_locality)) 
					locality= bean.getLong_name();
			} 
		}
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getAdministrative_area_level_1() {
		// Runs the same scan for type administrative_area_level_1 and stores the last match in the
		// field.
		if (null!=address_components) {
 			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_administrative_area_level_1)) 
					administrative_area_level_1= bean.getLong_name();
			} 
		}
		return administrative_area_level_1;
	}

	public void setAdministrative_area_level_1(String administrative_area_level_1) {
		this.administrative_area_level_1 = administrative_area_level_1;
	}

	public String getPostal_code() {
		// Runs the same scan for type postal_code and stores the last match in the field.
		if (null!=address_components) {
			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_postal_code)) 
					postal_code= bean.getLong_name();
			} 
		}		
		return postal_code;
	}

	public void setPostal_code(String postal_code) {
		this.postal_code = postal_code;
	}

	public String getSummery_address() {
		return summery_address;
	}

	public void setSummery_address(String summery_address) {
		this.summery_address = summery_address;
	}


	public void setDistance(Double distance) {
		this.distance=distance;
	}


	public String getCountry() {
		// Runs the same scan for type country and stores the last match in the field.
		if (null!=address_components) {
			for (PAddressComponents bean : address_components) {
				if (hasType(bean.getTypes(),type_country)) 
					country= bean.getLong_name();
			} 
		}
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
