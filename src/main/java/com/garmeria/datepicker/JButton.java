package com.garmeria.datepicker;

import android.content.Context;
import android.widget.Button;

/**
 * A button in the package's font (assets/BYEKAN.TTF). Creating one also fills the font cache that
 * JCommon.GetFontFamily() without a context reads.
 */
public class JButton extends Button {

	public JButton(Context context) {
		super(context);
		setTypeface(JCommon.GetFontFamily(context));
	}
}
