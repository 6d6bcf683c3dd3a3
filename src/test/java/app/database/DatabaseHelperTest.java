/*
 * Robolectric tests for DatabaseHelper. They check that a fresh install creates every table in
 * TABLES plus the mobile-data columns. They check that a version-4 file is upgraded, with its old
 * fileManager and filePathManager rows merged into FileManagement. They also check that query
 * passes grouping, HAVING and ordering through to SQL. Each test opens the singleton through
 * getInstance, and the @After hook closes and clears it so that the next test starts from its own
 * database.
 */
package app.database;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Every table the helper must leave behind, whether the database was created fresh or reached
     * by upgrade.
     */
    private static final String[] TABLES = {"webfilter", "kioskBlockedPackage", "DeviceDataUsageManager",
            "AppsDataUsageManager", "AppsDataUsageDetails", "iconTable", "screensaver", "LauncherLayoutTable",
            "signage", "browserSettings", "installedApps", "specialUsageTable", "logs", "Downloads",
            "FileManagement"};

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeHelper() {
        // Without this the singleton would carry an open database from one test into the next.
        forgetDatabase();
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        for (String table : TABLES) {
            assertTrue(table, tableExists(db, table));
        }
        assertTrue(hasColumn(db, "AppsDataUsageManager", "lastMobileData"));
        assertTrue(hasColumn(db, "AppsDataUsageDetails", "intervalMobileData"));
    }

    @Test
    public void olderDatabaseIsUpgradedAndFilesMigrated() throws Exception {
        // The test depends on DatabaseHelper opening this same file name, so this hand-built file
        // is the one it upgrades.
        File path = context.getDatabasePath("hexnodedb");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // This old schema lacks lastMobileData, so that column existing afterwards proves the
        // upgrade added it.
        old.execSQL("CREATE TABLE AppsDataUsageManager(id INTEGER PRIMARY KEY AUTOINCREMENT, appUid INTEGER NOT NULL, "
                + "appName TEXT NOT NULL, appIdentifier TEXT NOT NULL, appVersion TEXT NOT NULL, totalTxBytes INTEGER NOT NULL, "
                + "totalRxBytes INTEGER NOT NULL, lastTxBytes INTEGER NOT NULL, lastRxBytes INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE fileManager (id INTEGER PRIMARY KEY, fId INTEGER, fName TEXT, fUid TEXT)");
        old.execSQL("CREATE TABLE filePathManager (fileIndex INTEGER, fPath TEXT)");
        old.execSQL("INSERT INTO fileManager VALUES (1, 3, 'a.pdf', 'u-3')");
        // Two path rows point at fileManager row 1 through fileIndex; the upgrade must fold them
        // into one FileManagement row whose path is a JSON array of two entries.
        old.execSQL("INSERT INTO filePathManager VALUES (1, '/x/a.pdf'), (1, '/y/a.pdf')");
        // Version 4 makes the helper run its upgrade path instead of creating the schema.
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        for (String table : TABLES) {
            assertTrue(table, tableExists(db, table));
        }
        assertTrue(hasColumn(db, "AppsDataUsageManager", "lastMobileData"));
        assertFalse(tableExists(db, "fileManager"));
        assertFalse(tableExists(db, "filePathManager"));
        try (Cursor c = db.rawQuery("SELECT id, uuid, fileName, path FROM FileManagement", null)) {
            assertTrue(c.moveToFirst());
            // The id comes from fId (3), not from the old row id (1), and uuid comes from fUid.
            assertEquals(3, c.getInt(0));
            assertEquals("u-3", c.getString(1));
            assertEquals("a.pdf", c.getString(2));
            assertEquals(2, new JSONArray(c.getString(3)).length());
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void queryGroupsFiltersAndOrdersRows() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // With tags b, a, b, c, grouping gives b twice and a and c once each. COUNT(*) = 1 keeps a
        // and c, and tag DESC orders them c, then a.
        for (String tag : new String[]{"b", "a", "b", "c"}) {
            db.execSQL("INSERT INTO logs (time, tag, log, level) VALUES (0, ?, '', 0)", new Object[]{tag});
        }
        try (Cursor c = DatabaseHelper.getInstance(context).query("logs", new String[]{"tag"}, null, null,
                "tag", "COUNT(*) = 1", "tag DESC")) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("c", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("a", c.getString(0));
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // Each result row describes one column, with its name in the "name" field.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndex("name")))) {
                    return true;
                }
            }
            return false;
        }
    }
}
