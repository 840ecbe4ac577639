package com.rennovik.android.paygwizard.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Wraps the app's single SQLite database. open() must be called before any other method; close()
 * before open() throws because the helper is still null.
 */
public class WizardDbAdapter {

	public static final String KEY_ROWID				= "_id";
	public static final String KEY_ORIGNUM				= "orignum";
	public static final String KEY_FINALNUM				= "finalnum";
	public static final String KEY_STARTTIME			= "startdt";
	/**
	 * The alias keeps the result column named "startdt". strftime can read the value because it is
	 * stored as yyyy-MM-dd HH:mm:ss text.
	 */
	public static final String KEY_ST_LONG				= "strftime('%d/%m/%Y %H:%M:%S',startdt) AS startdt";
	public static final String KEY_ST_SHORT				= "strftime('%d/%m/%Y',startdt) AS startdt";

	public static final String KEY_USER_ACCRUE_TOTAL	= "balanceAccruedTotal";
	public static final String KEY_USER_ACCRUE_CURRENT	= "balanceAccruedCurrent";
	public static final String KEY_USER_BALANCE			= "balanceTotal";
	public static final String KEY_USER_CALLS			= "callsTotal";
	public static final String KEY_USER_DURATION		= "durationTotal";
	public static final String KEY_USER_SAVINGS			= "savingsTotal";

	private static final String DATABASE_NAME			= "wepayyou_data.db";
	private static final String SETTINGS_TABLE			= "applicationSettings";

	private static final String USER_TABLE				= "userData";

	private static final String CALLS_TABLE				= "recentCalls";
	private static final String APPS_TABLE				= "otherApps";

	private static final String RATES_TABLE				= "prefixes";

	/**
	 * Raising this runs onUpgrade, which discards all stored data.
	 */
	private static final int DATABASE_VERSION			= 1;

	private DatabaseHelper	mDbHelper;
	private SQLiteDatabase	mDb;
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// create tables
			db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, settingName TEXT NOT NULL, settingValue TEXT NOT NULL);");
			// All user figures, including balances and counters, are stored as TEXT.
			db.execSQL("CREATE TABLE " + USER_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT NOT NULL, userCLI TEXT NOT NULL, " + KEY_USER_ACCRUE_TOTAL + " TEXT NOT NULL, "
					+ KEY_USER_ACCRUE_CURRENT + " TEXT NOT NULL, " + KEY_USER_BALANCE + " TEXT NOT NULL, " + KEY_USER_CALLS + " TEXT NOT NULL, " + KEY_USER_DURATION + " TEXT NOT NULL, "
					+ KEY_USER_SAVINGS + " TEXT NOT NULL, loggedIn TEXT NOT NULL, userCanWithdraw TEXT NOT NULL, pendingWithdrawal TEXT NOT NULL);");
			db.execSQL("CREATE TABLE " + CALLS_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ORIGNUM + " TEXT NOT NULL, " + KEY_FINALNUM + " TEXT NOT NULL, " + KEY_STARTTIME
					+ " DATETIME);");
			db.execSQL("CREATE TABLE " + APPS_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT NOT NULL, iconPath TEXT NOT NULL, destination TEXT NOT NULL);");
			db.execSQL("CREATE TABLE " + RATES_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, areaCode TEXT NOT NULL, rate TEXT NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped, losing settings, user, calls, apps and rates, then rebuilt
			// empty by onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CALLS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + APPS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RATES_TABLE);
			onCreate(db);
		}
	}

	public WizardDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public WizardDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call creates the file or runs onUpgrade as needed.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * @return the current date and time in the yyyy-MM-dd HH:mm:ss format
	 */
	private String getDateTime() {
		// This is the same format Validator.convertStringToDate parses and SQLite strftime reads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date();
		return dateFormat.format(date);
	}

	/* *************************************************
	 * 
	 * 	
	 * 					USER FUNCTIONS BELOW
	 * 
	 *************************************************/

	/**
	 * Stores generic app settings in a single entry table
	 * 
	 * @param settingName (REQUIRED) name of setting
	 * @param settingValue (REQUIRED) value of setting
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long applicationSettingSet(String settingName, String settingValue) {
		//  first clear any with the same settingName
		mDb.delete(SETTINGS_TABLE, "settingName = ?", new String[] {settingName});
		
		// The delete above keeps at most one row per setting name. The row id changes on every
		// set.
		ContentValues initialValues = new ContentValues();

		initialValues.put("settingName", settingName);
		initialValues.put("settingValue", settingValue);

		return mDb.insert(SETTINGS_TABLE, null, initialValues);
	}

	/**
	 * Deletes a setting by name
	 * @param settingName the name of the setting to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean applicationSettingUnset(String settingName) {
		return mDb.delete(SETTINGS_TABLE, "settingName = ?", new String[] {settingName}) > 0;
	}
	
	/**
	 * Delete all values from the settings store
	 * @return true if successful, false otherwise 
	 */
	public boolean applicationSettingsUnset() {
		return mDb.delete(SETTINGS_TABLE, null, null) > 0;
	}
	
	/**
	 * Retrieve a single setting value
	 * 
	 * @param settingName (REQUIRED) the name of the setting to retrieve the value for
	 * @return a String with value of the requested setting, or null if not found
	 */
	public String applicationSettingFetch(String settingName) {
		// define mutable return value
		String settingValue = null;

		// LIMIT 1 means the first match wins if duplicates ever exist.
		Cursor cursorResult = mDb.rawQuery("SELECT settingValue FROM " + SETTINGS_TABLE + " WHERE settingName= ? LIMIT 1", new String[] {settingName });

		if (cursorResult.getCount() > 0) {
			cursorResult.moveToNext();
			settingValue = cursorResult.getString(0);
		}
		cursorResult.close();

		return settingValue;
	}

	/**
	 * Like the application setting fetch, except this takes a default value and returns that value if nothing is in the db.
	 * @param settingName Name of the setting to retrieve
	 * @param defaultValue If the setting is not found, this value will be returned instead.
	 * @return Setting value if found and the default value if not.
	 */
	public String applicationSettingOptFetch(String settingName, String defaultValue) {
		String ret = applicationSettingFetch(settingName);
		// The columns are NOT NULL, so null here only means the setting is missing.
		if (ret == null)
			return defaultValue;
		return ret;
	}

	/**
	 * Set a user login piece of data
	 * 
	 * @param userId (REQUIRED)
	 * @param userCLI (REQUIRED)
	 * @param accruedCurrent (REQUIRED) The accrued value this month
	 * @param accruedTotal (REQUIRED) The total accrued value
	 * @param currentBalance
	 * @param loggedIn
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long userDataSet(String userId, String userCLI, String accruedCurrent, String accruedTotal, String currentBalance, String loggedIn) {
		// remove any existing user and other login data, as only one user can be stored at a time
		mDb.delete(USER_TABLE, null, null);

		ContentValues initialValues = new ContentValues();
		// SQLite column names are case-insensitive, so "userID" fills the userId column.
		initialValues.put("userID", userId);
		initialValues.put("userCLI", userCLI);
		// One leading minus sign is stripped, so "-250" is stored as "250". Other values are
		// stored unchanged.
		initialValues.put(KEY_USER_ACCRUE_CURRENT, accruedCurrent.startsWith("-") ? accruedCurrent.substring(1) : accruedCurrent);
		initialValues.put(KEY_USER_ACCRUE_TOTAL, accruedTotal.startsWith("-") ? accruedTotal.substring(1) : accruedTotal);
		initialValues.put(KEY_USER_BALANCE, currentBalance);
		initialValues.put("loggedIn", loggedIn);
		// The counters and withdrawal flags reset to "0" each time a user is stored.
		initialValues.put(KEY_USER_CALLS, "0");
		initialValues.put(KEY_USER_DURATION, "0");
		initialValues.put(KEY_USER_SAVINGS, "0");
		initialValues.put("userCanWithdraw", "0");
		initialValues.put("pendingWithdrawal", "0");

		return mDb.insert(USER_TABLE, null, initialValues);
	}

	/**
	 * Update a single user login piece of data
	 * 
	 * @param usersTableKey The specific data key to update
	 * @param newValue The new value for the field
	 * @return true if the user data was successfully updated, false otherwise
	 */
	public boolean userDataUpdate(String usersTableKey, String newValue) {
		ContentValues args = new ContentValues();
		args.put(usersTableKey, newValue);

		// There is no where clause, so every row is updated; userDataSet keeps at most one. The
		// key must name a userData column.
		return mDb.update(USER_TABLE, args, null, null) > 0;
	}

	/**
	 * Retrieve all user login data
	 * 
	 * @return a HashMap<String, String> of all data stored for user
	 */
	public HashMap<String, String> userDataFetchAll() {
		// LIMIT 1 means the loop runs at most once. With no user, an empty map is returned.
		Cursor cursorResult = mDb.rawQuery("SELECT * FROM " + USER_TABLE + " LIMIT 1", null);
		HashMap<String, String> rsData = new HashMap<String, String>();

		while (cursorResult.moveToNext()) {
			for (int col = 0; col < cursorResult.getColumnCount(); col++) {
				rsData.put(cursorResult.getColumnName(col), cursorResult.getString(col));
			}
		}
		cursorResult.close();

		return rsData;
	}

	/**
	 * Removes all user data from local storage
	 * @return true if successfully erased any existing data
	 */
	public boolean userDataRemove() {
		return mDb.delete(USER_TABLE, null, null) > 0;
	}

	/**
	 * Checks whether a logged in user is found in the local db
	 * @return if logged in
	 */
	public boolean isUserLoggedIn() {
		Cursor cursorResult = mDb.rawQuery("SELECT loggedIn FROM " + USER_TABLE + " LIMIT 1", null);
		// No row leaves "N", so only a stored exact "Y" counts as logged in.
		String loggedIn = "N";
		while (cursorResult.moveToNext()) {
			loggedIn = cursorResult.getString(0);
		}
		cursorResult.close();
		return "Y".equals(loggedIn);
	}
	
	/* *************************************************
	 * 
	 * 	
	 * 					CALLS DATABASE FUNCTIONS BELOW
	 * 
	 *************************************************/

	/**
	 * Create a new recent call record based on the information passed-in
	 * 
	 * @param origNum
	 * @param finalNum
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long createRecentCall(String origNum, String finalNum) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ORIGNUM, origNum);
		initialValues.put(KEY_FINALNUM, finalNum);
		initialValues.put(KEY_STARTTIME, getDateTime());

		return mDb.insert(CALLS_TABLE, null, initialValues);
	}

	/**
	 * Delete the recent call with the given rowId
	 * 
	 * @param rowId id of recent call to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRecentCall(long rowId) {
		return mDb.delete(CALLS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete all recent calls
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllRecentCalls() {
		// Passing "1" instead of null makes delete report the number of rows removed, so the
		// return value reflects them.
		return mDb.delete(CALLS_TABLE, "1", null) > 0;
	}

	/**
	 * Return a list of all recent calls in the database, newest first
	 * 
	 * @return list of all calls
	 */
	public ArrayList<HashMap<String, String>> fetchAllRecentCalls() {
		ArrayList<HashMap<String, String>> retData = new ArrayList<HashMap<String, String>>();

		// AUTOINCREMENT ids only increase, so descending id is newest first. The date comes back
		// as dd/mm/yyyy under "startdt".
		Cursor cursorResult = mDb.query(CALLS_TABLE, new String[] { KEY_ROWID, KEY_ORIGNUM, KEY_FINALNUM, KEY_ST_SHORT }, null, null, null, null, KEY_ROWID + " DESC");

		while (cursorResult.moveToNext()) {
			HashMap<String, String> rsData = new HashMap<String, String>();
			for (int col = 0; col < cursorResult.getColumnCount(); col++) {
				rsData.put(cursorResult.getColumnName(col), cursorResult.getString(col));
			}
			retData.add(rsData);
		}
		cursorResult.close();

		return retData;
	}

	/**
	 * Return the recent call that matches the given rowId
	 * 
	 * @param rowId id of recent call to retrieve
	 * @return the call's data, empty if not found
	 */
	public HashMap<String, String> fetchRecentCall(long rowId) {

		HashMap<String, String> rsData = new HashMap<String, String>();

		// Uses the long date format. A missing id leaves the map empty.
		Cursor cursorResult = mDb.query(true, CALLS_TABLE, new String[] { KEY_ROWID, KEY_ORIGNUM, KEY_FINALNUM, KEY_ST_LONG }, KEY_ROWID + "=" + rowId, null, null, null, null, null);

		if (cursorResult.moveToNext()) {
			for (int col = 0; col < cursorResult.getColumnCount(); col++) {
				rsData.put(cursorResult.getColumnName(col), cursorResult.getString(col));
			}
		}

		cursorResult.close();
		return rsData;
	}

	/**
	 * Adds an app to local storage
	 * 
	 * @param displayName The application display name
	 * @param iconPath The path of the icon
	 * @param destination Intent to launch app
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long appAdd(String displayName, String iconPath, String destination) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("displayName", displayName);
		initialValues.put("iconPath", iconPath);
		initialValues.put("destination", destination);

		return mDb.insert(APPS_TABLE, null, initialValues);
	}

	/**
	 * Retrieve all stored apps
	 * 
	 * @return a list with the data of each stored app
	 */
	public ArrayList<HashMap<String, String>> appsFetch() {
		ArrayList<HashMap<String, String>> retData = new ArrayList<HashMap<String, String>>();

		Cursor cursorResult = mDb.rawQuery("SELECT * FROM " + APPS_TABLE, null);

		while (cursorResult.moveToNext()) {
			HashMap<String, String> rsData = new HashMap<String, String>();
			for (int col = 0; col < cursorResult.getColumnCount(); col++) {
				rsData.put(cursorResult.getColumnName(col), cursorResult.getString(col));
			}
			retData.add(rsData);
		}
		cursorResult.close();

		return retData;
	}

	/**
	 * Delete all applications & icons stored
	 * @return true if completed
	 */
	public boolean appsRemoveAll() {
		return mDb.delete(APPS_TABLE, null, null) > 0;
	}
	
	/**
	 * Delete all Rates stored
	 * @return true if completed
	 */
	public boolean ratesRemoveAll() {
		return mDb.delete(RATES_TABLE, null, null) > 0;
	}
	
	/**
	 * Adds a rate to local storage
	 * 
	 * @param areaCode The area code
	 * @param rate The rate
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long rateAdd(String areaCode, String rate) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("areaCode", areaCode);
		initialValues.put("rate", rate);

		return mDb.insert(RATES_TABLE, null, initialValues);
	}
	
	/**
	 * Gets the best local rate stored
	 * @return the best (lowest) rate formatted in ppm
	 */
	public String ratesBestFetch() {
		// Casting to REAL sorts numerically; as text, "10" would sort before "9". With no rows,
		// the "0.5" default is used.
		Cursor cursorResult = mDb.rawQuery("SELECT rate FROM " + RATES_TABLE + " ORDER BY CAST(rate AS REAL) LIMIT 1", null);
		String rate = "0.5";
		while (cursorResult.moveToNext()) {
			rate = cursorResult.getString(0);
		}
		cursorResult.close();
		
		String ret = "0.5 ppm";
		try {
			// The sign is dropped, and one decimal is shown: "2" gives "2.0 ppm". An unparseable
			// rate leaves "0.5 ppm".
			double rateDouble = Math.abs(Double.valueOf(rate));
			ret = String.format(Locale.ENGLISH, "%.1f", rateDouble) + " ppm";
		} catch (Exception e) {}

		return ret;
	}
}
