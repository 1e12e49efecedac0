/*
 * Shows one star's details and links to outside apps that can locate it. onCreateView records
 * whether either SKEYE package is installed, wires the locate row and, when neither is, shows an
 * install button instead of the arrow. onActivityCreated reads the star id from the host
 * activity's intent and starts loader 0. That loader queries DETAIL_URI with the id appended, and
 * onLoadFinished fills the views from the first row. It also keeps the name and skeye column in
 * fields for the locate intents. mSkeyeInstalled is set only when the view is created, so an
 * install made while the screen is open is seen only after the view is rebuilt.
 */
package org.taltatro.starodyssey;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Displays details for a particular star.
 * 
 */
public class StarFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "StarFragment";
	/**
	 * Package names, used for install checks, intent targets and the market link.
	 */
	private static final String STARDROID_PACKAGE  = "com.google.android.stardroid";
	private static final String SKEYE_PACKAGE = "com.lavadip.skeye";
	private static final String SKEYE_PRO_PACKAGE = "com.lavadip.skeyepro";

	private String mId;
	private Cursor mCursor;
	private String mStarName;
	private String mSkeyeName;
	private boolean mSkeyeInstalled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.star_fragment, container, false);

		// locateStarSkeye checks this same field, so tapping the locate row does nothing while
		// neither package is installed.
		mSkeyeInstalled = isSkeyeInstalled();
		
		RelativeLayout locateRow = (RelativeLayout) view.findViewById(R.id.locate_row);
		locateRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				locateStarSkeye(v);
			}
		});
		
		if (!mSkeyeInstalled)
		{
			ImageView arrow = (ImageView) view.findViewById(R.id.star_right_arrow);
			arrow.setVisibility(View.INVISIBLE);
			Button install = (Button) view.findViewById(R.id.star_install_skeye);
			install.setVisibility(View.VISIBLE);
			install.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					installSkeye();
				}
			});
		}
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// mId must be set before initLoader, because onCreateLoader appends it to the URI.
		mId = this.getActivity().getIntent().getStringExtra(Star.ID);
		getLoaderManager().initLoader(0, null, this);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		// For an id of "42" the URI is DETAIL_URI followed by the segment 42.
		Uri star_uri = Uri.withAppendedPath(StarOdyssey.Star.DETAIL_URI, mId);
		return new CursorLoader(this.getActivity(), star_uri, null, null, null, null);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor)
	{
		mCursor = newCursor;
		// Only the first row is read; every later getter uses this position.
		mCursor.moveToFirst();

		int nameIndex = mCursor.getColumnIndex("name");
		int constellationIndex = mCursor.getColumnIndex("constellation");
		int magnitudeIndex = mCursor.getColumnIndex("magnitude");
		int distanceIndex = mCursor.getColumnIndex("distance");
		int descriptionIndex = mCursor.getColumnIndex("description");
		int altnamesIndex = mCursor.getColumnIndex("alternate_names");
		int pronounceIndex = mCursor.getColumnIndex("pronunciation");
		int skeyeIndex = mCursor.getColumnIndex("skeye");
		int spectral_typeIndex = mCursor.getColumnIndex("spectral_type");

		mStarName = mCursor.getString(nameIndex);
		mSkeyeName = mCursor.getString(skeyeIndex);			
		
		View rootView = getView();
		((TextView) rootView.findViewById(R.id.star_name)).setText(mStarName);
		((TextView) rootView.findViewById(R.id.star_constellation)).setText(mCursor.getString(constellationIndex));
		((TextView) rootView.findViewById(R.id.star_description)).setText(mCursor.getString(descriptionIndex));
		((TextView) rootView.findViewById(R.id.star_spectral_type)).setText(mCursor.getString(spectral_typeIndex));
		((TextView) rootView.findViewById(R.id.star_magnitude)).setText(Utils.MAGNITUDE_FORMATTER.format(mCursor.getDouble(magnitudeIndex)));
		((TextView) rootView.findViewById(R.id.star_distance)).setText(mCursor.getString(distanceIndex) + " " + getString(R.string.light_years));
		// Splits only on comma plus space, so "Alpha, Beta" is shown as "Alpha," and "Beta" on
		// separate lines.
		String[] altNamesArray = mCursor.getString(altnamesIndex).split(", ");
		String altNames = TextUtils.join(",\n", altNamesArray);
		((TextView) rootView.findViewById(R.id.star_altnames)).setText(altNames);
		((TextView) rootView.findViewById(R.id.star_pronunciation)).setText(mCursor.getString(pronounceIndex));
		
		// Add a link to the Algol Eclipse Schedule if the star is Algol and the view has none yet.
		if (mStarName.equals("Algol") && rootView.findViewById(R.id.algol_eclipse_link) == null)
		{
			LayoutInflater inflater = this.getActivity().getLayoutInflater();	
			
			View algolLayout = inflater.inflate(R.layout.algol_eclipse_link, null);
			algolLayout.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View v) 
			    {
			    	Intent i = new Intent(StarFragment.this.getActivity(), AlgolEclipseSchedule.class);
			    	startActivity(i);
			    }
			});
			LinearLayout starLayout = (LinearLayout) rootView.findViewById(R.id.star_layout);
			// The link and its divider go in at child positions 6 and 7 of star_layout, so
			// changing the child order in the layout moves where they land.
			starLayout.addView(algolLayout, 6);
			starLayout.addView(inflater.inflate(R.layout.divider, null), 7);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The views keep the last text shown; only the cursor reference is dropped.
		mCursor = null;		
	}


	public void locateStarGoogle(View view)
	{
		// setPackage limits the search intent to STARDROID_PACKAGE, so no other app can
		// receive it.
		Intent i = new Intent(Intent.ACTION_SEARCH);
		 
		// Specify the StarMap package.
		i.setPackage(STARDROID_PACKAGE);
		// mStarName is set by onLoadFinished, so before the first load the query extra is null.
		i.putExtra(SearchManager.QUERY, mStarName);
		startActivity(i);
	}
	
	
	public void locateStarSkeye(View view)
	{
		if (mSkeyeInstalled)
		{
		    // With mSkeyeName "Algol" the path is astro_object//star/Algol, with the double slash
		    // kept; the Uri has a path and no scheme.
		    String path = "astro_object//star/" + mSkeyeName;
		    Intent skeyeIntent = new Intent(Intent.ACTION_SEARCH);
		    Uri targetUri = new Uri.Builder().path(path).build();
		    skeyeIntent.setDataAndType(targetUri, "text/astro_object");
		    skeyeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    // resolveActivity returns null when no activity handles this data type, so the start
		    // is skipped instead of throwing ActivityNotFoundException.
		    if (skeyeIntent.resolveActivity(this.getActivity().getPackageManager()) != null) 
		    {
		    	startActivity(skeyeIntent);
		    }
		}
	}
	
	
	protected void installSkeye()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Always opens the listing for SKEYE_PACKAGE, even though isSkeyeInstalled also accepts
		// SKEYE_PRO_PACKAGE.
		intent.setData(Uri.parse("market://details?id=" + SKEYE_PACKAGE));
		startActivity(intent);
	}

	
	private boolean isAppInstalled(String packageName) 
	{
		boolean installed = false;
	    try 
	    {
	    	// getPackageInfo throws NameNotFoundException for a package that is not installed; the
	    	// returned info is ignored, only the lack of an exception counts.
	    	this.getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        installed = false;
	    }
	    return installed;
	}

	
	private boolean isSkeyeInstalled()
	{
		// Short-circuit: SKEYE_PRO_PACKAGE is looked up only when SKEYE_PACKAGE is missing.
		return isAppInstalled(SKEYE_PACKAGE) || isAppInstalled(SKEYE_PRO_PACKAGE);
	}
}
