/*
 * Runs one background task chosen by its id. Downloading fetches the requested templates from the
 * server and stores each one locally. Sending loads the stored form by uuid, hands it to the
 * delegate's sync, and puts the returned form id into the extras. An exception ends the task and
 * becomes the return value, while an unknown id does nothing and returns null.
 */
package com.welvavex.templatelibrary;

import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.templatelibrary.DelegateTemplateAPI.BackgroundMethods;
import com.welvavex.templatelibrary.to.TemplateDataInfo;
import com.welvavex.templatelibrary.to.TemplateInfo;

/**
 * Background side of DelegateTemplateAPI: runs the call with the given id, writes its result into
 * the bundle under the key the receivers read and returns the error, or null.
 */
public class TemplateBGService implements IServiceProvider {

	@Override
	public String RunTask(int taskId, Bundle extras) {
		try {
			switch (taskId) {
				case BackgroundMethods.DOWNLOAD_TEMPLATES:
					TemplateContentProviderHelper helper = new TemplateContentProviderHelper();
					// Templates are stored one at a time, so a failure partway through leaves the
					// earlier ones stored.
					for (TemplateInfo templateInfo : new ServerTemplateAPI().getTemplates(
							extras.getStringArrayList(BackgroundMethods.TEMPLATE_IDS_PARAM))) {
						helper.storeTemplate(templateInfo);
					}
					break;
				case BackgroundMethods.SEND_FORM_DATA:
					DelegateTemplateAPI delegateTemplateAPI = DelegateTemplateAPI.getInstance();
					TemplateDataInfo templateDataInfo = delegateTemplateAPI.getTemplateDataInfo(
							extras.getString(BackgroundMethods.UUID_PARAM));
					// When the uuid matches no stored form, FORMID_RESULT stays unset and the task
					// still returns null as a success.
					if (templateDataInfo != null) {
						extras.putString(BackgroundMethods.FORMID_RESULT, delegateTemplateAPI.syncToserver(
								templateDataInfo, extras.getLong(BackgroundMethods.TASK_ID_PARAM)));
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e("TemplateBGService", "task " + taskId + " failed", e);
			// Some exceptions carry no message, so toString keeps the returned error non-null.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}
}
