/*
 * Caches the driver-safety metrics fetched by EmployeeBGService so that DelegateEmployeeAPI can
 * read and delete them without a server call. One helper instance is kept per application context,
 * and its synchronized methods serialize save, find and the two deletes on it. Metrics are stored
 * as Java-serialized bytes keyed by employee id and the exact start and end milliseconds, so find
 * only hits a period saved with the same two bounds.
 */
package com.welvavex.fsm.fieldmaster.service.employee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;
import com.welvavex.fsm.fieldmaster.service.employee.to.DriverSafety;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Local store of driver-safety metrics (driversafety.db), one row per employee and period. The
 * metrics are kept in serialized form with the time they were fetched.
 */
class DriverSafetyDBHelper extends SQLiteOpenHelper {

	private static final String TABLE = "driversafety_table";
	private static DriverSafetyDBHelper instance;
	private final Context context;

	private DriverSafetyDBHelper(Context context) {
		super(context, "driversafety.db", null, 1);
		this.context = context;
	}

	static synchronized DriverSafetyDBHelper getInstance() {
		Context context = ApplicationContextProvider.getContext();
		// The cached helper is reused only for the same context object; a different context
		// replaces it.
		if (instance == null || instance.context != context) {
			instance = new DriverSafetyDBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ "empId TEXT, "
				+ "fromDate integer, "
				+ "toDate integer, "
				+ "metrics BLOB, "
				+ "lastUpdated integer, "
				+ "PRIMARY KEY (empId, fromDate, toDate));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every cached row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	synchronized void save(String empId, Date from, Date to, GsonEmployeeMetrics metrics) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray flushes its buffered bytes. writeObject throws an
		// IOException when metrics is not serializable.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(metrics);
		}
		ContentValues values = new ContentValues();
		values.put("empId", empId);
		values.put("fromDate", from.getTime());
		values.put("toDate", to.getTime());
		values.put("metrics", bytes.toByteArray());
		values.put("lastUpdated", System.currentTimeMillis());
		// CONFLICT_REPLACE makes a second save of the same employee and period overwrite the row
		// and refresh lastUpdated.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	synchronized DriverSafety find(String empId, Date from, Date to) {
		try (Cursor c = getReadableDatabase().query(TABLE, new String[] { "metrics", "lastUpdated" },
				"empId = ? and fromDate = ? and toDate = ?",
				new String[] { empId, Long.toString(from.getTime()), Long.toString(to.getTime()) },
				null, null, null)) {
			if (!c.moveToFirst())
				return null;
			// Column 0 is metrics and column 1 is lastUpdated, in the order of the projection. A
			// blob that no longer deserializes yields null, the same as a missing row.
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)))) {
				return new DriverSafety((GsonEmployeeMetrics) in.readObject(), new Date(c.getLong(1)));
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Deletes the rows matching every given value; a null value matches any row.
	 */
	synchronized void delete(String empId, Date from, Date to) {
		// The constant true clause lets every filter start with "and". For example, empId E1 with
		// only the end date set gives "1 = 1 and empId = ? and toDate = ?", with the arguments E1
		// and the end date in milliseconds.
		StringBuilder where = new StringBuilder("1 = 1");
		ArrayList<String> args = new ArrayList<>();
		if (empId != null) {
			where.append(" and empId = ?");
			args.add(empId);
		}
		if (from != null) {
			where.append(" and fromDate = ?");
			args.add(Long.toString(from.getTime()));
		}
		if (to != null) {
			where.append(" and toDate = ?");
			args.add(Long.toString(to.getTime()));
		}
		getWritableDatabase().delete(TABLE, where.toString(), args.toArray(new String[0]));
	}

	/**
	 * Deletes the employee's periods that start before the cutoff.
	 */
	synchronized void deleteBefore(String empId, Date cutoff) {
		// Only fromDate is compared, so a period that starts before the cutoff is deleted even if
		// it ends after it.
		getWritableDatabase().delete(TABLE, "empId = ? and fromDate < ?",
				new String[] { empId, Long.toString(cutoff.getTime()) });
	}
}
