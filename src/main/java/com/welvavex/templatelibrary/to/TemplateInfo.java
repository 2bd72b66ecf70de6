package com.welvavex.templatelibrary.to;

/**
 * A stored template definition: its id and the template JSON.
 */
public class TemplateInfo {

    private String templateId;
    private String template;

    public TemplateInfo() {
    }

    public TemplateInfo(String templateId, String template) {
        this.templateId = templateId;
        this.template = template;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplate() {
        return template;
    }
}
