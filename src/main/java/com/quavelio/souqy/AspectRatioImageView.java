/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads from XML a
 * bitmask saying which side to derive, an optional ancestor id and width and height ratios.
 * onMeasure takes the content space from the measure specs and may shrink it to a scaled size of
 * that ancestor. It then scales the drawable's intrinsic size to fit and hands EXACTLY specs to
 * the normal ImageView measurement.
 */
package com.quavelio.souqy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A {@link android.widget.ImageView} that can automatically preserve the image aspect ratio whether
 * adjusting its width or its height.
 *
 */
public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    TypedArray ta =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bitmask: bit 1 derives the width and bit 2 the height, so a value of 3 sets both
    // and 0 sets neither.
    adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // -1 means no reference view. Both ratios default to 1.0.
    referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Available content size is the spec size minus padding. The spec mode is not looked at, so
    // these are upper bounds only.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - (this.getPaddingLeft() + this.getPaddingRight());
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - (this.getPaddingTop() + this.getPaddingBottom());

    // The reference view is consulted only when a ratio differs from 1.0; with both ratios at 1.0
    // the search is skipped even if an id is set.
    if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      //Find the reference view and read its width and/or height
      View v = (View)this.getParent();
      // The walk goes up through ancestors only and stops at the first one whose id matches.
      while (v != null) {
        if (v.getId() == referenceViewId) {
          ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
          if (layoutParams != null) {
            double refWidth;

            // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the measured size, which is 0 if that view has not been measured
            // yet.
            if (layoutParams.width > 0) {
              refWidth = (layoutParams.width * widthRatio) - (this.getPaddingLeft() + this.getPaddingRight());
            } else {
              refWidth = (v.getMeasuredWidth() * widthRatio) - (this.getPaddingLeft() + this.getPaddingRight());
            }

            double refHeight;

            if (layoutParams.height > 0) {
              refHeight = (layoutParams.height * heightRatio) - (this.getPaddingTop() + this.getPaddingBottom());
            } else {
              refHeight = (v.getMeasuredHeight() * heightRatio) - (this.getPaddingTop() + this.getPaddingBottom());
            }

            // The reference can only shrink the bounds, and a non-positive result is ignored.
            // Example: spec width 600, no padding, reference width 400 with ratio 0.5 gives
            // refWidth 200, so maxWidth becomes 200.
            if (refHeight > 0 && maxHeight > refHeight) maxHeight = refHeight;
            if (refWidth > 0 && maxWidth > refWidth) maxWidth = refWidth;
          }
          break;
        }
        v = (View)v.getParent();
      }
    }

    Drawable d = this.getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double iw = d.getIntrinsicWidth();
        double ih = d.getIntrinsicHeight();

        if (iw > 0 && ih > 0) {
          // The smaller scale factor makes the image fit both bounds. Example: bounds 300x300 and
          // intrinsic 200x100 give factors 1.5 and 3, so 1.5 is used and the result is 300x150
          // plus padding; the +0.5 rounds to the nearest pixel.
          final double ratio = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(iw * ratio + 0.5) + (this.getPaddingLeft() + this.getPaddingRight()), MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(ih * ratio + 0.5) + (this.getPaddingTop() + this.getPaddingBottom()), MeasureSpec.EXACTLY));
          return;
        }
      } else if (adjustWidth) {
        double iw = d.getIntrinsicWidth();
        if (iw > 0) {
          // The width spec is kept and the height follows the drawable's proportions. Example:
          // maxWidth 300 with a 200x100 drawable gives height 300*100/200 = 150.
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int) (maxWidth * d.getIntrinsicHeight() / iw + 0.5) + (this.getPaddingTop() + this.getPaddingBottom()), MeasureSpec.EXACTLY));
          return;
        }
      } else if (adjustHeight) {
        double ih = d.getIntrinsicHeight();
        if (ih > 0) {
          // This mirrors the width case: the height spec is kept and the width is intrinsic width
          // times maxHeight over intrinsic height.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * maxHeight / ih + 0.5) + (this.getPaddingLeft() + this.getPaddingRight()), MeasureSpec.EXACTLY),
              heightMeasureSpec);
          return;
        }
      }

      // This is reached when no adjust bit is set or the needed intrinsic size is not positive, as
      // with drawables that report -1.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
