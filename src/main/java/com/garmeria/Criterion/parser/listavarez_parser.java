/*
 * Turns a JSON response text into one listavarez per element of the GetZabetehResult.ZabetehIncome
 * array. Each item gets four strings: DutyTitle, CalcValue, CalculationStyle and
 * CalculationComments. An empty array gives an empty list, while malformed text or a missing key
 * prints the stack trace and returns null.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.listavarez;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listavarez_parser {
    static JSONObject jObj;

    public static List<listavarez> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONArray rows = result.getJSONArray("ZabetehIncome");
            List<listavarez> items = new ArrayList<>();
            int size = rows.length();

            for (int p = 0; p < size; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = rows.getJSONObject(p);
                listavarez item = new listavarez();
                // All four keys are required in every element; a single missing key in any row
                // discards the whole list, not just that row.
                item.setDutyTitle(obj.getString("DutyTitle"));
                item.setCalcValue(obj.getString("CalcValue"));
                item.setCalculationStyle(obj.getString("CalculationStyle"));
                item.setCalculationComments(obj.getString("CalculationComments"));

                items.add( item);

            }

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
