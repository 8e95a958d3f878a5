/*
 * Shows the recent activities of one user, named by the launching intent. onCreate fills the
 * header from the intent extras, builds a spinner dialog that cannot be cancelled, and starts a
 * background task with the app id and user name. The task posts a JSON request to the history
 * endpoint, reads the reply, and parses it into historyActivityList. onPostExecute turns that list
 * into rows for the list view, or offers a retry or close dialog when the reply is empty, invalid
 * or redirected. The progress dialog is shared: it is shown in onPreExecute and dismissed on
 * either outcome or in onDestroy.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.funnyismhttpjsonmodels.ActivityDetailsResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserActivitiesRequestModel;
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

public class FollowerHistoryActivity extends AppCompatActivity {
    /**
     * EXTRA_MESSAGE carries the user name whose history is shown and EXTRA_MESSAGE2 that user's
     * avatar URL; both are read in onCreate.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    private static final String TAG = "FollowerHistoryActivity";
    private ImageView followerAvatar;
    private TextView followerLabel;
    /**
     * Parsed server entries, replaced by doInBackground on each attempt and read by onPostExecute
     * to build the rows.
     */
    List<ActivityDetailsResponseModel> historyActivityList;
    /**
     * Rows handed to the list adapter, rebuilt from scratch on every successful result.
     */
    ArrayList<NewsHistoryEntryModel> historyListViewModelList;
    String loggedOnUser;
    String loggedOnUserAvatarUrl;
    /**
     * Shared by onCreate, the task and onDestroy; it stays up until dismissProgressDialog runs.
     */
    private ProgressDialog progressDialog;
    protected Toolbar toolbar;
    private ListView userHistoryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_history);
        userHistoryListView = (ListView) findViewById(R.id.followerHistoryListView);
       followerAvatar = (ImageView) findViewById(R.id.followerHistoryUserAvatar);
       followerLabel = (TextView) findViewById(R.id.followerHistoryUsername);
        this.historyActivityList = new ArrayList<>();
        // Missing keys read as empty strings, not null.
        final SharedPreferences userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        this.loggedOnUser = userInfo.getString("name", "");
        this.loggedOnUserAvatarUrl = userInfo.getString("userAvatarUrl", "");

        // Set the action bar
        toolbar = (Toolbar) this.findViewById(R.id.toolbar_follower_history);
        // This must come before the getSupportActionBar calls below, which use its result without
        // a null check.
        this.setSupportActionBar(this.toolbar);

        // Get a support ActionBar corresponding to this toolbar and enable the Up button
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String userName = intent.getStringExtra(EXTRA_MESSAGE);
        String userAvatar =intent.getStringExtra(EXTRA_MESSAGE2);
        Picasso.get().load(userAvatar).fit().into(followerAvatar);
        // For example, the name "alice" gives "alice Activities"; a missing extra formats as "null
        // Activities".
        String userLabel = String.format("%s Activities", userName);
        followerLabel.setText(userLabel);
        this.progressDialog = new ProgressDialog(FollowerHistoryActivity.this);
        this.progressDialog.setMessage(this.getString(R.string.activities_progress_dialog));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        // Since the dialog cannot be cancelled, the back button cannot close it; only
        // dismissProgressDialog removes it.
        this.progressDialog.setCancelable(false);
        // The argument order (app id, then user name) must match strings[0] and strings[1] in
        // doInBackground.
        new FollowerHistoryActivity.FunnyismFollowerActivitiesPostRequestTask().execute(getString(R.string.externalappid),userName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's Up arrow acts exactly like the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses only a dialog that exists and is showing, so both task outcomes and onDestroy can
     * call it in any order.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing() == true) {
                this.progressDialog.dismiss();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Dismissing first keeps a showing dialog from outliving the window of the activity being
        // destroyed.
        this.dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * The task's parameters are (externalAppId, userName). Its result is the response body, or
     * an empty string when the request failed.
     */
    private class FunnyismFollowerActivitiesPostRequestTask extends AsyncTask < String, String, String > {
        private int httpResultCode;
        /**
         * Set in doInBackground when the final URL differs from the configured one; onPostExecute
         * treats it as a failure.
         */
        private boolean isRedirected;
        /**
         * Kept so the retry button can start a new task with the same two arguments.
         */
        private String externalAppId;
        private String userName;

        /*
         *(non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the spinner is up before the request
            // starts.
            this.isRedirected = false;

            // display progress dialog
            progressDialog.show();
        }
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground (String... strings) {
            this.externalAppId = strings [0];
            this.userName = strings[1];
            UserActivitiesRequestModel uar = new UserActivitiesRequestModel();

            // The user is looked up by name, not object id, with the newest entries first,
            // starting at offset 0; the count and thumbnail sizes come from integer resources.
            uar.user=strings [1];
            uar.isObjectId=false;
            uar.ExternalAppID=strings [0];
            uar.recent = true;
            uar.forward=true;
            uar.skip=0;
            uar.count= getResources().getInteger(R.integer.numberOfActivityEntries);
            uar.subjectType=0;
            uar.thumbnailWidth=  getResources().getInteger(R.integer.profileThumbnailWidth);
            uar.thumbnailHeight= getResources().getInteger(R.integer.profileThumbnailHeight);
            // The same UTC date adapter is used for writing the request and reading the reply, so
            // Date fields use one format both ways.
            String userInfoJson=new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().toJson(uar);
            // The anonymous TypeToken subclass keeps the generic element type, which erasure would
            // otherwise drop, so Gson builds ActivityDetailsResponseModel objects.
            Type userActivityArrayListType = new TypeToken<List<ActivityDetailsResponseModel>>(){}.getType();
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            StringBuilder stb = new StringBuilder();
            HttpURLConnection connection;
            OutputStreamWriter request = null;
            URL url = null;

            try {
                url = new URL(FollowerHistoryActivity.this.getString(R.string.activities_user_history));

                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Connect and read each wait up to 30 seconds; a timeout throws into the catch and
                // the task returns "".
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host", "service.example");
                connection.connect();

                // Closing the writer flushes the JSON body; getResponseCode then completes the
                // request and waits for the status.
                request = new OutputStreamWriter(connection.getOutputStream());
                request.write(userInfoJson);
                request.close();
                this.httpResultCode = connection.getResponseCode();
                if (connection.getResponseCode () == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader (connection.getInputStream (), "utf-8"));
                    // A different final URL means the request was redirected
                    boolean redirected = !connection.getURL().toString().equals(getString(R.string.activities_user_history));
                    if (redirected) {
                        this.isRedirected = true;
                    }
                    String line = null;
                    // Each line gets a "\n" back, so the body keeps its line breaks; the JSON
                    // parse ignores them.
                    while (((line = reader.readLine()) != null)) {
                        stb.append (line).append ("\n");
                    }
                    reader.close ();
                    System.out.println ("" + stb.toString ());
                } else {
                    // The body stays empty here; Gson parses an empty string to null, so
                    // historyActivityList becomes null.
                    System.out.println (connection.getResponseMessage ());
                }
                // The list is assigned here, off the UI thread, and read in onPostExecute. A body
                // that is not a JSON array throws into the catch below.
                historyActivityList= gson.fromJson(stb.toString(), userActivityArrayListType);
            } catch (Exception ex) {
                // Any failure here, whether a bad URL, an I/O error, a timeout or a parse error,
                // produces "", which onPostExecute shows as the error dialog.
                return "";
            }

            // Empty for a non-200 status, which onPostExecute shows as an error.
            return stb.toString();
        }
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result)
        {
            // The list shows only for a body that is valid JSON and was not redirected. An empty
            // result (a failed request or a non-200 status) takes the error dialog.
            if(this.isRedirected == false && Utils.isJSONValid(result) == true)
            {

                historyListViewModelList = new ArrayList<NewsHistoryEntryModel>();
                // An empty list still gets an adapter, so the view shows no rows.
                if (historyActivityList != null) {
                    for (ActivityDetailsResponseModel activityDetails : historyActivityList) {
                        if (activityDetails != null) {
                            // Entries with an empty ExternalID are dropped; for example, five
                            // entries with one empty id give four rows.
                            if (activityDetails.ExternalID.equals("") == false) {
                                NewsHistoryEntryModel historyEntry = new NewsHistoryEntryModel();
                                historyEntry.actorName = activityDetails.userName;
                                historyEntry.actionType = activityDetails.activityType;
                                historyEntry.subjectType = activityDetails.subjectType;
                                historyEntry.contentId = activityDetails.ExternalID;
                                historyEntry.contentTitle = activityDetails.Title;
                                historyEntry.thumbnailUrl = activityDetails.ThumbnailUrl;
                                historyEntry.timeStamp = activityDetails.timeStamp;
                                historyListViewModelList.add(historyEntry);
                            }
                        }
                    }
                }
                // The adapter gets the list that was just built, so every successful result
                // replaces all the rows shown.
                NewsHistoryAdapter historyDetailsViewAdapter = new NewsHistoryAdapter(FollowerHistoryActivity.this, historyListViewModelList, false);
                userHistoryListView.setAdapter(historyDetailsViewAdapter);
                historyDetailsViewAdapter.notifyDataSetChanged();


                // dismiss progress dialog
                FollowerHistoryActivity.this.dismissProgressDialog();


            } else {
                // No dialog on a screen that was left or rotated while the request ran.
                if (FollowerHistoryActivity.this.isDestroyed() == true) {
                    return;
                }
                // The spinner is cleared before the alert so that the two dialogs do not stack.
                FollowerHistoryActivity.this.dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(FollowerHistoryActivity.this);
                builder.setMessage(FollowerHistoryActivity.this.getString(R.string.error_network_connection_redirected_or_blocked, FollowerHistoryActivity.this.getString(R.string.app_name))).setCancelable(false).setTitle(FollowerHistoryActivity.this.getString(R.string.error)).setPositiveButton(FollowerHistoryActivity.this.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task instance is needed because an AsyncTask runs only once; it
                        // reuses the stored app id and user name.
                        new FunnyismFollowerActivitiesPostRequestTask().execute(externalAppId, userName);
                        dialog.dismiss();
                    }
                }).setNegativeButton(FollowerHistoryActivity.this.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Closing ends this screen and returns to the one that launched it.
                        FollowerHistoryActivity.this.finish();
                    }
                });

                builder.create().show();}
        }
    }
}
