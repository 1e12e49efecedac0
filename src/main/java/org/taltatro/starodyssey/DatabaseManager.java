package org.taltatro.starodyssey;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton helper for stars.db. Every table is built from bundled XML resources in onCreate, and
 * a version change drops and rebuilds all of them.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseManager";
	private static final String DB_NAME = "stars.db";
	/**
	 * Raising this runs onUpgrade, which discards every table, including the app_info row, and
	 * reloads the data from resources.
	 */
	private static final Integer DB_VERSION = 7;
	private static DatabaseManager sDbMgrInstance = null;
	private static Context sAppContext = null;

	/**
	 * The first caller's context is the one whose application context is kept in sAppContext,
	 * which loadObjects later uses to reach the XML resource.
	 */
	public static DatabaseManager getInstance(Context ctx) {
		if (sDbMgrInstance == null) {
			// Make sure to get the application's context, not the activities
			sAppContext = ctx.getApplicationContext();
			sDbMgrInstance = new DatabaseManager(sAppContext);
		}

		return sDbMgrInstance;
	}

	private DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the app_info table and indicate that the locations of all
		// stars need to be updated
		db.execSQL("CREATE TABLE app_info("
				+ "last_star_location_update NUMBER" + ");");
		// app_info always holds this single row; its null timestamp is the "needs update" marker.
		db.execSQL("INSERT INTO app_info VALUES (null);");

		// Create the stars table and load the star data
		db.execSQL("CREATE TABLE stars (_id INTEGER PRIMARY KEY,"
				+ "name TEXT COLLATE NOCASE UNIQUE," + "constellation TEXT COLLATE NOCASE,"
				+ "magnitude NUMBER," + "distance NUMBER," + "description TEXT,"
				+ "alternate_names TEXT," + "pronunciation TEXT,"
				+ "language TEXT," + "skeye TEXT," + "has_planet TEXT,"
				+ "star_system_count NUMBER," + "last_updated DATE,"
				+ "right_ascension TEXT," + "declination TEXT,"
				+ "spectral_type TEXT," + "altitude NUMBER," + "azimuth NUMBER,"
				+ "rises TEXT," + "sets TEXT" + ");");
		// The stars table must be filled first, because loadSearchSuggestions and the fts_content
		// insert below both read from it.
		loadObjects(db);

		// Create the search_suggestions table and load the search suggestion
		// data.
		db.execSQL("CREATE TABLE search_suggestions ("
				+ "_id NUMBER,"
				+ "type TEXT," // e.g. Star or Star: Capella
				+ "suggestion TEXT," + "PRIMARY KEY (_id, type, suggestion));");
		loadSearchSuggestions(db);

		// Create the virtual full text search (fts) table for all searchable
		// objects, i.e. stars, planets, etc...
		db.execSQL("CREATE VIRTUAL TABLE fts_content USING fts3("
				+ "_id NUMBER, " + "name TEXT, " + "type TEXT, "
				+ "content TEXT, " + "tokenize=porter" + ");");

		// Load the stars into the virtual fts table.
		db.execSQL("INSERT INTO fts_content (_id, name, type, content) "
				+ "SELECT _id, name, 'Star', description FROM stars;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets each drop succeed when the table is absent, such as objects, which
		// onCreate does not create.
		db.execSQL("DROP TABLE IF EXISTS objects;");
		db.execSQL("DROP TABLE IF EXISTS stars;");
		db.execSQL("DROP TABLE IF EXISTS search_suggestions;");
		db.execSQL("DROP TABLE IF EXISTS app_info;");
		db.execSQL("DROP TABLE IF EXISTS fts_content;");
		onCreate(db);
	}

	/**
	 * Each <star> element becomes one stars row. Each child tag is used as the column name and its
	 * text as the value, so <name>Capella</name> puts "Capella" into name. Tags must match stars
	 * columns. Any failure rolls back every star inserted here and is thrown to the caller.
	 */
	public void loadObjects(SQLiteDatabase db) {
		String root_tag = "objects";
		String star_tag = "star";
		String table = "stars";
		ContentValues values = new ContentValues();
		XmlResourceParser parser = sAppContext.getResources().getXml(
				R.xml.objects);

		db.beginTransaction();
		try {
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Don't do anything here for the root tag
					if (parser.getName().equals(root_tag) == false) {
						// Create a new map for every star
						if (parser.getName().equals(star_tag)) {
							values = new ContentValues();
						}
						// For all of the other fields, add the current tag
						// name to the map with the text that follows as its
						// value.
						else {
							String name = parser.getName();
							// nextText leaves the parser on this field's END_TAG, and the next()
							// below steps past it, so only </star> reaches the insert branch.
							values.put(name, parser.nextText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(star_tag)) {
						// name is UNIQUE with NOCASE collation, so a second star whose name
						// differs only in case throws here.
						db.insertOrThrow(table, null, values);
					}
				}

				eventType = parser.next();
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Could not load the stars", e);
		} finally {
			parser.close();
			db.endTransaction();
		}
	}

	/**
	 * Enter the primary and alternate names of every star as search
	 * suggestions.
	 */
	private void loadSearchSuggestions(SQLiteDatabase db) {
		String table = "search_suggestions";
		Cursor c = null;

		db.beginTransaction();
		try {
			c = db.rawQuery(
					"SELECT _id, name, alternate_names FROM stars", null);
			while (c.moveToNext()) {
				// Get common information for the suggestion
				Integer id = c.getInt(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("name"));

				// Add primary name first
				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("type", "Star");
				values.put("suggestion", name);
				db.insertOrThrow(table, null, values);

				// Add alternate names next.
				// The type will be like, Star: Dobhe, i.e. greek name and
				// english name
				String altNamesArray[] = c.getString(
						c.getColumnIndex("alternate_names")).split(", ");
				// alternate_names is split on ", ", so "A, B" gives two rows typed "Star: <name>".
				// The key is (_id, type, suggestion), so a repeated alternate name for one star
				// throws.
				for (int i = 0; i < altNamesArray.length; i++) {
					ContentValues altNameValues = new ContentValues();
					altNameValues.put("_id", id);
					altNameValues.put("type", "Star: " + name);
					altNameValues.put("suggestion", altNamesArray[i]);
					db.insertOrThrow(table, null, altNameValues);
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Could not load the search suggestions", e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.endTransaction();
		}
	}
}
