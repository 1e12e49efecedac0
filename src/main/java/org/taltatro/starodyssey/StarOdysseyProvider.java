/*
 * A read-only content provider over the star database. query maps each URI to a code through a
 * static UriMatcher, then builds an SQL query for that code. The horizon and rise/set lists first
 * ask the shared StarLocationCalculator to refresh, so their altitude, rises and sets columns are
 * current when they are filtered. Algol eclipse rows are computed on each request into a
 * MatrixCursor, using the calculator's location when it has one. insert, update and delete throw.
 */
package org.taltatro.starodyssey;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.taltatro.starodyssey.utils.AlgolMinima;
import org.taltatro.starodyssey.utils.CoordinateConverter;
import org.taltatro.starodyssey.utils.HorizontalCoordinates;

public class StarOdysseyProvider extends ContentProvider {
    /**
     * The number of eclipse rows per request; the loop in getAlgolEclipses indexes the returned
     * date array by this same count.
     */
    private static final int ALGOL_EVENTS_PER_FETCH = 25;
    private static final String TAG = StarOdysseyProvider.class.getSimpleName();
    /**
     * Match codes that query and getType switch on; buildUriMatcher maps each supported path
     * pattern to one of them.
     */
    private static final int SEARCH_SUGGEST = 1;
    private static final int STAR_DETAIL = 2;
    private static final int CONSTELLATION_DETAIL = 3;
    private static final int STAR_LIST = 4;
    private static final int CONSTELLATION_LIST = 5;
    private static final int SEARCH = 6;
    private static final int ALGOL_ECLIPSES = 7;
    private static final int STARS_ABOVE_HORIZON = 9;
    private static final int STARS_BELOW_HORIZON = 10;
    private static final int STARS_NEVER_RISE = 11;
    private static final int STARS_NEVER_SET = 12;
    /**
     * Built once when the class loads and shared by every call.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private DatabaseManager mDbManager;
    private StarLocationCalculator mStarCalc;
    /**
     * Algol's coordinates, cached by the first eclipse request; while null, the next request looks
     * them up.
     */
    private Double mAlgolRA;
    private Double mAlgolDecl;
    

    @Override
    public boolean onCreate() {
        // The first getInstance call creates the calculator, whose constructor may start location
        // updates and write star positions to the database.
        mDbManager = DatabaseManager.getInstance(getContext());
        mStarCalc = StarLocationCalculator.getInstance(getContext());

        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        int match = sUriMatcher.match(uri);

        switch (match) {
            case SEARCH_SUGGEST:
                // The search string is the last path segment, lower-cased before it becomes a LIKE
                // pattern.
                String query = uri.getLastPathSegment().toLowerCase();
                cursor = getSuggestions(query);
                break;
            case SEARCH:
                cursor = search(uri.getLastPathSegment());
                break;
            case STAR_DETAIL:
                cursor = getStar(uri.getLastPathSegment());
                break;
            case STAR_LIST:
                cursor = getStarList(projection, selection, selectionArgs, sortOrder);
                break;
            case STARS_ABOVE_HORIZON:
                // Refreshing first recomputes altitudes when they are more than ten minutes old or
                // when the calculator has no location and no pending request.
                mStarCalc.refreshIfNecessary();
                // The caller's selection and its arguments are replaced here, while projection and
                // sortOrder are still honoured. Rows whose altitude is null, as after an update
                // with no location, fail both this test and the one below, so they appear in
                // neither list.
                selection = "altitude > 0";
                cursor = getStarList(projection, selection, null, sortOrder);
                break;
            case STARS_BELOW_HORIZON:
                mStarCalc.refreshIfNecessary();
                selection = "altitude <= 0";
                cursor = getStarList(projection, selection, null, sortOrder);
                break;
            case STARS_NEVER_RISE:
                mStarCalc.refreshIfNecessary();
                // Selects rows whose rises column holds 'N', as written by StarLocationCalculator
                // from the converter.
                selection = "rises = 'N'";
                cursor = getStarList(projection, selection, null, sortOrder);
                break;
            case STARS_NEVER_SET:
                mStarCalc.refreshIfNecessary();
                selection = "sets = 'N'";
                cursor = getStarList(projection, selection, null, sortOrder);
                break;
            case ALGOL_ECLIPSES:
                cursor = getAlgolEclipses(uri.getLastPathSegment());
                break;
            default:
                // An unregistered URI gives UriMatcher.NO_MATCH, so the message shows match=-1.
                throw new IllegalArgumentException("Unknown Uri in query(): " + "match=" + match + ", " + uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the codes listed below have a MIME type; any other code throws.
        String type;
        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case SEARCH:
                type = "vnd.android.cursor.item/vnd.taltatro.search";
                break;
            case STAR_DETAIL:
                type = "vnd.android.cursor.item/vnd.taltatro.star";
                break;
            case STAR_LIST:
                type = "vnd.android.cursor.dir/vnd.taltatro.stars";
                break;
            case CONSTELLATION_DETAIL:
                type = "vnd.android.cursor.item/vnd.taltatro.constellation";
                break;
            case CONSTELLATION_LIST:
                type = "vnd.android.cursor.dir/vnd.taltatro.constellations";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri in getType(): " + uri);
        }
        return type;
    }

    private Cursor getSuggestions(String query) {
        String sql;
        // The aliases are the column names the Android search framework reads for suggestions; _id
        // is also sent as the intent data.
        sql = "SELECT _id AS _id, _id AS suggest_intent_data, suggestion AS suggest_text_1, type AS suggest_text_2"
                + " FROM search_suggestions WHERE suggestion LIKE ? ORDER BY suggestion";
        // The appended % makes this a prefix match, so "veg" becomes "veg%". A % or _ typed by the
        // user also acts as a wildcard, because it is not escaped.
        query += "%";
        String[] args = { query };
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);

        return cursor;
    }

    private Cursor search(String keywords) {
        String sql = "";

        // Build the snippet expression for the fts query
        String snippet_sql = "SNIPPET(fts_content, '<b><u><i>', '</i></u></b>', '...'";
        // Above API 10 the call adds column index 3 and a 20-token length; older versions pass
        // only the markers and the ellipsis.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            snippet_sql += ", 3, 20)";
            
        } else {
            snippet_sql += ")";
        }
        // Matched terms are wrapped in bold, underline and italic tags. REPLACE turns newline
        // bytes into spaces so each snippet reads as a single line.
        sql = "SELECT _id, name, type, REPLACE( " + snippet_sql
                + ", x'0a', ' ') AS snippet" + " " + "FROM fts_content WHERE content MATCH ?";
        // The keywords are bound as a parameter, but FTS query syntax inside them still applies to
        // MATCH.
        String[] args = { keywords };

        SQLiteDatabase db = mDbManager.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        return cursor;
    }

    private Cursor getStar(String id) {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        // The matcher's # lets only numeric ids reach this point. An id with no star gives an
        // empty cursor, and the computed position columns are not selected.
        String sql = "SELECT _id, name, constellation, magnitude, distance, "
                + "description, alternate_names, pronunciation, skeye, spectral_type "
                + "FROM stars WHERE _id = ?";
        String[] args = { id };
        Cursor cursor = db.rawQuery(sql, args);
        
        return cursor;
    }
    
    /**
     * A thin wrapper over SQLiteDatabase.query on the stars table; a null projection selects all
     * columns, and a null sortOrder leaves rows in SQLite's default order.
     */
    private Cursor getStarList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        Cursor cursor = db.query("stars",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        
        return cursor;
    }
    
    private Cursor getAlgolEclipses(String startTimeInMillisString) {
        // The # pattern allows only digits, but a value too large for a long still makes parseLong
        // throw NumberFormatException.
        long startTimeInMillis = Long.parseLong(startTimeInMillisString);
        Cursor cursor;
        
        if(mAlgolRA == null || mAlgolDecl == null) {
            String[] projection = new String[] {StarOdyssey.Star.RIGHT_ASCENSION, StarOdyssey.Star.DECLINATION};
            // Looks up the star named Algol by a bound parameter, fetching only the two coordinate
            // columns.
            cursor = getStarList(projection, StarOdyssey.Star.NAME + " = ?", new String[]{"Algol"}, null);
            cursor.moveToFirst();
            
            mAlgolRA = cursor.getDouble(cursor.getColumnIndex(StarOdyssey.Star.RIGHT_ASCENSION));
            mAlgolDecl = cursor.getDouble(cursor.getColumnIndex(StarOdyssey.Star.DECLINATION));
            cursor.close();
        }
        
        String[] columnNames = new String[] {StarOdyssey.Eclipses.ID, StarOdyssey.Eclipses.TIME, StarOdyssey.Eclipses.DATE, StarOdyssey.Eclipses.ALTITUDE, StarOdyssey.Eclipses.AZIMUTH};
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        Calendar[] algolDates = AlgolMinima.getDates(ALGOL_EVENTS_PER_FETCH, startTimeInMillis);
        
        Location location = null;
        // isReady is true for a manual location, or when location access is on and a fix is known;
        // otherwise every row's altitude and azimuth stay null.
        if(mStarCalc.isReady()) {
            location = mStarCalc.getLocation();
        }
        
        for(int i = 0; i < ALGOL_EVENTS_PER_FETCH; i++) {
            Double altitude = null;
            Double azimuth = null;
            
            if(location != null) {
                // For each event, the converter gets that event's Calendar along with the
                // location.
                CoordinateConverter converter = new CoordinateConverter(location, algolDates[i]);
                HorizontalCoordinates coordinates = converter.convertToHorizontal(mAlgolRA, mAlgolDecl);
                altitude = coordinates.altitude();
                azimuth = coordinates.azimuth();
            }
            long algoltime = algolDates[i].getTimeInMillis();
            // Values follow the order of columnNames, and one timestamp fills _id, time and date,
            // leaving formatting to the reader.
            matrixCursor.addRow(new Object[]{algoltime, algoltime, algoltime, altitude, azimuth});
        }
        
        return matrixCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, delete and update each throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // The root code is NO_MATCH, so a URI that fits no pattern below returns -1.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = StarOdyssey.AUTHORITY;
        
        // # matches only a numeric segment, so star/abc does not match and query throws.
        String path = StarOdyssey.Star.DETAIL_PATH + "/#";
        matcher.addURI(authority, path, STAR_DETAIL);
        
        path = StarOdyssey.Star.LIST_PATH;
        matcher.addURI(authority, path, STAR_LIST);
        
        path = StarOdyssey.Star.ABOVE_HORIZON_PATH;
        matcher.addURI(authority, path, STARS_ABOVE_HORIZON);
        
        path = StarOdyssey.Star.BELOW_HORIZON_PATH;
        matcher.addURI(authority, path, STARS_BELOW_HORIZON);
        
        path = StarOdyssey.Star.NEVER_RISE_PATH;
        matcher.addURI(authority, path, STARS_NEVER_RISE);
        
        path = StarOdyssey.Star.NEVER_SET_PATH;
        matcher.addURI(authority, path, STARS_NEVER_SET);
        
        // * matches any single segment, which carries the search keywords.
        path = StarOdyssey.SEARCH_PATH + "/*";
        matcher.addURI(authority, path, SEARCH);
        
        // Suggestion requests are registered both with and without a trailing query segment, and
        // both forms map to SEARCH_SUGGEST.
        path = SearchManager.SUGGEST_URI_PATH_QUERY;
        matcher.addURI(authority, path, SEARCH_SUGGEST);
        
        path = SearchManager.SUGGEST_URI_PATH_QUERY + "/*";
        matcher.addURI(authority, path, SEARCH_SUGGEST);
        
        path = StarOdyssey.Eclipses.ALGOL_PATH + "/#";
        matcher.addURI(authority, path, ALGOL_ECLIPSES);
        
        return matcher;
    }
}
