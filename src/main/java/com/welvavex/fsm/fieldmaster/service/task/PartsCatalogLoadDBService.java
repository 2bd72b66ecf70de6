package com.welvavex.fsm.fieldmaster.service.task;

import android.app.IntentService;
import android.content.Intent;

import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;

/**
 * Loads a downloaded parts catalogue file (extra "filename") into the parts store, then
 * broadcasts com.welvavex.task.catalogintodb with "isCompleted" "yes", or "no" when the file
 * could not be loaded.
 */
public class PartsCatalogLoadDBService extends IntentService {

	public PartsCatalogLoadDBService() {
		super("PartsCatalogLoadDBService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent != null ? intent.getStringExtra("filename") : null;
		boolean loaded = fileName != null && DelegatePartsCatalogAPI.getInstance().loadPartsCatalogIntoDB(fileName);
		Intent result = new Intent("com.welvavex.task.catalogintodb");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("isCompleted", loaded ? "yes" : "no");
		sendBroadcast(result);
	}
}
