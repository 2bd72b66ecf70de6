package com.welvavex.templatelibrary.templatebeans;

import java.util.List;

/**
 * A form template as the server sends it (read with Gson):
 * {"id","label","groupType","nodes":[Node]}. A template nested in a node is a group of the form;
 * its groupType "page" starts a new page of the form, "multiple" shows its fields inside the group.
 */
public class Template {

    private String id;
    private String label;
    private String groupType;
    private List<Node> nodes;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<Node> getNodes() {
        return nodes;
    }
}
