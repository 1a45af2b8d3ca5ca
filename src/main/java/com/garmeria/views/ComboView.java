package com.garmeria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Two slots side by side: a drop-down arrow with a transparent button over it, and a text field
 * with a hint TextView laid over it. This class also handles clicks in the button's list popup.
 */
public class ComboView extends LinearLayout implements AdapterView.OnItemClickListener {
    AutoCompleteTextView autoCompleteTextView;
    TextView textView;
    ListPopupWindow listPopupWindow;
    /**
     * Hint text last built from hintItem; cleared whenever the typed text matches an item exactly.
     */
    String pendingHint = null;
    String hintItem = "";
    /**
     * typedLength and typedText hold the length and text of the last typed input; setAdapter's observer
     * reads them.
     */
    int typedLength = 0;
    String typedText = "";
    /**
     * matchedItem is the item chosen by the observer, or the last item when none matches; typed text
     * equal to it is shown in black.
     */
    String matchedItem = "";
    boolean isFirstAdapter = true;
    ArrayAdapter firstAdapter;
    ArrayAdapter itemsAdapter;
    Button button;
    Context contextbase;

    public ComboView(Context context) {
        this(context, null);
    }

    public ComboView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("RtlHardcoded")
    private ComboView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        contextbase = context;

        RelativeLayout arrowSlot = new RelativeLayout(context);

        ArrowView arrowView = new ArrowView(context);
        // Setting a background, even a transparent one, makes this LinearLayout run onDraw;
        // without one the view group skips drawing and the arrow never appears.
        arrowView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams arrowParams = new
                RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), RelativeLayout.LayoutParams.MATCH_PARENT);
        arrowSlot.addView(arrowView, arrowParams);

        button = new Button(context);
        button.setGravity(Gravity.NO_GRAVITY);
        button.setBackgroundColor(Color.TRANSPARENT);
        RoundedGradientDrawable transparentBackground = new RoundedGradientDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 1,
                Color.TRANSPARENT, 5);
        button.setBackgroundDrawable(transparentBackground);
        // One dp narrower than the arrow view. Being added later, the button sits on top of the
        // arrow and catches the taps while the arrow shows through.
        RelativeLayout.LayoutParams buttonParams = new
                RelativeLayout.LayoutParams((int) (39 * Resources.getSystem().getDisplayMetrics().density), RelativeLayout.LayoutParams.MATCH_PARENT);
        arrowSlot.addView(button, buttonParams);


        addView(arrowSlot, 0);


        RelativeLayout textSlot = new RelativeLayout(context);
        autoCompleteTextView = new AutoCompleteTextView(context);
        autoCompleteTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Suggestions start after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16);
        autoCompleteTextView.setPadding(0, 0, 12, 0);
        autoCompleteTextView.setSingleLine();


        RoundedGradientDrawable border = new RoundedGradientDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 1,
                Color.LTGRAY, 5);
        autoCompleteTextView.setBackgroundDrawable(transparentBackground);
        textSlot.addView(autoCompleteTextView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // Added after the field in the same RelativeLayout, so it draws on top. The same right
        // gravity, text size and 12px end padding keep the hint lined up with the typed text.
        textView = new TextView(context);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16);
        textView.setPadding(0, 0, 12, 0);
        textView.setBackgroundDrawable(transparentBackground);
        textSlot.addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(textSlot, 1);
        setBackgroundDrawable(border);

        validation();
    }

    /**
     * setAdapter must have been called first, since itemsAdapter is null until then. Text that equals
     * no item leaves the field unchanged.
     */
    public void setAutoSecond(String text){
        for (int i = 0; i <itemsAdapter.getCount() ; i++) {
            if(text.equals(itemsAdapter.getItem(i))){
               String item= itemsAdapter.getItem(i).toString();
               autoCompleteTextView.setText(item);
               autoCompleteTextView.dismissDropDown();
            }

        }
    }

    /**
     * itemsAdapter is a string copy of the first adapter passed, and firstAdapter keeps that first
     * adapter; later calls change neither. Each call replaces the button listener and adds one
     * more observer.
     */
    public void setAdapter(final ArrayAdapter adapter) {
        autoCompleteTextView.setAdapter(adapter);

        if (itemsAdapter == null) {
            String[] itemTexts = new String[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                itemTexts[i] = adapter.getItem(i).toString();
            }
            itemsAdapter = new ArrayAdapter<>(contextbase, android.R.layout.simple_list_item_1, itemTexts);
        }
        if (isFirstAdapter) {
            isFirstAdapter = false;
            firstAdapter = adapter;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup on every click; the field keeps the latest one so onItemClick can
                // dismiss it.
                listPopupWindow = new ListPopupWindow(contextbase);
                listPopupWindow.setAdapter(itemsAdapter);
                listPopupWindow.setAnchorView(autoCompleteTextView);
                // Width and height are raw pixels.
                listPopupWindow.setWidth(300);
                listPopupWindow.setHeight(400);
                listPopupWindow.setModal(true);
                listPopupWindow.setOnItemClickListener(ComboView.this);
                listPopupWindow.show();

            }
        });

        // Runs when the adapter's data changes, such as when the field's filter publishes results.
        // Assumes the adapter is not empty and every item checked has at least typedLength characters.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                boolean noMatch;
                // find the first item that starts with the typed text
                Object match = adapter.getItem(0);
                int j = 0;
                // Item 0 is checked twice before the walk moves on. With items "apple", "apricot"
                // and typed "apr", the loop stops on "apricot" with noMatch false. With no match, match
                // ends on the last item and noMatch is true.
                while (true) {

                    if (match.toString().substring(0, typedLength).equals(typedText)) {

                        noMatch = false;
                        break;
                    }

                    if (j < adapter.getCount()) {
                        match = adapter.getItem(j);
                        j++;
                    } else {
                        noMatch = true;
                        break;
                    }
                }
                matchedItem = match.toString();


                String typed = autoCompleteTextView.getText().toString();
                // The hint is rebuilt when none is pending, the field is empty, or the matched
                // item differs from hintItem.
                if (pendingHint == null || typed.equals("") || !hintItem.equals(match.toString())) {


                    if (typedLength != 0) {
                        String s = match.toString();
                        String hint = s.substring(0, typedLength) + '\u00A0' + s.substring(typedLength, match.toString().length());
                        textView.setText(hint);
                        hintItem = match.toString();
                        // The whole item is typed, so it counts as a full match.
                        if (typedLength == match.toString().length()) {
                            autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
                            pendingHint = null;
                        }
                        // No item matched, so no hint is shown.
                        if (noMatch) {
                            textView.setText("");
                            hintItem = match.toString();

                        }

                    }

                    if (typedLength == 0) {

                        textView.setText("");
                        hintItem = match.toString();

                    }
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//click dropdown

        autoCompleteTextView.setText(itemsAdapter.getItem(position).toString());
        autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
        pendingHint = null;
        listPopupWindow.dismiss();
        autoCompleteTextView.dismissDropDown();

        // Puts the cursor after the chosen text.
        int moveLength = autoCompleteTextView.getText().toString().length();
        autoCompleteTextView.setSelection(moveLength);


    }

    /**
     * Index in itemsAdapter of the item equal to the typed text. It returns 0 when nothing matches,
     * the same as a match on the first item.
     */
    public int getSelectedItemPosition() {
        for (int i = 0; i < itemsAdapter.getCount(); i++) {
            if(autoCompleteTextView.getText().toString().equals( itemsAdapter.getItem(i).toString())){
                return i ;
            }
        }
        return 0;
    }

    public String getText() {
        return autoCompleteTextView.getText().toString();
    }

    /**
     * Uses firstAdapter, the first adapter given; position must be within its range.
     */
    public void setSelection(int position) {
        autoCompleteTextView.setText(firstAdapter.getItem(position).toString());

    }

    public void setTextAuto(String Name) {

        autoCompleteTextView.setText(Name);
    }


    public void validation() {

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                // Set again on every text change. A chosen suggestion is copied into the hint view
                // and counts as a full match.
                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        textView.setText(autoCompleteTextView.getText().toString());
                        autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
                        pendingHint = null;
                    }
                });
                // The filter's results arrive after this callback, so the observer reads these
                // values.
                typedLength = s.toString().length();
                typedText = s.toString();
                String hintPrefix = "";
                if (hintItem.length() != 0 && typedLength <= hintItem.length()) {


                    hintPrefix = hintItem.substring(0, typedLength);
                    String hintRest = hintItem.substring(typedLength, hintItem.length());
                    pendingHint = hintPrefix + '\u00A0' + hintRest;

                    textView.setText(pendingHint);
                }
                // The hint stays only when the typed text equals hintItem's prefix of the same length.
                // If the branch above was skipped, hintPrefix is empty, so only an empty field
                // keeps it.
                if (!s.toString().equals(hintPrefix)) {
                    textView.setText("");
                }

                // Exact match with matchedItem shows black; anything else shows pink.
                if (matchedItem.equals(s.toString())) {
                    autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
                    pendingHint = null;
                }
                if (!matchedItem.equals(s.toString()))
                    autoCompleteTextView.setTextColor(Color.parseColor("#FF4081"));
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
    }

    /**
     * Three-stop gradient drawn bottom to top, with a stroke and rounded corners; stroke width and
     * radius are pixels.
     */
    private class RoundedGradientDrawable extends GradientDrawable {

        public RoundedGradientDrawable(@ColorInt int centerTop,
                                       @ColorInt int centerMiddle,
                                       @ColorInt int centerBottom,
                                       int strokeWidth,
                                       @ColorInt int strokeColor,
                                       float radius) {
            super(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{centerTop, centerMiddle, centerBottom});

            setStroke(strokeWidth, strokeColor);
            setShape(GradientDrawable.RECTANGLE);
            setCornerRadius(radius);
        }
    }

    private static class ArrowView extends LinearLayout {
        public enum Direction {
            NORTH,
            SOUTH,
            EAST,
            WEST
        }

        Paint trianglePaint;
        Path trianglePath;

        public ArrowView(Context context) {
            super(context);
            commonConstructor(context);
        }

        public ArrowView(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonConstructor(context);
        }

        private void commonConstructor(Context context) {
            trianglePaint = new Paint();
            trianglePaint.setAntiAlias(true);
            trianglePaint.setStyle(Paint.Style.FILL);
            trianglePaint.setColor(Color.GRAY);

            Point point = new Point();
            // Start point (10dp, 12dp) with width 16dp gives corners at (10,12), (26,12) and
            // (18,28) dp, inside the 40dp-wide slot.
            point.x = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
            point.y = (int) (12 * Resources.getSystem().getDisplayMetrics().density);

            trianglePath = getEquilateralTriangle(point, (int) (16 * Resources.getSystem().getDisplayMetrics().density), Direction.SOUTH);


        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(trianglePath, trianglePaint);
        }

        /**
         * The height equals width, so the shape spans width by width; the start point is one
         * corner.
         */
        private Path getEquilateralTriangle(Point startPoint, int width, Direction direction) {
            Point p1 = null, p2 = null;
            if (direction == Direction.NORTH) {
                p1 = new Point(startPoint.x + width, startPoint.y);
                p2 = new Point(startPoint.x + width / 2, startPoint.y - width);
            } else if (direction == Direction.SOUTH) {
                p1 = new Point(startPoint.x + width, startPoint.y);
                p2 = new Point(startPoint.x + width / 2, startPoint.y + width);
            } else if (direction == Direction.EAST) {
                p1 = new Point(startPoint.x, startPoint.y + width);
                p2 = new Point(startPoint.x + width, startPoint.y + width / 2);
            } else if (direction == Direction.WEST) {
                p1 = new Point(startPoint.x, startPoint.y + width);
                p2 = new Point(startPoint.x - width, startPoint.y + width / 2);
            }


            // The path is left open; a FILL paint fills it as if closed.
            Path path = new Path();

            path.moveTo(startPoint.x, startPoint.y);
            path.lineTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);


            return path;
        }

    }

}
