// Stand-in for the swipelistview library (com.fortysevendeg.swipelistview.BaseSwipeListViewListener): the calls SwipeListView makes.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
    /** A row was swiped open, to the right or to the left. */
    public void onOpened(int position, boolean toRight) {
    }

    /** The front view of a row was tapped. */
    public void onClickFrontView(int position) {
    }
}
