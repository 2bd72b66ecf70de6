package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.welvavex.templatelibrary.templatebeans.Node;

/**
 * A group of the form (a TEMPLATE node): its title. FormActivity lays out the group's widgets
 * after it, except for a group of type "multiple", which shows its widgets inside its own view.
 */
public class GroupView extends FormWidget {

    protected String _groupType;

    public GroupView(Context context, Node node) {
        super(context, node);
        _groupType = node.getTemplate().getGroupType();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) ((10 * density) + 0.5f);
        TextView title = new TextView(context);
        title.setLayoutParams(FormActivity.defaultLayoutParams);
        title.setPadding(2 * padding, padding, 2 * padding, padding);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(getDisplayText());
        _layout.addView(title);
    }

    /** "page", "multiple" or null. */
    public String getGroupType() {
        return _groupType;
    }

    @Override
    public View getView() {
        if ("multiple".equalsIgnoreCase(_groupType) && formWidgetList != null) {
            for (FormWidget widget : formWidgetList) {
                if (widget.getView().getParent() == null) {
                    _layout.addView(widget.getView());
                }
            }
        }
        return _layout;
    }
}
