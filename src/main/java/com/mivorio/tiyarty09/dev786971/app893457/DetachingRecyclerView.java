/*
 * RecyclerView subclass whose three constructors pass straight through to RecyclerView; its only
 * added behaviour is in onDetachedFromWindow.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * RecyclerView that releases its adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach. Passing true removes and recycles the existing
        // child views along with the adapter, so a reattached view shows nothing until a new
        // adapter is set.
        swapAdapter(null, true);
    }
}
