// Stand-in for expandablerecyclerview (com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter): a RecyclerView adapter whose group rows expand and collapse their children on a tap.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/** Groups start collapsed; the flat list holds each group row followed by its children while it is expanded. */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CHILD = 1, GROUP = 2;
    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    /**
     * Expanded state lives only in this array; the real adapter can also save and restore it
     * through onSaveInstanceState.
     */
    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    /** {group index, child index or -1 for the group row} of a flat position. */
    private int[] unflatten(int flatPosition) {
        int position = flatPosition;
        for (int g = 0; g < groups.size(); g++) {
            if (position == 0) {
                return new int[] {g, -1};
            }
            int children = expanded[g] ? groups.get(g).getItemCount() : 0;
            if (position <= children) {
                return new int[] {g, position - 1};
            }
            position -= children + 1;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition);
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++) {
            count += expanded[g] ? groups.get(g).getItemCount() : 0;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other type is treated as a group, where the real adapter throws
        // IllegalArgumentException for an unknown type.
        if (viewType == CHILD) {
            return onCreateChildViewHolder(parent, viewType);
        }
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                toggleGroup(position);
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = unflatten(position);
        if (at[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, groups.get(at[0]));
        } else {
            onBindChildViewHolder((CVH) holder, position, groups.get(at[0]), at[1]);
        }
    }

    /** Expands a collapsed group or collapses an expanded one, given the flat position of its row. */
    private void toggleGroup(int flatPosition) {
        int g = unflatten(flatPosition)[0];
        int children = groups.get(g).getItemCount();
        expanded[g] = !expanded[g];
        // The group row itself isn't notified as changed, unlike the real adapter, so it isn't
        // rebound on a toggle.
        if (expanded[g]) {
            notifyItemRangeInserted(flatPosition + 1, children);
        } else {
            notifyItemRangeRemoved(flatPosition + 1, children);
        }
    }
}
