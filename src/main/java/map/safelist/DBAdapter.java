/*
 * Wraps a private SQLite database holding one table of configuration field and value pairs.
 * DatabaseHelper creates the table and seeds default entries on first use, and rebuilds it with
 * those defaults when the schema version changes. Callers must call open before any query or
 * update, because db is assigned only there, and should call close afterwards.
 */
package map.safelist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	
	public static final String KEY_CONFIG_FIELD = "field";
	public static final String KEY_CONFIG_VALUE = "value";
	public static final String KEY_ROWID = "_id";
	
	int id = 0;
	
	private static final String DATABASE_NAME = "safelist";
	private static final String CONFIG_TABLE = "tbl_config";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The field column has no unique constraint, so insertConfig can add a second row with the
	 * same name. getConfig then returns the first row the query yields, and setConfig updates all
	 * of them.
	 */
	private static final String CONFIG_TBL_CREATE =
			"create table " + CONFIG_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_CONFIG_FIELD  + " TEXT, "
			+ KEY_CONFIG_VALUE + " TEXT);";
	
	private final Context context;
	 
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	
	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CONFIG_TBL_CREATE);
			
			// One ContentValues object is reused. Each put replaces both columns before the next
			// insert, which gives four rows: version_code, version_name and usage_counter set to
			// "0", and timeout set to "120".
			ContentValues initialConfigValues = new ContentValues();
			initialConfigValues.put(KEY_CONFIG_FIELD, "version_code");
			initialConfigValues.put(KEY_CONFIG_VALUE, "0");
			db.insert(CONFIG_TABLE, null, initialConfigValues);
			initialConfigValues.put(KEY_CONFIG_FIELD, "version_name");
			initialConfigValues.put(KEY_CONFIG_VALUE, "0");
			db.insert(CONFIG_TABLE, null, initialConfigValues);
			initialConfigValues.put(KEY_CONFIG_FIELD, "usage_counter");
			initialConfigValues.put(KEY_CONFIG_VALUE, "0");
			db.insert(CONFIG_TABLE, null, initialConfigValues);
			initialConfigValues.put(KEY_CONFIG_FIELD, "timeout");
			initialConfigValues.put(KEY_CONFIG_VALUE, "120");
			db.insert(CONFIG_TABLE, null, initialConfigValues);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
								int newVersion) {
			// An upgrade discards every stored value and restores the defaults through onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE);
			onCreate(db);
		}		
	}
	
	public DBAdapter open() throws SQLException {
		// The first call creates or upgrades the database file, which runs the helper's onCreate
		// or onUpgrade.
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		DBHelper.close();
	}
	
	public long insertConfig(String cfgField, String cfgValue) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONFIG_FIELD, cfgField);
		initialValues.put(KEY_CONFIG_VALUE, cfgValue);
		return db.insert(CONFIG_TABLE, null, initialValues);
	}
	
	public int getCfgEntries() {
		int cfgEntries;
		// COUNT(value) counts only rows whose value is not null. The aggregate always yields one
		// row, and the count is read from its first column.
		Cursor cursor = db.rawQuery("SELECT COUNT(value) FROM " + CONFIG_TABLE, null);
		if (cursor.moveToFirst()) {
			cfgEntries = cursor.getInt(0);
		} else {
			cfgEntries = cursor.getInt(0);
		}
		cursor.close();
		return cfgEntries;
	}
	
	public String getConfig(String field) {
		String configValue = "";
		// The field name is bound as a parameter. When no row matches, the method returns the
		// empty string set above.
		Cursor cursor = db.rawQuery("SELECT * FROM " + CONFIG_TABLE + " WHERE field = ?", new String[] { field });
		if (cursor != null && cursor.moveToFirst()) {
			configValue = cursor.getString(cursor.getColumnIndex(KEY_CONFIG_VALUE)); 
		}
		cursor.close();
		return configValue;
	}
	
	public void setConfig(String field, String value){
		// Updates every row whose field matches. A field with no row is not created, so calling
		// this with an unknown name changes nothing.
		db.execSQL("UPDATE " + CONFIG_TABLE + " SET value=? WHERE field=?;", new Object[] { value, field });
	}
}
