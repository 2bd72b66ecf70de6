/*
 * Spaces the items of a two-column grid. Even positions sit on the left and get a right gap, odd
 * ones get a left gap, and only the inner edges between rows get the offset.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {
	private int offset;
	public RecyclerViewItemDecorator(int offset) {
		this.offset =offset;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int lastPosition = 0;
		// lastPosition is the first index of the final row: 6 items give 4, and 5 items also give
		// 4.
		if (parent.getAdapter().getItemCount() % 2 == 0){
			lastPosition = parent.getAdapter().getItemCount() - 2;
		}else{
			lastPosition = parent.getAdapter().getItemCount() - 1;
		}

		if(parent.getChildAdapterPosition(view) < lastPosition) {
			outRect.bottom = offset;
		}else {
			outRect.bottom = 0;
		}
		if(parent.getChildAdapterPosition(view) > 1) {
			outRect.top = offset;
		}else {
			outRect.top = 0;
		}
		if (parent.getChildAdapterPosition(view) %2 == 0) {
			outRect.right = offset;
			outRect.left = 0;
		} else {
			outRect.right = 0;
			outRect.left = offset;
		}

	}

}
