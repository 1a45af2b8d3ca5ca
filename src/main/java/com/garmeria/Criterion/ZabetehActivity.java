/*
 * Shared screen for the regulation tabs: on create it inflates the zabetehContent container, posts
 * the current map code to GetZabeteh in the background and hands the reply text to the subclass's
 * show(). Subclasses fill the page only through addTitle, addItem and addMessage, which append
 * TextViews to that container in call order. A failed request, or a reply that show() rejects,
 * ends up as one gray message instead.
 */
package com.garmeria.Criterion;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;

import org.json.JSONObject;

/**
 * Base of the tabs karbari, zavabet, zairbana and avarez: fetches the GetZabeteh reply for citizenship.mapCode
 * and hands its text to show(), which reads it with the parsers in Criterion/parser.
 */
public abstract class ZabetehActivity extends Activity {
    /**
     * Set in onCreate before the task starts, so show() and the add methods can rely on it.
     */
    protected LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zabeteh);
        content = (LinearLayout) findViewById(R.id.zabetehContent);
        // The thread-pool executor lets this request run beside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        new GetZabetehTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the reply; returns false when the parsers find no information in it.
     */
    protected abstract boolean show(String json);

    protected void addTitle(String title) {
        TextView view = new TextView(this);
        view.setText(title);
        view.setTextSize(18);
        view.setTextColor(Color.parseColor("#1565C0"));
        view.setPadding(0, 16, 0, 8);
        content.addView(view);
    }

    /**
     * One item: a "label: value" line for each label.
     */
    protected void addItem(String[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // values needs at least as many entries as labels; for labels {A, B} and values {1, 2} the
        // text is "A: 1", a newline, then "B: 2", and a null value shows as null.
        for (int i = 0; i < labels.length; i++) {
            text.append(i == 0 ? "" : "\n").append(labels[i]).append(": ").append(values[i]);
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setPadding(8, 8, 8, 8);
        // The child count includes titles and messages, so the stripe of each item depends on
        // everything added before it, not only on earlier items.
        view.setBackgroundColor(content.getChildCount() % 2 == 0 ? Color.parseColor("#EEEEEE") : Color.WHITE);
        content.addView(view);
    }

    protected void addMessage(String message) {
        TextView view = new TextView(this);
        view.setText(message);
        view.setTextColor(Color.DKGRAY);
        content.addView(view);
    }

    private class GetZabetehTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONObject body = new JSONObject();
                // citizenship.mapCode is a static field read when the request runs, so it has to
                // be set before the tab starts.
                body.put("pCode", citizenship.mapCode);
                // The service base URL comes from the setting.crowdsourcing.service config; any
                // exception, including a network failure, returns null.
                return HttpUtil.post(AppUtil.getConfig(ZabetehActivity.this, "setting.crowdsourcing.service")
                        + "/json/GetZabeteh", body.toString(), null, 10);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String json) {
            // null means the request failed, while false from show() means the reply had nothing
            // to show, and each gets its own message.
            if (json == null) {
                addMessage("خطا در دریافت اطلاعات");
            } else if (!show(json)) {
                addMessage("اطلاعاتی برای این کد ثبت نشده است");
            }
        }
    }
}
