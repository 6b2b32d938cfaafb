/*
 * Extends RecyclerView so that leaving the window also drops its adapter.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter from itself when it is
 * detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(final Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true removes and recycles the current item views and
        // unregisters this view's data observer from the old adapter, so the adapter keeps no link
        // to a detached view.
        swapAdapter(null, true);
    }
}
