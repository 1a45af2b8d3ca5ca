package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garmeria.esupcommon.contracts.Enum;

/**
 * Spinner items of an enum, each shown by its title.
 */
public class EnumSpinnerAdapter extends ArrayAdapter<Enum> {
    public EnumSpinnerAdapter(Context context, Enum[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
