/*
 * Works like ScrimInsetsFrameLayout but on a LinearLayout: it reads a scrim drawable from the same
 * ScrimInsetsFrameLayout styleable, stores system window insets in fitSystemWindows, and paints
 * the scrim over the top, bottom, left and right inset strips after the children are drawn.
 * Drawing turns on only once insets arrive and a scrim exists, and the insets are consumed here
 * rather than passed on.
 */
package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    /**
     * Null until fitSystemWindows first runs; draw does nothing with the scrim until then.
     */
    private Rect insets;
    /**
     * One Rect reused for all four strips on every frame.
     */
    private Rect bounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so both layouts take the same attribute.
        final TypedArray attrArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrArray == null) {
            return;
        }
        scrim = attrArray.getDrawable(0);
        attrArray.recycle();
        // The view skips self-drawing until insets arrive and fitSystemWindows checks for a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim covers them inside the inset strips.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Example: with width 720, height 1280, insets top 48, bottom 96, left 0, right 0, the top
        // strip spans 0..48 and the bottom 1184..1280, and the side strips are empty.
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Undoes the scroll offset so the strips stay fixed at the view's edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top (full width)
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom (full width)
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left (inset between top and bottom edges)
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right (inset between top and bottom edges)
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Restores the canvas so the translation does not leak into later drawing.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets do not follow later changes to the caller's Rect.
        this.insets = new Rect(insets);
        // Without calling super, no padding is applied; self-drawing is turned on only when a
        // scrim exists.
        setWillNotDraw(scrim == null);
        // Redraws on the next animation frame with the new insets.
        ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

  @Override
  protected void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  if (scrim != null) {
		  // While attached, the scrim can invalidate this view, for instance when it animates.
		  scrim.setCallback(this);
	  }
  }

  @Override
  protected void onDetachedFromWindow() {
	  super.onDetachedFromWindow();
	  if (scrim != null) {
		  // Detaching clears the callback so the drawable no longer invalidates this view.
		  scrim.setCallback(null);
	  }
  }

  public void setOnInsetsCallback(OnInsetsCallback onInsets) {
			this.insetsCallback = onInsets;
	}

	public interface OnInsetsCallback {

	}
}
