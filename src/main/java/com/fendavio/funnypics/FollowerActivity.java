/*
 * Loads three user lists for the user name passed in EXTRA_MESSAGE (users they follow, users
 * following them, and blocked users) and shows each on its own tab. onCreate sets up the toolbar
 * and a blocking spinner, then starts an AsyncTask. On a background thread the task POSTs the same
 * JSON body to three endpoints in turn and stores the parsed responses in the activity's list
 * fields. Back on the main thread, onPostExecute either offers a retry/close error dialog or
 * converts the responses into FollowerEntryModel lists and hands them, as JSON, to one
 * FollowerListViewFragment per tab. Leaving by any path reports RESULT_OK to the caller.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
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

public class FollowerActivity extends AppCompatActivity
{
    private static final String TAG = FollowerActivity.class.getSimpleName();
    /**
     * Key for the user name whose lists are loaded; onCreate reads it with getStringExtra, so it
     * is null when the starter leaves it out.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    private ViewPager followerViewPager;
    private TabLayout tabLayout;
    private FollowerViewPagerAdapter viewPagerAdapter;
    private FollowerListViewFragment followingUsersFragment;
    private FollowerListViewFragment followedByFragment;
    private FollowerListViewFragment blockedUsersFragment;
    private ProgressDialog progressDialog;

    protected Toolbar toolbar;

    /**
     * Raw response lists, written by the background task and read in onPostExecute. A list is null
     * when its request threw before parsing or its body was empty, which is why onPostExecute
     * checks each one for null.
     */
    List<GetFollowingUsersResponseModel> userFollowingList;
    List<GetFollowingUsersResponseModel> userFollowedByList;
    List<GetFollowingUsersResponseModel> blockedUsersFromFollowingList;
    /**
     * View-model lists built from the raw lists on a successful run; each one is serialised to
     * JSON for its fragment.
     */
    List<FollowerEntryModel> userFollowingViewModelList;
    List<FollowerEntryModel> userFollowedByViewModelList;
    List<FollowerEntryModel> blockedUsersFromFollowingViewModelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolbarLabel = toolbar.findViewById(R.id.toolbarLabel);
        followerViewPager = (ViewPager)findViewById(R.id.followerTabViewPager);
        tabLayout = (TabLayout)findViewById(R.id.followerTabLayout);
        viewPagerAdapter = new FollowerViewPagerAdapter(getSupportFragmentManager());

        // Passed straight to the task with the app id from resources; a null value is not checked
        // here and ends up in the request model.
        String userName = getIntent().getStringExtra(EXTRA_MESSAGE);

        // Created once here and reused by every run of the task: onPreExecute shows it, and
        // dismissProgressDialog hides it on both the error and success paths.
        progressDialog = new ProgressDialog(FollowerActivity.this);
        progressDialog.setMessage(getString(R.string.activities_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the spinner blocks the screen until onPostExecute dismisses it.
        progressDialog.setCancelable(false);

        (new FollowerActivity.FunnyismUserFollowerDataPostRequestTask()).execute(getString(R.string.externalappid), userName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skips the default back handling and goes through the overridden finish, so the back button,
     * the Up arrow and the dialog's close button all end the same way.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Always sets RESULT_OK with an empty intent, so the caller cannot tell a failed load from a
     * normal exit.
     */
    @Override
    public void finish()
    {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    /**
     * Returns early when the dialog is missing or already hidden, so it can be called on either
     * path without checking first.
     */
    private void dismissProgressDialog()
    {
        if(progressDialog == null || !progressDialog.isShowing())
        {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Expects two parameters, app id then user name. The three requests run one after another on
     * the same background thread, so a slow endpoint delays the others, and every outcome is
     * reported through the flags below.
     */
    private class FunnyismUserFollowerDataPostRequestTask extends AsyncTask<String, String, String> {
        /**
         * Kept so the retry button can start a new task with the same arguments.
         */
        private String appId;
        private String userName;

        /**
         * True when the final URL of a successful response differs from the URL that was
         * requested, meaning the connection followed a redirect; any one of the three requests can
         * set it.
         */
        private boolean isRedirected;
        /**
         * Set when a request throws, when the following or followed-by list answers a status other
         * than 200, or when a list is not a JSON array. It is reset only in onPreExecute.
         */
        private boolean isFailed;
        /**
         * Overwritten by each request, so after doInBackground it holds the status of the last
         * request that got a response.
         */
        private int httpResultCode;
        @Override
        protected void onPreExecute() {
            isRedirected = false;
            isFailed = false;
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            appId = params[0];
            userName = params[1];
            String jsonData = "";
            GetFollowingUsersRequestModel model = new GetFollowingUsersRequestModel();
            model.appId = params[0];
            model.userName = params[1];

            // Registers the UTC Date adapter; the same Gson both serialises the request and parses
            // all three responses.
            final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            // Built once and sent unchanged as the body of all three requests.
            jsonData = gson.toJson(model);
            // The anonymous TypeToken subclass captures the generic type, so Gson returns a List
            // of GetFollowingUsersResponseModel and not of untyped maps.
            Type getFollowingUsersResponseModelListType = new TypeToken<List<GetFollowingUsersResponseModel>>(){}.getType();

            //region GetFollowList
            StringBuilder getFollowingUsersResultJSONStringBuilder = new StringBuilder("");
            HttpURLConnection connection;
            try {
                URL getFollowingUsersUrl = new URL(getString(R.string.get_following_list_by_username_nounauthorization));
                connection = (HttpURLConnection) getFollowingUsersUrl.openConnection();
                // Redirects are followed inside the connection; they are detected afterwards by
                // comparing getURL with the configured string.
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Each request has 30 s to connect and 30 s to read, so a run with three stalled
                // endpoints can keep the spinner up for minutes.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestProperty("Content-Type", "application/json");
                // Sets a fixed Host header on the request, whatever host the resource URL names.
                connection.setRequestProperty("Host", "social.example");

                // The connection is opened before the body is written; getOutputStream then sends
                // the JSON, and getResponseCode waits for the reply.
                connection.connect();

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(jsonData);
                wr.close();

                BufferedReader br = null;
                // Get Response
                this.httpResultCode = connection.getResponseCode();
                // Only a 200 response is read. Any other status leaves the builder empty, so the
                // parse below yields null.
                if(this.httpResultCode == HttpURLConnection.HTTP_OK)
                {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                    String URL = "";
                    // getURL gives the URL after any redirects were followed. For example, if the
                    // server answered with a 302 to another address and that address returned 200,
                    // the strings differ and isRedirected is set.
                    URL = connection.getURL().toString();
                    if(!URL.equals(getString(R.string.get_following_list_by_username_nounauthorization)))
                    {
                        isRedirected = true;
                    }
                    String newline = null;
                    while((newline = br.readLine()) != null)
                    {
                        // A newline is appended after each line, so the text ends in whitespace;
                        // Gson ignores it when parsing.
                        getFollowingUsersResultJSONStringBuilder.append(newline+"\n");
                    }
                    br.close();
                    System.out.println("" + getFollowingUsersResultJSONStringBuilder.toString());
                }
                else
                {
                    // A non-200 status on the following list counts as a failure even though no
                    // exception is thrown.
                    isFailed = true;
                    System.out.println(connection.getResponseMessage());
                }
                connection.disconnect();
                // Parsed inside the try, so a body that is not a JSON array lands in the catch.
                userFollowingList = gson.fromJson(getFollowingUsersResultJSONStringBuilder.toString(), getFollowingUsersResponseModelListType);
            }
            catch(Exception ex)
            {
                isFailed = true;
            }
            //endregion GetFollowList

            //region GetFollowedList
            StringBuilder getFollowedUsersResultJSONStringBuilder = new StringBuilder("");

            // Same steps as the following list, with the followed-by URL and its own builder; the
            // connection variable is reused.
            try {
                URL getFollowedUsersUrl = new URL(getString(R.string.get_followed_list_by_username_nounauthorization));
                connection = (HttpURLConnection) getFollowedUsersUrl.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host", "social.example");

                connection.connect();

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(jsonData);
                wr.close();

                // Get Response
                this.httpResultCode = connection.getResponseCode();
                BufferedReader br = null;
                if(this.httpResultCode == HttpURLConnection.HTTP_OK)
                {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String URL = "";
                    URL = connection.getURL().toString();
                    if(!URL.equals(getString(R.string.get_followed_list_by_username_nounauthorization)))
                    {
                        isRedirected = true;
                    }
                    String newline = null;
                    while((newline = br.readLine()) != null)
                    {
                        getFollowedUsersResultJSONStringBuilder.append(newline+"\n");
                    }
                    br.close();
                    System.out.println("" + getFollowedUsersResultJSONStringBuilder.toString());
                }
                else
                {
                    isFailed = true;
                    System.out.println(connection.getResponseMessage());
                }
                connection.disconnect();
                // Parsed inside the try, as the following list is.
                userFollowedByList = gson.fromJson(getFollowedUsersResultJSONStringBuilder.toString(), getFollowingUsersResponseModelListType);
            }
            catch(Exception ex)
            {
                isFailed = true;
            }
            //endregion GetFollowedList

            //region GetBlockedList
            StringBuilder getBlockedUsersResultJSONStringBuilder = new StringBuilder("");

            try {
                URL getBlockedUsersUrl = new URL(getString(R.string.get_blocked_user_list));
                connection = (HttpURLConnection) getBlockedUsersUrl.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestProperty("Content-Type", "application/json");
                // Cookies come from the shared cookie store and are joined with ";" into one
                // header; when the store is empty, no Cookie header is sent at all.
                if(HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0)
                {
                    // The blocked list needs the stored session cookies
                    connection.setRequestProperty("Cookie",
                            TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }
                connection.setRequestProperty("Host", "social.example");
                connection.connect();

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(jsonData);
                wr.close();

                // Get Response
                this.httpResultCode = connection.getResponseCode();
                BufferedReader br = null;
                if(this.httpResultCode == HttpURLConnection.HTTP_OK)
                {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String URL = "";
                    URL = connection.getURL().toString();
                    if(!URL.equals(getString(R.string.get_blocked_user_list)))
                    {
                        isRedirected = true;
                    }
                    String newline = null;
                    while((newline = br.readLine()) != null)
                    {
                        getBlockedUsersResultJSONStringBuilder.append(newline+"\n");
                    }
                    br.close();
                    System.out.println("" + getBlockedUsersResultJSONStringBuilder.toString());
                    // Like the other two lists, this one is parsed inside the try, so a parse
                    // error is caught here.
                    blockedUsersFromFollowingList = gson.fromJson(getBlockedUsersResultJSONStringBuilder.toString(), getFollowingUsersResponseModelListType);
                }
                else
                {
                    // Unlike the first two lists, a non-200 status here is not a failure: the tab
                    // just shows no blocked users.
                    blockedUsersFromFollowingList = new ArrayList<>();
                    System.out.println(connection.getResponseMessage());
                }
                connection.disconnect();
            }
            catch(Exception ex)
            {
                // Only an exception, such as a network error or a body that does not parse, marks
                // the blocked-list request as failed.
                isFailed = true;
            }
            // The result is always empty, so in onPostExecute only isRedirected or isFailed can
            // open the error dialog.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Any one of the flags opens the error dialog, even when some lists loaded; in that
            // case nothing from this run is shown.
            if(isRedirected || isFailed || (!result.equals("") && !Utils.isJSONValid(result) && httpResultCode == HttpURLConnection.HTTP_OK) )
            {
                // No dialog on a screen that was left or rotated while the requests ran.
                if (isDestroyed())
                {
                    return;
                }
                // The spinner is hidden before the alert appears, because the spinner cannot be
                // cancelled and would otherwise stay over the dialog.
                dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(FollowerActivity.this);

                String message = getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name));
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                (new FunnyismUserFollowerDataPostRequestTask()).execute(appId, userName);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Goes through the overridden finish, so the caller still receives
                                // RESULT_OK.
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // Fresh lists on each successful run; a list whose response was null stays empty,
                // and its tab shows no entries.
                userFollowingViewModelList = new ArrayList<FollowerEntryModel>();
                userFollowedByViewModelList = new ArrayList<FollowerEntryModel>();
                blockedUsersFromFollowingViewModelList = new ArrayList<FollowerEntryModel>();

                if(userFollowingList != null)
                {
                    for (GetFollowingUsersResponseModel userModel : userFollowingList) {
                        // Following and followed-by entries are never marked blocked, and the
                        // source user name is always left empty.
                        FollowerEntryModel entryModel = new FollowerEntryModel(userModel.username, userModel.userAvatarUrl, false, "");
                        userFollowingViewModelList.add(entryModel);
                    }
                }

                if(userFollowedByList != null)
                {
                    for (GetFollowingUsersResponseModel userModel : userFollowedByList) {
                        FollowerEntryModel entryModel = new FollowerEntryModel(userModel.username, userModel.userAvatarUrl, false, "");
                        userFollowedByViewModelList.add(entryModel);
                    }
                }

                if(blockedUsersFromFollowingList != null)
                {
                    for (GetFollowingUsersResponseModel userModel : blockedUsersFromFollowingList) {
                        // Every entry from the blocked list is marked blocked; nothing else in the
                        // response is checked.
                        FollowerEntryModel entryModel = new FollowerEntryModel(userModel.username, userModel.userAvatarUrl, true, "");
                        blockedUsersFromFollowingViewModelList.add(entryModel);
                    }
                }

                // Each fragment gets its rows as a JSON string plus a title, so the entries travel
                // as text and not as object references.
                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                followingUsersFragment = FollowerListViewFragment.newInstance(gson.toJson(userFollowingViewModelList), getString(R.string.follower_activity_following));
                followedByFragment = FollowerListViewFragment.newInstance(gson.toJson(userFollowedByViewModelList), getString(R.string.follower_activity_followed));
                blockedUsersFragment = FollowerListViewFragment.newInstance(gson.toJson(blockedUsersFromFollowingViewModelList), getString(R.string.follower_activity_blocked));

                // Tabs are added in the same order as the fragments below, so tab position 0, 1
                // and 2 lines up with pager page 0, 1 and 2.
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.follower_activity_following)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.follower_activity_followed)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.follower_activity_blocked)));

                viewPagerAdapter.addFragment(followingUsersFragment, getString(R.string.follower_activity_following));
                viewPagerAdapter.addFragment(followedByFragment, getString(R.string.follower_activity_followed));
                viewPagerAdapter.addFragment(blockedUsersFragment, getString(R.string.follower_activity_blocked));
                followerViewPager.setAdapter(viewPagerAdapter);

                // This listener moves the tab indicator when the user swipes pages; the tab
                // listener below moves the pager when a tab is tapped, keeping the two in step.
                followerViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(followerViewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {
                        followerViewPager.setCurrentItem(tab.getPosition());
                    }
                });

                // Refreshes the pager with the three fragments that were just added, then removes
                // the spinner that has blocked the screen since onPreExecute.
                viewPagerAdapter.notifyDataSetChanged();
                dismissProgressDialog();
            }
        }
    }

}
