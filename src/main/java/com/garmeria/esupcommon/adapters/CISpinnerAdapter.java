package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garmeria.esupcommon.contracts.CI;

/**
 * Spinner items of a code list, each shown by its title.
 */
public class CISpinnerAdapter extends ArrayAdapter<CI> {
    public CISpinnerAdapter(Context context, CI[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
