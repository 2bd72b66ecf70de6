/*
 * Base for list rows, each reporting its row kind through getType.
 */
package com.welvavex.fsm.fieldmaster.fragment;

abstract class ListItem {
    public static final int TYPE_DATE = 0;
    public static final int TYPE_GENERAL = 1;

    abstract public int getType();

}
