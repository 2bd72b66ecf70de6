/*
 * Holds one template entry as read from JSON; the type string tells whether the field or the
 * template member is the one filled in.
 */
package com.welvavex.templatelibrary.templatebeans;

/**
 * One entry of a template: {"type":"FIELD","field":Field} or {"type":"TEMPLATE","template":Template}.
 */
public class Node {

    private String type;
    private Field field;
    private Template template;

    public Node() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Field getField() {
        return field;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
