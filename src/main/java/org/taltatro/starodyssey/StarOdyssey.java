/*
 * Constants that fix the contract between the app and its content provider: the authority, the
 * URIs clients query, and the column names of each kind of row returned. Every URI is CONTENT_URI,
 * which ends in a slash, followed by a path, so LIST_URI ends in /stars. StarOdysseyProvider
 * registers these same path strings with its UriMatcher, so changing a path here changes which
 * requests it accepts. DETAIL_URI is matched as star/#, so a numeric id has to be appended before
 * it is queried.
 */
package org.taltatro.starodyssey;

import android.net.Uri;

public class StarOdyssey {
    
    public static final String AUTHORITY = "org.taltatro.starodyssey.provider";
    /**
     * The trailing slash lets each path be added by plain string concatenation; without it the
     * authority and the path would run together.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    public static final String SEARCH_PATH = "search";
    public static final Uri SEARCH_URI = Uri.parse(CONTENT_URI + SEARCH_PATH);
    
    /**
     * Column names of search result rows; SNIPPET is the alias the provider gives its highlighted
     * excerpt.
     */
    public static class Search {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String SNIPPET = "snippet";
        public static final String TYPE = "type";
    }

    // Star Columns
    public static class Star {
        // Paths
        public static final String DETAIL_PATH = "star";
        public static final String LIST_PATH = "stars";
        /**
         * These paths sit under stars but are matched separately, and each returns the stars table
         * filtered by a fixed selection.
         */
        public static final String ABOVE_HORIZON_PATH = "stars/horizon/above";
        public static final String BELOW_HORIZON_PATH = "stars/horizon/below";
        public static final String NEVER_RISE_PATH = "stars/never_rise";
        public static final String NEVER_SET_PATH = "stars/never_set";

        // Uris
        public static final Uri DETAIL_URI = Uri.parse(CONTENT_URI + DETAIL_PATH);
        public static final Uri LIST_URI = Uri.parse(CONTENT_URI + LIST_PATH);
        public static final Uri ABOVE_HORIZON_URI = Uri.parse(CONTENT_URI + ABOVE_HORIZON_PATH);
        public static final Uri BELOW_HORIZON_URI = Uri.parse(CONTENT_URI + BELOW_HORIZON_PATH);
        public static final Uri NEVER_RISE_URI = Uri.parse(CONTENT_URI + NEVER_RISE_PATH);
        public static final Uri NEVER_SET_URI = Uri.parse(CONTENT_URI + NEVER_SET_PATH);

        // Columns
        public static final String ID = "_id";
        /**
         * StarLocationCalculator rewrites ALTITUDE, AZIMUTH, RISES and SETS from the stored right
         * ascension and declination.
         */
        public static final String NAME = "name";
        public static final String RIGHT_ASCENSION = "right_ascension";
        public static final String DECLINATION = "declination";
        public static final String CONSTELLATION = "constellation";
        public static final String ALTITUDE = "altitude";
        public static final String AZIMUTH = "azimuth";
        public static final String RISES = "rises";
        public static final String SETS = "sets";
        public static final String MAGNITUDE = "magnitude";
        public static final String DISTANCE = "distance";
        public static final String DESCRIPTION = "description";
        public static final String ALTNAMES = "alternate_names";
        public static final String PRONUNCIATION = "pronunciation";
        public static final String SKEYE = "skeye";
        public static final String SPECTRAL_TYPE = "spectral_type";
        public static final String STAR_SYSTEM_COUNT = "star_system_count";
        public static final String HAS_PLANETS = "has_planet";
        public static final String LANGUAGE = "language";
    }
    
    /**
     * Column names of the search_suggestions table, which the provider reads for type-ahead
     * suggestions.
     */
    public static class Suggestions {
        public static final String ID = "_id";
        public static final String TYPE = "type";
        public static final String SUGGESTION = "suggestion";
        
        public static final String STAR_TYPE = "Star";
    }
    
    /**
     * Eclipse rows are built in memory, not read from a table. The provider puts the same
     * millisecond timestamp in ID, TIME and DATE, and leaves ALTITUDE and AZIMUTH null when no
     * location is known. ALGOL_URI needs a start time in milliseconds appended, because the
     * provider matches eclipses/algol/#.
     */
    public static class Eclipses {
        public static final String ALGOL_PATH = "eclipses/algol";
        public static final Uri ALGOL_URI = Uri.parse(CONTENT_URI + ALGOL_PATH);
        
        public static final String ID = "_id";
        public static final String TIME = "time";
        public static final String DATE = "date";
        public static final String ALTITUDE = "altitude";
        public static final String AZIMUTH = "azimuth";
    }
}
