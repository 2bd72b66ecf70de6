package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * The template a filled form belongs to; templateDefinition is the template JSON.
 */
public class TemplateDetails {

	private String templateId;
	private String templateDefinition;

	public String getTemplateId() {
		return templateId;
	}

	public String getTemplateDefinition() {
		return templateDefinition;
	}
}
