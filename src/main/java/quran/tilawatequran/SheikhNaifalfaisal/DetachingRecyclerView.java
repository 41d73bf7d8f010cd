/*
 * A RecyclerView that, each time it is detached from a window, first runs the normal detach and
 * then swaps its adapter out for null.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs before the swap, so the base detach still sees the adapter; the true passed next
        // makes RecyclerView remove and recycle its current views.
        super.onDetachedFromWindow();
        // Drop the adapter so the views it holds are released together with this view.
        swapAdapter(null, true);
    }

}
