package com.welvavex.fsm.fieldmaster.listener;

import com.welvavex.fsm.fieldmaster.common.ObservableScrollView;

/**
 * Scroll View Listener interface for event notification
 */
public interface ScrollViewListener {

	/**
	 * Interface method to be called when the Scroll Position is changed
	 * @param scrollView
	 * @param x
	 * @param y
	 * @param oldx
	 * @param oldy
	 */
	void onScrollChanged(ObservableScrollView scrollView,int x, int y, int oldx, int oldy);

}
