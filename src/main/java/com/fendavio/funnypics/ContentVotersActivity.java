/*
 * Shows who voted on one piece of content. onCreate reads the content id from the launching intent
 * and starts a background task. The task POSTs the app id and that id as JSON, with any stored
 * cookies, to a voters endpoint read from string resources. On the main thread the task either
 * shows a Retry/Close error dialog or turns the returned JSON array into ContentVotersEntryModel
 * rows for a ContentVotersListAdapter. One progress dialog, created in onCreate, serves every run
 * and is dismissed on success, on error and in onDestroy, and every exit goes through finish,
 * which reports RESULT_OK.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetContentVotersResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.ShareContentRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentVotersActivity extends AppCompatActivity {
    private static final String TAG = "ContentVotersActivity";

    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    protected Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Raw server records from the last successful response, converted one by one into
     * contentVotersViewModelList.
     */
    List<GetContentVotersResponseModel> contentVotersList;
    ArrayList<ContentVotersEntryModel> contentVotersViewModelList;
    ListView contentVotersListView;
    /**
     * Content id from the intent, kept so the retry button can resend the same request after
     * onCreate has returned.
     */
    private String contentId;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_voters);
        toolbar = findViewById(R.id.toolbar_content_voters_list);
        setSupportActionBar(toolbar);
        //Show back button
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contentVotersViewModelList = new ArrayList<>();
        contentVotersListView = findViewById(R.id.content_voters_listview);
        // Created once and reused by every task run, retries included; onPreExecute shows it and
        // dismissProgressDialog hides it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getString(R.string.dialog_loading_content_voters));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so back cannot close the spinner while a request runs; only
        // dismissProgressDialog hides it.
        progressDialog.setCancelable(false);
        Intent intent = getIntent();
        // A missing extra gives null; externalid is then null, and Gson, without serializeNulls,
        // leaves it out of the request JSON.
        String contentId = intent.getStringExtra(EXTRA_MESSAGE);
        this.contentId = contentId;
        FunnyismGetContentVotersPostRequestTask t = new FunnyismGetContentVotersPostRequestTask();
        // Arguments are positional: args[0] is the app id resource and args[1] the content id,
        // matching how doInBackground fills the request model.
        t.execute(getString(R.string.externalappid), contentId);
    }

    /**
     * Runs one voters request: doInBackground on a worker thread, the other callbacks on the main
     * thread; the two fields below carry results from the worker to onPostExecute.
     */
    private class FunnyismGetContentVotersPostRequestTask extends
            AsyncTask<String, String, String>
    {
        /**
         * Status of the response; stays 0 if the request threw before a status arrived.
         */
        private int httpResultCode;
        /**
         * Set on the worker thread when the final URL differs from the requested one;
         * onPostExecute then takes the error path.
         */
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
            progressDialog.setMessage(getString(R.string.follower_activity_loading_followers_progress_dialog));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Dates go through GsonUTCDateAdapter; the same Gson setup is built again in
            // onPostExecute for parsing.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonBuilder.create();
            ShareContentRequestModel sendEntity = new ShareContentRequestModel();
            sendEntity.appid = args[0];
            sendEntity.externalid = args[1];

            // Stays empty unless a 200 body is read, so every failure path returns an empty
            // string.
            StringBuilder contents = new StringBuilder();
            String json = gson.toJson(sendEntity);

            try {
                String apiUrl = getString(R.string.image_rating_webcall_content_voters);
                URL url = new URL(apiUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // With redirects followed, getURL later reports the final address, which the
                // redirect check below compares with apiUrl.
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Connect and read each time out after 30000 ms, that is 30 seconds, ending in the
                // catch block with an empty result.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setRequestProperty("Content-Type", "application/json");
                // Cookies come from the app-wide manager in HttpCookieAuthenticationHelper, each
                // in its toString form; with an empty store no Cookie header is sent.
                if(HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0)
                {
                    //Join the stored cookies with ';'
                    connection.setRequestProperty("Cookie",
                            TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                //finally set the host header
                connection.setRequestProperty("Host", "content-service.example");
                connection.connect();
                // Closing the writer flushes the JSON body before getResponseCode waits for the
                // reply.
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(json);
                osw.close();
                this.httpResultCode = connection.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    // A 200 reached after a redirect, for example to a sign-in page, is still read
                    // but flagged, so onPostExecute shows the error dialog instead of parsing.
                    if(!connection.getURL().toString().equals(apiUrl))
                        isRedirected = true;
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a trailing newline, so a body of [] comes back as [] plus
                        // a newline and still starts with '['.
                        contents.append(line + "\n");
                    }
                    br.close();
                    System.out.println(""+contents.toString());
                } else {
                    // Non-200 statuses leave contents empty, which the caller handles like a
                    // failed request.
                    System.out.println(connection.getResponseMessage());
                    connection.disconnect();
                }
            } catch (Exception exception) {
                // Network, timeout and URL errors land here; the method still returns whatever was
                // appended before the failure, normally nothing.
                exception.printStackTrace();
            }
            return contents.toString();
        }
        /**
         * Consume the return value here
         */
        @Override
        protected void onPostExecute(String param) {
            //Check if the server returns error or redirects to login
            if(isRedirected || !Utils.isJSONValid(param) || !param.startsWith("["))
            {
                // Reached when the request was redirected, or when the body is empty (a failed
                // request or a non-200 status) or not a JSON array.
                // No dialog on a screen that was left or rotated while the request ran.
                if (isDestroyed())
                    return;
                // The spinner is hidden before the error dialog appears; Retry shows it again
                // through the new task's onPreExecute.
                dismissProgressDialog();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ContentVotersActivity.this);
                builder1.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)));
                // Not cancelable, so the user has to pick Retry or Close.
                builder1.setCancelable(false);
                builder1.setTitle(getString(R.string.error));
                builder1.setPositiveButton(
                        getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A new task instance is needed because an AsyncTask can be
                                // executed only once; it resends the app id resource and the
                                // stored contentId.
                                FunnyismGetContentVotersPostRequestTask t = new FunnyismGetContentVotersPostRequestTask();
                                t.execute(getString(R.string.externalappid), contentId);
                                dialog.dismiss();
                            }
                        });


                builder1.setNegativeButton(
                        "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Leaves through the overridden finish, so the caller still
                                // receives RESULT_OK.
                                ContentVotersActivity.this.finish();
                            }
                        });

                AlertDialog errorAlter = builder1.create();
                errorAlter.show();
                return; //Do not parse as JSON because it will crash
            }

            // TypeToken keeps the generic element type so Gson builds
            // GetContentVotersResponseModel objects rather than untyped maps.
            Type listType = new TypeToken<List<GetContentVotersResponseModel>>(){}.getType();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonBuilder.create();
            // A fresh list for each successful load; rows from an earlier load are not kept.
            contentVotersViewModelList = new ArrayList<>();
            // Only a JSON array gets here; the error dialog above takes an empty body.
            contentVotersList = gson.fromJson(param, listType);
            // With an empty array the loop adds nothing and the list shows no rows.
            if(contentVotersList != null)
            {
                for (GetContentVotersResponseModel e : contentVotersList) {
                    // Only the username, avatar URL, following flag and vote flag are carried into
                    // the row model.
                    ContentVotersEntryModel m = new ContentVotersEntryModel(e.username, e.userAvatarUrl, e.isFollowing, e.upVoted);
                    contentVotersViewModelList.add(m);
                }
            }
            // displaying your data as a listview
            ContentVotersListAdapter adapter = new ContentVotersListAdapter(ContentVotersActivity.this, contentVotersViewModelList);
            // A new adapter is attached on each load, replacing any previous one.
            contentVotersListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dismissProgressDialog();
        }
    }


    /**
     * Back routes through finish so the RESULT_OK reply is set on this exit too.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Every exit reports RESULT_OK with an empty intent, whether from back, Close or the
        // toolbar arrow, so callers cannot tell them apart from the result.
        setResult(RESULT_OK, data);
        super.finish();
    }


    /**
     * Can be called any number of times; it does nothing when the spinner is null or not showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    // Override onOptionsItemSelected method
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When toolbar back button is pressed
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves exactly like back.
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

}
