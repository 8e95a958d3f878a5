/*
 * Lists the users that a given user follows. onCreate takes the user name from the launching
 * intent, shows it in the toolbar label and starts a background task. The task POSTs the app id
 * and that name as JSON, with stored cookies, to an endpoint read from string resources. It then
 * either shows a Retry/Close error dialog or maps the returned JSON array to FollowerEntryModel
 * rows shown through a FollowerListAdapter. One progress dialog, built in onCreate, serves every
 * attempt and is dismissed on success, on error and in onDestroy, and each exit goes through
 * finish, which reports RESULT_OK.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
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

public class FollowedListActivity extends AppCompatActivity {
    private static final String TAG = "FollowersListActivity";

    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    protected Toolbar toolbar;
    private ProgressDialog progressDialog;
    List<GetFollowingUsersResponseModel> userFollowingList;
    ArrayList<FollowerEntryModel> userFollowingViewModelList;
    ListView followedUsersListView;




    /**
     * Name from the intent, kept for the retry button and passed into every row model.
     */
    private String userName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followed_list);
        toolbar = findViewById(R.id.toolbar_followed_users_list);
        setSupportActionBar(toolbar);
        //Show back button
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userFollowingViewModelList = new ArrayList<>();
        followedUsersListView = findViewById(R.id.followed_users_listview);
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Not cancelable; only dismissProgressDialog hides it.
        progressDialog.setCancelable(false);
        Intent intent = getIntent();
        // A missing extra gives null, which appears as null in the toolbar text and is left out of
        // the request JSON, because Gson skips null fields by default.
        String userName = intent.getStringExtra(EXTRA_MESSAGE);
        this.userName = userName;
        TextView toolbarLabel = toolbar.findViewById(R.id.toolbarLabel);
        // The toolbar label is a string resource formatted with the user name.
        toolbarLabel.setText(getString(R.string.follower_activity_followed_toolbar_title, userName));
        FunnyismGetFollowingUsersPostRequestTask t = new FunnyismGetFollowingUsersPostRequestTask();
        // args[0] is the app id resource and args[1] the user name, in the order doInBackground
        // reads them.
        t.execute(getString(R.string.externalappid), userName);
    }


    /**
     * One attempt at loading the followed list; each attempt needs a new instance because an
     * AsyncTask runs only once.
     */
    private class  FunnyismGetFollowingUsersPostRequestTask extends
            AsyncTask<String, String, String>
    {
        /**
         * Status from the response, 0 if the request failed before one arrived.
         */
        private int httpResultCode;
        /**
         * Written on the worker thread and read in onPostExecute to force the error path.
         */
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
            // Each attempt, retries included, shows the shared spinner again.
            progressDialog.setMessage(getString(R.string.follower_activity_loading_followers_progress_dialog));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonBuilder.create();
            // The request body carries appId and userName; Gson omits either one that is null.
            GetFollowingUsersRequestModel sendEntity = new GetFollowingUsersRequestModel();
            sendEntity.appId = args[0];
            sendEntity.userName = args[1];

            // Empty unless a 200 body is read, so failures return an empty string.
            StringBuilder contents = new StringBuilder();
            String json = gson.toJson(sendEntity);

            try {
                String apiUrl = getString(R.string.get_following_list_by_username_nounauthorization);
                URL url = new URL(apiUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed so that getURL reports the final address for the check
                // below.
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Connect and read timeouts are 30000 ms each; hitting one ends in the catch
                // block.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setRequestProperty("Content-Type", "application/json");
                // Cookies come from the shared manager in HttpCookieAuthenticationHelper; none are
                // sent when the store is empty.
                if(HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0)
                {
                    //Join the stored cookies with ';'
                    connection.setRequestProperty("Cookie",
                            TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                //finally set the host header
                connection.setRequestProperty("Host", "content-service.example");
                // All headers are set before connect; the JSON body follows on the output stream.
                connection.connect();
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(json);
                osw.close();
                // Blocks until the server's status line arrives.
                this.httpResultCode = connection.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    // A 200 reached through a redirect, such as to a sign-in page, is read but
                    // flagged so it is never parsed.
                    if(!connection.getURL().toString().equals(apiUrl))
                        isRedirected = true;
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are rejoined with newlines; a body of [] comes back as [] plus a
                        // newline and still starts with '['.
                        contents.append(line + "\n");
                    }
                    br.close();
                    System.out.println(""+contents.toString());
                } else {
                    // Any non-200 status leaves the body empty.
                    System.out.println(connection.getResponseMessage());
                }
                // Runs after both the 200 and non-200 branches, but is skipped when an exception
                // jumps to the catch.
                connection.disconnect();
            } catch (Exception exception) {
                // Network, timeout and URL errors end here, returning what was read before the
                // failure, usually nothing.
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
                // Shown when the request was redirected, or when the body is empty (a failed
                // request or a non-200 status) or not a JSON array.
                // No dialog on a screen that was left or rotated while the request ran.
                if (isDestroyed())
                    return;
                // The spinner goes away before the error dialog; Retry brings it back in the new
                // task's onPreExecute.
                dismissProgressDialog();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(FollowedListActivity.this);
                builder1.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)));
                // Not cancelable, so the user has to choose Retry or Close.
                builder1.setCancelable(false);
                builder1.setTitle(getString(R.string.error));
                builder1.setPositiveButton(
                        getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry needs a new task instance; it resends the app id resource
                                // and the stored userName.
                                FunnyismGetFollowingUsersPostRequestTask t = new FunnyismGetFollowingUsersPostRequestTask();
                                t.execute(getString(R.string.externalappid), userName);
                                dialog.dismiss();
                            }
                        });


                builder1.setNegativeButton(
                        "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Uses the overridden finish, so the caller still gets RESULT_OK.
                                FollowedListActivity.this.finish();
                            }
                        });

                AlertDialog errorAlter = builder1.create();
                errorAlter.show();
                return; //Do not parse as JSON because it will crash
            }

            // TypeToken preserves the element type so Gson builds GetFollowingUsersResponseModel
            // objects.
            Type listType = new TypeToken<List<GetFollowingUsersResponseModel>>(){}.getType();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonBuilder.create();
            // A fresh list per successful load; nothing from an earlier load is kept.
            userFollowingViewModelList = new ArrayList<>();
            // Only a JSON array gets here; the error dialog above takes an empty body.
            userFollowingList = gson.fromJson(param, listType);
            // With an empty array the loop adds nothing and an empty list is shown.
            if(userFollowingList != null)
            {
                for (GetFollowingUsersResponseModel e : userFollowingList) {
                    // Each row takes the followed user's name and avatar, with false and the
                    // viewed user's name as the last two arguments.
                    FollowerEntryModel f = new FollowerEntryModel(e.username, e.userAvatarUrl, false, userName);
                    userFollowingViewModelList.add(f);
                }
            }
            // displaying your data as a listview
            FollowerListAdapter adapter = new FollowerListAdapter(FollowedListActivity.this, userFollowingViewModelList, true);
            // A new FollowerListAdapter, built with true as its third argument, replaces any
            // previous adapter on each load.
            followedUsersListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dismissProgressDialog();
        }
    }



    @Override
    public void onBackPressed() {
        // Back routes through finish so RESULT_OK is set.
        finish();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Every exit reports RESULT_OK with an empty intent, so callers cannot tell back, Close
        // and the up arrow apart.
        setResult(RESULT_OK, data);
        super.finish();
    }


    /**
     * Does nothing if the spinner is null or not showing, so repeated calls are harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog window is not left attached to a destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    // Override onOptionsItemSelected method
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When toolbar back button is pressed
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like back.
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

}
