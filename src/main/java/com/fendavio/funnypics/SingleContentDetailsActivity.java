/*
 * Fetches one content item by id from the backend on a background thread and feeds it into the
 * inherited ContentDetailsActivity display as a one-element JSON array. loadContent is the
 * override hook. The network request runs in doInBackground, while parsing and every UI call
 * happen in onPostExecute on the main thread. The task's isRedirected flag is set during the
 * request and read afterwards, which carries the redirect check from one thread to the other. Each
 * failure path ends in showContentErrorDialog, whose only button closes the activity.
 */
package com.fendavio.funnypics;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsFromContentTableRequestModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One item by its content id (EXTRA_MESSAGE), from a news or history row or a push: it is fetched
 * and shown in one ContentDetailsFragment, with the same menu and panel as the list pages. A
 * missing or unknown id shows an error and closes the screen.
 */
public class SingleContentDetailsActivity extends ContentDetailsActivity {

    @Override
    protected void loadContent() {
        final String contentId = getIntent().getStringExtra(EXTRA_MESSAGE);
        // A null or empty id never reaches the network: the not-found dialog is shown and the
        // method returns at once.
        if (contentId == null || contentId.isEmpty()) {
            showContentErrorDialog(getString(R.string.content_details_not_found_message));
            return;
        }

        new AsyncTask<String, String, String>() {
            // Set in doInBackground when the final URL after redirects differs from the configured
            // one. onPostExecute checks it first, so a redirected 200 answer counts as a blocked
            // network even when its body parses.
            private boolean isRedirected = false;

            @Override
            protected String doInBackground(String... params) {
                StringBuilder result = new StringBuilder();
                GetCuratedContentDetailsFromContentTableRequestModel requestModel = new GetCuratedContentDetailsFromContentTableRequestModel();
                requestModel.ExternalAppID = getString(R.string.externalappid);
                requestModel.ExternalID = contentId;
                // Both sizes go through Integer.parseInt, so these string resources must hold
                // plain integers.
                requestModel.thumbnailWidth = Integer.parseInt(getString(R.string.thumbnailWidth));
                requestModel.thumbnailHeight = Integer.parseInt(getString(R.string.thumbnailHeight));

                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.get_content_info_from_push_webcall)).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    // A connect or read timeout lands in the catch below and leaves the result
                    // empty.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Host", "webservice.example");

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    // The request model is serialized with the inherited gson instance. Closing
                    // the writer sends the body before the response code is asked for.
                    writer.write(gson.toJson(requestModel));
                    writer.close();

                    // Only a 200 body is read. Any other status returns "", and onPostExecute
                    // handles that as not found.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // getURL reports the address after any redirects the connection followed,
                        // so a mismatch means the answer came from elsewhere.
                        isRedirected = !conn.getURL().toString().equals(getString(R.string.get_content_info_from_push_webcall));
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line);
                        }
                        br.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return result.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                JsonElement content = null;
                try {
                    content = new JsonParser().parse(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The isEmpty test keeps an empty result out of this branch. A non-empty body that
                // fails to parse is treated as a blocked or redirected network, not as an unknown
                // id.
                if (isRedirected || (content == null && !result.isEmpty())) {
                    showContentErrorDialog(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)));
                } else if (content == null || !content.isJsonObject() || content.getAsJsonObject().get("error") != null) {
                    showContentErrorDialog(getString(R.string.content_details_not_found_message));
                } else {
                    // addContent is given JSON array text, so the single object is wrapped in a
                    // one-element array. That makes it index 0 for showContentInfo.
                    JsonArray contentArray = new JsonArray();
                    contentArray.add(content);
                    addContent(contentArray.toString());
                    showContentInfo(0);
                }
            }
        }.execute();
    }

    private void showContentErrorDialog(String message) {
        // Not cancelable, so Back cannot leave an empty screen behind. Close dismisses the dialog
        // and then finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create().show();
    }
}
