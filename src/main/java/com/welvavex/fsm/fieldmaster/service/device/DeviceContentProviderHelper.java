/*
 * Maps DeviceAssociation objects to rows of the DeviceContentProvider table and back through a
 * ContentResolver; the no-argument constructor takes that resolver from the application context.
 * query builds one association and one device per row, and insert writes one row. The two update
 * methods set end dates to open or close associations. An association counts as open while its end
 * date column is NULL, so both insert without an end date and updateExistingVehicleAssociation
 * leave rows open, and updateEndAssociation closes them.
 */
package com.welvavex.fsm.fieldmaster.service.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.DeviceAssociation;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the driver and vehicle associations of DeviceContentProvider. Selections name
 * the columns Driver_Resource_id, vehicle_id, Association_start_date and Association_end_date
 * (dates in epoch milliseconds).
 */
public class DeviceContentProviderHelper {

	private final ContentResolver contentResolver;

	public DeviceContentProviderHelper() {
		this(ApplicationContextProvider.getContext().getContentResolver());
	}

	public DeviceContentProviderHelper(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * The matching associations, filled from the projected columns, or null when none match.
	 */
	public ArrayList<DeviceAssociation> query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ArrayList<DeviceAssociation> associations = new ArrayList<>();
		try (Cursor c = contentResolver.query(DeviceContentProvider.CONTENT_URI, projection,
				selection, selectionArgs, sortOrder)) {
			while (c != null && c.moveToNext()) {
				Device device = new Device();
				DeviceAssociation association = new DeviceAssociation();
				// getColumnIndex gives -1 for a column left out of the projection, so only
				// projected columns are copied and the rest keep their defaults.
				int i = c.getColumnIndex("Driver_Resource_id");
				if (i >= 0)
					device.setResourceId(c.getLong(i));
				i = c.getColumnIndex("Driver_info");
				if (i >= 0)
					device.setDriverInfo(c.getString(i));
				i = c.getColumnIndex("vehicle_id");
				if (i >= 0)
					device.setDeviceId(c.getLong(i));
				i = c.getColumnIndex("vehicle_label");
				if (i >= 0)
					device.setDeviceLabel(c.getString(i));
				i = c.getColumnIndex("Association_start_date");
				// The isNull check keeps a NULL date as a null Date; getLong alone would read it
				// as 0, the epoch.
				if (i >= 0 && !c.isNull(i))
					association.setAssociationStartDate(new Date(c.getLong(i)));
				i = c.getColumnIndex("Association_end_date");
				if (i >= 0 && !c.isNull(i))
					association.setAssociationEndDate(new Date(c.getLong(i)));
				association.setDevice(device);
				associations.add(association);
			}
		}
		return associations.isEmpty() ? null : associations;
	}

	public void insert(DeviceAssociation association) {
		Device device = association.getDevice();
		ContentValues values = new ContentValues();
		values.put("Driver_Resource_id", device.getResourceId());
		values.put("Driver_info", device.getDriverInfo());
		values.put("vehicle_id", device.getDeviceId());
		values.put("vehicle_label", device.getDeviceLabel());
		// The start date must be set, or getTime throws; the device must also be non-null.
		values.put("Association_start_date", association.getAssociationStartDate().getTime());
		// Leaving the end date out stores NULL, so the inserted row is open.
		if (association.getAssociationEndDate() != null)
			values.put("Association_end_date", association.getAssociationEndDate().getTime());
		contentResolver.insert(DeviceContentProvider.CONTENT_URI, values);
	}

	/**
	 * Ends every open association now.
	 */
	public void updateEndAssociation() {
		ContentValues values = new ContentValues();
		// Every row with a NULL end date gets the same current time, whatever its driver or
		// vehicle.
		values.put("Association_end_date", System.currentTimeMillis());
		contentResolver.update(DeviceContentProvider.CONTENT_URI, values,
				"Association_end_date IS NULL", null);
	}

	/**
	 * Opens the driver's earlier association with the vehicle again, starting now.
	 */
	public void updateExistingVehicleAssociation(long resourceId, long deviceId) {
		ContentValues values = new ContentValues();
		values.put("Association_start_date", System.currentTimeMillis());
		values.putNull("Association_end_date");
		// Every row of the pair matches, so several earlier rows for the same driver and vehicle
		// are all reopened with the same start. Other open rows are left as they are.
		contentResolver.update(DeviceContentProvider.CONTENT_URI, values,
				"Driver_Resource_id = ? and vehicle_id = ?",
				new String[] { Long.toString(resourceId), Long.toString(deviceId) });
	}
}
