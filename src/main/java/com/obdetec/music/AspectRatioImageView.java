/*
 * Image view that sizes itself to the aspect ratio of its drawable. The constructor reads the
 * layout attributes once, and they decide whether height, width or both are derived. onMeasure
 * first narrows the usable space to a fraction of a named ancestor's size. It then builds exact
 * measure specs from the drawable's intrinsic size and passes them to ImageView's own measuring.
 * With no drawable, or no adjust bit set, it measures like a plain ImageView.
 */
package com.obdetec.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attributes are read once into final fields; the TypedArray must not be used after
		// recycle below.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 adjusts height and bit 2 adjusts width. A value of 3
        // adjusts both.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);	// NO_ID if the attribute is not set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);	// 1.0 if the attribute is not set.
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);	// 1.0 if the attribute is not set.
        
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		// The limits are the content area: spec size minus padding. The spec mode is not
		// consulted, so the size part serves as the limit in every mode.
		double widthLimit = widthSize - horizontalPadding;
		double heightLimit = heightSize - verticalPadding;
		
		// Limit the available size to a ratio of the size of an enclosing target view.
		if (targetViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			View targetView = getParent() instanceof View ? (View) getParent() : null;
			while (targetView != null) {
				if (targetView.getId() == targetViewId) {
					ViewGroup.LayoutParams targetViewLayoutParams = targetView.getLayoutParams();
					if (targetViewLayoutParams != null) {
						// A positive layout dimension is a fixed size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the target's last measured size is used
						// instead; that size is 0 before measuring, which leaves the limit
						// unchanged.
						double targetViewWidth = targetViewLayoutParams.width > 0 ? targetViewLayoutParams.width : targetView.getMeasuredWidth();
						double targetViewHeight = targetViewLayoutParams.height > 0 ? targetViewLayoutParams.height : targetView.getMeasuredHeight();
						double widthWithRatio = (targetViewWidth * widthRatio) - horizontalPadding;
						double heightWithRatio = (targetViewHeight * heightRatio) - verticalPadding;
						// Example: target width 1000, widthRatio 0.5 and padding 20 give 480, so a
						// widthLimit of 700 drops to 480 while 400 stays. Limits are only lowered,
						// and only the nearest ancestor with the id counts.
						if (widthWithRatio > 0 && widthLimit > widthWithRatio) {
							widthLimit = widthWithRatio;
						}
						if (heightWithRatio > 0 && heightLimit > heightWithRatio) {
							heightLimit = heightWithRatio;
						}
					}
					break;
				}
				// The window root's parent is not a View, so the walk ends there.
				targetView = targetView.getParent() instanceof View ? (View) targetView.getParent() : null;
			}
		}
		
		
		Drawable drawable = getDrawable();
		
		
		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, so it falls back to the
				// caller's specs.
				if (drawableWidth > 0 && drawableHeight > 0) {
					double widthScale = widthLimit / drawableWidth;
					double heightScale = heightLimit / drawableHeight;
					// The smaller factor fits both limits: limits 300x400 and a 100x50 drawable
					// give factors 3 and 8, so the content is 300x150 plus padding, both EXACTLY.
					// abs keeps the scale non-negative when padding exceeds the spec size.
					double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
					double width = drawableWidth * scale;
					double height = drawableHeight * scale;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(width + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(height + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					double width = widthLimit;
					// Example: width limit 200 and a 400x300 drawable give height 150 plus
					// vertical padding; the width spec is kept.
					double height = width * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					double height = heightLimit;
					// Height spec kept, width derived: height limit 150 and a 400x300 drawable
					// give width 200.
					double width = height * drawableWidth / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
