package com.welvavex.fsm.fieldmaster.service.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.R;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One-time move of data written by builds before encryption (buildNumber below 13): the plain
 * parts database becomes an SQLCipher database keyed with Util.generatePassPhrase, and plain
 * preference values are rewritten through ObscuredSharedPreferences.
 */
public class EncryptionMigrationUtil {

    private static final String TAG = "EncryptionMigration";
    /** Databases that are opened through SQLCipher. */
    private static final String[] ENCRYPTED_DATABASES = {"parts.db"};
    /** The app's preference files that are read through ObscuredSharedPreferences. */
    private static final String[] OBSCURED_PREF_FILES = {"region_pref", "authConfig", "settingsFilePref",
            "eventDefinitions", "customTimesheetReasons", "LoggedInDetails", "FieldLocate",
            "LONE_WORKER_PREF_STRING", "countrySelectionPref", "inCompleteReasons", "measurementTypes",
            "sitehistory", "slaReasons", "taskCloseNotes", "taskRejectionReason", "taskTimeSubType",
            "taskTimezone", "taskTypes"};
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    public static void migrateDB(Context context) {
        for (String name : ENCRYPTED_DATABASES) {
            File plain = context.getDatabasePath(name);
            if (!isPlainSQLite(plain)) {
                continue;
            }
            File encrypted = context.getDatabasePath(name + ".encrypted");
            SQLiteDatabase db = null;
            try {
                SQLiteDatabase.loadLibs(context);
                encrypted.delete();
                db = SQLiteDatabase.openOrCreateDatabase(plain.getPath(), "", null, (SQLiteDatabaseHook) null);
                int version = db.getVersion();
                db.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", new Object[]{encrypted.getPath(), Util.passPhrase(context)});
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("PRAGMA encrypted.user_version = " + version);
                db.rawExecSQL("DETACH DATABASE encrypted");
                db.close();
                if (!plain.delete() || !encrypted.renameTo(plain)) {
                    Log.e(TAG, "could not replace " + name);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "migrateDB " + name + " failed", e);
                if (db != null && db.isOpen()) {
                    db.close();
                }
                encrypted.delete();
            }
        }
    }

    private static boolean isPlainSQLite(File file) {
        if (!file.isFile()) {
            return false;
        }
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(header) == header.length && Arrays.equals(header, SQLITE_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    public static void migrateSharedPreferences(Context context) {
        Set<String> names = new HashSet<>(Arrays.asList(OBSCURED_PREF_FILES));
        names.add(context.getPackageName() + "_preferences"); // the default preferences
        names.add(context.getString(R.string.app_name)); // SettingsManager's EULA flag
        for (String name : names) {
            SharedPreferences plain = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = new ObscuredSharedPreferences(context, plain).edit();
            boolean changed = false;
            for (Map.Entry<String, ?> entry : plain.getAll().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Set) {
                    @SuppressWarnings("unchecked")
                    Set<String> set = (Set<String>) value;
                    if (!allEncrypted(context, set)) {
                        editor.putStringSet(entry.getKey(), set);
                        changed = true;
                    }
                } else if (value != null && !ObscuredSharedPreferences.isEncrypted(context, value)) {
                    // Boolean, Integer, Long and Float are stored as encrypted text as well
                    editor.putString(entry.getKey(), value.toString());
                    changed = true;
                }
            }
            if (changed) {
                editor.commit();
            }
        }
    }

    private static boolean allEncrypted(Context context, Set<String> values) {
        for (String value : values) {
            if (!ObscuredSharedPreferences.isEncrypted(context, value)) {
                return false;
            }
        }
        return true;
    }
}
