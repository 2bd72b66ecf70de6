package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Field;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;
import com.welvavex.templatelibrary.templatebeans.RuleActionParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the form controls: one field of the template (or a group, see GroupView) laid out in a
 * vertical _layout. The property name is the field's id, the label its label.
 */
public abstract class FormWidget {

    protected Context _context;
    protected Field _field;
    protected String _property;
    protected String _displayText;
    protected int _priority;
    protected LinearLayout _layout;
    protected FormActivity.FormWidgetToggleHandler _handler;
    /** The widgets of a group; null for a field. */
    List<FormWidget> formWidgetList;

    public FormWidget(Context context, Node node) {
        _context = context;
        _field = node.getField();
        if (_field != null) {
            _property = _field.getId();
            _displayText = _field.getLabel();
        } else if (node.getTemplate() != null) {
            _property = node.getTemplate().getId();
            _displayText = node.getTemplate().getLabel();
        }
        _layout = new LinearLayout(context);
        _layout.setLayoutParams(FormActivity.defaultLayoutParams);
        _layout.setOrientation(LinearLayout.VERTICAL);
    }

    public View getView() {
        return _layout;
    }

    public List<FormWidget> getFormWidgetList() {
        return formWidgetList;
    }

    public int getPriority() {
        return _priority;
    }

    /** The field's valueType (STRING when the template gives none); null for a group. */
    public String getValueType() {
        if (_field == null) {
            return null;
        }
        return _field.getValueType() != null ? _field.getValueType() : FormActivity.VALUETYPE_STRING;
    }

    public String getLabel() {
        return _displayText;
    }

    public String getPropertyName() {
        return _property;
    }

    public String getDisplayText() {
        return _displayText != null ? _displayText : "";
    }

    String getValue() {
        return "";
    }

    void setValue(String value) {
    }

    /** Whether the field holds a value, for the "exists" rule. */
    boolean hasValue() {
        String value = getValue();
        return value != null && value.trim().length() > 0;
    }

    /**
     * Checks the field's "exists" rule; a field hidden by a toggle is not checked. Returns the
     * error to show, or null when the value is valid.
     */
    public String validate() {
        if (_layout.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rule rule = getRule(FormActivity.EVALUATION_TASKREF_EXISTS);
        if (rule != null && !hasValue()) {
            return errorMessage(rule, _context.getString(R.string.form_field_required, getDisplayText()));
        }
        return null;
    }

    public void focus() {
        _layout.requestFocus();
    }

    public void setVisibility(int visibility) {
        _layout.setVisibility(visibility);
    }

    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        _handler = handler;
    }

    /** The fields the template's toggles show for the current value. */
    public ArrayList<String> getToggledOn() {
        ArrayList<String> on = new ArrayList<String>();
        if (_field != null && _field.getToggles() != null && _field.getToggles().get(getValue()) != null) {
            on.addAll(_field.getToggles().get(getValue()));
        }
        return on;
    }

    /** The fields the template's toggles show for the other values. */
    public ArrayList<String> getToggledOff() {
        ArrayList<String> off = new ArrayList<String>();
        if (_field != null && _field.getToggles() != null) {
            for (Map.Entry<String, List<String>> toggle : _field.getToggles().entrySet()) {
                if (!toggle.getKey().equals(getValue()) && toggle.getValue() != null) {
                    off.addAll(toggle.getValue());
                }
            }
        }
        return off;
    }

    /** Reports a change of the value to the toggle handler. */
    protected void valueChanged() {
        if (_handler != null) {
            _handler.toggle(this);
        }
    }

    /** The field's evaluation rule with this task ref, or null. */
    protected Rule getRule(String taskRef) {
        if (_field != null && _field.getRules() != null) {
            for (Rule rule : _field.getRules()) {
                RuleAction evaluation = rule.getEvaluation();
                if (evaluation != null && FormActivity.EVALUATION_TYPE.equals(evaluation.getType())
                        && taskRef.equals(evaluation.getTaskRef())) {
                    return rule;
                }
            }
        }
        return null;
    }

    /** The value of the rule's parameter with this label (the first one if label is null), or null. */
    protected String getParameter(String taskRef, String label) {
        Rule rule = getRule(taskRef);
        if (rule != null && rule.getEvaluation().getParameters() != null) {
            for (RuleActionParameter parameter : rule.getEvaluation().getParameters()) {
                if (label == null || label.equalsIgnoreCase(parameter.getLabel())) {
                    return parameter.getValue();
                }
            }
        }
        return null;
    }

    protected static String errorMessage(Rule rule, String defaultMessage) {
        String message = rule.getErrorMessage();
        return message != null && message.length() > 0 ? message : defaultMessage;
    }

    /** A white label with a red asterisk when the field is mandatory. */
    protected TextView createLabel() {
        TextView label = new TextView(_context);
        float density = _context.getResources().getDisplayMetrics().density;
        int padding = (int) ((20 * density) + 0.5f);
        label.setPadding(padding, padding / 2, padding, 0);
        label.setLayoutParams(FormActivity.defaultLayoutParams);
        label.setTextColor(Color.WHITE);
        if (getRule(FormActivity.EVALUATION_TASKREF_EXISTS) != null) {
            label.setText(Html.fromHtml(Html.escapeHtml(getDisplayText()) + " <font color='red'>*</font>"));
        } else {
            label.setText(getDisplayText());
        }
        return label;
    }
}
