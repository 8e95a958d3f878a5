/*
 * Shows the users a given account follows in one ListView, and on the signed-in user's own list it
 * also shows the users that account has blocked. onCreate reads the account name from the
 * launching Intent, sets up the toolbar, a spinner the user can't cancel and the row click
 * handler, and then starts the background task. The task POSTs one JSON body to the follow-list
 * endpoint and, when appendBlockList is set, to the blocked-list endpoint with the stored session
 * cookies. The parsed results are left in two activity fields, and onPostExecute either shows a
 * retry/close error dialog or merges both lists into FollowerEntryModel rows and binds a
 * FollowerListAdapter.
 */
package com.fendavio.funnypics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.UserFollowerDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.UICircularImage;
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

public class FollowersListActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    private static final String TAG = "FollowersListActivity";

    protected Toolbar toolbar;

    /**
     * Rebuilt from scratch by each finished task run, with followed users first and then blocked
     * users.
     */
    ArrayList<FollowerEntryModel> userFollowedByViewModelList;

    /**
     * Written on the background thread by doInBackground and read in onPostExecute.
     */
    List<GetFollowingUsersResponseModel> userFollowedByList;
    /**
     * Only assigned when appendBlockList is true: the parsed body on HTTP 200, or an empty list on
     * any other status. Otherwise it stays null and onPostExecute adds no blocked rows.
     */
    List<GetFollowingUsersResponseModel> blockedUsersFromFollowingList;

    private ViewPager followerViewPager;
    private FollowerViewPagerAdapter viewPagerAdapter;
    private TabLayout tabLayout;
    private FollowerListViewFragment followingUsersFragment;
    private FollowerListViewFragment followedByFragment;
    private FollowerListViewFragment blockedUsersFragment;

    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public final static String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    ListView followedUsersListView;

    /**
     * Decides whether doInBackground sends the second request, the one that carries cookies and
     * fetches blocked users.
     */
    private boolean appendBlockList;
    /**
     * The account whose list is shown, taken from EXTRA_MESSAGE; every row built in onPostExecute
     * also gets it as its fourth constructor argument.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_list);

        // initiate a Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_followed_users_list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        userFollowedByViewModelList = new ArrayList<FollowerEntryModel>();

        followedUsersListView = (ListView) findViewById(R.id.followed_users_listview);

        // The user can't cancel it, so the screen stays behind the spinner until onPostExecute
        // dismisses it, either on success or before showing the error dialog.
        progressDialog = new ProgressDialog(FollowersListActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        // If the launcher put no such extra, this is null, the equality check below is false and
        // no block list is fetched.
        userName = intent.getStringExtra(EXTRA_MESSAGE);

        TextView toolbarLabel = (TextView) toolbar.findViewById(R.id.toolbarLabel);
        toolbarLabel.setText(getString(R.string.follower_activity_following_toolbar_title, userName));

        SharedPreferences pref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // With the empty default, a device that has no saved name never matches, so it only ever
        // sees the follow list.
        String currentUserName = pref.getString("name", "");

        // The blocked users are only listed on the signed-in user's own list
        if (currentUserName.equals(userName))
            appendBlockList = true;
        else
            appendBlockList = false;

        followedUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The adapter item is a FollowerEntryModel built in onPostExecute, so its blocked
                // flag tells the dialog whether the row came from the block list.
                final FollowerEntryModel followerEntry = (FollowerEntryModel) followedUsersListView.getItemAtPosition(position);

                final UserFollowerDialog dialog = new UserFollowerDialog(FollowersListActivity
                        .this, followerEntry.username, followerEntry.userAvatarUrl, followerEntry.sourceUserName, false, followerEntry.blocked);
                dialog.setTitle(R.string.user_profile_change_email);
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View customTitle = inflater.inflate(R.layout.dialog_user_follower_title, null);
                TextView usernameTextView_base = (TextView)
                        customTitle.findViewById(R.id.followerUsername);
                UICircularImage userAvatar_base = (UICircularImage)
                        customTitle.findViewById(R.id.followerUserAvatar);
                usernameTextView_base.setText(followerEntry.username);
                Picasso.get().load(followerEntry.userAvatarUrl).into(userAvatar_base);

                dialog.show();


            }
        });

        // The app id string and the viewed name become params[0] and params[1], and the task keeps
        // them so the retry button can rerun it.
        new FunnyismGetFollowedUsersPostRequestTask().execute(getString(R.string.externalappid),
                userName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Goes straight to finish, so the back key and the toolbar up arrow both return RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every way out of this screen, the Close button of the error dialog included, reports
     * RESULT_OK with an empty Intent to the caller.
     */
    @Override
    public void finish() {

        //Create the new Intent
        Intent returnIntent = new Intent();

        //Set the return result to be okay
        setResult(Activity.RESULT_OK, returnIntent);

        super.finish();
    }

    /**
     * Runs up to two blocking POSTs one after the other on a worker thread and passes nothing
     * useful through its result; the outcome travels through the activity fields and this task's
     * flags.
     */
    private class FunnyismGetFollowedUsersPostRequestTask extends AsyncTask<String, String, String> {
        private String requestAppId;
        private String requestUserName;
        /**
         * Both requests write this field, so after a block-list call it holds that call's status
         * rather than the follow-list one.
         */
        private int httpResultCode;
        /**
         * Set when the URL that finally answered differs from the configured endpoint;
         * onPostExecute treats this like a failure.
         */
        private boolean isRedirected;
        /**
         * Set when a request throws, when the follower request answers a status other than 200,
         * or when a list is not a JSON array. onPostExecute then shows the error dialog.
         */
        private boolean isFailed;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is up before any network
            // call starts.
            isRedirected = false;
            isFailed = false;
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            requestAppId = params[0];
            requestUserName = params[1];
            // These buffers stay empty when a request fails or returns a non-200 code.
            StringBuilder readerFollowedBy = new StringBuilder();
            StringBuilder readerBlocked = new StringBuilder();

            GetFollowingUsersRequestModel getFollowingUsersRequestModel = new
                    GetFollowingUsersRequestModel();
            getFollowingUsersRequestModel.appId = params[0];
            getFollowingUsersRequestModel.userName = params[1];

            // The body carries only appId and userName, and the same string is posted to both
            // endpoints.
            String jsonStringGetFollowingUsersRequestModel = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create()
                    .toJson(getFollowingUsersRequestModel);

            // The TypeToken keeps the generic element type, so Gson builds
            // GetFollowingUsersResponseModel items rather than maps.
            Type typeGetFollowedUsersResponseModelList = new TypeToken<List<GetFollowingUsersResponseModel>>() {
            }.getType();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();
            try {

                // This endpoint is called without the Cookie header that the blocked-list request
                // adds.
                URL url = new URL(getString(R.string.get_followed_list_by_username_nounauthorization));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // With redirects followed, conn.getURL() later returns the address that finally
                // answered, and the check below compares that address.
                conn.setInstanceFollowRedirects(true);

                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // Connecting and each read are capped at 30000 ms, after which an exception
                // reaches the catch and marks the run failed.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Host", "picshare.example");

                // Closing the writer sends the whole body before getResponseCode waits for the
                // reply.
                conn.connect();
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(jsonStringGetFollowingUsersRequestModel);
                wr.close();

                String line;
                httpResultCode = conn.getResponseCode();
                // Any other status marks the run failed without reading a body.
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader
                            (conn.getInputStream(), "utf-8"));

                    // For example, if the server redirects to another page that answers 200, the
                    // two URLs differ and isRedirected is set even though the body is still read.
                    if (!conn.getURL().toString().equals(getString(R.string.get_followed_list_by_username_nounauthorization)))
                        isRedirected = true;

                    while ((line = reader.readLine()) != null) {
                        readerFollowedBy.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println("" + readerFollowedBy.toString());
                } else {
                    isFailed = true;
                    System.out.println(conn.getResponseMessage());
                }

                // Parsed inside the try, so a body that is not a JSON array lands in the catch.
                userFollowedByList = gson.fromJson(readerFollowedBy
                        .toString(), typeGetFollowedUsersResponseModelList);
            } catch (
                    Exception e) {
                isFailed = true;
            }


            // This request runs even when the follow request failed, so both outcomes are in place
            // before onPostExecute decides.
            if (appendBlockList) {
                try {

                    URL url = new URL(getString(R.string.get_blocked_user_list));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setInstanceFollowRedirects(true);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json");

                    //setup the authentication cookie and other data
                    if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore()
                            .getCookies().size() > 0) {

                        conn.setRequestProperty("Cookie",
                                TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager
                                        .getCookieStore().getCookies()));
                    }
                    conn.setRequestProperty("Host", "picshare.example");

                    conn.connect();
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(jsonStringGetFollowingUsersRequestModel);
                    wr.close();

                    String line;
                    httpResultCode = conn.getResponseCode();
                    // Unlike the follow request, a non-200 status here is not a failure: the list
                    // becomes empty and the screen shows followed users only.
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader
                                (conn.getInputStream(), "utf-8"));
                        if (!conn.getURL().toString().equals(getString(R.string.get_blocked_user_list))){
                            isRedirected = true;
                        }

                        while ((line = reader.readLine()) != null) {
                            readerBlocked.append(line).append("\n");
                        }
                        reader.close();
                        System.out.println("" + readerBlocked.toString());
                        blockedUsersFromFollowingList = gson
                                .fromJson(readerBlocked.toString(), typeGetFollowedUsersResponseModelList);
                    } else {
                        blockedUsersFromFollowingList = new ArrayList<>();
                        System.out.println(conn.getResponseMessage());
                    }

                } catch (Exception e){
                    isFailed = true;
                }
            }


            return "";
        }

        /**
         * Runs on the UI thread and either offers retry/close or binds the merged list.
         */
        @Override
        protected void onPostExecute(String result) {

            // Because doInBackground always returns "", only isRedirected or isFailed lead into
            // this branch.
            if (isRedirected || isFailed || (!result.equals("") && !Utils.isJSONValid(result)  && httpResultCode == HttpURLConnection.HTTP_OK)) {
                // No dialog on a screen that was left or rotated while the requests ran.
                if (isDestroyed()) {
                    return;
                }
                dismissProgressDialog();

                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        FollowersListActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked,getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // An AsyncTask instance can run only once, so a retry needs a new
                                // task; the saved app id and user name rebuild the same requests.
                                FollowersListActivity.FunnyismGetFollowedUsersPostRequestTask task = new FunnyismGetFollowedUsersPostRequestTask();
                                task.execute(requestAppId, requestUserName);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Close leaves the screen through finish, so the caller still gets
                                // RESULT_OK.
                                finish();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // A new list for each run keeps a retry from duplicating rows left by an earlier
            // attempt.
            userFollowedByViewModelList = new ArrayList<FollowerEntryModel>();
            if (userFollowedByList != null) {
                for (GetFollowingUsersResponseModel entry : userFollowedByList) {
                    // The third argument is false for followed users and true in the block-list
                    // loop below; every row gets the viewed user's name as the fourth.
                    FollowerEntryModel followingViewModel = new FollowerEntryModel(
                            entry.username,
                            entry.userAvatarUrl,
                            false,
                            userName);

                    userFollowedByViewModelList.add(followingViewModel);
                }
            }

            if (blockedUsersFromFollowingList != null) {
                for (GetFollowingUsersResponseModel entry : blockedUsersFromFollowingList) {
                    FollowerEntryModel followingViewModel = new FollowerEntryModel(
                            entry.username,
                            entry.userAvatarUrl,
                            true,
                            userName);

                    userFollowedByViewModelList.add(followingViewModel);
                }
            }


            new GsonBuilder()
                    .registerTypeAdapter(java.util.Date.class, new GsonUTCDateAdapter())
                    .create();

            // A new adapter on every run replaces whatever rows an earlier adapter showed.
            FollowerListAdapter adapter = new FollowerListAdapter(FollowersListActivity.this,
                    userFollowedByViewModelList, false);
            followedUsersListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            dismissProgressDialog();
        }
    }

    /**
     * The guard lets this be called when the spinner is already gone, as on the error path or
     * after a retry.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
