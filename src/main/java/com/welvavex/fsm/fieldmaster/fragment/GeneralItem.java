/*
 * List row of the general kind: it reports TYPE_GENERAL and carries one PojoOfTaskProgressionDate,
 * set and read through the two accessors.
 */
package com.welvavex.fsm.fieldmaster.fragment;

class GeneralItem extends ListItem {

    private PojoOfTaskProgressionDate pojoOfTaskProgressionDate;

    @Override
    public int getType() {
        return ListItem.TYPE_GENERAL;
    }

    public PojoOfTaskProgressionDate getPojoOfJsonArray() {
        return pojoOfTaskProgressionDate;
    }

    public void setPojoOfJsonArray(PojoOfTaskProgressionDate pojoOfTaskProgressionDate) {
        this.pojoOfTaskProgressionDate = pojoOfTaskProgressionDate;
    }

    }
