package com.lanrovo.bassem.karbalae;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which maintains the aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;

  private final boolean adjustHeight;

  private final int referenceViewId;

  private final double widthRatio;

  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 0 of the first attribute enables width adjustment and bit 1 height adjustment, so a
    // value of 3 enables both.
    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // -1 means no reference ancestor, and the ratio limit in onMeasure is then skipped.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingH = getPaddingLeft() + getPaddingRight();
    final int paddingV = getPaddingTop() + getPaddingBottom();
    // Sizes are worked in content pixels with padding removed; padding is added back when the
    // specs are rebuilt.
    double width = widthSize - paddingH;
    double height = heightSize - paddingV;

    // Limit the available size to a fraction of the reference ancestor's size
    if (referenceViewId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
      View reference;
      // Walks up the parent chain and stops at the first ancestor with referenceViewId, or when
      // the parent is null.
      for (ViewParent parent = getParent(); (reference = (View) parent) != null; parent =
          reference.getParent()) {
        if (reference.getId() == referenceViewId) {
          ViewGroup.LayoutParams params = reference.getLayoutParams();
          if (params != null) {
            // A fixed layout size wins over the measured size. For example, width 400, ratio 0.5
            // and padding 20 give 180. The limit can only shrink the space and is ignored when not
            // positive.
            final double newW =
                (params.width > 0 ? params.width : reference.getMeasuredWidth()) * widthRatio
                    - paddingH;
            final double newH =
                (params.height > 0 ? params.height : reference.getMeasuredHeight()) * heightRatio
                    - paddingV;
            if (newW > 0 && width > newW) {
              width = newW;
            }
            if (newH > 0 && height > newH) {
              height = newH;
            }
          }
          break;
        }
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // Scales to fit both bounds while keeping the drawable's shape. For example, 300x200
          // available and a 100x100 drawable give f = 2, so 200x200.
          final double f = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
          width = intrinsicWidth * f;
          height = intrinsicHeight * f;
        } else {
          // if the drawable does not have valid width and height don't enforce max
          // since we can't calculate the real size anyway and expect dimension attributes
          // to deal with it
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // Adding 0.5 rounds to the nearest pixel before padding is added back; both sides become
        // EXACTLY.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingH, MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingV, MeasureSpec.EXACTLY));
        return;
      } else if (adjustWidth) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          final double intrinsicHeight = d.getIntrinsicHeight();
          // Width stays as given and height follows it. For example, 300 wide with a 400x200
          // drawable gives 150.
          height = width * intrinsicHeight / intrinsicWidth;
        } else {
          // if the drawable does not have valid width and height don't enforce max
          // since we can't calculate the real size anyway and expect dimension attributes
          // to deal with it
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // EXACTLY makes super keep the computed height instead of using the drawable's own size.
        heightMode = MeasureSpec.EXACTLY;
        heightSize = (int) (height + 0.5) + paddingV;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
      } else if (adjustHeight) {
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          final double intrinsicWidth = d.getIntrinsicWidth();
          width = height * intrinsicWidth / intrinsicHeight;
        } else {
          // if the drawable does not have valid width and height don't enforce max
          // since we can't calculate the real size anyway and expect dimension attributes
          // to deal with it
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        widthMode = MeasureSpec.EXACTLY;
        widthSize = (int) (width + 0.5) + paddingH;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
