package com.welvavex.templatelibrary.templatebeans;

/**
 * {"label","value"}, e.g. label "past" with value "false", or "min"/"max" of a range.
 */
public class RuleActionParameter {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
