/*
 * Singleton display helper that supplies scaled pixel sizes and applies a shared text style. The
 * single instance is built lazily under the inherited lock from the application context, so it
 * does not hold on to an activity.
 */
package com.elvaren.android.sticker.style;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.sticker.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

public class TextStyler extends DisplayHelper {
   private static DisplayHelper instance3;

   protected TextStyler(Context context) {
      super(context);
   }

   public static TextStyler getInstance3(Context context) {
      synchronized(instanceLock) {
         if(instance3 == null) {
            instance3 = new TextStyler(context.getApplicationContext());
         }

         return (TextStyler)instance3;
      }
   }

   public static TextStyler getInstance(Context c) { return getInstance3(c); }

   public boolean isTablet() {
      // Tablet means a smallest screen width of at least 600dp, so the answer does not change with
      // rotation.
      return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
   }

   /**
    * The footer row is a transparent spacer under the grid, as tall as the value given (the bar
    * below the sheet), so the last rows scroll clear of it.
    */
   public static void updateProgress(int height, View footer) {
      if(footer != null) {
         // Negative heights are clamped to 0.
         footer.setMinimumHeight(Math.max(height, 0));
      }
   }

   public void applyStyle(TextView tv) {
      if(tv != null) {
         int padding = (int)super.dimenIdToJpPx(R.dimen.toast_padding);
         tv.setPadding(padding, padding, padding, padding);
         tv.setTypeface(Fonts.typeface);
         // Text size changes only when scaled is set. Line spacing keeps the view's current
         // multiplier on API 16 and above, or 1.0 below that, and adds the extra spacing from the
         // dimension.
         float mult = 1.0F;
         if(scaled) {
            tv.setTextSize(0, super.dimenIdToJpPx(R.dimen.toast_text_size));
         }

         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mult = tv.getLineSpacingMultiplier();
         }

         tv.setLineSpacing(super.dimenIdToJpPx(R.dimen.toast_line_spacing_extra), mult);
      }

   }
}
