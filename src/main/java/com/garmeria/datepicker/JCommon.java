package com.garmeria.datepicker;

import android.content.Context;
import android.graphics.Typeface;

public class JCommon {
	public static Context MContext = null;

	private static final String FONT_FAMILYNAME = "BYEKAN.TTF";
	private static Typeface _BaseFontFamily;

	/**
	 * Returns null until MContext is set. Once loaded, the font is cached and shared with the
	 * other overload.
	 */
	public static Typeface GetFontFamily() {
		if (_BaseFontFamily == null && MContext !=null)
			_BaseFontFamily = Typeface.createFromAsset(
					MContext.getAssets(), FONT_FAMILYNAME);

		return _BaseFontFamily;
	}
	
	public static Typeface GetFontFamily(Context context) {
		try {
		if (_BaseFontFamily == null && context !=null)
			_BaseFontFamily = Typeface.createFromAsset(
					context.getAssets(), FONT_FAMILYNAME);
		
		return _BaseFontFamily;
		} catch (Exception ex) {
			return null;
		}
		
	}
}
