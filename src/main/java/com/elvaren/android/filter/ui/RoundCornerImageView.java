/*
 * Image view that clips its drawing to a rounded rectangle, with the corner radius read from a
 * dimension resource and 12 pixels as the fallback.
 */
package com.elvaren.android.filter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.android.filter.R;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {

	public RoundCornerImageView(Context context) {
		super(context);
		initCorners();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCorners();

	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCorners();

	}

	private float cornerRadius = 12.0f;

	/**
	 * Every constructor calls this, so the radius and layer type are set before the first draw.
	 */
	private void initCorners() {
		// Clipping to a path needs software rendering on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// If the dimension cannot be read, the radius keeps the 12-pixel default.
		try {
			cornerRadius = getResources().getDimension(R.dimen.filter_down_dialog_radius);
		} catch (Exception e) {
			cornerRadius = 12.0f;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The path is rebuilt on each draw from the current width and height, so the rounding
		// follows size changes; clipping before super.onDraw keeps the image inside the rounded
		// area.
		Path clipPath = new Path();
		RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);


	}
}
