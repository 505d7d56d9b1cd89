package com.briradex.songs.miido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio inside the space it is given. That space can also be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectScale is a bit set: bit 1 sizes by width, bit 2 by height, and both set
		// fits the image inside both limits.
		scaleByWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		scaleByHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
		// NO_ID means no ancestor is targeted, so the ancestor cap is skipped.
		ratioTargetId = array.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// limit the available size by a ratio of the given ancestor's size
		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up from the parent to the first ancestor with the target id. If none matches,
			// the limits stay as measured. The walk ends at the window's root, whose parent is not a
			// View.
			ViewParent p = getParent();
			while (p instanceof View) {
				View m = (View) p;
				if (m.getId() == ratioTargetId) {
					ViewGroup.LayoutParams lp = m.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins over the measured size. Example: ancestor width
						// 400, widthRatio 0.5 and padding 20 give 180. The cap only shrinks a
						// limit and is ignored when not positive.
						double width = (lp.width > 0 ? lp.width : m.getMeasuredWidth()) * widthRatio - paddingX;
						double height = (lp.height > 0 ? lp.height : m.getMeasuredHeight()) * heightRatio - paddingY;
						if (width > 0 && maxWidth > width)
							maxWidth = width;
						if (height > 0 && maxHeight > height)
							maxHeight = height;
					}
					break;
				}
				p = m.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// Reached when at most one flag is set.
		if (!scaleByWidth || !scaleByHeight) {
			if (scaleByWidth) {
				// Height = maxWidth * intrinsicHeight / intrinsicWidth, rounded, plus padding.
				// Example: 300 of content width and a 200x100 image give 150 + paddingY, forced
				// EXACTLY.
				double imageWidth = d.getIntrinsicWidth();
				if (imageWidth <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / imageWidth) + paddingY, MeasureSpec.EXACTLY));
				return;
			}
			if (scaleByHeight) {
				double imageHeight = d.getIntrinsicHeight();
				if (imageHeight <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / imageHeight) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
				return;
			}

			// With neither flag set, ImageView measures normally.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		double imageWidth = d.getIntrinsicWidth();
		double imageHeight = d.getIntrinsicHeight();
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// The smaller ratio keeps both sides within the limits. Example: limits 300x300 and a
		// 200x100 image give scale 1.5, so 300x150.
		double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));
		
		super.onMeasure(
				MeasureSpec.makeMeasureSpec((int) (0.5 + imageWidth * scale) + paddingX, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (0.5 + imageHeight * scale) + paddingY, MeasureSpec.EXACTLY)
		);
	}
}
