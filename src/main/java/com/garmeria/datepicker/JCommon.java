/*
 * Caches a single Typeface loaded from a bundled font asset, so the first successful load from
 * either overload is reused by both afterwards.
 */
package com.garmeria.datepicker;

import android.content.Context;
import android.graphics.Typeface;

public class JCommon {
	/**
	 * The no-argument GetFontFamily returns null until this is set or the other overload has
	 * loaded the font.
	 */
	public static Context MContext = null;

	private static final String FONT_FAMILYNAME = "BYEKAN.TTF";
	private static Typeface baseFontFamily;

	public static Typeface GetFontFamily() {
		if (baseFontFamily == null && MContext !=null)
			baseFontFamily = Typeface.createFromAsset(
					MContext.getAssets(), FONT_FAMILYNAME);

		return baseFontFamily;
	}
	
	/**
	 * Any loading error returns null and leaves the cache empty, so the next call retries.
	 */
	public static Typeface GetFontFamily(Context context) {
		try {
		if (baseFontFamily == null && context !=null)
			baseFontFamily = Typeface.createFromAsset(
					context.getAssets(), FONT_FAMILYNAME);
		
		return baseFontFamily;
		} catch (Exception ex) {
			return null;
		}
		
	}
}
