/*
 * Sets a ListView's height to the full height of all its rows, so the list no longer has to scroll
 * on its own.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewScrollHelper {
	
	public static void getListViewSize(ListView myListView) 
	{
	    ListAdapter myListAdapter = myListView.getAdapter();
	    if (myListAdapter == null) 
	    {
	        return;
	    }
	    int totalHeight = 0;
	    // Each row is built fresh and measured at most 400 dp wide with unbounded height; the sum
	    // of these heights is the content height.
	    for (int size = 0; size < myListAdapter.getCount(); size++) 
	    {
	        View listItem = myListAdapter.getView(size, null, myListView);
	        int desiredWidth = (int) (400 * myListView.getResources().getDisplayMetrics().density);
	        listItem.measure(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    int height = myListView.getDividerHeight();
	    // One divider per gap plus top and bottom padding: 5 rows, 2 px dividers and 8 px padding
	    // on each side add 4 × 2 + 16 = 24 px. Math.max keeps an empty adapter at zero dividers.
	    int totaldivider = height * Math.max(0, myListAdapter.getCount() - 1) + myListView.getPaddingTop() + myListView.getPaddingBottom();
	    ViewGroup.LayoutParams params = null;
	    params = myListView.getLayoutParams();
	    params.height = totalHeight + totaldivider;
	    myListView.setLayoutParams(params);
	    myListView.requestLayout();
	}
}
