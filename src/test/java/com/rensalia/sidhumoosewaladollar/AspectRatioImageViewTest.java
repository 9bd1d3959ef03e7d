/*
 * Builds AspectRatioImageViews from hand-made attribute sets, each showing a ShapeDrawable of a
 * chosen intrinsic size. It measures them directly with chosen MeasureSpecs and checks the sizes
 * that follow from the drawable's ratio and from an ancestor's ratio cap.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created, started and
     * resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * flags is the raw aspectRatioFlags value, such as "width|height". Only a widthRatio also sets
     * ratioViewId to R.id.recycler, so without a ratio there is no ancestor id to look for.
     */
    private AspectRatioImageView view(String flags, String widthRatio, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.ratioViewId, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A ShapeDrawable's intrinsic size can be set directly, which gives a known ratio without
        // any bitmap.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * exactly and atMost wrap a size in the mode the view must match or may stay under.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesFromTheDrawableRatio() {
        // width-derived: 300 wide and a 200x100 drawable give a height of 150
        AspectRatioImageView width = view("width", null, 200, 100);
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // height-derived: 100 high gives a width of 200
        AspectRatioImageView height = view("height", null, 200, 100);
        height.measure(atMost(1000), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // both: a 100x50 drawable in 300x300 scales by min(3, 6)
        AspectRatioImageView both = view("width|height", null, 100, 50);
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapsTheSpaceByItsRatio() {
        AspectRatioImageView view = view("width", "0.5", 200, 100);
        // outer is never measured: its width of 400 exists only in its layout params. inner sits
        // between outer and the view, so the matching ancestor is not the direct parent.
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        inner.addView(view);

        // 400 x 0.5 = 200 caps the 300 offered, so the height follows 200 wide
        view.measure(exactly(300), atMost(1000));
        assertEquals(100, view.getMeasuredHeight());

        // without a matching ancestor nothing is capped, also in a window
        outer.setId(R.id.seekbar);
        activity.setContentView(outer);
        view.measure(exactly(300), atMost(1000));
        assertEquals(150, view.getMeasuredHeight());
    }
}
