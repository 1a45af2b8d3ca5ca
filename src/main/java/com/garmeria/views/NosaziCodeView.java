/*
 * Runs a compound input for a code split into seven numeric fields, set between a clear button and
 * a search button, with a history of searched codes kept in SharedPreferences. init loads the
 * history, then builds the fields so that Enter in each one moves focus to the next and Enter in
 * the last one triggers the search button. A search checks the first four fields, fills empty
 * fields five to seven with "0", joins all seven with dashes, records the result in the history,
 * saves it and notifies the listener. Tapping search while the first field is empty instead opens
 * the history newest first, and picking an entry splits it back into the fields.
 */
package com.garmeria.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.appcompat.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;

public class NosaziCodeView extends LinearLayoutCompat {

    /**
     * restoreHistory reads every saved entry, whatever this is set to.
     */
    private int historySize = 10;
    private EditText et1, et2, et3, et4, et5, et6, et7;
    private ImageButton btnSearch;
    /**
     * Last code that went through a full search, assigned only in the search button's listener.
     */
    private String nosaziCode;
    /**
     * History ordered oldest first at index 0 and newest at the end; saveHistory writes it under
     * keys "0", "1" and so on in this order.
     */
    private ArrayList<String> codes;
    /**
     * May stay null; the search path checks it before calling.
     */
    private NosaziListener nosaziListener;

    public NosaziCodeView(Context context) {
        super(context);
        init();
    }

    public NosaziCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NosaziCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public void setNosaziListener(NosaziListener nosaziListener) {
        this.nosaziListener = nosaziListener;
    }

    public void setTextBackgrounds(@DrawableRes int drawable) {
        et1.setBackgroundResource(drawable);
        et2.setBackgroundResource(drawable);
        et3.setBackgroundResource(drawable);
        et4.setBackgroundResource(drawable);
        et5.setBackgroundResource(drawable);
        et6.setBackgroundResource(drawable);
        et7.setBackgroundResource(drawable);
    }

    /**
     * Takes effect only when the next new code is added, not at once; a repeated code never trims
     * the list.
     */
    public void setHistoryListSize(int size) {
        historySize = size;
    }

    /**
     * Goes through the same validation, history update and listener call as a tap on the search
     * icon.
     */
    public void callSearchClick() {
        btnSearch.callOnClick();
    }

    /**
     * Empties the fields only; the history and nosaziCode keep their values.
     */
    public void clear() {
        et1.getText().clear();
        et2.getText().clear();
        et3.getText().clear();
        et4.getText().clear();
        et5.getText().clear();
        et6.getText().clear();
        et7.getText().clear();
    }

    /**
     * Empty fields give empty parts, so fields 1 to 4 holding "1", "2", "3", "4" and the rest
     * empty give "1-2-3-4---".
     */
    public String getNosaziCode() {
        return et1.getText().toString() + "-" +
                et2.getText().toString() + "-" +
                et3.getText().toString() + "-" +
                et4.getText().toString() + "-" +
                et5.getText().toString() + "-" +
                et6.getText().toString() + "-" +
                et7.getText().toString();
    }

    public void setNosaziCode(String nosaziCode) {
        // String.split drops trailing empty parts, so "1-2-3-4---" yields four parts and is
        // ignored; any input that does not split into exactly seven parts leaves the fields
        // unchanged.
        String[] arr = nosaziCode.split("-");
        if (arr.length == 7) {
            et1.setText(arr[0]);
            et2.setText(arr[1]);
            et3.setText(arr[2]);
            et4.setText(arr[3]);
            et5.setText(arr[4]);
            et6.setText(arr[5]);
            et7.setText(arr[6]);
        }
    }

    private void hideKeyBoard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void init() {
        nosaziCode = "";
        codes = new ArrayList<>();
        // History is read before any view exists and needs codes to be created first.
        restoreHistory();
        setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        hideKeyBoard();

        ImageButton btnClear = createClearButton(1009);
        btnSearch = createSearchButton(1008);
        // Fields are built from last to first so that each one's nextView already exists; et7
        // points at the search button and so gets the search action.
        et7 = createEditText(1007, btnSearch);
        et6 = createEditText(1006, et7);
        et5 = createEditText(1005, et6);
        et4 = createEditText(1004, et5);
        et3 = createEditText(1003, et4);
        et2 = createEditText(1002, et3);
        et1 = createEditText(1001, et2);

        // Children go in this order: clear button, the seven fields, then the search button.
        addView(btnClear);
        addView(et1);
        addView(et2);
        addView(et3);
        addView(et4);
        addView(et5);
        addView(et6);
        addView(et7);
        addView(btnSearch);
    }

    private void showHistoryDialog(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            // Reverses a copy so codes keeps its order; with codes A, B, C the dialog lists C, B,
            // A.
            ArrayList<String> listReverse = new ArrayList<>(list);
            Collections.reverse(listReverse);
            final String[] nosaziCodes = listReverse.toArray(new String[0]);
            AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

            alertDialog.setItems(nosaziCodes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes the reversed array, so it picks the entry the user saw.
                    setNosaziCode(nosaziCodes[which]);
                }
            });

            alertDialog.create().show();
        }
    }

    private ImageButton createClearButton(int id) {
        LayoutParams params = new LayoutParams(dpToPx(30), dpToPx(30));
        params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setId(id);
        imageButton.setLayoutParams(params);
        imageButton.setBackgroundResource(android.R.drawable.ic_menu_delete);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        return imageButton;
    }

    private EditText createEditText(int id, final View nextView) {
        // Zero width with weight 1 splits the leftover row width equally among the seven fields.
        LayoutParams params = new LayoutParams(0, dpToPx(30));
        params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        params.weight = 1;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        EditText editText = new EditText(getContext());
        editText.setId(id);
        editText.setLayoutParams(params);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);
        editText.setPadding(0, 0, 0, 0);
        editText.setCompoundDrawablePadding(0);
        editText.setEms(10);
        editText.setTextSize(11);
        editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The type of nextView picks the keyboard action: Next for fields followed by a field,
        // Search for the last field.
        if (nextView instanceof EditText) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setImeActionLabel("بعدی", EditorInfo.IME_ACTION_NEXT);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setImeActionLabel("جستجو", EditorInfo.IME_ACTION_SEARCH);
        }
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (nextView instanceof EditText) {
                    // Enter on key up moves focus and consumes the event; other keys fall through
                    // with false so normal typing works.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        nextView.requestFocus();
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        return false;
                    }
                } else if (nextView instanceof ImageButton) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        // Clicks search for the last field but still returns false, so the key
                        // event is not consumed.
                        nextView.callOnClick();
                    }
                }
                return false;
            }
        });
        return editText;
    }

    private ImageButton createSearchButton(int id) {
        LayoutParams params = new LayoutParams(dpToPx(30), dpToPx(30));
        params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setId(id);
        imageButton.setLayoutParams(params);
        imageButton.setBackgroundResource(android.R.drawable.ic_menu_search);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Checks run in field order and stop at the first empty one among fields 1 to 4.
                // An empty first field shows the history instead of searching; fields 5 to 7
                // default to "0", so "12", "3", "4", "5" with the rest empty becomes
                // "12-3-4-5-0-0-0".
                if (TextUtils.isEmpty(et1.getText().toString())) {
                    showHistoryDialog(codes);
                    return;
                } else if (TextUtils.isEmpty(et2.getText().toString())) {
                    et2.requestFocus();
                    return;
                } else if (TextUtils.isEmpty(et3.getText().toString())) {
                    et3.requestFocus();
                    return;
                } else if (TextUtils.isEmpty(et4.getText().toString())) {
                    et4.requestFocus();
                    return;
                } else {
                    if (TextUtils.isEmpty(et5.getText().toString())) {
                        et5.setText("0");
                    }
                    if (TextUtils.isEmpty(et6.getText().toString())) {
                        et6.setText("0");
                    }
                    if (TextUtils.isEmpty(et7.getText().toString())) {
                        et7.setText("0");
                    }
                }

                // Read after the defaults are written, so the "0" fill-ins are part of the code.
                nosaziCode = getNosaziCode();
                // A repeated code moves to the end, which is the newest position. When the list
                // holds historySize codes or more, the oldest from index 0 are dropped to make room.
                if (codes.contains(nosaziCode)) {
                    codes.remove(nosaziCode);
                    codes.add(nosaziCode);
                } else {
                    if (codes.size() >= historySize) {
                        // Drops enough oldest entries to leave historySize minus one before the
                        // add. With historySize 10 and 10 codes, one is removed and the list ends
                        // at 10; after lowering historySize to 3 with 10 codes, eight are removed
                        // and it ends at 3.
                        codes.subList(0, codes.size() - historySize + 1).clear();
                        codes.add(nosaziCode);
                    } else {
                        codes.add(nosaziCode);
                    }
                }
                saveHistory();
                if (nosaziListener != null) {
                    nosaziListener.OnSearch(nosaziCode);
                }
            }
        });
        return imageButton;
    }

    private void saveHistory() {
        SharedPreferences.Editor editor =
                getContext().getSharedPreferences("HISTORY_NOSAZICODE", Context.MODE_PRIVATE).edit().clear();
        for (int i = 0; i < codes.size(); i++) {
            editor.putString(String.valueOf(i), codes.get(i));
        }
        // apply writes to disk in the background without blocking the click.
        editor.apply();
    }

    private void restoreHistory() {
        SharedPreferences preferences =
                getContext().getSharedPreferences("HISTORY_NOSAZICODE", Context.MODE_PRIVATE);
        // The loop bound is the number of stored keys, and keys are read as "0" upward, which
        // rebuilds the saved order; empty values and codes already present are skipped.
        for (int i = 0, saved = preferences.getAll().size(); i < saved; i++) {
            String code = preferences.getString(String.valueOf(i), null);
            if (!TextUtils.isEmpty(code) && !codes.contains(code)) {
                codes.add(i, code);
            }
        }
    }

    // ########################################################################################
    // UNIT CONVERTER METHODS
    // ########################################################################################

    private int dpToPx(int dp) {
        // Converts using the screen density and truncates toward zero, so fractional pixels are
        // dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    // ########################################################################################
    // LISTENERS and OTHER
    // ########################################################################################

    public interface NosaziListener {
        /**
         * Called with the dashed seven-part code after the history has been saved.
         */
        void OnSearch(String nosaziCode);
    }

}
