package com.welvavex.templatelibrary.templatebeans;

import java.util.List;
import java.util.Map;

/**
 * A form field: {"id","label","inputType","valueType","options":[String],
 * "toggles":{value:[field id]},"rules":[Rule]}. inputType is text, number, list, checkbox, date,
 * signature or picture; options are the choices of a list; toggles name the fields shown while the
 * field has that value (and hidden while it has another).
 */
public class Field {

    private String id;
    private String label;
    private String inputType;
    private String valueType;
    private List<String> options;
    private Map<String, List<String>> toggles;
    private List<Rule> rules;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getInputType() {
        return inputType;
    }

    public String getValueType() {
        return valueType;
    }

    public List<String> getOptions() {
        return options;
    }

    public Map<String, List<String>> getToggles() {
        return toggles;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
