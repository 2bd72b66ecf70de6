package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * One filled form of a task: the values JSON and the template it was filled against.
 */
public class TemplateFormData {

	private String formData;
	private TemplateDetails templateDetails;

	public String getFormData() {
		return formData;
	}

	public TemplateDetails getTemplateDetails() {
		return templateDetails;
	}
}
