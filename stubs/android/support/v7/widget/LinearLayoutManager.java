// Stand-in for the support library's LinearLayoutManager, as this app calls it; reads and moves the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /**
     * The first row shown whole, or NO_POSITION when no row is (not attached, empty, not laid out).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }
}
