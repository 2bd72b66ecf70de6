/*
 * Builds a single checkbox for a form field and reports its state as the string "true" or "false".
 * The constructor styles the checkbox, marks the label with a red asterisk when a rule requires
 * the field, and disables it for read-only forms. validate uses the same required-rule test to
 * reject an unchecked box, and setToggleHandler attaches ChangeHandler so each check change is
 * passed to the handler held by FormWidget.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Field;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;

import java.util.List;

import org.json.JSONObject;

/*
 * Class responsible to create the checkbox component
 * */

public class FormCheckBox extends FormWidget {

    protected int _priority;
    protected CheckBox _checkbox;
    Context context;
    protected Field field;
    String readonly;
    protected JSONObject _property;
    List<Rule> ruleList;

    public FormCheckBox(Context context, Node node, String isReadonly) {
        super(context, node);
        this.field=node.getField();
        this.readonly = isReadonly;
        this.context=context;
        this.field=node.getField();
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _checkbox = (CheckBox) li.inflate(R.layout.checkbox_item, null);
        _checkbox.setText(getDisplayText().trim());
        _checkbox.setTextColor(Color.WHITE);
        float density =  context.getResources().getDisplayMetrics().density;
        // Adds about 10dp of left padding, rounded to pixels: at density 2.0, 10 * 2.0 + 0.5 =
        // 20.5, which the cast turns into 20 px.
        _checkbox.setPadding( _checkbox.getPaddingLeft() + (int)(10 * density + 0.5f) , _checkbox.getPaddingTop(),
                _checkbox.getPaddingRight(), _checkbox.getPaddingBottom());
        _checkbox.setButtonTintList(context.getResources().getColorStateList(R.color.white_color));

        ruleList = field.getRules();
        _layout.addView(_checkbox);

        if ( ruleList!= null && ruleList.size() > 0) {
            for (Rule rule : ruleList) {
                RuleAction ruleAction = rule.getEvaluation();
                if (ruleAction.getType().equals(FormActivity.EVALUATION_TYPE) && ruleAction.getTaskRef().equals(FormActivity.EVALUATION_TASKREF_EXISTS)) {
                    // Every matching rule rewrites the text with the same HTML label; this label
                    // uses the untrimmed display text, unlike the plain text set earlier.
                    String fieldLabel = getDisplayText() + " <font color='red'>*</font>";
                    _checkbox.setText(Html.fromHtml(fieldLabel), TextView.BufferType.SPANNABLE);
                }
            }
        }

        // Only "yes", in any letter case, disables the checkbox so it cannot be toggled or
        // focused.
        if (isReadonly != null && isReadonly.equalsIgnoreCase("yes")) {
            _checkbox.setFocusable(false);
            _checkbox.setEnabled(false);
        }
    }

    @Override
    public String getValue() {
       String val= String.valueOf(_checkbox.isChecked()? "true":"false");
       return val;
    }

    @Override
    public void setValue(String val) {
        // Only the exact string "true" checks the box; any other value unchecks it, and a null
        // value throws NullPointerException.
        _checkbox.setChecked(val.equals("true"));
    }

    @Override
    public void focus() {

    }

    @Override
    public void setToggleHandler(FormActivity.FormWidgetToggleHandler handler) {
        super.setToggleHandler(handler);
        // The listener is attached only here, so check changes made before a handler is set are
        // not reported.
        _checkbox.setOnCheckedChangeListener(new ChangeHandler(this));
    }

    @Override
    public String validate() {

        String errorMessage = null;
        if ( ruleList!= null && ruleList.size() > 0) {
            for (Rule rule : ruleList) {
                RuleAction ruleAction = rule.getEvaluation();
                if (ruleAction.getType().equals(FormActivity.EVALUATION_TYPE) && ruleAction.getTaskRef().equals(FormActivity.EVALUATION_TASKREF_EXISTS)) {
                    // An unchecked box fails each required rule: a rule without its own message
                    // makes validate return at once with the display text plus the check_the_field
                    // string, otherwise the last matching rule's message is returned after the
                    // loop. A checked box returns null.
                    if (this.getValue().equalsIgnoreCase("false")) {
                        errorMessage = rule.getErrorMessage();
                        if (errorMessage == null || (errorMessage != null && errorMessage.length() <= 0)) {
                            return this.getDisplayText() + " " + context.getString(R.string.check_the_field);
                        }
                    }
                }
            }
        }
        return errorMessage;
    }




    class ChangeHandler implements android.widget.CompoundButton.OnCheckedChangeListener
    {
        protected FormWidget _widget;
        public ChangeHandler( FormWidget widget)
        {
            _widget = widget;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Reads _handler at each change, so a toggle is forwarded only while a handler is set.
            if (_handler != null){
                _handler.toggle(_widget);
            }
        }
    }
}
