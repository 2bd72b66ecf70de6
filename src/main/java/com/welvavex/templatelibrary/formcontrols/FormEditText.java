/*
 * Builds an editable text or number field from a template node and checks its value against the
 * node's rules. The constructor picks the keyboard type, applies the length filter and the default
 * value, sends every edit to valueChanged, and adds the label and the box to the widget layout.
 * validate runs the base checks first. Only for a non-empty, visible number field does it then
 * check that the value parses and that it meets the range and threshold rules.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;

/**
 * A label and a text box for the input types text and number. Rules: "exists" (mandatory),
 * "maxlength" (parameter maxlength), "multiline", "default" (the first parameter is the initial
 * value), "range" (parameters min and max) and "gte" (parameter threshold) for numbers.
 */
public class FormEditText extends FormWidget {

    protected EditText _input;

    public FormEditText(Context context, Node node, String isReadonly) {
        super(context, node);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels with rounding. At density 1.5 this gives 30 px of side padding
        // and 15 px at the top and bottom.
        int padding = (int) ((20 * density) + 0.5f);

        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setBackgroundResource(android.R.drawable.editbox_background);
        _input.setTextColor(Color.BLACK);
        _input.setPadding(padding, padding / 2, padding, padding / 2);
        if (FormActivity.NUMBER.equalsIgnoreCase(_field.getInputType())) {
            int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            // Only the integer value type drops the decimal flag, so a number field without that
            // type accepts decimals. Negative numbers are allowed either way.
            if (!FormActivity.VALUETYPE_INTEGER.equalsIgnoreCase(getValueType())) {
                type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            _input.setInputType(type);
        } else if (getRule(FormActivity.EVALUATION_TASKREF_MULTILINE) != null) {
            _input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            _input.setMinLines(3);
        } else {
            _input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // The rule name and the parameter name are both maxlength. A value such as "10 " trims to
        // a limit of 10, and one that does not parse leaves the length unlimited.
        String maxLength = getParameter(FormActivity.MAXLENGTH, FormActivity.MAXLENGTH);
        if (maxLength != null) {
            try {
                _input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(maxLength.trim()))});
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String defaultValue = getParameter(FormActivity.EVALUATION_TASKREF_DEFAULT, null);
        if (defaultValue != null) {
            // The default is set before the watcher is attached, so it does not trigger
            // valueChanged.
            _input.setText(defaultValue);
        }
        _input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                valueChanged();
            }
        });
        // Only the text yes, in any letter case, disables the field.
        if (isReadonly != null && isReadonly.equalsIgnoreCase("yes")) {
            _input.setEnabled(false);
        }
        _layout.addView(createLabel());
        _layout.addView(_input);
    }

    @Override
    String getValue() {
        return _input.getText().toString();
    }

    @Override
    void setValue(String value) {
        _input.setText(value);
    }

    @Override
    public void focus() {
        _input.requestFocus();
    }

    @Override
    public String validate() {
        String error = super.validate();
        String value = getValue().trim();
        // A base error is returned as it is. Empty, non-number and hidden fields skip the numeric
        // checks, which leaves an empty value to the base rules alone.
        if (error != null || value.length() == 0 || !FormActivity.NUMBER.equalsIgnoreCase(_field.getInputType())
                || _layout.getVisibility() != View.VISIBLE) {
            return error;
        }
        double number;
        try {
            number = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return _context.getString(R.string.form_field_number, getDisplayText());
        }
        Rule range = getRule(FormActivity.EVALUATION_TASKREF_RANGE);
        String min = getParameter(FormActivity.EVALUATION_TASKREF_RANGE, FormActivity.MIN);
        String max = getParameter(FormActivity.EVALUATION_TASKREF_RANGE, FormActivity.MAX);
        // Either bound may be missing. For example, with min 0 and no max, -1 fails and 1000
        // passes.
        if (range != null && ((min != null && number < Double.parseDouble(min)) || (max != null && number > Double.parseDouble(max)))) {
            return errorMessage(range, _context.getString(R.string.form_field_range, getDisplayText(), min, max));
        }
        Rule gte = getRule(FormActivity.EVALUATION_TASKREF_GREATERTHAN_EQUAL);
        String threshold = getParameter(FormActivity.EVALUATION_TASKREF_GREATERTHAN_EQUAL, FormActivity.THRESHOLD);
        // With threshold 5, the value 4.9 fails and 5 passes. The range check runs first, so its
        // message wins when both fail.
        if (gte != null && threshold != null && number < Double.parseDouble(threshold)) {
            return errorMessage(gte, _context.getString(R.string.form_field_gte, getDisplayText(), threshold));
        }
        return null;
    }
}
