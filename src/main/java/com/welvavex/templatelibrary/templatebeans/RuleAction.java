package com.welvavex.templatelibrary.templatebeans;

import java.util.List;

/**
 * {"type":"EVALUATION","taskRef","parameters":[RuleActionParameter]}. taskRef names the check:
 * exists, past, barcode, maxlength, range, gte, multiline or default.
 */
public class RuleAction {

    private String type;
    private String taskRef;
    private List<RuleActionParameter> parameters;

    public String getType() {
        return type;
    }

    public String getTaskRef() {
        return taskRef;
    }

    public List<RuleActionParameter> getParameters() {
        return parameters;
    }
}
