/*
 * Turns a place name into GPlace beans using Android's Geocoder, limited to a box around a point.
 * It asks for at most five matches and converts each one that has usable address lines into a
 * name, a formatted address and a lat/lng. If the lookup throws an IOException, the error is
 * printed and an empty list is returned, so callers never get null.
 */
package com.sollanix.phonetaxi.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.sollanix.core.util.LocationUtil;
import com.sollanix.phonetaxi.bean.GPlace;
import com.sollanix.phonetaxi.bean.Geometry;
import com.sollanix.phonetaxi.bean.PlaceDetail;
import com.sollanix.phonetaxi.bean.Plocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderUtil {
	public static List<GPlace> getFromLocationName(Context context,
			String locationName, double latitude, double longitude,
			double miles) {
		List<GPlace> places = new ArrayList<GPlace>();
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		System.out.println("start....");
		try {
			double coors[] = LocationUtil.squareCoordinate(latitude, longitude, miles);
			// Geocoder reads the four bounds as lower-left latitude, lower-left longitude,
			// upper-right latitude and upper-right longitude, so squareCoordinate must return them
			// in that order.
			List<Address> list_addr = geocoder.getFromLocationName(locationName, 5,
					coors[0], coors[1], coors[2], coors[3]);
			if (list_addr != null && list_addr.size() > 0) {
				for (Address addr : list_addr) {
					GPlace place = new GPlace();
					int maxLine = addr.getMaxAddressLineIndex();
					int i = 1;
					String formatted_address = "";
					while (i < Math.min(maxLine, 4)) {
						formatted_address += addr.getAddressLine(i);
						i++;
					}
					if (formatted_address.length() > 0) {
						PlaceDetail placeDetail = new PlaceDetail();
						placeDetail.setFormatted_address(formatted_address);
						place.setPlaceDetail(placeDetail);
						Geometry geometry = new Geometry();
						Plocation ploc = new Plocation();
						ploc.setLat(addr.getLatitude());
						ploc.setLng(addr.getLongitude());
						geometry.setLocation(ploc);
						place.setGeometry(geometry);
						place.setName(addr.getAddressLine(1));
						places.add(place);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("end....");
		return places;
	}
}
