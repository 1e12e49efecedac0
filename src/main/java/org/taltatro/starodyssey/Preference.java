package org.taltatro.starodyssey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.IOException;
import java.util.List;

/**
 * Activity for listing/editing the location settings.
 * 
 */
public class Preference extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * When true, onSharedPreferenceChanged forwards the latitude and longitude texts to mStarCalc;
	 * when false, it removes the manual location.
	 */
	public static final String KEY_MANUAL = "location_pref_manual";
	public static final String KEY_PLACE = "location_pref_place";
	public static final String KEY_LATITUDE = "location_pref_latitude";
	public static final String KEY_LONGITUDE = "location_pref_longitude";

	private static final String TAG = "Preference";

	/**
	 * Preferences that get a summary and a validator in onCreate. KEY_MANUAL is left out, so it
	 * gets neither.
	 */
	private static final String[] KEYS = 
	{ 
			KEY_PLACE, 
			KEY_LATITUDE,
			KEY_LONGITUDE 
	};

	private SharedPreferences mSharedPrefs;
	private StarLocationCalculator mStarCalc;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme is applied before super.onCreate so the preference views are built with it.
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		mStarCalc = StarLocationCalculator.getInstance(this);

		mSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// Accepts only numeric latitude/longitude values; a valid value clears the place name.
		android.preference.Preference.OnPreferenceChangeListener doubleValidator = new android.preference.Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) 
			{
				boolean valid = true;
				
				try
				{
					// Only whether the text parses matters; the parsed number is discarded. No
					// range is checked, so 200 is accepted as a latitude.
					Double.valueOf((String) newValue);
					((EditTextPreference) findPreference(KEY_PLACE)).setText("");
				}
				catch (Exception e)
				{
					valid = false;
					showDialog(String.format(getString(R.string.invalid_lat_long),  
							newValue, preference.getTitle().toString()));
				}
				
				// Returning false discards the entered text and keeps the previously stored value.
				return valid;
			}
		};

		// Looks up the entered place name and fills in its latitude and longitude.
		// An error dialog is shown if the place is not found or the lookup fails.
		android.preference.Preference.OnPreferenceChangeListener placeValidator = new android.preference.Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) 
			{
				boolean valid = true;
				Address address;
				String longitude;
				String latitude;
				EditTextPreference latPref, longPref;
				
				try
				{
					Geocoder coder = new Geocoder(Preference.this);
					// At most one match is requested, and only that first result is used.
					List<Address> results = coder.getFromLocationName((String) newValue, 1);

					// Geocoder answers null when nothing matches or no geocoding service is there.
					if (results == null || results.isEmpty())
					{
						valid = false;
						showDialog(String.format(getString(R.string.place_not_found), newValue));
					}
					else
					{
						address = results.get(0);
						longitude = String.valueOf(address.getLongitude());
						latitude = String.valueOf(address.getLatitude());
						
						latPref = (EditTextPreference) findPreference(KEY_LATITUDE);
						longPref = (EditTextPreference) findPreference(KEY_LONGITUDE);
												
						// Each setText persists its value and fires onSharedPreferenceChanged.
						// Latitude is set first, so in manual mode mStarCalc briefly gets the new
						// latitude with the old longitude. setText does not call doubleValidator, so
						// the place name is not cleared here.
						latPref.setText(latitude);
						longPref.setText(longitude);
						
						Toast.makeText(Preference.this, 
								String.format(getString(R.string.place_lookup_succeeded),
										newValue), 
								Toast.LENGTH_SHORT).show();

					}
				}
				catch (IOException e)
				{
					// Returning false keeps the previous place name and coordinates.
					valid = false;
					showDialog(getString(R.string.place_lookup_failed));
				}

				return valid;
			}
		};

		// Ensure that valid values are entered by the user.
		// Also, update the summary section for each preference.
		String value;
		android.preference.Preference pref;
		
		for (int i = 0; i < KEYS.length; i++) 
		{
			String key = KEYS[i];
			value = mSharedPrefs.getString(key, "");
			pref = findPreference(key);

			// An empty stored value leaves the summary defined in the XML unchanged.
			if (value.length() > 0) 
			{
				pref.setSummary(value);
			}

			// The identity comparison works only because key comes from KEYS, which holds these
			// same constant references.
			if (key == KEY_LONGITUDE || key == KEY_LATITUDE) 
			{
				pref.setOnPreferenceChangeListener(doubleValidator);
			} 
			else if (key == KEY_PLACE) 
			{
				pref.setOnPreferenceChangeListener(placeValidator);
			} 
		}
	}

	/**
	 * Only called between onResume and onPause, while the listener is registered. Any key other
	 * than KEY_MANUAL is read as a String for its summary.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
		android.preference.Preference pref;
		EditTextPreference latPref, longPref;
		
		if (key.equals(KEY_MANUAL))
		{
			boolean useManual = sharedPreferences.getBoolean(KEY_MANUAL, false);

			if (!useManual) 
			{
				mStarCalc.removeManualLocation();
			} 
			else 
			{
				longPref = ((EditTextPreference) findPreference(KEY_LONGITUDE));
				latPref = ((EditTextPreference) findPreference(KEY_LATITUDE));
				mStarCalc.setManualLocation(latPref.getText(), longPref.getText());
			}
		} 
		else 
		{
			pref = findPreference(key);
			pref.setSummary(sharedPreferences.getString(key, ""));

			// The coordinates are sent to mStarCalc only while KEY_MANUAL is set.
			boolean useManual = sharedPreferences.getBoolean(KEY_MANUAL, false);
			if (key.equals(KEY_LATITUDE) && useManual) 
			{
				longPref = ((EditTextPreference) findPreference(KEY_LONGITUDE));
				latPref = ((EditTextPreference) pref);
				mStarCalc.setManualLocation(latPref.getText(), longPref.getText());
			} 
			else if (key.equals(KEY_LONGITUDE) && useManual)
			{
				latPref = ((EditTextPreference) findPreference(KEY_LATITUDE));
				longPref = ((EditTextPreference) pref);
				mStarCalc.setManualLocation(latPref.getText(), longPref.getText());
			} 				
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Must be paired with the unregister in onPause so this activity gets no callbacks while
		// it is not in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Shows an error with a fixed title and a single OK button that only dismisses it.
	 */
	private void showDialog(String message) 
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sorry)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
		dialog.show();
	}

}
