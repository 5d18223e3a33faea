/*
 * Static helpers for map distances. They convert between degrees and radians, measure the
 * straight-line distance between two coordinates in meters, and format a meter distance as whole
 * feet or as miles. squareCoordinate builds a latitude/longitude bounding box around a point.
 */
package com.sollanix.core.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

public class LocationUtil {
    private static final String TAG = "LocationUtil";
    /* this method converts decimal degrees to radians */
    public static double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    /* this method converts radians to decimal degrees */
    public static double rad2deg(double rad)
    {
        return (rad * 180 / Math.PI);
    }
    
    /* return distance between two points */
    public static double getDistance(double latA, double lngA, double latB, double lngB)
    {
        float[] results = new float[1];
        // Location.distanceBetween writes the distance in meters into results[0] as a float, which
        // is widened to double on return.
        Location.distanceBetween(latA, lngA, latB, lngB, results);
        return results[0];
    }
    
    /* format a distance in meters as feet or miles */
    public static String getDistenceByUnit(Double distance, Context context)
    {
    	String string = "";
    	if (distance == null)
    		return string;
    	
    	// Distances under one mile (1609.344 m) are shown in feet. Multiplying by 10000/3048
    	// divides by 0.3048 m per foot, so 100 m gives 328.08…, and the text before the first "."
    	// becomes "328 feet".
    	if (distance < 1609.344)
    	{
    		string = CommonUtil.format(distance * 10000/3048);
    		string = string.substring(0, string.indexOf(".")) + " feet";
    	} else {
    		string = CommonUtil.format(distance / 1609.344) + " miles";
    	}
    	
        return string;
    }
    
      /**
       * dis is divided by 69, the approximate miles per degree of latitude, so it is in miles. At
       * the equator dis = 69 gives a box of ±1°. The longitude half-width is divided by
       * cos(latitude) because meridians converge toward the poles. The result is [lowerLat,
       * lowerLon, upperLat, upperLon].
       */
      public static double[] squareCoordinate(double lat, double lon , double dis) {
	
	    double piRad = Math.PI/180.0;
		double latArc = lat * piRad; 
		double longDeg = (dis/69.0);
		double longDifDeg = longDeg/Math.cos(latArc);


		double lowerLeftLatitude = lat-longDeg;
		double lowerLeftLongitude = lon- longDifDeg;
		
		double upperRightLatitude = lat + longDeg;
		double upperRightLongitude = lon + longDifDeg;

		// A corner that falls outside the valid range collapses back to the center value on that
		// side, so the box is cut rather than wrapped.
		if (lowerLeftLatitude  > 90 || lowerLeftLatitude < -90)
		    lowerLeftLatitude = lat;

		if (upperRightLatitude  > 90 || upperRightLatitude < -90)
		    upperRightLatitude = lat;

		if (lowerLeftLongitude  > 180 || lowerLeftLongitude < -180)
			lowerLeftLongitude = lon;


		if (upperRightLongitude  > 180 || upperRightLongitude < -180)
			upperRightLongitude = lon;

	    Log.d(TAG, "lat=" + lat);
	    Log.d(TAG, "lon=" + lon);
	    Log.d(TAG, "lowerLeftLatitude=" + lowerLeftLatitude);
	    Log.d(TAG, "lowerLeftLongitude=" + lowerLeftLongitude);
	    Log.d(TAG, "upperRightLatitude=" + upperRightLatitude);
	    Log.d(TAG, "upperRightLongitude=" + upperRightLongitude);


		return new double[]{lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude};
	}

}
