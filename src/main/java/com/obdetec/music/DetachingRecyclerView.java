/*
 * A RecyclerView subclass that drops its adapter whenever it leaves its window, removing and
 * recycling the views it holds at that point; the three constructors only pass their arguments to
 * the matching RecyclerView constructors.
 */
package com.obdetec.music;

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
        super.onDetachedFromWindow();
        // Detach the adapter so its view holders get recycled
        swapAdapter(null, true);
    }
}
