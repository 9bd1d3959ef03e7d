/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic proportions, using XML
 * attributes for which side drives the other. Before sizing, it can shrink the space it measures
 * against to a fraction of a chosen ancestor's size, found by walking up the parent chain. The
 * constructor reads every attribute once into final fields, and onMeasure then builds exact
 * measure specs for the superclass.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 1: derive height from width, bit 2: derive width from height
        int combined = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0);
        // Flag value 3 sets both booleans, and onMeasure then fits the drawable inside both
        // bounds.
        useWidthRatio = (combined & 1) == 1;
        useHeightRatio = (combined & 2) == 2;

        // -1 means no ancestor was chosen, which turns off the size cap in onMeasure.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content space without padding. Padding is added back when the exact specs are built,
        // because the superclass measures the view's full size.
        double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor cap only applies when an ancestor id is set and at least one ratio differs
        // from 1. With both ratios at 1 the ancestor lookup is skipped.
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View view = (View) getParent();
            View ratioView = null;

            // Walks up the parents until the id matches. If nothing matches, the walk ends at the
            // first parent that is not a View (the window's root), view ends null and no cap is
            // applied.
            while (view != null) {
                if (view.getId() == ratioViewId) {
                    ratioView = view;
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }

            if (view != null) {
                ViewGroup.LayoutParams params = ratioView.getLayoutParams();
                double viewWidthLimit = -1;
                double viewHeightLimit = -1;

                if (params != null) {
                    // A fixed layout size wins over the measured size. For example, widthRatio
                    // 0.5, params.width 800 and hPadding 20 give a limit of 380, so an available
                    // width of 600 drops to 380.
                    viewWidthLimit = (params.width > 0 ? params.width : view.getMeasuredWidth()) * widthRatio - hPadding;
                    viewHeightLimit = (params.height > 0 ? params.height : view.getMeasuredHeight()) * heightRatio - vPadding;
                    // A limit of zero or less, for example from an ancestor not yet measured,
                    // leaves the size uncapped.
                    if (viewWidthLimit > 0 && actualWidth > viewWidthLimit) {
                        actualWidth = viewWidthLimit;
                    }
                    if (viewHeightLimit > 0 && actualHeight > viewHeightLimit) {
                        actualHeight = viewHeightLimit;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
                // size, so there is no ratio to keep.
                if (dwidth <= 0.0 || dheight <= 0.0) {
                    // didn't get dimensions - not much we can do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Uses the smaller scale so the drawable fits both bounds. Example: 400x300 space
                // and a 200x100 drawable give min(2, 3) = 2, so the content is 400x200.
                double ratio_ratio = Math.min(Math.abs(actualWidth / dwidth), Math.abs(actualHeight / dheight));
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dwidth * ratio_ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (dheight * ratio_ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));

            } else if (useWidthRatio) {
                double dwidth = drawable.getIntrinsicWidth();
                if (dwidth <= 0.0) {
                    // didn't get dimensions - not much we can do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The width spec passes through unchanged and only the height is derived. Example:
                // actualWidth 300 and a 200x100 drawable give a height of 150 plus vertical
                // padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (actualWidth * drawable.getIntrinsicHeight() / dwidth + 0.5) + vPadding, MeasureSpec.EXACTLY));

            } else if (useHeightRatio) {
                double dheight = drawable.getIntrinsicHeight();
                if (dheight <= 0.0) {
                    // didn't get dimensions - not much we can do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Mirror of the width-driven case: the height spec is kept and the width is scaled
                // from actualHeight.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (actualHeight * drawable.getIntrinsicWidth() / dheight + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
