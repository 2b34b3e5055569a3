/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, optionally capped at a fraction
 * of a chosen ancestor's size. The constructor reads the fit mode, ancestor id and the width and
 * height ratios from XML attributes once. onMeasure starts from the offered size minus padding and
 * shrinks it to the ancestor limit. It then turns that size into exact measure specs using the
 * drawable's intrinsic size. When there is no drawable, no fit bit, or no positive intrinsic size,
 * ordinary ImageView measuring is used instead.
 */
package com.zaldenex.freemusic2018tiuk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from the aspectFit bits; with neither set, onMeasure skips the aspect logic entirely.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int parentId;
	
	/**
	 * Fractions of the ancestor's width and height the content may take, both defaulting to 1.0;
	 * when both are exactly 1 the ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	private static final int FIT_WIDTH = 1;
	private static final int FIT_HEIGHT = 2;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectFit is a bit mask: 1 fits the width, 2 fits the height, and 3 sets both, which
		// fits inside both limits.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & FIT_WIDTH) == FIT_WIDTH);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & FIT_HEIGHT) == FIT_HEIGHT);
		
		// NO_ID means no ancestor id was given, which turns off the ancestor limit.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidth, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeight, 1.0f);
		
		// The attribute values are already copied into fields, so the pooled TypedArray can be
		// handed back here.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		
		double measureWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double measureHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		
		// limit the size to a fraction of the ancestor with the given id
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parentView = (View) getParent();
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is an explicit pixel size and wins; MATCH_PARENT
						// and WRAP_CONTENT are negative, so they fall back to the measured size,
						// which is 0 if the ancestor has not been measured yet.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width :
							parentView.getMeasuredWidth();
						// For example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// horizontal padding gives a content limit of 480.
						parentWidth = parentWidth * widthRatio - padding;
						
						double parentHeight = layoutParams.height > 0 ? layoutParams.height :
							parentView.getMeasuredHeight();
						parentHeight = parentHeight * heightRatio - paddingVertical;
						
						// A non-positive limit, such as one from an unmeasured ancestor, is
						// ignored, and the limit only ever shrinks the size.
						if (parentWidth > 0 && measureWidth > parentWidth) {
							measureWidth = parentWidth;
						}
						if (parentHeight > 0 && measureHeight > parentHeight) {
							measureHeight = parentHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
				parentView = (View) parentView.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			
			if (fitWidth && fitHeight) {
				int width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// Fits inside both bounds: 300x200 available and a 100x50 drawable give scale
					// min(3, 4) = 3 and exact content 300x150, with +.5 rounding to nearest.
					double scale = Math.min(Math.abs(measureWidth / width), Math.abs(measureHeight / height));
					width = (int) (width * scale + .5);
					height = (int) (height * scale + .5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + padding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int) (height) + paddingVertical, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				int width = drawable.getIntrinsicWidth();
				if (width > 0) {
		        	// The width spec passes through unchanged while the height follows the ratio:
		        	// 300 wide and a 100x50 drawable give 150.5, truncated to 150, plus vertical
		        	// padding.
		        	int height = (int) (0.5 + measureWidth * drawable.getIntrinsicHeight() / width);
		        		        	
		            super.onMeasure(widthMeasureSpec,
		            		MeasureSpec.makeMeasureSpec(height + paddingVertical, MeasureSpec.EXACTLY));
		            return;
		        }
			} else if (fitHeight) {
		        int height = drawable.getIntrinsicHeight();
	        	if (height > 0) {
	        		// Mirror of the width case: the height spec is kept and the width is derived
	        		// from the possibly capped height.
	        		int width = (int) (0.5 + measureHeight * drawable.getIntrinsicWidth() / height);

	                super.onMeasure(MeasureSpec.makeMeasureSpec(width + padding, MeasureSpec.EXACTLY),
	                		heightMeasureSpec);
	                return;
	        	}
	        }
		}
		
		// Reached with no drawable, no fit bit, or a non-positive intrinsic size, and here the
		// ancestor limit is not applied.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
