/*
 * Wraps the list of form entries that MetaInfo exposes for a task's forms.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import java.util.List;

public class FormDataDetails {

	private List<TemplateFormData> formDataInfo;

	public List<TemplateFormData> getFormDataInfo() {
		return formDataInfo;
	}
}
