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
     * Hint text last built from root; cleared whenever the typed text matches an item exactly.
     */
    String newstring = null;
    String root = "";
    /**
     * count and tempo hold the length and text of the last typed input; setAdapter's observer
     * reads them.
     */
    int count = 0;
    String tempo = "";
    /**
     * base is the item chosen by the observer, or the last item when none matches; typed text
     * equal to it is shown in black.
     */
    String base = "";
    boolean check = true;
    ArrayAdapter adapter1;
    ArrayAdapter adapter2;
    Button button;
    Context contextbase;
    private int stateToSave;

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

        RelativeLayout relativeLayout1 = new RelativeLayout(context);

        CustomView customView = new CustomView(context);
        // Setting a background, even a transparent one, makes this LinearLayout run onDraw;
        // without one the view group skips drawing and the arrow never appears.
        customView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params2 = new
                RelativeLayout.LayoutParams((int) (40 * Resources.getSystem().getDisplayMetrics().density), RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout1.addView(customView, params2);

        button = new Button(context);
        button.setGravity(Gravity.NO_GRAVITY);
        button.setBackgroundColor(Color.TRANSPARENT);
        RoundedGradientDrawable buttonbc = new RoundedGradientDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 1,
                Color.TRANSPARENT, 5);
        button.setBackgroundDrawable(buttonbc);
        // One dp narrower than the arrow view. Being added later, the button sits on top of the
        // arrow and catches the taps while the arrow shows through.
        RelativeLayout.LayoutParams params1 = new
                RelativeLayout.LayoutParams((int) (39 * Resources.getSystem().getDisplayMetrics().density), RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout1.addView(button, params1);


        addView(relativeLayout1, 0);


        RelativeLayout relativeLayout2 = new RelativeLayout(context);
        autoCompleteTextView = new AutoCompleteTextView(context);
        autoCompleteTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Suggestions start after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16);
        autoCompleteTextView.setPadding(0, 0, 12, 0);
        autoCompleteTextView.setSingleLine();


        RoundedGradientDrawable roundedBGD = new RoundedGradientDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 1,
                Color.LTGRAY, 5);
        autoCompleteTextView.setBackgroundDrawable(buttonbc);
        relativeLayout2.addView(autoCompleteTextView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // Added after the field in the same RelativeLayout, so it draws on top. The same right
        // gravity, text size and 12px end padding keep the hint lined up with the typed text.
        textView = new TextView(context);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16);
        textView.setPadding(0, 0, 12, 0);
        textView.setBackgroundDrawable(buttonbc);
        relativeLayout2.addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(relativeLayout2, 1);
        setBackgroundDrawable(roundedBGD);

        validation();
    }

    /**
     * setAdapter must have been called first, since adapter2 is null until then. Text that equals
     * no item leaves the field unchanged.
     */
    public void setAutoSecond(String me){
        for (int i = 0; i <adapter2.getCount() ; i++) {
            if(me.equals(adapter2.getItem(i))){
               String item= adapter2.getItem(i).toString();
               autoCompleteTextView.setText(item);
               autoCompleteTextView.dismissDropDown();
            }

        }
    }

    /**
     * adapter2 is a string copy of the first adapter passed, and adapter1 keeps that first
     * adapter; later calls change neither. Each call replaces the button listener and adds one
     * more observer.
     */
    public void setAdapter(final ArrayAdapter adapter) {
        autoCompleteTextView.setAdapter(adapter);

        if (adapter2 == null) {
            String[] newstring = new String[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                newstring[i] = adapter.getItem(i).toString();
            }
            adapter2 = new ArrayAdapter<>(contextbase, android.R.layout.simple_list_item_1, newstring);
        }
        if (check) {
            check = false;
            adapter1 = adapter;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup on every click; the field keeps the latest one so onItemClick can
                // dismiss it.
                listPopupWindow = new ListPopupWindow(contextbase);
                listPopupWindow.setAdapter(adapter2);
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
        // Assumes the adapter is not empty and every item checked has at least count characters.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                boolean myout;
                // find the first item that starts with the typed text
                Object x = adapter.getItem(0);
                int j = 0;
                // Item 0 is checked twice before the walk moves on. With items "apple", "apricot"
                // and typed "apr", the loop stops on "apricot" with myout false. With no match, x
                // ends on the last item and myout is true.
                while (true) {

                    if (x.toString().substring(0, count).equals(tempo)) {

                        myout = false;
                        break;
                    }

                    if (j < adapter.getCount()) {
                        x = adapter.getItem(j);
                        j++;
                    } else {
                        myout = true;
                        break;
                    }
                }
                base = x.toString();


                String newstring1 = autoCompleteTextView.getText().toString();
                // The hint is rebuilt when none is pending, the field is empty, or the matched
                // item differs from root.
                if (newstring == null || newstring1.equals("") || !root.equals(x.toString())) {


                    if (count != 0) {
                        String s = x.toString();
                        String hint = s.substring(0, count) + '\u00A0' + s.substring(count, x.toString().length());
                        textView.setText(hint);
                        root = x.toString();
                        // The whole item is typed, so it counts as a full match.
                        if (count == x.toString().length()) {
                            autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
                            newstring = null;
                        }
                        // No item matched, so no hint is shown.
                        if (myout) {
                            textView.setText("");
                            root = x.toString();

                        }

                    }

                    if (count == 0) {

                        textView.setText("");
                        root = x.toString();

                    }
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//click dropdown

        autoCompleteTextView.setText(adapter2.getItem(position).toString());
        autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
        newstring = null;
        listPopupWindow.dismiss();
        autoCompleteTextView.dismissDropDown();

        // Puts the cursor after the chosen text.
        int moveLength = autoCompleteTextView.getText().toString().length();
        autoCompleteTextView.setSelection(moveLength);


    }

    /**
     * Index in adapter2 of the item equal to the typed text. It returns 0 when nothing matches,
     * the same as a match on the first item.
     */
    public int getSelectedItemPosition() {
        for (int i = 0; i < adapter2.getCount(); i++) {
            if(autoCompleteTextView.getText().toString().equals( adapter2.getItem(i).toString())){
                return i ;
            }
        }
        return 0;
    }

    public String getText() {
        return autoCompleteTextView.getText().toString();
    }

    /**
     * Uses adapter1, the first adapter given; position must be within its range.
     */
    public void setSelection(int position) {
        autoCompleteTextView.setText(adapter1.getItem(position).toString());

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
                        newstring = null;
                    }
                });
                // The filter's results arrive after this callback, so the observer reads these
                // values.
                int tempocount = s.toString().length();
                count = tempocount;
                tempo = s.toString();
                String rootcheck = root;
                String newstring2 = "";
                if (rootcheck.length() != 0 && tempocount <= rootcheck.length()) {


                    newstring2 = rootcheck.substring(0, tempocount);
                    String newstring1 = rootcheck.substring(tempocount, rootcheck.length());
                    newstring = newstring2 + '\u00A0' + newstring1;

                    textView.setText(newstring);
                }
                // The hint stays only when the typed text equals root's prefix of the same length.
                // If the branch above was skipped, newstring2 is empty, so only an empty field
                // keeps it.
                if (!s.toString().equals(newstring2)) {
                    textView.setText("");
                }

                // Exact match with base shows black; anything else shows pink.
                if (base.equals(s.toString())) {
                    autoCompleteTextView.setTextColor(Color.parseColor("#000000"));
                    newstring = null;
                }
                if (!base.equals(s.toString()))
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

    private static class CustomView extends LinearLayout {
        public enum Direction {
            NORTH,
            SOUTH,
            EAST,
            WEST
        }

        Paint trianglePaint;
        Path trianglePath;

        public CustomView(Context context) {
            super(context);
            commonConstructor(context);
        }

        public CustomView(Context context, AttributeSet attrs) {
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
         * The height equals WIDTH, so the shape spans WIDTH by WIDTH; the start point is one
         * corner.
         */
        private Path getEquilateralTriangle(Point startPoint, int WIDTH, Direction direction) {
            Point p1 = null, p2 = null;
            if (direction == Direction.NORTH) {
                p1 = new Point(startPoint.x + WIDTH, startPoint.y);
                p2 = new Point(startPoint.x + WIDTH / 2, startPoint.y - WIDTH);
            } else if (direction == Direction.SOUTH) {
                p1 = new Point(startPoint.x + WIDTH, startPoint.y);
                p2 = new Point(startPoint.x + WIDTH / 2, startPoint.y + WIDTH);
            } else if (direction == Direction.EAST) {
                p1 = new Point(startPoint.x, startPoint.y + WIDTH);
                p2 = new Point(startPoint.x + WIDTH, startPoint.y + WIDTH / 2);
            } else if (direction == Direction.WEST) {
                p1 = new Point(startPoint.x, startPoint.y + WIDTH);
                p2 = new Point(startPoint.x - WIDTH, startPoint.y + WIDTH / 2);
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
