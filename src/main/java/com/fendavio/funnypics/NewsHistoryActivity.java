/*
 * Shows a signed-in user's activity in three tabs: news, history and leaderboard. onCreate reads
 * the user from the "userInfo" preferences and starts FunnyismUserActivitiesPostRequestTask. On a
 * worker thread, that task posts JSON to two activity endpoints and a leaderboard endpoint, and it
 * may try the leaderboard call up to three times. It stores the parsed results in activity fields,
 * which onPostExecute then reads on the UI thread. If any result is missing or a redirect was
 * seen, a retry/close dialog appears. Otherwise the lists become JSON arguments for three
 * fragments in a ViewPager that stays in step with a TabLayout. The navigation drawer code opens
 * other screens and can fetch a referral link to share.
 */
package com.fendavio.funnypics;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.ActivityDetailsResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCurrentFullSetLeaderboardDataWithUserPositionRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetReferralCodeResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.LeaderboardResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserActivitiesRequestModel;
import com.fendavio.funnypics.models.DrawerItem;
import com.fendavio.funnypics.utils.ImageUtil;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background task writes the list fields and leaderboardResponseObject in doInBackground.
 * onPostExecute reads them afterwards on the UI thread, so nothing else should change them while a
 * task is running.
 */
public class NewsHistoryActivity extends AppCompatActivity {
	
    private static final String TAG = NewsHistoryActivity.class.getSimpleName();

	/**
	 * Intent extra key. onCreate reads the user whose activities are loaded from it, and the
	 * drawer uses it to pass the logged-on user name to UserProfileActivity and UploadActivity.
	 */
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
	public final static String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
	protected Toolbar toolbar;
	
	/**
	 * Filled from the "name" preference, which defaults to "". An empty string is how this class
	 * tells that nobody is logged in.
	 */
	String loggedOnUser;
    String loggedOnUserAvatarUrl;
    /**
     * Built fresh on every successful load from newsActivityList, then handed to the news fragment
     * as JSON.
     */
    ArrayList<NewsHistoryEntryModel> newsListViewModelList;
    /**
     * Built fresh on every successful load from historyActivityList, then handed to the history
     * fragment as JSON.
     */
    ArrayList<NewsHistoryEntryModel> historyListViewModelList;
    /**
     * Main loading spinner. It cannot be cancelled, so only dismissProgressDialog closes it, which
     * happens in both onPostExecute branches and in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Spinner for the referral-link request. onCreate creates it and onDestroy dismisses it.
     */
    private ProgressDialog referFriendsProgressDialog;
    /**
     * Stays null until a leaderboard response parses to a non-null object. onPostExecute treats
     * null as a failed load.
     */
    LeaderboardResponseModel leaderboardResponseObject;
    /**
     * Created empty in onCreate. Fragments are added, and the adapter is attached to the pager,
     * only after a successful load.
     */
    private NewsHistoryViewPagerAdapter viewPagerAdapter;
    private ViewPager newsHistoryViewPager;
    private TabLayout tabLayout;
    private NewsHistoryListViewFragment newsFragment;
    private NewsHistoryListViewFragment historyFragment;
    private LeaderboardListViewFragment leaderboardFragment;
    /**
     * Parsed from the activities-on-user call. onCreate sets it to an empty list, but
     * doInBackground replaces it, with null when the body is empty or not valid JSON.
     */
    List<ActivityDetailsResponseModel> newsActivityList;
    /**
     * Parsed from the user-history call, under the same null rule as newsActivityList.
     */
    List<ActivityDetailsResponseModel> historyActivityList;

    private View navigationalHeaderView;
    /**
     * selectItem reads this by drawer row, shifted by one because the header takes row 0.
     */
    private String[] sideMenuChoices = null;

    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private List<DrawerItem> mDrawerItems;

    static final int USER_THUMBNAILS_CONTENT_DETAILS_REQUEST = 3001;

    /**
     * The two dialogs have to exist before execute is called. execute runs onPreExecute at once on
     * this thread, and onPreExecute shows progressDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        newsActivityList = new ArrayList<ActivityDetailsResponseModel>();
        historyActivityList = new ArrayList<ActivityDetailsResponseModel>();

        // Both values default to "". An empty name or avatar URL puts the drawer header into guest
        // mode.
        SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
        loggedOnUser = pref.getString("name", "");
        loggedOnUserAvatarUrl = pref.getString("userAvatarUrl", "");

        // Setup the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title and home icon are hidden and only the up arrow shows. Tapping it arrives in
        // onOptionsItemSelected as android.R.id.home, which finishes the activity.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup the viewPager
        newsHistoryViewPager = (ViewPager)findViewById(R.id.newsHistoryTabViewPager);
        tabLayout = (TabLayout)findViewById(R.id.newsHistoryTabLayout);
        // Stays detached from newsHistoryViewPager until onPostExecute has added all three
        // fragments.
        viewPagerAdapter = new NewsHistoryViewPagerAdapter( getSupportFragmentManager() );

        Intent intent = getIntent();
        // The name whose activities and leaderboard position are requested. If the extra is absent
        // this is null, and null is passed on as is.
        String userNameString = intent.getStringExtra(EXTRA_MESSAGE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activities_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // With cancel turned off, the back key cannot hide the spinner during the load, so the
        // user waits for onPostExecute.
        progressDialog.setCancelable(false);

        referFriendsProgressDialog = new ProgressDialog(this);
        referFriendsProgressDialog.setMessage(getString(R.string.dialog_obtaining_user_referral_code));
        referFriendsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        referFriendsProgressDialog.setIndeterminate(true);
        referFriendsProgressDialog.setCancelable(false);
        // The parameter order matters: doInBackground reads params[0] as the app id and params[1]
        // as the user name.
        new FunnyismUserActivitiesPostRequestTask().execute(getString(R.string.externalappid), userNameString);
    }

    /**
     * The list order is the drawer row order below the header. A row at list position p appears at
     * drawer position p + 1.
     */
    private void prepareNavigationDrawerItems(){
        mDrawerItems=new ArrayList<DrawerItem>();

        // Item 1 - Pics
        mDrawerItems.add(new DrawerItem(
                R.drawable.pics,
                R.string.drawer_followed,
                30));

        // Item 2 - Activity
        mDrawerItems.add(new DrawerItem(
                R.drawable.activity,
                R.string.drawer_activity,
                31));

        // Item 3 - User
        mDrawerItems.add(new DrawerItem(
                R.drawable.user,
                R.string.drawer_user,
                32));

        // Item 4 - Upload
        mDrawerItems.add(new DrawerItem(
                R.drawable.upload,
                R.string.drawer_upload,
                33));

        // Item 5 - Refer friends
        mDrawerItems.add(new DrawerItem(
                R.drawable.ic_6_social_person,
                R.string.drawer_referfriends,
                35));

        // Item 6 - More apps
        mDrawerItems.add(new DrawerItem(
                R.drawable.moreapps,
                R.string.drawer_moreapps,
                36));

        // Item 7 - Settings
        mDrawerItems.add(new DrawerItem(
                R.drawable.ic_action_settings,
                R.string.drawer_settings,
                37));
    }

    /**
     * Needs mDrawerList set and mDrawerItems filled before it runs. It builds the header, either
     * for the logged-on user or as a login prompt, and then attaches the adapter.
     */
    private void setupNavigationDrawer(){
        final ImageView avatarImageView;
        final TextView usernameTextView;

        // inflate new layout - inflate header1 of the drawer
        navigationalHeaderView = getLayoutInflater().inflate(R.layout.header_navigation_drawer_1, mDrawerList, false);
        avatarImageView = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        usernameTextView = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        // Either value missing is enough for guest mode. For example, a name "ann" with an avatar
        // URL "" still shows the guest avatar and the login caption.
        if (loggedOnUser.isEmpty() || loggedOnUserAvatarUrl.isEmpty()) {
            ImageUtil.displayRoundImage(avatarImageView, getString(R.string.guest_avatar), null);
            usernameTextView.setText(getString(R.string.drawer_click_to_login));
            usernameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewsHistoryActivity.this, LoginActivity.class );
                    // onActivityResult handles the return from LoginActivity, reloading the
                    // preferences and refreshing this header.
                    startActivityForResult(intent, MainActivity.USER_LOGIN_REQUEST);
                }
            });
        } else {
            usernameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewsHistoryActivity.this, UserProfileActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                    startActivityForResult(intent, MainActivity.USER_SETTINGS_REQUEST);
                }
            });
            ImageUtil.displayRoundImage(avatarImageView, loggedOnUserAvatarUrl, null);
            usernameTextView.setText(loggedOnUser);
        }

        // drawer navigation list adapter
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(
                this, mDrawerItems, true, getString(R.string.drawer_followed));

        // The header is added before setAdapter, as older platform versions require. It takes
        // position 0, which is why selectItem ignores 0 and subtracts one.
        mDrawerList.addHeaderView(navigationalHeaderView);
        mDrawerList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs navigationalHeaderView already inflated by setupNavigationDrawer. It swaps the
     * caption's click target to the given user's profile and redraws the avatar and name.
     */
    public void refreshNavigationalHeaderViewWithUser(final String username, String avatarUrl){
        final ImageView avatarImageView = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView usernameTextView = (TextView)navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);
        usernameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsHistoryActivity.this, UserProfileActivity.class);
                intent.putExtra(EXTRA_MESSAGE, username);
                startActivityForResult(intent, MainActivity.USER_SETTINGS_REQUEST);
            }
        });
        ImageUtil.displayRoundImage(avatarImageView, avatarUrl, null);
        usernameTextView.setText(username);
    }

    /**
     * Closes this screen instead of the default back handling. The toolbar's up arrow also comes
     * through here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Nothing is inflated. Returning true still lets the platform show the menu, which is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onDestroy(){
        // Dismissing before super.onDestroy avoids a leaked-window error when the activity is
        // finished while a dialog is still showing.
        dismissProgressDialog();
        // referFriendsProgressDialog is always created in onCreate, so it is never null here.
        // Calling dismiss on a dialog that is not showing has no effect.
        referFriendsProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * requestCode and resultCode are not examined. The preferences are reloaded only when nobody
     * was logged in before, for example after a return from LoginActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if user is logged or out
        if (loggedOnUser == null || loggedOnUser.isEmpty()) {
            SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
            loggedOnUser = pref.getString("name", "");
            loggedOnUserAvatarUrl = pref.getString("userAvatarUrl", "");
            // Redraws the drawer header with the values just read. If the user is still logged
            // out, both are "".
            refreshNavigationalHeaderViewWithUser(loggedOnUser, loggedOnUserAvatarUrl);
        }
    }

    /** Handles a selection in the navigation drawer */
    private void selectItem( int position ) {
        // Position 0 is the header view, so a tap on it does nothing.
        if( position != 0 ) {
            // Drawer rows are one ahead of the choices array. A tap on position 3, for example,
            // reads sideMenuChoices[2].
            String tag = sideMenuChoices[ position -1 ];

            mDrawerList.setItemChecked( position, true );
            // This test stands alone, outside the else-if chain below. After MainActivity starts,
            // none of the chain's tags match, and control reaches the checkmark and drawer close
            // at the end.
            if (tag.equals(getString(R.string.drawer_followed))) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
            if (tag.equals(getString(R.string.drawer_user))) {
                Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                // UserProfileActivity is started for a result, so returning from it also runs
                // onActivityResult.
                startActivityForResult(intent, MainActivity.USER_SETTINGS_REQUEST);
            } else if (tag.equals(getString(R.string.drawer_activity))) {
                // Already on the activity screen
                return;
            } else if (tag.equals(getString(R.string.drawer_upload))) {
                Intent intent = new Intent(getApplicationContext(), UploadActivity.class);
                intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                startActivity(intent);
            } else if (tag.equals(getString(R.string.drawer_referfriends))) {
                // The toast appears at once. The link arrives later, from the task's
                // onPostExecute.
                Toast.makeText(getApplicationContext(), getString(R.string.toast_message_obtain_referral_code), Toast.LENGTH_LONG).show();
                AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                    private int httpResultCode;

                    @Override
                    protected void onPreExecute() {

                        // With no connection, an alert whose button finishes this activity is
                        // shown. onPreExecute still goes on to show the progress dialog, and the
                        // request still runs.
                        if (!Utils.checkInternetConnection(NewsHistoryActivity.this)) {
                            new AlertDialog.Builder(NewsHistoryActivity.this)
                                    .setMessage(getString(R.string.error_network_internet_connection_required_title))
                                    .setTitle(getString(R.string.error_network_internet_connection_required_title))
                                    .setNeutralButton("Close",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    NewsHistoryActivity.this.finish();
                                                }
                                            }).create().show();
                        }

                        referFriendsProgressDialog.show();
                    }

                    @Override
                    protected String doInBackground(String... params) {

                        StringBuilder stringBuilder = new StringBuilder();

                        try {
                            // The link comes from a string resource formatted with the external
                            // app id.
                            String link = getString(R.string.referral_get_link_webcall, getString(R.string.externalappid));
                            URL url = new URL(link);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setInstanceFollowRedirects(true);

                            // Sends the shared cookie store's cookies, joined with ";", only when
                            // the store holds at least one.
                            if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                                conn.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                            }

                            // HttpURLConnection throws IOException from getInputStream on an error
                            // status. The catch below then leaves stringBuilder holding whatever
                            // was read, usually nothing.
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line = null;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            bufferedReader.close();

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An empty string here means the request failed. onPostExecute detects
                        // this with isJSONValid.
                        return stringBuilder.toString();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        referFriendsProgressDialog.dismiss();
                        // A failed request leaves the result empty: show the error instead of sharing.
                        if (!Utils.isJSONValid(result)) {
                            new AlertDialog.Builder(NewsHistoryActivity.this)
                                    .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                    .setTitle(getString(R.string.error))
                                    .setNeutralButton(getString(R.string.close), null).create().show();
                            return;
                        }
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                        // Only ReferralLink is read from the parsed model.
                        GetReferralCodeResponseModel referralObject = gson.fromJson(result, GetReferralCodeResponseModel.class);

                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                        // Add data to the intent, the receiving app will decide what to do with it.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download Funny Pics");
                        // The %s is replaced with the referral link. A null ReferralLink would be
                        // formatted as the text "null".
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format("Join me in viewing funny pics everyday! Here's the link: %s",
                                        referralObject.ReferralLink));
                        // A chooser is used so the share target is picked every time, not
                        // remembered.
                        startActivity(Intent.createChooser(sendIntent, "Share link!"));

                    }

                };

                // The task takes no parameters because the URL is built inside doInBackground.
                task.execute();
            } else if (tag.equals(getString(R.string.drawer_moreapps))) {
                Intent intent = new Intent(getApplicationContext(), MoreAppsActivity.class);
                startActivity(intent);
            } else if (tag.equals(getString(R.string.drawer_settings))) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            } else if (tag.equals(getString(R.string.drawer_upgradetopro))) {
                try {
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add("pro");

                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = MainActivity.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

                    // Only a RESPONSE_CODE of 0 goes on to read DETAILS_LIST and start a purchase.
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails
                                .getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");

                            Bundle buyIntentBundle = MainActivity.mService.getBuyIntent(3, getPackageName(),
                                    sku, "inapp", "");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1003, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                    Integer.valueOf(0));

                        }
                    }
                } catch (RemoteException e) {
                } catch (JSONException e) {
                } catch (IntentSender.SendIntentException e) {
                }
            }
            // Marks the tapped row and closes the drawer for every branch except drawer_activity,
            // which returns earlier.
            mDrawerList.setItemChecked( position, true );

            mDrawerLayout.closeDrawer( mDrawerList );
        }
    }

    /**
     * Dismisses the progress dialog
     */
    private void dismissProgressDialog() {
        // Checking for null and isShowing lets the onDestroy path and both onPostExecute branches
        // call this without tracking whether the dialog is up.
        if((progressDialog != null)&& progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Runs three POSTs one after another on a worker thread: user history, activities on the user,
     * then the leaderboard. Results go into the activity's fields rather than the returned string,
     * and onPostExecute decides between the error dialog and building the tabs.
     */
    private class FunnyismUserActivitiesPostRequestTask extends AsyncTask<String, String,String> {

        /**
         * Holds the status of the most recent call only. Each call overwrites it, so onPostExecute
         * sees the last leaderboard attempt's code, or an earlier call's if every attempt threw
         * before getResponseCode.
         */
        private int httpResultCode;
        /**
         * Set true if any call's final URL differs from the one requested. One redirected call
         * makes the whole load count as failed.
         */
        private boolean isRedirected;
        /**
         * appId and userName are saved so the retry button can start a new task with the same
         * arguments.
         */
        private String appId;
        private String userName;

        @Override
        protected void onPreExecute() {
            // Reset before the spinner shows. Each task instance handles one load, including a
            // retry.
            isRedirected = false;
            progressDialog.show();
        }

        @Override
        protected String doInBackground( String... params) {
            OutputStream out = null;

            appId = params[ 0 ];
            userName = params[ 1 ];

            // Prepare the request model
            UserActivitiesRequestModel userActivitiesRequestObject = new UserActivitiesRequestModel();
            // Both activity calls send this one body. Only the endpoint URL differs between them.
            userActivitiesRequestObject.user = params[1];
            userActivitiesRequestObject.isObjectId = false;
            userActivitiesRequestObject.ExternalAppID = params[0];
            userActivitiesRequestObject.recent = true;
            userActivitiesRequestObject.forward = true;
            userActivitiesRequestObject.skip = 0;
            // The activity count and thumbnail size come from integer resources, so changing the
            // page size needs no code change.
            userActivitiesRequestObject.count = getResources().getInteger(R.integer.numberOfActivitiesToQuery);
            userActivitiesRequestObject.subjectType = 0;
            userActivitiesRequestObject.thumbnailWidth = getResources().getInteger(R.integer.profileThumbnailWidth);
            userActivitiesRequestObject.thumbnailHeight = getResources().getInteger(R.integer.profileThumbnailHeight);

            // Prepare the leaderboard request data:
            GetCurrentFullSetLeaderboardDataWithUserPositionRequestModel leaderboardRequestObject
                    = new GetCurrentFullSetLeaderboardDataWithUserPositionRequestModel();
            // The leaderboard request uses the same user name, passed as userId, and its own entry
            // count resource.
            leaderboardRequestObject.userId = params[1];
            leaderboardRequestObject.ExternalAppID = params[0];
            leaderboardRequestObject.skip = 0;
            leaderboardRequestObject.count = getResources().getInteger(R.integer.numberOfLeaderboardEntries);

            // The UTC date adapter is registered so that Date fields serialize and parse through
            // GsonUTCDateAdapter.
            Gson gsonConverter = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            // Both JSON bodies are built once before any network call. The leaderboard body is
            // reused unchanged on each retry.
            String userActivitiesJSON = gsonConverter.toJson(userActivitiesRequestObject);
            String leaderboardJSON = gsonConverter.toJson(leaderboardRequestObject);

            //
            // Call the server to get user activities for user stream
            //
            Type listType = new TypeToken<List<ActivityDetailsResponseModel>>(){}.getType();
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            StringBuilder stringBuilder = new StringBuilder();

            try {
                String requestUrl = getString(R.string.activities_user_history);
                URL uri = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                // Redirects are followed automatically, so a redirect can only be detected
                // afterwards, by comparing the final URL below.
                urlConnection.setInstanceFollowRedirects(true);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Both timeouts are 30000 ms, so one call can block for about 30 s connecting and
                // about 30 s more reading.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Host", "picsapi.example");

                // The body is written and the writer closed, which flushes it, before
                // getResponseCode sends the request and reads the status.
                urlConnection.connect();
                out = urlConnection.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(out);
                wr.write(userActivitiesJSON);
                wr.close();

                httpResultCode = urlConnection.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isReader);
                    // After redirects, getURL returns the final address. If a request to the
                    // configured URL ends at a different page with status 200, isRedirected is set
                    // even though a body is read.
                    if (!urlConnection.getURL().toString().equals(getString(R.string.activities_user_history))) {
                        isRedirected = true;
                    }

                    String output;
                    while ((output = br.readLine()) != null) {
                        // Lines are joined again with "\n". Any whitespace between JSON tokens is
                        // ignored, so parsing is unaffected.
                        stringBuilder.append(output + "\n");
                    }
                    br.close();
                    System.out.println("" + stringBuilder.toString());

                } else {
                    // A body that comes back with a non-200 status is not read. stringBuilder
                    // stays empty, and the list below becomes null.
                    System.out.println(urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
            }

            // A failed or non-200 call leaves the builder empty, and Gson returns null for empty
            // input, so this list can be null, as it is for a body that is not JSON. onPostExecute
            // shows the error dialog for that instead of an empty tab.
            historyActivityList = Utils.isJSONValid(stringBuilder.toString()) ? gson.fromJson(stringBuilder.toString(), listType) : null;

            // This call gets its own builder so that the history body read above cannot mix with
            // this response.
            StringBuilder stringBuilderOnUser = new StringBuilder();

            //
            // Call the server to get user activities on user
            //
            try {
                String requestUrl = getString(R.string.activities_on_user);
                URL uri = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setInstanceFollowRedirects(true);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Host", "picsapi.example");

                urlConnection.connect();
                out = urlConnection.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(out);
                // The same userActivitiesJSON as the history call goes to the activities-on-user
                // endpoint.
                wr.write(userActivitiesJSON);
                wr.close();

                httpResultCode = urlConnection.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isReader);
                    if (!urlConnection.getURL().toString().equals(getString(R.string.activities_on_user))) {
                        isRedirected = true;
                    }

                    String output;
                    while ((output = br.readLine()) != null) {
                        stringBuilderOnUser.append(output + "\n");
                    }
                    br.close();
                    System.out.println("" + stringBuilderOnUser.toString());

                } else {
                    System.out.println(urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
            }

            // The same rule as the history list: an empty or invalid body gives null, which sends
            // onPostExecute to the error dialog.
            newsActivityList = Utils.isJSONValid(stringBuilderOnUser.toString()) ? gson.fromJson(stringBuilderOnUser.toString(), listType) : null;

            //
            // Call the server to retrieve the leaderboard for user
            //
            boolean leaderboardReloadRequired = true;
            int retryCount = 0;
            while ((leaderboardReloadRequired) && (retryCount < 3)) {
                StringBuilder leaderboardStringBuilder = new StringBuilder();
                try {
                    String requestUrl = getString(R.string.activities_leaderboard_web_call);
                    URL uri = new URL(requestUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    // The leaderboard call is the only one of the three that attaches the shared
                    // session cookies.
                    if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                        urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                    }

                    urlConnection.setRequestProperty("Host", "picsapi.example");

                    urlConnection.connect();
                    out = urlConnection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(out);
                    wr.write(leaderboardJSON);
                    wr.close();

                    httpResultCode = urlConnection.getResponseCode();
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();
                        InputStreamReader isReader = new InputStreamReader(is, "utf-8");
                        BufferedReader br = new BufferedReader(isReader);
                        if (!urlConnection.getURL().toString().equals(getString(R.string.activities_leaderboard_web_call))) {
                            isRedirected = true;
                        }

                        String output;
                        while ((output = br.readLine()) != null) {
                            leaderboardStringBuilder.append(output + "\n");
                        }
                        br.close();
                        String leaderboardResponseData = leaderboardStringBuilder.toString();
                        // The raw leaderboard JSON is stored as a Crashlytics key, so a crash
                        // report sent later includes it.
                        Crashlytics.setString(getString(R.string.CrashlyticsLeaderboardActivityJson), leaderboardResponseData);
                        // There is no isJSONValid check here. Malformed JSON throws inside the try
                        // and is caught, and an empty body parses to null. Either way the loop
                        // tries again.
                        leaderboardResponseObject = gson.fromJson(leaderboardResponseData, LeaderboardResponseModel.class);

                        if (leaderboardResponseObject != null)
                            leaderboardReloadRequired = false;
                    } else {
                        System.out.println(urlConnection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                retryCount++;
            }

            // The return value carries no data. Results travel through the activity fields and
            // isRedirected.
            return "";

        }

        @Override
        protected void onPostExecute( String result ) {
            // && binds tighter than ||, so a redirect on any of the three calls, or a call that
            // got no list or leaderboard, is enough on its own to show the error dialog. The last
            // clause needs a non-empty result that is not valid JSON, with a last status of 200.
            // doInBackground always returns "", so that clause never picks this branch.
            if ((isRedirected) || historyActivityList == null || newsActivityList == null || leaderboardResponseObject == null ||
                    !(result.equals("")) && (!Utils.isJSONValid(result))
                    && (httpResultCode == HttpURLConnection.HTTP_OK)) {

                // The spinner is dismissed before the alert so the two dialogs never overlap.
                dismissProgressDialog();
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(NewsHistoryActivity.this);
                // The dialog cannot be cancelled, so the user must pick retry or close.
                errorDialog.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name))).setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // An AsyncTask instance can run only once, so a retry
                                        // needs a fresh task. appId and userName carry the
                                        // original app id and user name over to it.
                                        FunnyismUserActivitiesPostRequestTask task = new FunnyismUserActivitiesPostRequestTask();
                                        task.execute(appId, userName);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Closing the dialog also finishes the activity, since there is
                                // nothing to show without data.
                                NewsHistoryActivity.this.finish();
                            }
                        }).create().show();

            } else {

                // New lists are built each time so that earlier entries never carry over into the
                // fragments.
                historyListViewModelList = new ArrayList<>();
                newsListViewModelList = new ArrayList<>();

                // Activities on the user feed the news tab. Each model field is copied one-to-one
                // into an entry.
                if (newsActivityList != null) {
                    for (ActivityDetailsResponseModel activityDetailsObject : newsActivityList) {
                        NewsHistoryEntryModel historyEntryModelObject = new NewsHistoryEntryModel();
                        historyEntryModelObject.actorName = activityDetailsObject.userName;
                        historyEntryModelObject.actionType = activityDetailsObject.activityType;
                        historyEntryModelObject.subjectType = activityDetailsObject.subjectType;
                        historyEntryModelObject.contentId = activityDetailsObject.ExternalID;
                        historyEntryModelObject.contentTitle = activityDetailsObject.Title;
                        historyEntryModelObject.thumbnailUrl = activityDetailsObject.ThumbnailUrl;
                        historyEntryModelObject.timeStamp = activityDetailsObject.timeStamp;
                        newsListViewModelList.add(historyEntryModelObject);
                    }
                }

                // The user's own history stream feeds the history tab, using the same
                // field-by-field copy.
                if (historyActivityList != null) {
                    for (ActivityDetailsResponseModel activityDetailsObject : historyActivityList) {
                        NewsHistoryEntryModel historyEntryModelObject = new NewsHistoryEntryModel();
                        historyEntryModelObject.actorName = activityDetailsObject.userName;
                        historyEntryModelObject.actionType = activityDetailsObject.activityType;
                        historyEntryModelObject.subjectType = activityDetailsObject.subjectType;
                        historyEntryModelObject.contentId = activityDetailsObject.ExternalID;
                        historyEntryModelObject.contentTitle = activityDetailsObject.Title;
                        historyEntryModelObject.thumbnailUrl = activityDetailsObject.ThumbnailUrl;
                        historyEntryModelObject.timeStamp = activityDetailsObject.timeStamp;
                        historyListViewModelList.add(historyEntryModelObject);
                    }
                }

                // Obtain a reference to the fragments and pass data to fragment:
                Gson gsonConverter = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                // Each fragment gets its data as a JSON string through newInstance. The boolean is
                // the only other difference between the news and history fragments.
                newsFragment = NewsHistoryListViewFragment.newInstance(
                        false,
                        gsonConverter.toJson(newsListViewModelList));
                historyFragment = NewsHistoryListViewFragment.newInstance(
                        true,
                        gsonConverter.toJson(historyListViewModelList));
                // Only leaderboardDataSet is passed on. The rest of the leaderboard response stays
                // in this activity.
                leaderboardFragment = LeaderboardListViewFragment.newInstance(
                        "leaderboard",
                        gsonConverter.toJson(leaderboardResponseObject.leaderboardDataSet));

                // Add the tabs to the tabLayout
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_history_activity_tab_label_news)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_history_activity_tab_label_history)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_history_activity_tab_label_leaderboard)));

                // Add the registered fragment into the adapter for the viewPager
                viewPagerAdapter.addFragment(newsFragment, "news");
                viewPagerAdapter.addFragment(historyFragment, "history");
                viewPagerAdapter.addFragment(leaderboardFragment, "leaderboard");

                // An empty zero list shows a toast, but the leaderboard tab is still added and
                // shown.
                if (leaderboardResponseObject.leaderboardDataSet.zero.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.leaderboard_stats_unavailable_toast_message), Toast.LENGTH_LONG).show();
                }

                // The adapter is attached only after all three fragments are in it, so the pager
                // never sees a partial set.
                newsHistoryViewPager.setAdapter(viewPagerAdapter);

                //Add change listener for the viewPager, so that the selected tab in
                //TabLayout could also be updated
                newsHistoryViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(newsHistoryViewPager) {

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        newsHistoryViewPager.setCurrentItem(tab.getPosition());
                    }

                });

                // Tells the pager the adapter's fragment set has changed after it was attached.
                viewPagerAdapter.notifyDataSetChanged();

                // The spinner goes away only after the pager and tabs are ready.
                dismissProgressDialog();
            }
        }
    }

    /**
     * Passes the raw list position to selectItem, which handles the header offset.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick( AdapterView parent, View view, int position, long id) {
            selectItem( position );
        }
    }

}
