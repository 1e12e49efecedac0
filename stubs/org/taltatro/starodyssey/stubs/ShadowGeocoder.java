package org.taltatro.starodyssey.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's geocoding service, which can't be had here: a Robolectric shadow of
 * Geocoder, registered for every run in robolectric.properties. getFromLocationName answers from
 * the places that a run or test registers with addPlace, matching their feature names ignoring
 * case, at most maxResults of them. With no place registered there is no service behind it, and it
 * answers null, as Geocoder may then.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {
	private static final List<Address> sPlaces = new ArrayList<Address>();

	/** Registers a place, found by its feature name. */
	public static void addPlace(Address place) {
		sPlaces.add(place);
	}

	@Resetter
	public static void reset() {
		sPlaces.clear();
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> results = new ArrayList<Address>();
		for (Address place : sPlaces) {
			if (results.size() < maxResults && place.getFeatureName().equalsIgnoreCase(locationName)) {
				results.add(place);
			}
		}
		return sPlaces.isEmpty() ? null : results;
	}
}
