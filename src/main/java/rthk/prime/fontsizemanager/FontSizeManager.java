/*
 * Stores the chosen text size in the default shared preferences under a key named by a resource,
 * and applies it to TextViews. The stored value is one of three resource integers (small, medium,
 * large), not an index. changeFontSize(Context, int) and getFontSize translate between the indexes
 * 0, 1 and 2 and those values.
 */
package rthk.prime.fontsizemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.TextView;

import rthk.prime.R;

public class FontSizeManager {

	public static void changeFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		int small = res.getInteger(R.integer.fontsize_small);
		int medium = res.getInteger(R.integer.fontsize_medium);
		int large = res.getInteger(R.integer.fontsize_large);
		String fontsizepref = context.getString(R.string.fontsize_pref);
		int current_size = pref.getInt(fontsizepref, small);

		// Cycles small to medium to large and back to small; a stored value matching none of the
		// three is left unchanged.
		if (current_size == small) {
			pref.edit().putInt(fontsizepref, medium).commit();
		} else if (current_size == medium) {
			pref.edit().putInt(fontsizepref, large).commit();
		} else if (current_size == large) {
			pref.edit().putInt(fontsizepref, small).commit();
		}

	}

	public static void changeFontSize(Context context, int size) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		int small = res.getInteger(R.integer.fontsize_small);
		int medium = res.getInteger(R.integer.fontsize_medium);
		int large = res.getInteger(R.integer.fontsize_large);
		String fontsizepref = context.getString(R.string.fontsize_pref);

		// Indexes other than 0, 1 or 2 write nothing.
		if (size == 0) {
			pref.edit().putInt(fontsizepref, small).commit();
		} else if (size == 1) {
			pref.edit().putInt(fontsizepref, medium).commit();
		} else if (size == 2) {
			pref.edit().putInt(fontsizepref, large).commit();
		}

	}

	public static int getFontSize(Context context) {
		int setting = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		int large = res.getInteger(R.integer.fontsize_large);
		int medium = res.getInteger(R.integer.fontsize_medium);
		int small = res.getInteger(R.integer.fontsize_small);
		String fontsizepref = res.getString(R.string.fontsize_pref);
		int current_size = pref.getInt(fontsizepref, small);

		// Any value equal to neither large nor medium, including a missing entry, maps to index 0.
		if (current_size == large) {
			setting = 2;
		} else if (current_size == medium) {
			setting = 1;
		} else {
			setting = 0;
		}

		return setting;
	}

	public static void setTextSize(Context context, TextView tv) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Applies the stored number directly as the text size, falling back to the small size when
		// nothing is stored.
		tv.setTextSize(pref.getInt(context.getString(R.string.fontsize_pref), context.getResources().getInteger(R.integer.fontsize_small)));
	}

	 public static void removeHalfLine(Context context, TextView tv){
		 // Allows up to 99 lines, then keeps only whole lines: the height from the last measure
		 // pass minus 5 px, divided by the line height, both in dip. For example, 205 px with 20
		 // px lines at density 2 gives 100 / 10 = 10 lines.
		 tv.setLines(99);
		 int heightInDip = px2dip(context, tv.getMeasuredHeight() - 5);
	     int lineHeightInDip = px2dip(context, tv.getLineHeight());
	     tv.setLines(heightInDip/lineHeightInDip);
	   }
	 
	 private static int dip2px(Context context,float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }

	    private static int px2dip(Context context, float pxValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        // Adding 0.5 before truncating rounds non-negative values to the nearest integer.
	        return (int) (pxValue / scale + 0.5f);
	    }	

}
