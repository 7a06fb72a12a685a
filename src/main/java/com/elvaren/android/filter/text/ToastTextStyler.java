/*
 * Singleton display helper that styles toast text views with padding, the default typeface, text
 * size and line spacing taken from dimension resources.
 */
package com.elvaren.android.filter.text;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

public class ToastTextStyler extends DisplayHelper {

	private static ToastTextStyler instance2;

	protected ToastTextStyler(Context context) {
		super(context);
	}

	/**
	 * Lazily creates one instance under the inherited instanceLock, holding the application
	 * context rather than the caller's.
	 */
	public static ToastTextStyler getInstance2(Context context) {
		synchronized (instanceLock) {
			if (instance2 == null) {
				instance2 = new ToastTextStyler(context.getApplicationContext());
			}
		}
		return instance2;
	}

	public void applyStyle(TextView textView) {

		if (textView == null) return;

		int padding = (int)super.dimenIdToJpPx(R.dimen.toast_padding);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTypeface(Fonts.defaultTypeface);

		// Text size is replaced only when the inherited scaled flag is set; otherwise the view
		// keeps its own size.
		if (super.scaled) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, super.dimenIdToJpPx(R.dimen.toast_text_size));
		}

		float lineSpacingMultiplier = 1f;

		// getLineSpacingMultiplier exists from API 16 on, so older versions fall back to 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			lineSpacingMultiplier = textView.getLineSpacingMultiplier();
		}

		textView.setLineSpacing(super.dimenIdToJpPx(R.dimen.toast_line_spacing_extra), lineSpacingMultiplier);
	}
}
