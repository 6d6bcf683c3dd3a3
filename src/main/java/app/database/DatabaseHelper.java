/*
 * Keeps one app-wide SQLite connection and defines its schema. getInstance lazily builds a single
 * helper, and its constructor opens the writable database at once, so onCreate or onUpgrade runs
 * during that first call. The insert, update, delete, query and execSql wrappers all use the
 * shared database field. onCreate builds every table for a fresh install. onUpgrade repeats the
 * same idempotent CREATE statements, adds two columns only below version 5, and on reaching
 * version 12 folds two older file tables into FileManagement.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import app.logging.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set once by getInstance and then reused; it is public, so any caller can read it directly.
	 */
	public static DatabaseHelper	instance;
	/**
	 * Opened in the constructor and shared by every wrapper method; getDatabase reopens it if it
	 * has been set to null.
	 */
	public SQLiteDatabase			database;
	
	private static final String		databaseName = "hexnodedb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open; the file migration in onUpgrade checks newVersion > 11, so the value 12 enables
	 * it.
	 */
	private final static int		databaseVersion = 12;
	
	/**
	 * Calling getWritableDatabase here means that constructing the helper does the disk open, and
	 * any onCreate or onUpgrade, on the calling thread.
	 */
	public DatabaseHelper(Context context) {	
		super(context, databaseName, null, databaseVersion);
		database = this.getWritableDatabase();
	}
	
	/**
	 * Synchronized so two threads racing on the first call cannot each build a helper; after the
	 * first call the context argument is ignored and the existing helper is returned.
	 */
	public synchronized static DatabaseHelper getInstance(Context context){
		if (DatabaseHelper.instance == null){
			DatabaseHelper.instance = new DatabaseHelper(context);
		}
		return DatabaseHelper.instance;
	}
	
	public static void checkNotMainThread(){
		// True only when the caller runs on the thread that owns the main Looper, the UI thread.
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// only logs the violation; the operation still proceeds
			try {
				// Creating the exception captures the current stack, so the logged entry shows
				// which caller reached the database from the main thread.
				throw new IllegalThreadStateException("DB ACCESS ON MAIN THREAD, DB operation aborted.");
			} catch (Exception e){
				LogUtil.logError(DatabaseHelper.class.getSimpleName(), e);
			}
		}
	}

	public long insert(String table, ContentValues values){
		checkNotMainThread();
		// Returns the new row ID, or -1 when SQLiteDatabase.insert reports a failure such as a
		// duplicate primary key.
		return database.insert(table, null, values);
	}
	
	public void update(String table, ContentValues values
	        , String whereClause, String[] whereArgs){
		checkNotMainThread();
		Log.d("DatabaseHelper", "update table");
	    database.update(table, values, whereClause, whereArgs);
    }
	
	public void delete(String table, String whereClause, String[] whereArgs){
		checkNotMainThread();
		Log.d("DatabaseHelper", "delete");
	    database.delete(table, whereClause, whereArgs);
    }

	/**
	 * No selection arguments are passed, so every value must already be in the query text; the
	 * caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String query) {
		Log.d("DatabaseHelper", "select " + query);
	    return database.rawQuery(query, null);
    }

	public Cursor query(String table, String[] columns, String selection,
                             String[] selectionArgs, String groupBy, String having, String orderBy){
	    return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
	
	public void execSql(String query){
		checkNotMainThread();
		Log.d("DatabaseHelper", "delete");
	    database.execSQL(query);
    }
	
	/** Returns the writable database, opening it again if the reference is null.
	 * @return
	 */
	public SQLiteDatabase getDatabase(){
		// Lazily reopens the writable database if the field was cleared; otherwise returns the
		// connection opened by the constructor.
		if (database == null){
			database = this.getWritableDatabase();
		}
		return database;
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
		
		Log.d("DatabaseHelper", "create table");

		// The UNIQUE key means a second row with the same key is rejected by SQLite.
		String webFilterqry= " CREATE TABLE IF NOT EXISTS webfilter ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "  key TEXT UNIQUE, "
                + " payload TEXT NOT NULL);";
		
		db.execSQL(webFilterqry);
		
		String kioskBlockingPackagesDetails =
			" CREATE TABLE IF NOT EXISTS kioskBlockedPackage (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "launchedApp TEXT NOT NULL, blockedPkg TEXT NOT NULL, blockedTime INTEGER NOT NULL, blockedCount INTEGER NOT NULL); ";

		db.execSQL(kioskBlockingPackagesDetails);
		
		String deviceDataUsageManagerQuery = "CREATE TABLE IF NOT EXISTS DeviceDataUsageManager(d_id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, "
		+ "endTime INTEGER NOT NULL, lastDataBytes INTEGER NOT NULL, lastMobileBytes INTEGER NOT NULL, lastWiFiBytes INTEGER NOT NULL, intervalDataBytes INTEGER NOT NULL, "
		+"intervalMobileBytes INTEGER NOT NULL, intervalWiFiBytes INTEGER NOT NULL);";

		db.execSQL(deviceDataUsageManagerQuery);
		
		String appsDataUsageManagerQuery = "CREATE TABLE IF NOT EXISTS AppsDataUsageManager(id INTEGER PRIMARY KEY AUTOINCREMENT, appUid INTEGER NOT NULL, appName TEXT NOT NULL, "
		+ "appIdentifier TEXT NOT NULL, appVersion TEXT NOT NULL, totalTxBytes INTEGER NOT NULL, totalRxBytes INTEGER NOT NULL, lastTxBytes INTEGER NOT NULL, "
		+"lastRxBytes INTEGER NOT NULL); ";

		db.execSQL(appsDataUsageManagerQuery);
		
		String appsDataUsageDetailsQuery = "CREATE TABLE IF NOT EXISTS AppsDataUsageDetails(usageId INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, startTime INTEGER NOT NULL, "
		+ "endTime INTEGER NOT NULL, intervalTxBytes INTEGER NOT NULL, intervalRxBytes INTEGER NOT NULL, FOREIGN KEY (identifier) REFERENCES AppsDataUsageManager(appIdentifier));";

		db.execSQL(appsDataUsageDetailsQuery);
		
		// Adding these columns right after creation gives a fresh install the same column set that
		// onUpgrade gives databases older than version 5; existing rows read -1 until written.
		db.execSQL("ALTER TABLE AppsDataUsageManager ADD lastMobileData INTEGER NOT NULL DEFAULT -1");
		
		db.execSQL("ALTER TABLE AppsDataUsageDetails ADD intervalMobileData INTEGER NOT NULL DEFAULT -1");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS iconTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT NOT NULL, iconId TEXT NOT NULL, fileType INTEGER NOT NULL, downloadStatus INTEGER NOT NULL)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS screensaver (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");

		
		// Keyed by the text appId, so each app has at most one layout row; folderId defaults to
		// -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS LauncherLayoutTable(appId TEXT PRIMARY KEY, appInfo TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, folderId TEXT NOT NULL DEFAULT -1, position INTEGER NOT NULL); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS signage (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");

		db.execSQL(" CREATE TABLE IF NOT EXISTS browserSettings (payload TEXT NOT NULL);");

		db.execSQL(" CREATE TABLE IF NOT EXISTS installedApps (packageName VARCHAR(512) PRIMARY KEY NOT NULL, appName VARCHAR(256) NOT NULL, " +
				"packagePath VARCHAR(2048), versionName VARCHAR(128), versionCode INTEGER, isSystemApp BOOLEAN, isLaunchable BOOLEAN, totalTxBytes INTEGER DEFAULT 0, totalRxBytes INTEGER DEFAULT 0, mobileTotalBytes INTEGER DEFAULT 0, startTime VARCHAR(25))");
		
		String dataUsageTable = "CREATE TABLE IF NOT EXISTS specialUsageTable (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, " +
				"uid INTEGER NOT NULL DEFAULT -956, intervalBytes INTEGER NOT NULL);";
		db.execSQL(dataUsageTable);

        String logsTable = "CREATE TABLE IF NOT EXISTS logs ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, "
                + "tag VARCHAR(128) NOT NULL, log TEXT NOT NULL, level INTEGER NOT NULL)";

        db.execSQL(logsTable);

		// Rows are keyed by a caller-supplied text id rather than an autoincrement number.
		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads (id TEXT PRIMARY KEY NOT NULL, url TEXT NOT NULL, downloadPath TEXT NOT NULL," +
				" fileDetails TEXT, checksum TEXT, status TEXT, dependingId TEXT DEFAULT NULL, completedDate TEXT DEFAULT NULL, failureCause TEXT DEFAULT NULL,invokedFrom INTEGER NOT NULL)");

		// The id is an integer primary key supplied on insert; the migration in onUpgrade reuses
		// each old fId here.
		db.execSQL("CREATE TABLE IF NOT EXISTS FileManagement( id INTEGER PRIMARY KEY NOT NULL, uuid TEXT NOT NULL, fileName TEXT NOT NULL, checksum TEXT, " +
				"path TEXT NOT NULL )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		Log.d("DatabaseHelper", "onUpgrade table");

		// Every statement uses IF NOT EXISTS, so on any old version it creates only the missing
		// tables and leaves existing tables and their rows untouched.
		db.execSQL(" CREATE TABLE IF NOT EXISTS webfilter ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "  key TEXT UNIQUE, "
				+ " payload TEXT NOT NULL);");

		String kioskBlockingPackagesDetails =
			" CREATE TABLE IF NOT EXISTS kioskBlockedPackage (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "launchedApp TEXT NOT NULL, blockedPkg TEXT NOT NULL, blockedTime INTEGER NOT NULL, blockedCount INTEGER NOT NULL); ";
		
		db.execSQL(kioskBlockingPackagesDetails);
		
		String deviceDataUsageManagerQuery = "CREATE TABLE IF NOT EXISTS DeviceDataUsageManager(d_id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, "
		+ "endTime INTEGER NOT NULL, lastDataBytes INTEGER NOT NULL, lastMobileBytes INTEGER NOT NULL, lastWiFiBytes INTEGER NOT NULL, intervalDataBytes INTEGER NOT NULL, "
		+"intervalMobileBytes INTEGER NOT NULL, intervalWiFiBytes INTEGER NOT NULL);";

		db.execSQL(deviceDataUsageManagerQuery);
		
		String appsDataUsageManagerQuery = "CREATE TABLE IF NOT EXISTS AppsDataUsageManager(id INTEGER PRIMARY KEY AUTOINCREMENT, appUid INTEGER NOT NULL, appName TEXT NOT NULL, "
		+ "appIdentifier TEXT NOT NULL, appVersion TEXT NOT NULL, totalTxBytes INTEGER NOT NULL, totalRxBytes INTEGER NOT NULL, lastTxBytes INTEGER NOT NULL, "
		+"lastRxBytes INTEGER NOT NULL); ";
		
		db.execSQL(appsDataUsageManagerQuery);
		
		String appsDataUsageDetailsQuery = "CREATE TABLE IF NOT EXISTS AppsDataUsageDetails(usageId INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL, startTime INTEGER NOT NULL, "
		+ "endTime INTEGER NOT NULL, intervalTxBytes INTEGER NOT NULL, intervalRxBytes INTEGER NOT NULL, FOREIGN KEY (identifier) REFERENCES AppsDataUsageManager(appIdentifier));";
		
		db.execSQL(appsDataUsageDetailsQuery);
		
		// ALTER TABLE ADD fails in SQLite if the column already exists, so these run only for
		// databases created before version 5, which lack them.
		if (oldVersion < 5){
			db.execSQL("ALTER TABLE AppsDataUsageManager ADD lastMobileData INTEGER NOT NULL DEFAULT -1");
			
			db.execSQL("ALTER TABLE AppsDataUsageDetails ADD intervalMobileData INTEGER NOT NULL DEFAULT -1");
		}
		
		db.execSQL("CREATE TABLE IF NOT EXISTS iconTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT NOT NULL, iconId TEXT NOT NULL, fileType INTEGER NOT NULL, downloadStatus INTEGER NOT NULL)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS screensaver (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");

		db.execSQL("CREATE TABLE IF NOT EXISTS LauncherLayoutTable(appId TEXT PRIMARY KEY, appInfo TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, folderId TEXT NOT NULL DEFAULT -1, position INTEGER NOT NULL); ");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS signage (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, screensaverOrder INTEGER NOT NULL, existFlag INTEGER, fileId INTEGER, mute INTEGER NOT NULL, fitToScreen INTEGER NOT NULL, totalLoops INTEGER NOT NULL, playFullVideo INTEGER NOT NULL, trimFrom INTEGER NOT NULL, trimTo INTEGER NOT NULL, playBgm INTEGER NOT NULL, imageDisplayTime INTEGER NOT NULL, animationTime INTEGER NOT NULL, animationEffect INTEGER NOT NULL, bgColor TEXT NOT NULL, filesList TEXT NOT NULL);");

		db.execSQL(" CREATE TABLE IF NOT EXISTS browserSettings (payload TEXT NOT NULL);");
		
		db.execSQL(" CREATE TABLE IF NOT EXISTS installedApps (packageName VARCHAR(512) PRIMARY KEY NOT NULL, appName VARCHAR(256) NOT NULL, " +
				"packagePath VARCHAR(2048), versionName VARCHAR(128), versionCode INTEGER, isSystemApp BOOLEAN, isLaunchable BOOLEAN, totalTxBytes INTEGER DEFAULT 0, totalRxBytes INTEGER DEFAULT 0, mobileTotalBytes INTEGER DEFAULT 0, startTime VARCHAR(25))");
		
		String dataUsageTable = "CREATE TABLE IF NOT EXISTS specialUsageTable (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, " +
				"uid INTEGER NOT NULL DEFAULT -956, intervalBytes INTEGER NOT NULL);";
		db.execSQL(dataUsageTable);

		db.execSQL("CREATE TABLE IF NOT EXISTS logs ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, "
				+ "tag VARCHAR(128) NOT NULL, log TEXT NOT NULL, level INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads (id TEXT PRIMARY KEY NOT NULL, url TEXT NOT NULL, downloadPath TEXT NOT NULL," +
				" fileDetails TEXT, checksum TEXT, status TEXT, dependingId TEXT DEFAULT NULL, completedDate TEXT DEFAULT NULL, failureCause TEXT DEFAULT NULL,invokedFrom INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS FileManagement( id INTEGER PRIMARY KEY NOT NULL, uuid TEXT NOT NULL, fileName TEXT NOT NULL, checksum TEXT, " +
				"path TEXT NOT NULL )");


		// Tests the target version, not the old one, so every upgrade to 12 tries the migration,
		// whatever version it starts from; the table check below skips it when the old tables are
		// absent.
		if (newVersion > 11) {
			// migrate the old file management tables into FileManagement
			String fileManagerTable = "fileManager";
			String filePathManagerTable = "filePathManager";

			Cursor c;
			// sqlite_master lists the schema objects; moveToFirst returns true only when a table
			// with that name exists.
			c = db.rawQuery("SELECT name from sqlite_master where type='table' and name = '" + fileManagerTable + "'", null);
			Cursor pathTableCursor = db.rawQuery("SELECT name from sqlite_master where type='table' and name = '" + filePathManagerTable + "'", null);
			// both tables should exist
			boolean fileMgmtTableEsist = c.moveToFirst() && pathTableCursor.moveToFirst();
			c.close();
			pathTableCursor.close();

			try {
				if (fileMgmtTableEsist) {
					// The inner join yields one row per stored path, ordered by file, so a file
					// with three paths appears as three rows with the same fId.
					String query = "SELECT fm.fId, fm.fName,fm.fUid,fpm.fPath  FROM " +
							"" + fileManagerTable + " as fm INNER JOIN " +
							"" + filePathManagerTable + " as fpm ON " +
							"fm.id = fpm.fileIndex ORDER BY fm.fId";

					c = db.rawQuery(query, null);
					// On an empty result isAfterLast is already true, so the loop body never runs
					// and nothing is inserted.
					c.moveToFirst();
					// Groups joined rows by fId: the first row creates an object with its name,
					// id, uuid and a one-entry path array, and later rows only append their path.
					// For example, rows (7, a.png, u1, /p1) and (7, a.png, u1, /p2) become {id:7,
					// fileName:a.png, uuid:u1, path:["/p1","/p2"]}.
					HashMap<Integer, JSONObject> fileMap = new HashMap<>();
					while (!c.isAfterLast()) {
						int id = c.getInt(c.getColumnIndex("fId"));
						String fName = c.getString(c.getColumnIndex("fName"));
						String path = c.getString(c.getColumnIndex("fPath"));
						String fUid = c.getString(c.getColumnIndex("fUid"));
						if (fileMap.containsKey(id)) {
							JSONObject json = fileMap.get(id);
							JSONArray pathJson = json.getJSONArray("path");
							pathJson.put(path);
							json.put("path", pathJson);
							fileMap.put(id, json);
						} else {
							JSONObject file = new JSONObject();
							file.put("fileName", fName);
							file.put("id", id);
							JSONArray pathJson = new JSONArray();
							pathJson.put(path);
							file.put("path", pathJson);
							file.put("uuid", fUid);
							fileMap.put(id, file);
						}
						c.moveToNext();
					}
					c.close();
					// One transaction commits all inserts together; a row whose insert throws is
					// logged and skipped, and the transaction is still marked successful, so the
					// other rows commit.
					db.beginTransaction();
					try {
						for (JSONObject json : fileMap.values()) {
							Log.d("FileMgmt", "migrateTable: " + json);
							ContentValues values = new ContentValues();
							values.put("id", json.getInt("id"));
							values.put("uuid", json.getString("uuid"));
							values.put("fileName", json.getString("fileName"));
							// All paths of a file are stored together as the text of a JSON array
							// in one column.
							values.put("path", json.getJSONArray("path").toString());
							try {
								db.insert("FileManagement", null, values);
							} catch (Exception e) {
								Log.d("FileMgmt", "addFileRecordsToDb: insert failed " + e.getMessage());
							}
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}

					// The old tables are dropped after the copy transaction has ended, whether or
					// not every row was copied.
					String deleteQuery = "DROP TABLE IF EXISTS " + fileManagerTable;
					db.execSQL(deleteQuery);
					deleteQuery = "DROP TABLE IF EXISTS " + filePathManagerTable;
					db.execSQL(deleteQuery);
					Log.d("FileMgmt", "migrateTable: migration complete");
				}
			} catch (JSONException e) {
				// onUpgrade overrides a method that declares no checked exceptions, so the
				// JSONException is thrown as-is through rethrow instead of being declared.
				throw rethrow(e);
			}
		}
	}

	/* rethrows a checked exception unchanged, without wrapping it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because of erasure the cast is unchecked, and T is inferred as RuntimeException at the
		// call site, so the compiler demands no throws clause. The RuntimeException return type
		// lets callers write "throw rethrow(e)" so the compiler sees that branch end.
		throw (T) thrown;
	}
}
