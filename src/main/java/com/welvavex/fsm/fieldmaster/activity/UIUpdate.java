/*
 * Callbacks for moving a shown date to the previous or next one.
 */
package com.welvavex.fsm.fieldmaster.activity;

public interface UIUpdate {

	void prevDateUpdate();
	void nextDateUpdate();
}
