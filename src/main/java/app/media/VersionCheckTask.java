/*
 * The spinner is shown in onPreExecute, and the request and JSON scan run in doInBackground.
 * onPostExecute then hands off to onVersionReceived, which closes the spinner and passes the title
 * and the found version to the callback. The spinner dialog is held in a field shared by these
 * steps.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import galtetia.mypowermanagement.R;

import app.network.HttpClient;
import app.network.HttpRequest;
import app.network.VersionRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a JSON array from the script URL and reports the version of the entry whose title
 * matches the given title. A spinner blocks the screen while the request runs.
 */
public class VersionCheckTask extends AsyncTask<Object, Void, String> {
    private Context context;
    /**
     * Holds the matched version. It stays null until a match or an empty array sets it.
     */
    String version;
    ProgressDialog progressDialog;
    private VersionRequest.ResultCallback callback;
    private String title;
    private String scriptUrl = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";

    public VersionCheckTask(Context context, String title, VersionRequest.ResultCallback callback) {
        this.context = context;
        this.title = title;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            HttpRequest req = new HttpRequest();
            req.setMethod("GET");
            req.setUrl(scriptUrl);

            // If the body is empty, nothing is parsed and the version field is returned as it
            // stands.
            String jsonData = HttpClient.execute(req);
            if (!jsonData.isEmpty()) {
                Log.e("sora", "###### SpreadsheetAsyncTask [RESPONSE] :  " + jsonData);
                JSONArray jsonArray = new JSONArray(jsonData);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Every entry is checked, so when several share the title the last one's
                        // version wins. An entry without a title, or a match without a version,
                        // throws, and the whole call returns "Unknown".
                        if (obj.getString("title").equals(title)) {
                            Log.d("sora", "version :" + obj.getString("version"));
                            version = obj.getString("version");
                        }
                    }
                }else{
                    // An empty array reports "Unknown", while a non-empty array with no match
                    // returns the field unchanged.
                    version = "Unknown";
                }
            }

            return version;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when something threw, such as malformed JSON or a missing key.
        return "Unknown";
    }

    protected void onVersionReceived(String result) {
        super.onPostExecute(result);

        try {
            // The dialog is dismissed before the callback runs, so a callback that throws cannot
            // leave the spinner up. The dialog reference is cleared either way.
            if (progressDialog != null && progressDialog.isShowing() && !((Activity) context).isFinishing()) {
                progressDialog.dismiss();
            }

            if (callback != null)  callback.onResult(title, result);
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onVersionReceived(result);
    }

    @Override
    protected void onPreExecute() {
        // The spinner needs an Activity context and is skipped if that activity is finishing.
        // Neither back nor an outside touch can dismiss it.
        if (context != null && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.content_txt_55));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        super.onPreExecute();
    }
}
