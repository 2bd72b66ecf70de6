/*
 * Shows a label and a text box holding a date in the device's medium date format, starting at
 * today. Clicking or focusing the box opens SelectDateFragment, a DatePickerDialog that can forbid
 * dates before today when a rule says so, and the chosen date is written back into the box.
 * getValue returns the box text as displayed, while setValue and validate do nothing, so a stored
 * value is not restored and the field never fails validation.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.templatelibrary.templatebeans.Field;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;
import com.welvavex.templatelibrary.templatebeans.RuleActionParameter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FormDatePicker extends FormWidget {

    protected TextView _label;
    protected EditText _input;
    protected DatePickerDialog _datePicker;
    protected Field field;
    String readonly;
    protected Activity activity;
    DateFormat sdfDestination;
    List<Rule> ruleList;

    public FormDatePicker(Activity context, Node node, String isReadonly) {
        super(context, node);
        // Locale-dependent medium format used for both the initial text and picked dates, so the
        // value returned by getValue follows the device locale.
        sdfDestination = android.text.format.DateFormat.getMediumDateFormat(context);

        activity = context;
        field = node.getField();
        readonly = isReadonly;
        ruleList = field.getRules();

        float density = activity.getResources().getDisplayMetrics().density;
        // 20dp rounded to pixels, used as label height, horizontal padding and half the input
        // height; at density 1.5, 20 * 1.5 + 0.5 = 30.5 becomes 30 px.
        int padding = (int) ((20 * density) + 0.5f);

        _label = new TextView(context);
        _label.setHeight(padding);
        _label.setPadding(padding, 0, padding, 0);
        _label.setText(getDisplayText());
        _label.setLayoutParams(FormActivity.defaultLayoutParams);
        _label.setTextColor(Color.WHITE);


        _input = new EditText(context);
        _input.setLayoutParams(FormActivity.defaultLayoutParams);
        _input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _input.setCursorVisible(false);
        // set listener
        _input.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker always opens at today, not at the date currently shown in the box.
                selectDate(new Date());
            }
        });
        _input.setBackgroundResource(android.R.drawable.editbox_background);
        _input.setTextColor(Color.BLACK);
        _input.setHeight(2 * padding);
        _input.setPadding(padding, 0, padding, 0);

        _input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectDate(new Date());
                }
            }
        });
        //set default date as today's date and set to textbox
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        _input.setText(sdfDestination.format(date));
        _layout.addView(_label);
        _layout.addView(_input);

        // Read-only removes both listeners and disables the box, so the picker cannot be opened
        // and the box keeps today's date.
        if (isReadonly != null && isReadonly.equalsIgnoreCase("yes")) {
            _input.setEnabled(false);
            _input.setOnClickListener(null);
            _input.setOnFocusChangeListener(null);
        }
    }

    public void selectDate(Date date) {
        // Uses the framework DialogFragment, so it is shown through the activity's platform
        // fragment manager under the tag "DatePicker".
        SelectDateFragment datefragment = new SelectDateFragment(date);
        datefragment.widget = this;
        datefragment.show(activity.getFragmentManager(), "DatePicker");
    }

    @Override
    public void focus() {

    }

    @Override
    String getValue() {
        // Returns the displayed text in the medium date format, not an ISO date, after printing it
        // to standard output.
        System.out.println("_input.getText().toString() - " + _input.getText().toString());
        return _input.getText().toString();
    }

    @Override
    void setValue(String str) {

    }

    @Override
    public String validate() {
        return null;
    }

    /**
     * Reads ruleList and writes _input of the widget that opened it; after recreation that widget
     * is gone and the picked date is not written.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        Date selecteddate;
        DatePickerDialog datePickerDialog = null;
        FormDatePicker widget;

        public SelectDateFragment() {
        }

        public SelectDateFragment(Date selecteddate) {
            this.selecteddate = selecteddate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the date picker
            final Calendar cal = Calendar.getInstance();
            // Without a start date the calendar stays at the current moment.
            if (selecteddate != null) {
                cal.setTime(selecteddate);
            }
            int yy = cal.get(Calendar.YEAR);
            int mm = cal.get(Calendar.MONTH);
            int dd = cal.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            datePickerDialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);

            if (widget != null && widget.ruleList != null) {
                for (Rule rule : widget.ruleList) {
                    RuleAction ruleAction = rule.getEvaluation();
                    // A rule of type EVALUATION_TYPE with taskRef EVALUATION_TASKREF_PAST and a
                    // parameter labelled the same as that taskRef whose value is "false" sets the
                    // picker's minimum to the start date, so earlier days cannot be chosen; break
                    // leaves only the parameter loop, so later rules are still checked.
                    if (ruleAction.getType().equals(FormActivity.EVALUATION_TYPE) && ruleAction.getTaskRef().equals(FormActivity.EVALUATION_TASKREF_PAST) && ruleAction.getParameters() != null && ruleAction.getParameters().size() > 0) {
                        for (RuleActionParameter ruleActionParameter : ruleAction.getParameters()) {
                            if (ruleActionParameter.getLabel().equalsIgnoreCase(FormActivity.EVALUATION_TASKREF_PAST)) {
                                if (ruleActionParameter.getValue().equalsIgnoreCase("false")){
                                    datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return datePickerDialog;
        }

        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            System.out.println("onDateSet -- ");
            if (widget == null) {
                return;
            }
            // DatePicker months are zero-based, so index 0 becomes month 1 before the string is
            // built.
            int month = mm + 1;
            if (dd < 10) {
                String vDate = "0" + dd;
                dd = Integer.parseInt(vDate);
            }

            // The year-month-day string, built without zero padding, is parsed into a Date and
            // reformatted with sdfDestination for display; on a ParseException the trace is
            // printed and the box keeps its previous text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // when parsing the curdate, it creates a date object with default time (00:00:00)
                Date selectedStartDate = dateFormat.parse(yy + "-" + month + "-" + dd);
                System.out.println("selectedStartDate -- " + selectedStartDate + ", " + widget.sdfDestination.format(selectedStartDate));
                widget._input.setText(widget.sdfDestination.format(selectedStartDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }


}
