/*
 * Turns a JSON response text into one listavarez3 per element of the
 * GetZabetehResult.ZabetehIncomeNotDueUsing array, keeping only each element's
 * UsingTitle_NotDueUsing string. An empty array gives an empty list, while a missing key, a
 * non-object element or malformed text prints the stack trace and returns null.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.listavarez3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listavarez3_parser {
    static JSONObject jObj;

    public static List<listavarez3> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONArray rows = result.getJSONArray("ZabetehIncomeNotDueUsing");
            List<listavarez3> items = new ArrayList<>();
            int size = rows.length();

            // Items follow the array order, one per index.
            for (int p = 0; p < size; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = rows.getJSONObject(p);
                listavarez3 item = new listavarez3();
                item.setUsingTitle_NotDueUsing(obj.getString("UsingTitle_NotDueUsing"));

                items.add(item);

            }

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
