/*
 * Loads eclipse rows for Algol through a CursorLoader and shows them in a list under a single text
 * header. The query URI carries the current UTC time in milliseconds. The adapter rewrites four
 * cells from each row: the stored UTC instant becomes a local time and a local date, altitude
 * becomes a whole number, and azimuth becomes a whole number with a compass direction. A missing
 * altitude or azimuth shows "N/A". Loader id 0 feeds onLoadFinished, which swaps the cursor into
 * the adapter; onLoaderReset clears it again.
 */
package org.taltatro.starodyssey;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.taltatro.starodyssey.utils.HorizontalCoordinates;

public class AlgolEclipseScheduleFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AlgolEclipseScheduleFragment.class.getSimpleName();
	private static final int NUM_DATES = 10;
	/**
	 * Formats a 12-hour clock with an AM/PM marker, for example "07:00 PM".
	 */
	private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm a", Locale.US);
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);

	/**
	 * The two arrays are parallel: fromColumns[i] is bound to the view toColumns[i], so their
	 * order must match.
	 */
	private static final String[] fromColumns = {
			"time",
			"date",
			"altitude",
			"azimuth"
	};

	private static final int[] toColumns = {
			R.id.algol_eclipse_time,
			R.id.algol_eclipse_date,
			R.id.algol_eclipse_altitude_value,
			R.id.algol_eclipse_azimuth_value
	};

	private SimpleCursorAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.algol_eclipse_schedule_fragment, container, false);
         return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the formatters' zone decides the local time shown. For example, a stored time of 0
		// in a UTC-5 zone prints "07:00 PM" and "Wed, Dec 31, 1969".
		TIME_FORMATTER.setTimeZone(TimeZone.getDefault());
		DATE_FORMATTER.setTimeZone(TimeZone.getDefault());
		//Custom adapter that overrides the built-in adapter so we can format
		//the time, date, altitude and azimuth columns.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.algol_eclipse_date, null,
				fromColumns, toColumns, 0) {
			@Override
			public void setViewText(TextView v, String text) {
				// The cursor is already on the row being bound, so each case reads the raw column
				// value and ignores the incoming string.
				Cursor c = getCursor();
				int timeIndex = c.getColumnIndex("time");
				int altitudeIndex = c.getColumnIndex("altitude");
				int azimuthIndex = c.getColumnIndex("azimuth");
				switch (v.getId()) {
				case R.id.algol_eclipse_time:
					Long utcTimeInMillis = c.getLong(timeIndex);
					// The calendar's UTC zone doesn't change getTime(), which is a zone-free
					// instant. Only the formatter's zone shapes the text.
					GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					calendar.setTimeInMillis(utcTimeInMillis);
					super.setViewText(v, TIME_FORMATTER.format(calendar.getTime()));
					break;
				case R.id.algol_eclipse_date:
					Long millis = c.getLong(timeIndex);
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					cal.setTimeInMillis(millis);
					super.setViewText(v, DATE_FORMATTER.format(cal.getTime()));
					break;
				case R.id.algol_eclipse_altitude_value:
					if (c.isNull(altitudeIndex)) {
						super.setViewText(v, "N/A");
						break;
					}
					Double altitude = c.getDouble(altitudeIndex);
					// intValue truncates toward zero, so 45.9 shows "45" and -12.7 shows "-12".
					super.setViewText(v, Integer.toString(altitude.intValue()));
					break;
				case R.id.algol_eclipse_azimuth_value:
					if (c.isNull(azimuthIndex)) {
						super.setViewText(v, "N/A");
						break;
					}
					Double azimuth = c.getDouble(azimuthIndex);
					// The integer keeps the degrees, and the direction text from
					// HorizontalCoordinates is appended in brackets: 123.4 becomes "123 (" +
					// direction + ")".
					String direction = HorizontalCoordinates.direction(azimuth);
					String desc = new StringBuilder(Integer.toString(azimuth.intValue()))
						.append(" (")
						.append(direction)
						.append(")")
						.toString();
					super.setViewText(v, desc);
					break;
				default:
					super.setViewText(v, text);
				}
			}
		};
		// The header is inflated without a parent and added before setListAdapter. Older ListView
		// versions refuse addHeaderView once an adapter has been set.
		TextView header = (TextView) this.getActivity().getLayoutInflater().inflate(
				R.layout.algol_eclipse_header, null);
		getListView().addHeaderView(header);
		setListAdapter(mAdapter);
		// initLoader reuses a loader that already exists under id 0, for example after a
		// configuration change. Otherwise it calls onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The time is read only when the loader is created, so a reused loader keeps querying with
		// its original timestamp.
		Uri algolUri = Uri.withAppendedPath(
				StarOdyssey.Eclipses.ALGOL_URI, Long.toString(Utils.getCurrentTimeUTC()));
		return new CursorLoader(getActivity(), algolUri, null, null, null, null);
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
           // swapCursor doesn't close the old cursor. The loader owns the cursors it delivers.
           mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
           mAdapter.swapCursor(null);
    }
}
