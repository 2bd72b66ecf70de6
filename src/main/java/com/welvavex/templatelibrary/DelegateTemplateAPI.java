package com.welvavex.templatelibrary;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.templatelibrary.to.TemplateDataInfo;
import com.welvavex.templatelibrary.to.TemplateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Facade of the templates and saved forms. The asynchronous calls run in TemplateBGService and
 * their results come back as a broadcast on the action given to getInstance(String), with
 * METHOD_EXTRA set to the call's id below. The local calls read and write the template store.
 */
public class DelegateTemplateAPI extends ServiceHelperBase {

	/** Call ids and bundle keys shared with TemplateBGService. */
	public static class BackgroundMethods {
		public static final int DOWNLOAD_TEMPLATES = 71;
		public static final int SEND_FORM_DATA = 73;

		public static final String TEMPLATE_IDS_PARAM = "TEMPLATE_IDS_PARAM";
		public static final String UUID_PARAM = "UUID_PARAM";
		public static final String TASK_ID_PARAM = "TASK_ID_PARAM";

		public static final String FORMID_RESULT = "FORMID_RESULT";
	}

	public DelegateTemplateAPI(String pintentosType) {
		super(ApplicationContextProvider.getContext(), TemplateBGService.class.getName(), pintentosType);
	}

	/** For the local calls and for asynchronous calls whose result nobody waits for. */
	public static DelegateTemplateAPI getInstance() {
		return new DelegateTemplateAPI(null);
	}

	public static DelegateTemplateAPI getInstance(String pintentosType) {
		return new DelegateTemplateAPI(pintentosType);
	}

	private static TemplateContentProviderHelper helper() {
		return new TemplateContentProviderHelper();
	}

	// ---- asynchronous calls

	/** Fetches the definitions of these templates and stores them for getTemplate (71). */
	public void downloadTemplatesAndStoreInDB(Set<String> templateIds) {
		Bundle arguments = new Bundle();
		arguments.putStringArrayList(BackgroundMethods.TEMPLATE_IDS_PARAM, new ArrayList<String>(templateIds));
		RunMethod(BackgroundMethods.DOWNLOAD_TEMPLATES, arguments);
	}

	/** Sends the saved form of the task; FORMID_RESULT is the server's id of the form (73). */
	public void sendFormDataToServer(TemplateDataInfo templateDataInfo, long taskId) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.UUID_PARAM, templateDataInfo.getUuid());
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, taskId);
		RunMethod(BackgroundMethods.SEND_FORM_DATA, arguments);
	}

	/**
	 * Sends the form and returns the server's id of it; blocks. The stored form is marked sent
	 * with that id, unless it was saved again meanwhile.
	 */
	public String syncToserver(TemplateDataInfo templateDataInfo, long taskId) throws Exception {
		String formId = new ServerTemplateAPI().saveFormData(templateDataInfo, taskId);
		TemplateContentProviderHelper helper = helper();
		TemplateDataInfo stored = helper.getTemplateDataInfo(templateDataInfo.getUuid());
		if (stored != null && stored.getSyncStatus() == 0 && templateDataInfo.getTemplateData() != null
				&& templateDataInfo.getTemplateData().equals(stored.getTemplateData())) {
			stored.setTaskId(taskId);
			stored.setSyncStatus(1);
			stored.setFormIdToServer(Long.parseLong(formId));
			stored.setSyncStatusForFormId(0);
			helper.updateTemplateDataInfo(stored);
		}
		return formId;
	}

	// ---- local calls

	public TemplateInfo getTemplate(String templateId) {
		return helper().getTemplate(templateId);
	}

	public TemplateDataInfo getTemplateDataInfo(String uuid) {
		return helper().getTemplateDataInfo(uuid);
	}

	public void insertTemplateDataInfo(TemplateDataInfo templateDataInfo) {
		helper().insertTemplateDataInfo(templateDataInfo);
	}

	public void updateTemplateDataInfo(TemplateDataInfo templateDataInfo) {
		helper().updateTemplateDataInfo(templateDataInfo);
	}

	public TemplateDataInfo getTemplateDataByTemplateIdAndTaskId(String templateId, long taskId) {
		return helper().getTemplateDataByTemplateIdAndTaskId(templateId, taskId);
	}

	public List<TemplateDataInfo> getTemplateDataListByTemplateIdArrayAndTaskId(String[] templateIds, long taskId) {
		return helper().getTemplateDataListByTemplateIdArrayAndTaskId(templateIds, taskId);
	}

	public List<TemplateDataInfo> getTemplatesDatasForTask(String[] templateIds, long taskId) {
		return helper().getTemplateDataListByTemplateIdArrayAndTaskId(templateIds, taskId);
	}

	public void deleteTemplateDataByTask_id(String taskId) {
		helper().deleteTemplateDataByTask_id(taskId);
	}
}
