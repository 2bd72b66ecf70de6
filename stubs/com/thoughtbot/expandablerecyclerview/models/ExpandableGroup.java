// Stand-in for expandablerecyclerview (com.thoughtbot.expandablerecyclerview.models.ExpandableGroup): a group of child items.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {
    private final List<T> items;

    /** The title is not kept: nothing reads it back. */
    public ExpandableGroup(String title, List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    /** Number of child items; a null list counts as none. */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
