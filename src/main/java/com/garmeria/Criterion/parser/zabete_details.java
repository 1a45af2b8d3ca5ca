/*
 * Turns a JSON response text into one zavaber per element of the GetZabetehResult.ZabetehDetails
 * array. Each item gets four strings: ZabetehType, ValueZabetehComments, ValueZabeteh and
 * DetailsComments. An empty array gives an empty list, while malformed text or a missing key
 * prints the stack trace and returns null.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.zavaber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zabete_details {
    static JSONObject jObj;

    public static List<zavaber> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONArray rows = result.getJSONArray("ZabetehDetails");
            List<zavaber> items = new ArrayList<>();
            int size = rows.length();

            for (int p = 0; p < size; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = rows.getJSONObject(p);
                zavaber item = new zavaber();
                // A missing key in any element ends the whole parse with null.
                item.setZabetehType(obj.getString("ZabetehType"));
                item.setValueZabetehComments(obj.getString("ValueZabetehComments"));
                item.setValueZabeteh(obj.getString("ValueZabeteh"));
                item.setDetailsComments(obj.getString("DetailsComments"));

                items.add( item);

            }

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
