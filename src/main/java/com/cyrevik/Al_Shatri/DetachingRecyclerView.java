/*
 * A RecyclerView that drops its adapter with swapAdapter(null, true) each time it is detached from
 * a window, removing and recycling its current views; the three constructors only forward to
 * RecyclerView's.
 */
package com.cyrevik.Al_Shatri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, so the adapter is swapped out only after
        // RecyclerView's own detach handling.
        super.onDetachedFromWindow();
        // drop the adapter so its views are released once detached
        swapAdapter(null, true);
    }
}
