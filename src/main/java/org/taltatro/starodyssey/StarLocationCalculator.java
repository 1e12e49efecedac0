package org.taltatro.starodyssey;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.taltatro.starodyssey.utils.CoordinateConverter;
import org.taltatro.starodyssey.utils.HorizontalCoordinates;

/**
 * This class updates the stars in the Database with the latest calculated coordinates
 * at the user's latest known location or at a manual location if so set. 
 * 
 * The locations are fetched wherever possible from the Android location updates.
 *  
 */
public class StarLocationCalculator implements LocationListener {
	private static final String TAG = StarLocationCalculator.class.getSimpleName();
	private static final int MIN_LOCATION_ACCURACY = 3200;
	private static final long MAX_STAR_UPDATE_TIME = 1000 * 60 * 10; //10 mins
	private static StarLocationCalculator sCalcInstance;
	private Context mContext;
	private SharedPreferences mPrefs;
	private Location mLocation;
	private LocationManager mLocationManager;
    private boolean mIsManualLocation = false;
    private boolean mUpdatesRequested = false;
    private long mStarsLastUpdatedTime = 0;
    
	/**
	 * Prefers a saved manual location and falls back to the network provider when manual mode is
	 * off or its saved values don't parse. Star positions are written at once whenever a location
	 * is known.
	 */
	private StarLocationCalculator(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean useManualLocation = mPrefs.getBoolean(Preference.KEY_MANUAL, false);
		if (useManualLocation) {
		    mLocation = getManualLocation();
		    if (mLocation != null) {
		        mIsManualLocation = true;
		        updateStarPositions();
		    }
		}
		// Also reached when manual mode is on but getManualLocation returned null, so an
		// unparsable manual entry falls back to network location.
		if (useManualLocation == false || mLocation == null) {
		    if (locationAccessEnabled()) {		        
		        mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		        if (mLocation != null) {
		            updateStarPositions();
		        }
		        // Requested even when a last known location exists. onLocationChanged replaces it
		        // only with a newer fix under the accuracy bound.
		        requestLocationUpdates();
		    }
		}
	}

	private Location getManualLocation() {
	    Location location = null;
	    Double latitude;
	    Double longitude;
	    try {
            // A value that is not a number throws here. The user then sees a toast and gets null,
            // never a half-built location.
            latitude = Double.valueOf(mPrefs.getString(Preference.KEY_LATITUDE, ""));
            longitude = Double.valueOf(mPrefs.getString(Preference.KEY_LONGITUDE, ""));
        } catch (NumberFormatException e) {
            Toast.makeText(mContext, mContext.getString(R.string.manual_location_invalid), Toast.LENGTH_SHORT).show();
            return null;
        }
        location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, so isBetterLocation treats later network fixes as newer
        // than this one.
        location.setTime(Utils.getCurrentTimeUTC());
	    return location;
	}
	
	/**
	 * Built once on the first call. Later calls ignore their context and return the same instance,
	 * which keeps the first context.
	 */
	public static StarLocationCalculator getInstance(Context context) {
	    if(sCalcInstance == null) {
	        sCalcInstance = new StarLocationCalculator(context);
	    }
	    
	    return sCalcInstance;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (isBetterLocation(location)) {
			mLocation = location;
			// One acceptable fix is enough. Listening stops here and resumes only through
			// requestLocationUpdates.
			removeLocationUpdateRequest();
			updateStarPositions();
		}
	}

	private void removeLocationUpdateRequest() {
	    mLocationManager.removeUpdates(this);
	    mUpdatesRequested = false;
	}
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Returns true if the calculator is disabled.
	 */
	public boolean isDisabled() {
		return !mIsManualLocation && !locationAccessEnabled();
	}

	/**
	 * Returns true if the calculator is waiting for location, in other words it was 
	 *  recently enabled and we're waiting for location updates.
	 */
	public boolean isWaiting() {
		return !mIsManualLocation && locationAccessEnabled() && mLocation == null && mUpdatesRequested;
	}

	/**
	 * Returns true if the calculator is stuck: location access is enabled, but there is
	 * no location and no pending location updates.
	 */
	public boolean isStuck() {
		// This state is recovered by refreshIfNecessary, which re-requests updates when no last
		// known location exists.
		return !mIsManualLocation && locationAccessEnabled() && mLocation == null && mUpdatesRequested == false;
	}
	
	/**
	 * Returns true if the calculator is ready but the star locations
	 * are stale.
	 */
	public boolean isReadyButStale() {
		return isReady() && starLocationsStale();
	}

	/**
	 * Returns true if the calculator is usable (a manual location is set, or
	 * location access is enabled and a location is known).
	 */
	public boolean isReady() {
		return mIsManualLocation || (locationAccessEnabled() && mLocation != null);
	}
	
	/**
	 * Re-checks for the latest location if not using a manual location.
	 * Updates star locations if new location found or not up to date.
	 */
	public void refreshIfNecessary() {
	    // Stale means the last recompute was more than 10 minutes ago. A stuck calculator also
	    // gets another chance to find a location.
	    if(isReadyButStale() || isStuck()) {
	        checkForNewerLocation();
	        updateStarPositions();
	    }
	}

	public Location getLocation() {
	    return mLocation;
	}
	
	/**
	 * Unparsable input returns without changing the current location or mode. Stars are not
	 * recomputed here; the next refreshIfNecessary does it.
	 */
	public void setManualLocation(String latitudeString, String longitudeString) {
	    Double latitude;
	    Double longitude;
	    
	    try {
	        latitude = Double.valueOf(latitudeString); 
	        longitude = Double.valueOf(longitudeString);
	    } catch (Exception e) {
	        return;
	    }
	    
	    Location location = new Location(LocationManager.NETWORK_PROVIDER);
	    location.setLatitude(latitude);
	    location.setLongitude(longitude);
	    location.setTime(Utils.getCurrentTimeUTC());
	    
	    // Stops network fixes from replacing the manual location.
	    removeLocationUpdateRequest();
	    mLocation = location;
	    mIsManualLocation = true;
	    mStarsLastUpdatedTime = 0; //force stale
	}
	
	/**
	 * Star rows keep their old values until the next refresh. By then it uses the last known
	 * network location or waits for updates.
	 */
	public void removeManualLocation() {
	    if(mIsManualLocation) {
            mLocation = null;
            mIsManualLocation = false;
            mStarsLastUpdatedTime = 0;
            checkForNewerLocation();
        }
	}
	
	/**
	 * Updates the calculated star coordinates in the database with the locations at mLocation.
	 * If mLocation is null, it simply sets the star altitude and azimuth to null. 
	 */
	private void updateStarPositions() {
		DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = dbManager.getWritableDatabase();
		// Runs for every row even with no location. NULL altitude then matches neither the above-
		// nor the below-horizon filter.
		db.execSQL("UPDATE stars SET altitude=null, azimuth=null");
		
		if (mLocation != null) {
			Cursor cursor = db.rawQuery("SELECT _id, name, right_ascension, declination FROM stars", null);
			CoordinateConverter converter = new CoordinateConverter(mLocation);
			
			// All per-row updates commit together. The timestamp is set only on success, so a
			// throw leaves the stars stale and they are retried.
			db.beginTransaction();
			try {
				while (cursor.moveToNext()) {
					int columnIndex = cursor.getColumnIndex("_id");
					int id = cursor.getInt(columnIndex);
					columnIndex = cursor.getColumnIndex("right_ascension");
					double ra = cursor.getDouble(columnIndex);
					columnIndex = cursor.getColumnIndex("declination");
					double decl = cursor.getDouble(columnIndex);
					HorizontalCoordinates horiz = converter.convertToHorizontal(ra, decl);
					
					// Order must match the placeholders: altitude, azimuth, rises, sets, then _id.
					String[] args = {
						String.valueOf(horiz.altitude()), 
						String.valueOf(horiz.azimuth()), 
						converter.starRises(decl),
						converter.starSets(decl),
						String.valueOf(id)};
					db.execSQL("UPDATE stars SET altitude=?, azimuth=?, rises=?, sets=? WHERE _id=?", args);
				}
				
				db.setTransactionSuccessful();
				mStarsLastUpdatedTime = Utils.getCurrentTimeUTC();
			} finally {
				cursor.close();
				db.endTransaction();
			}
		}
	}

	private void checkForNewerLocation() {
		if (mIsManualLocation == false && locationAccessEnabled()) {
			Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
			    if(isBetterLocation(location)) {
			        this.mLocation = location;
			    }
			} else {
			    requestLocationUpdates();
			}
		}
	}

	private void requestLocationUpdates() {
		// A zero time and distance interval delivers every fix. The listener is removed after the
		// first acceptable one. Fixes come on the main looper, as the provider may ask from a loader's
		// thread, which has none.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this, Looper.getMainLooper());
		mUpdatesRequested = true;
	}

	/**
	 * Returns true if the user has enabled Location access
	 */
	private boolean locationAccessEnabled() {
		return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 */
	private boolean isBetterLocation(Location location) {
	    // With no current fix, any non-null reading is accepted whatever its accuracy.
	    if (mLocation == null) {
	        return location != null;
	    }

	    // Check whether the new location fix is newer or older
	    boolean isNewer = location.getTime() - mLocation.getTime() > 0;
	    // Compared with the fixed 3200 bound, not with the current fix's accuracy. A newer 3000 m
	    // fix replaces a 50 m one.
	    boolean isMoreAccurate = location.getAccuracy() < MIN_LOCATION_ACCURACY;
	    return isNewer && isMoreAccurate;
	}
	
	private boolean starLocationsStale() {
		long currentTime = Utils.getCurrentTimeUTC();
		// Math.abs makes a clock moved back by more than 10 minutes count as stale too. A zeroed
		// timestamp is always stale.
		return(Math.abs(currentTime - mStarsLastUpdatedTime) > MAX_STAR_UPDATE_TIME);
	}
}
