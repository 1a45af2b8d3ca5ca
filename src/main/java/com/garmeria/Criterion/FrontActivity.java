/*
 * Fetches front data for the code in citizenship.mapCode and shows it in a seven-column grid.
 * onCreate binds the grid and starts GetFrontTask, which shows a progress dialog, posts the code
 * as JSON to the configured service and parses the reply into front with Gson. onPostExecute then
 * turns each Base_FrontList entry into a FrontDataModel row for a GridAdapter, or shows the first
 * business error or a generic message. citizenship must have set mapCode before this activity
 * starts.
 */
package com.garmeria.Criterion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeria.Criterion.model.Front;
import com.garmeria.Criterion.model.FrontDataModel;
import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.views.GridAdapter;
import com.garmeria.views.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FrontActivity extends Activity {
    private GridView gridFront;
    protected Front front;
    List<Object> itemsFront;
    /**
     * Column titles, in the same order as the datasource field names given to the adapter in
     * onPostExecute.
     */
    String[] headerFront = {"عرض", "طول", "مساحت", "مورد استفاده", "کاربری", "طبقه", "شماره ساختمان"};
    /**
     * Rows gathered for the grid; each fetched entry is appended once.
     */
    List<FrontDataModel> listAll = new ArrayList<>();
    FrontDataModel frontDataModel = new FrontDataModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front);
        loadUi();
        loadObj();
    }


    private void loadUi() {
        gridFront = (GridView) findViewById(R.id.gridFront);
    }


    private void loadObj() {

        // Uses the shared thread pool rather than the serial executor, so it does not queue behind
        // other AsyncTasks.
        new GetFrontTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class GetFrontTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(FrontActivity.this, "", "در حال دریافت اطلاعات پیش آمدگی", true);
            // Back press dismisses the dialog, but the task keeps running and onPostExecute still
            // runs.
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }


        protected Void doInBackground(Void... arg0) {


            String url = AppUtil.getConfig(FrontActivity.this, "setting.crowdsourcing.service") + "/json/GetZabeteh_DetailsAndChideman";
            try {

                JSONObject jsonObject = new JSONObject();

                // mapCode is the static that citizenship.onCreate fills from its launch intent.
                jsonObject.put("pCode", citizenship.mapCode);

                String json = HttpUtil.post(url, jsonObject.toString(), null, 10);
                Gson gson = new Gson();
                front = gson.fromJson(json, Front.class);
            } catch (Exception e) {
                // Any network, JSON or parse failure leaves front null, which onPostExecute
                // reports with the generic error toast.
                e.getMessage();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int errorListSize = 0, floorListSize = 0;
            // When front is present, ErrorResult.BizErrors is read without a null check, so a
            // parsed reply must include it. A null Base_FrontList counts as zero entries.
            if (front != null) {
                errorListSize = front.ErrorResult.BizErrors.size();
                floorListSize = front.ZabetehChideman.Base_FrontList != null ? front.ZabetehChideman.Base_FrontList.size() : 0;
            }
            // Three outcomes: a reply without business errors builds the grid, even with zero
            // rows; a reply with errors shows the first error's title; no reply shows the generic
            // failure text.
            if (front != null && errorListSize == 0) {
                if (errorListSize == 0 && floorListSize != 0) {
                    for (int i = 0; i < front.ZabetehChideman.Base_FrontList.size(); i++) {
                        // each row needs its own model, otherwise every row shows the last entry
                        frontDataModel = new FrontDataModel();
                        frontDataModel.setCI_UsingGroup(front.ZabetehChideman.Base_FrontList.get(i).UsingGroupTitle);
                        frontDataModel.setCI_UsingType(front.ZabetehChideman.Base_FrontList.get(i).UsingTypeTitle);
                        frontDataModel.setFloorNo(String.valueOf(front.ZabetehChideman.Base_FrontList.get(i).OutBase_Front.FloorNo));
                        frontDataModel.setFrontArea(String.valueOf(front.ZabetehChideman.Base_FrontList.get(i).OutBase_Front.FrontArea));
                        frontDataModel.setFrontLength(String.valueOf(front.ZabetehChideman.Base_FrontList.get(i).OutBase_Front.FrontLength));
                        frontDataModel.setFrontWidth(String.valueOf(front.ZabetehChideman.Base_FrontList.get(i).OutBase_Front.FrontWidth));
                        frontDataModel.setUnitNo(String.valueOf(front.ZabetehChideman.Base_FrontList.get(i).OutBase_Front.UnitNo));
                        listAll.add(frontDataModel);
                    }
                }

                try {
                    itemsFront = new ArrayList<Object>();
                    // The typed rows are copied into itemsFront, the List<Object> handed to
                    // GridAdapter.
                    itemsFront.addAll(listAll);
                    ArrayList<HashMap<String, String>> ciValues = new ArrayList<>();
                    // setCI receives an empty column array and an empty value list.
                    int[] ciColumns = new int[0];
                    // FrontDataModel field names, one per header title in the same position; there
                    // are seven, matching the seven titles and the seven widths set below.
                    String[] datasource = new String[]{"FrontWidth", "FrontLength","FrontArea" , "CI_UsingType", "CI_UsingGroup", "FloorNo", "UnitNo" };
                    GridAdapter gridAdapter = new GridAdapter(gridFront, FrontActivity.this, FrontDataModel.class, FrontActivity.class, itemsFront, datasource, null, false);
                    gridAdapter.setCI(ciColumns, ciValues);
                    gridAdapter.setWidthSize(new int[]{140, 140, 140, 140, 140, 140, 140});
                    gridAdapter.activity = FrontActivity.this;
                    gridFront.enableButtons=false;
                    gridFront.setHeader(headerFront);
                    gridFront.setAdapter(gridAdapter);
                    // The dialog is closed on both the success and the failure path of building
                    // the grid.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // An exception while building the grid is shown as missing front data, not as
                    // a fetch error.
                    progressDialog.dismiss();
                    Toast.makeText(FrontActivity.this, "فاقد اطلاعات پیش آمدگی", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                progressDialog.dismiss();
                if (front != null) {
                    Toast.makeText(FrontActivity.this, front.ErrorResult.BizErrors.get(0).ErrorTitel, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(FrontActivity.this, "خطا در دریافت اطلاعات پیش آمدگی", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }
}
