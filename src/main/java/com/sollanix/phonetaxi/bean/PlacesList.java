/*
 * Holds a place-search response and can drop entries that lack a summary address.
 */
package com.sollanix.phonetaxi.bean;

import android.text.TextUtils;

import com.google.api.client.util.Key;

import java.util.LinkedList;
import java.util.List;

public class PlacesList {
	@Key
	public String status;
	@Key
	public List<GPlace> results;

	/**
	 * With the flag set, builds a new list of only the places whose getSummeryAddress is
	 * non-empty; otherwise it returns the stored list itself, not a copy.
	 */
	public List<GPlace> filterResults(boolean filterNullSummeryAddress) {
		if (filterNullSummeryAddress) {
			List<GPlace> filterResults = new LinkedList<GPlace>();
			for (GPlace mPlace : results)
				if (!TextUtils.isEmpty(mPlace.getSummeryAddress()))
					filterResults.add(mPlace);
			return filterResults;
		} else
			return results;
	}

}
