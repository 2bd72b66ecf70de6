package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.google.code.yadview.EventResource;
import com.google.code.yadview.impl.DefaultDayViewFactory;

/**
 * Makes the day views of the calendar pages; each view fills the page it is put on.
 */
public class YadviewHarnessDayViewFactory extends DefaultDayViewFactory {

	public YadviewHarnessDayViewFactory(ViewSwitcher viewSwitcher, Context context, EventResource events) {
		super(viewSwitcher, context, events);
	}

	@Override
	public View makeView() {
		View dayView = super.makeView();
		// ViewSwitcher expects FrameLayout parameters.
		dayView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return dayView;
	}
}
