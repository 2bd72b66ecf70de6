/*
 * Builds the drop-down control for a list field. The constructor puts a placeholder at index 0
 * ahead of the field's options and binds the list to a Spinner through an ArrayAdapter. It routes
 * each selection to valueChanged, so the toggle handler can show or hide dependent fields.
 * getValue, setValue and hasValue all map the spinner's selected position onto _options, so the
 * list and the adapter must keep the same order. A readonly flag of "yes" disables the spinner,
 * but it stays on screen.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A label and a drop-down of the field's options (input type list). The first entry is the
 * R.string.select_value placeholder, which getValue returns while nothing is chosen.
 */
public class FormSpinner extends FormWidget {

    protected Spinner _spinner;
    /**
     * The adapter is built over this list, so a spinner position is used directly as an index into
     * it; index 0 is the placeholder and the rest follow the template's order.
     */
    protected List<String> _options = new ArrayList<String>();

    public FormSpinner(Context context, Node node, String isReadonly) {
        super(context, node);
        // The placeholder goes first so that position 0 means nothing has been chosen; hasValue
        // counts only positions above 0.
        _options.add(context.getString(R.string.select_value));
        // A list field without options gives a spinner that holds only the placeholder.
        if (_field.getOptions() != null) {
            _options.addAll(_field.getOptions());
        }
        _spinner = new Spinner(context);
        _spinner.setLayoutParams(FormActivity.defaultLayoutParams);
        _spinner.setBackgroundResource(android.R.drawable.editbox_background);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, _options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner.setAdapter(adapter);
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reports every selection, so toggled fields are shown or hidden for the new
                // value.
                valueChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only "yes", in any letter case, disables the spinner; null or any other text leaves it
        // editable.
        if (isReadonly != null && isReadonly.equalsIgnoreCase("yes")) {
            _spinner.setEnabled(false);
        }
        // The label is added before the spinner, so it sits above it in the vertical layout.
        _layout.addView(createLabel());
        _layout.addView(_spinner);
    }

    @Override
    String getValue() {
        // getSelectedItemPosition gives -1 (INVALID_POSITION) when nothing is selected; max turns
        // -1 into 0, so the placeholder text is returned instead of an index error.
        return _options.get(Math.max(_spinner.getSelectedItemPosition(), 0));
    }

    /** Chooses the option equal to the value; an unknown value leaves the placeholder. */
    @Override
    void setValue(String value) {
        // With options [placeholder, "A", "B"], the value "B" gives 2. An unknown "C" gives -1,
        // which becomes 0.
        int position = _options.indexOf(value);
        _spinner.setSelection(position > 0 ? position : 0);
    }

    @Override
    boolean hasValue() {
        // Both 0 (the placeholder) and -1 (no selection) count as empty for the "exists" rule that
        // validate checks.
        return _spinner.getSelectedItemPosition() > 0;
    }

    @Override
    public void focus() {
        // Focuses the spinner itself rather than the surrounding layout.
        _spinner.requestFocus();
    }
}
