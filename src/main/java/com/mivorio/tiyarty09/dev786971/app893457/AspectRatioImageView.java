/*
 * Sizes an ImageView so its drawable keeps its proportions. The constructor reads the XML
 * attributes once into final fields, and onMeasure uses them on every measure pass. The available
 * space is the incoming measure specs minus padding. It can be capped to a fraction of a chosen
 * ancestor's size. The adjust flags then pick which dimension is derived from the drawable's
 * intrinsic size, and padding is added back to the EXACTLY specs passed to ImageView.onMeasure.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set. Bit 1 sets adjustWidth and bit 2 sets adjustHeight, and both
        // may be set together.
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x0001) == 1;
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x0002) == 2;
        // -1 means no ancestor is named, which turns off the ancestor cap in onMeasure.
        relativeToId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        // Both ratios default to 1, and with both at 1 the ancestor cap is skipped even when
        // relativeTo is set.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever its mode, so an UNSPECIFIED spec can give 0 or, after
        // padding, a negative size.
        double suggestedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double suggestedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The cap applies only when an ancestor id is given and at least one ratio differs from 1.
        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent p = getParent();
            View parent = null;
            // Walks up the view tree until a view with the matching id is found; it stops at the
            // first parent that is not a View, leaving parent null.
            while (p instanceof View) {
                View pv = (View) p;
                if (pv.getId() == relativeToId) {
                    parent = pv;
                    break;
                } else p = pv.getParent();
            }
            if (parent != null) {
                int parentWidth = 0;
                int parentHeight = 0;
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    // A positive explicit layout size wins over the measured size, since
                    // MATCH_PARENT and WRAP_CONTENT are negative and the measured size is from the
                    // ancestor's last measure pass.
                    if (lp.width > 0) parentWidth = lp.width;
                    else parentWidth = parent.getMeasuredWidth();
                    if (lp.height > 0) parentHeight = lp.height;
                    else parentHeight = parent.getMeasuredHeight();
                    // For example, an ancestor width of 400 with widthRatio 0.5 and 20 px of
                    // horizontal padding gives 180.
                    double parentSuggestedWidth = (parentWidth * widthRatio) - horizontalPadding;
                    double parentSuggestedHeight = (parentHeight * heightRatio) - verticalPadding;
                    // The cap only shrinks the suggested size, and it is ignored when padding
                    // leaves it at zero or below.
                    if (parentSuggestedWidth > 0 && suggestedWidth > parentSuggestedWidth) {
                        suggestedWidth = parentSuggestedWidth;
                    }
                    if (parentSuggestedHeight > 0 && suggestedHeight > parentSuggestedHeight) {
                        suggestedHeight = parentSuggestedHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Can't suggest sizes, must keep aspect ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the image fit both ways. For example, intrinsic
                    // 200x100 in a 300x300 space gives min(1.5, 3) = 1.5, so the view is 300x150
                    // plus padding; the +0.5 rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(suggestedWidth / intrinsicWidth), Math.abs(suggestedHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
									   MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic size gives no ratio, so normal
                    // ImageView measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept and the height is derived from it. For example, a
                    // suggested width of 300 with an intrinsic size of 200x100 gives a height of
                    // 150 plus vertical padding.
                    int height = (int) (0.5 + suggestedWidth * d.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The height spec is kept and the width is derived from it, using the mirror
                    // of the calculation above.
                    int width = (int) (0.5 + suggestedHeight * d.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is nothing to take a ratio from.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
