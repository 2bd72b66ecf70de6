package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * The forms of a past visit; formData and templateDetails describe the form shown when there is
 * only one.
 */
public class HistoricalFormDataDetails {

	private TemplateFormData[] formDataInfo;
	private TemplateDetails templateDetails;
	private String formData;

	public TemplateFormData[] getFormDataInfo() {
		return formDataInfo;
	}

	public TemplateDetails getTemplateDetails() {
		return templateDetails;
	}

	public String getFormData() {
		return formData;
	}
}
