/*
 * Shows one user's profile: stats, badges, a follow button and a paged grid of that user's
 * uploaded or upvoted thumbnails, all fetched over HTTP with AsyncTask subclasses and parsed with
 * Gson. onCreate compares the profile name with the logged-on name kept in shared preferences. For
 * another user's profile it first asks the server whether the viewer follows them, and only that
 * reply starts the stats and thumbnail loads, because those loads choose follower or public
 * endpoints from isAlreadyFollowing. Thumbnail batches are kept in a private cache file so each
 * load-more can append to the list and add pager pages, and selecting the last page requests the
 * next batch. finish always returns RESULT_OK with userProfileResultData, so a log-off chosen in
 * settings reaches the caller.
 */
package com.fendavio.funnypics;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.UpvoteByTimeDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CuratedContentDetailsReponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListByUserLikesFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListByUsernameFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetReferralCodeResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserStatsResponseModel;
import com.fendavio.funnypics.models.DrawerItem;
import com.fendavio.funnypics.models.UserStats;
import com.fendavio.funnypics.utils.ImageUtil;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {


    /**
     * Intent extra key that brings the profile user name into this activity; the same key is
     * reused when launching follower lists, drawer targets and other profiles.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3= "EXTRA_MESSAGE3";
    private static final String TAG = "UserProfileActivity";
    
    /**
     * Request code shared by both follower list screens, so a RESULT_OK from either one reloads
     * the upvoted thumbnails in onActivityResult.
     */
    static final int FOLLOWERS_REQUEST = 1000; 
    static final int USER_PROFILE_SETTINGS_REQUEST = 2000;
    /**
     * Evaluates to 2001, one above the settings request code.
     */
    static final int USER_THUMBNAILS_CONTENT_DETAILS_REQUEST = USER_PROFILE_SETTINGS_REQUEST + 1;
    
    private TextView userNameTextView;
    private TextView userUploadsTextView;
    private TextView userUpVotesTextView;
    private TextView userUploadsLabelTextView;
    private TextView userUpVotesLabelTextView;
    private LinearLayout userFollowingLinearLayout;
    private LinearLayout userFollowedLinearLayout;
    private TextView userFollowingCounterTextView;
    private TextView userFollowedByCountTextView;
    private TextView userParticipationScoreTextView;
    private LinearLayout badgeLayout;
    /**
     * True while the uploads tab is active; it picks the thumbnail caption in getImageFragments
     * and decides which retrieve method a load-more calls from the pager listener.
     */
    private boolean contentUploadsSelected = false;
    private ImageView userAvatarIconView;
    /**
     * Adapter behind the thumbnail pager; a refreshing load replaces it and a load-more adds
     * fragments to it, so appending relies on a refresh having created it first.
     */
    private UserProfileImageThumbnailsPagerAdapter pageAdapter;
    private ViewPager mViewPager;
    /**
     * Index of the pager page whose selection triggers the next batch; -1 turns load-more off
     * until a finished batch sets it again.
     */
    private int pageAdapterEndIndex;
    private Button followActionButton;
    /**
     * Assigned only from queryFollowingUser's reply; when true, the stats and thumbnail methods
     * call the follower endpoints instead of the public ones.
     */
    private boolean isAlreadyFollowing = false;
    /**
     * Spinner shared by the stats, follow and thumbnail tasks; each task shows it only when it is
     * not already showing, so overlapping requests reuse one dialog.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog referFriendsProgressDialog;
    /**
     * Private "userInfo" preferences; besides the name and avatar, the upvote profile view
     * preference and the showUpvotesByTimeDialog flag are read from it.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Name of the logged-on user, or the empty string for a guest; a successful login handled in
     * onActivityResult replaces it.
     */
    private String loggedOnUser;
    private String loggedOnUserAvatarUrl;
    private MenuItem userActionOptions;
    private MenuItem userProfileOptions;
    /**
     * Result intent handed back by finish; it stays without extras unless settings report a
     * log-off, which adds settingType and loggedOff.
     */
    private Intent userProfileResultData;

    protected Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] sideMenuChoices;
    private List<DrawerItem> mDrawerItems;

    private List<CuratedContentDetailsReponseModel> objectList;
    /**
     * Items of the current thumbnail list; each retrieve method replaces it with a new empty list
     * and a refreshing load refills it from the response.
     */
    private List<CuratedContentDetailsReponseModel> contentDetailList;
    private View navigationalHeaderView;

    /**
     * Name of the profile being shown, taken from EXTRA_MESSAGE; every request here uses it, and
     * it is compared with loggedOnUser both exactly and after removing whitespace and lowercasing.
     */
    private String profileUserName;
    /**
     * Pages are a 4 by 4 grid, so one pager page holds 4 * 4 = 16 thumbnails and page n begins at
     * item 16 * n.
     */
    private final int thumbnailHeightWidthDimension = 4;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();

        Intent intent = getIntent();

        // Created before anything else can close the activity, so finish always has an intent to
        // return.
        userProfileResultData = new Intent();

        // Required extra: without it profileUserName is null and the equals comparison further
        // down throws.
        profileUserName = intent.getStringExtra(EXTRA_MESSAGE);

        // Records the viewed profile name as a Crashlytics custom key so crash reports show which
        // profile was open.
        Crashlytics.setString(getString(R.string.CrashlyticsUserProfileName), profileUserName);

        userNameTextView = (TextView) findViewById(R.id.userNameLabel);
        userAvatarIconView = (ImageView) findViewById(R.id.userAvatarIcon);
        userUploadsTextView = (TextView) findViewById(R.id.userUploadsCount);
        userUpVotesTextView = (TextView) findViewById(R.id.userUpvotesCount);

        userUploadsLabelTextView = (TextView) findViewById(R.id.userUploadsLabel);
        userUpVotesLabelTextView = (TextView) findViewById(R.id.userUpvotesLabel);

        userParticipationScoreTextView = (TextView) findViewById(R.id.userParticipationScore);
        userFollowingCounterTextView = (TextView) findViewById(R.id.userFollowersCount);
        userFollowedByCountTextView = (TextView) findViewById(R.id.userFollowedByCount);

        followActionButton = (Button) findViewById(R.id.followActionButton);

        badgeLayout = (LinearLayout) findViewById(R.id.userBadges);
        userFollowingLinearLayout = (LinearLayout) findViewById(R.id.userFollowingLinearLayout);
        userFollowedLinearLayout = (LinearLayout) findViewById(R.id.userFollowedLinearLayout);

        contentUploadsSelected = false;

        LinearLayout uploadedContentLinearLayout = (LinearLayout) findViewById(R.id.userUploadsLinearLayout);
        LinearLayout upvotesContentLinearLayout = (LinearLayout) findViewById(R.id.userUpvotesLinearLayout);

        // Tapping the uploads count switches to the uploads tab and reloads from item 0 with
        // refresh true, which rebuilds the pager rather than appending to it.
        uploadedContentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                contentUploadsSelected = true;
                retrieveFunnyismUserUploadedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
            }
        });

        // Tapping the upvotes count does the same for upvoted items; the flag is set before the
        // call so captions and later load-mores follow the new tab.
        upvotesContentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                contentUploadsSelected = false;
                retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
            }
        });

        // Both counters open a list screen under FOLLOWERS_REQUEST, so returning from either with
        // RESULT_OK refreshes the upvoted thumbnails.
        userFollowingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UserProfileActivity.this, FollowersListActivity.class);

                intent.putExtra(EXTRA_MESSAGE, profileUserName);

                startActivityForResult(intent, FOLLOWERS_REQUEST);
            }
        });

        userFollowedLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UserProfileActivity.this, FollowedListActivity.class);

                intent.putExtra(EXTRA_MESSAGE, profileUserName);

                startActivityForResult(intent, FOLLOWERS_REQUEST);
            }
        });

        // The logged-on name and avatar URL both default to the empty string, which the rest of
        // the code reads as a guest viewer.
        sharedPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        loggedOnUser = sharedPrefs.getString("name", "");
        loggedOnUserAvatarUrl = sharedPrefs.getString("userAvatarUrl", "");

        // Indeterminate, non-cancelable spinner whose message each task sets; it closes only
        // through dismissProgressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Separate spinner for the referral link request with its message fixed here;
        // dismissProgressDialog closes it together with the main one.
        referFriendsProgressDialog = new ProgressDialog(this);
        referFriendsProgressDialog.setMessage(getString(R.string.dialog_obtaining_user_referral_code));
        referFriendsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        referFriendsProgressDialog.setIndeterminate(true);
        referFriendsProgressDialog.setCancelable(false);

        // On the viewer's own profile no follow check is needed, so stats and upvoted thumbnails
        // load at once; upvotes are the default tab because contentUploadsSelected is false.
        if (profileUserName.equals(loggedOnUser)) {
        	
        	this.retrieveFunnyismUserData(getString(R.string.externalappid), profileUserName);
            this.retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
            
        } else {

            // Names that differ only in spacing or case count as the same user, e.g. "Pic Fan" and
            // "picfan" both become "picfan". For anyone else the follow status is queried first,
            // and its reply starts the stats and thumbnail loads.
            if (profileUserName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {
                this.retrieveFunnyismUserData(getString(R.string.externalappid), profileUserName);
                this.retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
            } else {
                this.queryFollowingUser(getString(R.string.externalappid), profileUserName);
            }
        }
    }

    /**
     * Forwards drawer row clicks to selectItem, which treats row 0 as the header.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }


    /**
     * Fills mDrawerItems with seven entries in display order; setupNavigationDrawer hands this
     * list to its adapter, so this must run before it.
     */
    private void prepareNavigationDrawerItems() {

        mDrawerItems = new ArrayList<>();
        mDrawerItems.add(new DrawerItem(R.drawable.pics, R.string.drawer_followed, 30));

        mDrawerItems.add(new DrawerItem(R.drawable.activity, R.string.drawer_activity, 31));
        mDrawerItems.add(new DrawerItem(R.drawable.user, R.string.drawer_user, 32));

        mDrawerItems.add(new DrawerItem(R.drawable.upload, R.string.drawer_upload, 33));

        mDrawerItems.add(new DrawerItem(R.drawable.ic_6_social_person, R.string.drawer_referfriends, 35));

        mDrawerItems.add(new DrawerItem(R.drawable.moreapps, R.string.drawer_moreapps, 36));

        mDrawerItems.add(new DrawerItem(R.drawable.ic_action_settings, R.string.drawer_settings, 37));
    }

    /**
     * Back goes straight to finish so the result set there is delivered.
     */
    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * Back, the up arrow and the dialog Close buttons all end here, so the caller gets RESULT_OK
     * every time, with log-off extras only when settings asked for them.
     */
    @Override
    public void finish() {

        setResult(RESULT_OK, this.userProfileResultData);

        super.finish();
    }

    /**
     * Handles a drawer row click by matching the row's title string against each drawer title
     * resource; position counts the header row, so row 0 does nothing.
     */
    private void selectItem(int position) {

        if (position == 0) {

            return;
        }

        // the list header occupies position 0
        final int realPosition = position - 1;

        String selecteditem = sideMenuChoices[realPosition];
        mDrawerList.setItemChecked(position, true);

        // This check stands alone rather than in the else-if chain below, so after starting
        // MainActivity the checks below still run against the same title.
        if (selecteditem.equals(getString(R.string.drawer_followed))) {

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        if (selecteditem.equals(getString(R.string.drawer_user))) {

            // A guest has no profile to open, so this row then does nothing at all.
            if (loggedOnUser == null || loggedOnUser.isEmpty()) {
                return;
            }

            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
            startActivity(intent);

        } else if (selecteditem.equals(getString(R.string.drawer_activity))) {

            // Activity history, upload and refer friends all need a logged-on user; a guest gets
            // the login prompt, whose result arrives under request code 1001.
            if (loggedOnUser == null || loggedOnUser.isEmpty()) {

                this.showLoginAlertDialog();

            } else {

                Intent intent = new Intent(getApplicationContext(), NewsHistoryActivity.class);
                intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                startActivity(intent);
            }

        } else if (selecteditem.equals(getString(R.string.drawer_upload))) {

            if (loggedOnUser == null || loggedOnUser.isEmpty()) {

                this.showLoginAlertDialog();

            } else {

                Intent intent = new Intent(getApplicationContext(), UploadActivity.class);
                intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                startActivity(intent);
            }

        } else if (selecteditem.equals(getString(R.string.drawer_referfriends))) {

            if (loggedOnUser == null || loggedOnUser.isEmpty()) {

                this.showLoginAlertDialog();

            } else {

                Toast.makeText(getApplicationContext(), getString(R.string.dialog_obtaining_user_referral_code), Toast.LENGTH_LONG).show();

                // Fetches the viewer's referral link in the background, then offers it through the
                // system share chooser.
                new AsyncTask<String, String, String>() {

                    private int httpResultCode;

                    @Override
                    protected void onPreExecute() {

                        referFriendsProgressDialog.show();
                    }

                    @Override
                    protected String doInBackground(String... params) {

                        // The URL is a string resource formatted with the external app id; session
                        // cookies from the shared cookie manager are sent as one header, joined
                        // with semicolons.
                        String url = getString(R.string.referral_get_link_webcall, getString(R.string.externalappid));
                        StringBuilder sb = new StringBuilder();

                        try {

                            URL requestUrl = new URL(url);

                            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                            conn.setRequestMethod("GET");

                            conn.setInstanceFollowRedirects(true);

                            if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {

                                //add cookie manually
                                conn.setRequestProperty("Cookie", TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                            }

                            // Lines are joined without separators; a JSON reply stays parseable
                            // because line breaks between JSON tokens carry no meaning.
                            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

                            String output;

                            while ((output = br.readLine()) != null) {

                                sb.append(output);
                            }

                            br.close();

                        } catch (IOException ex) {

                            ex.printStackTrace();
                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                        return sb.toString();
                    }

                    @Override
                    protected void onPostExecute(String output) {

                        // No connection, or a failed request (its body is empty, not JSON), shows
                        // the connection dialog. httpResultCode is never assigned in this task.
                        if (!Utils.checkInternetConnection(UserProfileActivity.this) || !Utils.isJSONValid(output)) {

                            dismissProgressDialog();

                            Utils.showInternetConnectionDialog(UserProfileActivity.this);

                        } else {

                            GsonBuilder gsonb = new GsonBuilder();
                            gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                            Gson gson = gsonb.create();

                            // Only ReferralLink from the parsed model is used, placed into the
                            // text of a plain-text ACTION_SEND intent.
                            GetReferralCodeResponseModel referralCodeBlock = gson.fromJson(output, GetReferralCodeResponseModel.class);

                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            // This flag drops the share target's activity from this task when the
                            // task is later reset from the launcher.
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Download Funny Pics");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("Join me in viewing funny pics everyday! Here's the link: %s", referralCodeBlock.ReferralLink));
                            dismissProgressDialog();

                            startActivity(Intent.createChooser(sharingIntent, "Share link!"));
                        }
                    }
                }.execute();
            }

        } else if (selecteditem.equals(getString(R.string.drawer_moreapps))) {

            Intent intent = new Intent(getApplicationContext(), MoreAppsActivity.class);
            startActivity(intent);

        } else if (selecteditem.equals(getString(R.string.drawer_settings))) {

            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (selecteditem.equals(getString(R.string.drawer_upgradetopro))) {

            // Uses the Play in-app billing version 3 service held in MainActivity.mService to look
            // up the "pro" product; a RESPONSE_CODE of 0 means the query succeeded.
            try {

                // populate list of in-app products
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("pro");

                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuList);

                // getSkuDetails takes the API version 3, this package name, the "inapp" type and
                // the product ids passed under ITEM_ID_LIST.
                Bundle skuDetails = MainActivity.mService.getSkuDetails(3, getPackageName(), "inapp", query);
                int response = skuDetails.getInt("RESPONSE_CODE");

                if (response == 0) {

                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");
                    String sku, price;

                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        // Each DETAILS_LIST entry is a JSON string; its productId is the sku
                        // handed to getBuyIntent.
                        sku = object.getString("productId");
                        price = object.getString("price");

                        // The BUY_INTENT PendingIntent starts the purchase flow, launched with
                        // request code 1003 and no extra flags; the empty last argument is the
                        // developer payload.
                        Bundle buyIntentBundle = MainActivity.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1003, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    }
                }

            } catch (RemoteException eRemote) {

            } catch (JSONException eJson) {

            } catch (IntentSender.SendIntentException eIntent) {

            }
        }

        // The row is marked and the drawer closed after every row, including rows whose action
        // only showed a dialog.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Sets up the menu and follow button by relation to the viewer: the own profile, by exact or
     * spacing and case match, shows settings and hides the follow button and more options; another
     * profile hides settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);

        if (profileUserName.equals(loggedOnUser)) {

            menu.findItem(R.id.action_settings).setVisible(true);
            followActionButton.setVisibility(View.INVISIBLE);

            menu.findItem(R.id.action_more_options).setVisible(false);

        } else {

            if (profileUserName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                menu.findItem(R.id.action_settings).setVisible(true);
                followActionButton.setVisibility(View.INVISIBLE);

                menu.findItem(R.id.action_more_options).setVisible(false);

            } else {

                menu.findItem(R.id.action_settings).setVisible(false);

                // userActionOptions is assigned only here, for another user's profile;
                // onActivityResult later uses it to show the item after a login.
                userActionOptions = menu.findItem(R.id.action_more_options);

                // A logged-on viewer sees more options and gets the follow button's listener from
                // queryFollowingUser's reply; a guest gets no more options and a follow button
                // that opens the login prompt.
                if (!loggedOnUser.equals("")) {

                    userActionOptions.setVisible(true);

                } else {

                    userActionOptions.setVisible(false);

                    followActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showLoginAlertDialog();
                        }
                    });
                }
            }
        }

        return true;
    }

    /**
     * Settings opens under USER_PROFILE_SETTINGS_REQUEST so a log-off or change is handled in
     * onActivityResult; more options opens UserProfileActionActivity without expecting a result;
     * the home arrow acts like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {

            Intent intent = new Intent(getApplicationContext(), UserProfileSettingsActivity.class);
            startActivityForResult(intent, USER_PROFILE_SETTINGS_REQUEST);

            return true;
        }

        if (id == R.id.action_more_options) {

            Intent intent = new Intent(getApplicationContext(), UserProfileActionActivity.class);
            // The literal key "EXTRA_MESSAGE" equals the EXTRA_MESSAGE constant.
            intent.putExtra("EXTRA_MESSAGE", profileUserName);

            startActivity(intent);

            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the drawer header and list; it reads mDrawerList and mDrawerItems, so the list view
     * and prepareNavigationDrawerItems must both be in place before this call.
     */
    private void setupNavigationDrawer() {

        navigationalHeaderView = getLayoutInflater().inflate(R.layout.header_navigation_drawer_1, mDrawerList, false);

        ImageView imageView = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView userName = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        // A missing name or avatar counts as a guest: the header shows the guest avatar and a
        // login caption whose tap opens LoginActivity under request code 1001.
        if (loggedOnUser.isEmpty() || loggedOnUserAvatarUrl.isEmpty()) {

            ImageUtil.displayRoundImage(imageView, getString(R.string.guest_avatar), null);
            userName.setText(getString(R.string.drawer_click_to_login));

            userName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(UserProfileActivity.this, LoginActivity.class);

                    startActivityForResult(intent, 1001);
                }
            });

        } else {

            // A logged-on viewer's caption opens that viewer's own profile under request code
            // 1002.
            userName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(UserProfileActivity.this, UserProfileActivity.class);
                    intent.putExtra(UserProfileActivity.EXTRA_MESSAGE, loggedOnUser);

                    startActivityForResult(intent, 1002);
                }
            });

            ImageUtil.displayRoundImage(imageView, loggedOnUserAvatarUrl, null);
            userName.setText(loggedOnUser);
        }

        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, mDrawerItems, true, getString(R.string.drawer_followed));

        // The header goes in before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set; it becomes the row 0 that selectItem skips.
        mDrawerList.addHeaderView(navigationalHeaderView);
        mDrawerList.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the drawer header for a newly logged-on user without rebuilding the list;
     * navigationalHeaderView must already exist from setupNavigationDrawer.
     */
    public void refreshNavigationalHeaderViewWithUser(final String username, final String userAvatarUrl) {

        ImageView imageView = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView userName = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        userName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UserProfileActivity.this, UserProfileActivity.class);
                intent.putExtra(UserProfileActivity.EXTRA_MESSAGE, username);

                startActivityForResult(intent, 1002);
            }
        });

        ImageUtil.displayRoundImage(imageView, userAvatarUrl, null);
        userName.setText(username);
    }

    /**
     * Shared login prompt: Login starts LoginActivity under request code 1001, whose result stores
     * the new name and queries the follow status again; Cancel only closes the prompt.
     */
    public void showLoginAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
        builder.setMessage(getString(R.string.dialog_message_must_login));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getString(R.string.btn_login),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                });

        builder.setNegativeButton(
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles results from settings, login and the follower lists; any other request code falls
     * through with no effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == USER_PROFILE_SETTINGS_REQUEST) {

            if (resultCode == RESULT_OK) {

                // Settings must return settingType on RESULT_OK; a null value would throw at the
                // equals call.
                final String result = data.getStringExtra("settingType");
                final String selectedItem = data.getStringExtra("searchType");

                // A log-off is passed to the caller through the result intent and closes this
                // profile; any other settings change reloads the stats.
                if (result.equals("logOff")) {

                    this.userProfileResultData.putExtra("settingType", "logOff");
                    this.userProfileResultData.putExtra("loggedOff", true);

                    finish();
                    return;
                }

                retrieveFunnyismUserData(getString(R.string.externalappid), profileUserName);
            }

        } else if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                boolean loginSuccess = data.getBooleanExtra("loginSuccess", false);

                if (loginSuccess) {

                    // After a login the more options item is shown if this is another user's
                    // profile, and the follow status is queried again, which also reloads stats
                    // and thumbnails.
                    loggedOnUser = data.getStringExtra("loginName");

                    if (!loggedOnUser.equals(profileUserName)) {

                        userActionOptions.setVisible(true);
                    }

                    queryFollowingUser(getString(R.string.externalappid), profileUserName);
                }
            }
        } else if (requestCode == FOLLOWERS_REQUEST) {

            if (resultCode == RESULT_OK) {

                // Returning from a follower list resets to the upvotes tab and reloads from item
                // 0.
                contentUploadsSelected = false;
                retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));

            }
        }
    }

    /**
     * Closes whichever spinners are showing; the isShowing checks make it harmless to call after a
     * dialog was already closed or never shown.
     */
    private void dismissProgressDialog() {

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.referFriendsProgressDialog != null && this.referFriendsProgressDialog.isShowing()) {
            this.referFriendsProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps a spinner window from outliving the activity when it is destroyed
        // during a request.
        this.dismissProgressDialog();

        super.onDestroy();
    }

    /**
     * Builds pager pages for items start through start + numOfItems - 1, one fragment per 16
     * items, each given the profile name, the grid size, its first item index and a caption.
     * Example: start 0 with 40 items gives pages at 0, 16 and 32, three fragments; 0 items give
     * none.
     */
    public List<Fragment> getImageFragments(int start, int numOfItems) {

        List<Fragment> fList = new ArrayList<Fragment>();

        String actionText = "";

        // A viewer who follows this user gets the follower variant of the uploads or upvotes
        // caption; otherwise the plain caption is used whether or not the profile is the viewer's
        // own.
        if(contentUploadsSelected)
        {
            if (isAlreadyFollowing) {

                actionText = getString(R.string.user_profile_thumbnail_type_uploads_follower);

            } else {

                if (profileUserName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                    actionText = getString(R.string.user_profile_thumbnail_type_uploads);

                } else {

                    actionText = getString(R.string.user_profile_thumbnail_type_uploads);
                }
            }
        }
        else
        {
            if (isAlreadyFollowing) {

                actionText = getString(R.string.user_profile_thumbnail_type_upvotes_follower);

            } else {

                if (profileUserName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                    actionText = getString(R.string.user_profile_thumbnail_type_upvotes);

                } else {

                    actionText = getString(R.string.user_profile_thumbnail_type_upvotes);
                }
            }
        }

        // one fragment per grid page of dimension x dimension thumbnails
        for (int index = start; index < start + numOfItems; index = index + this.thumbnailHeightWidthDimension * this.thumbnailHeightWidthDimension) {

            fList.add(UserProfileImageThumbnailsFragment.newInstance(profileUserName, Integer.toString(this.thumbnailHeightWidthDimension), Integer.toString(this.thumbnailHeightWidthDimension), Integer.toString(index), actionText));
        }

        return fList;
    }

    /**
     * Asks the server whether the viewer follows userName by POSTing a JSON body built from
     * GetFollowingUsersRequestModel, with 30 second connect and read timeouts and the session
     * cookies. The reply sets isAlreadyFollowing and the follow button, then starts the stats and
     * upvote loads so their endpoint choice sees the answer.
     */
    public void queryFollowingUser(final String externalAppId, final String userName) {

        new AsyncTask<String, String, String>() {

            private int httpResultCode;
            private boolean isRedirected;

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected String doInBackground(String... params) {

                StringBuilder sb = new StringBuilder();

                GetFollowingUsersRequestModel recordObject = new GetFollowingUsersRequestModel();
                recordObject.userName = userName;
                recordObject.appId = externalAppId;

                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                Gson gson = gsonb.create();
                String jsonString = gson.toJson(recordObject);

                try {

                    URL requestUrl = new URL(getString(R.string.is_following_user));

                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                    conn.setInstanceFollowRedirects(true);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Host", "photoshare.example");

                    if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {

                        //add cookie manually
                        conn.setRequestProperty("Cookie", TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                    }

                    conn.connect();

                    // send the json as post body
                    OutputStreamWriter out = new OutputStreamWriter(
                            conn.getOutputStream());
                    out.write(jsonString);
                    // Closing the writer finishes the request body before getResponseCode waits
                    // for the reply.
                    out.close();

                    // The body is read only on HTTP 200; any other status leaves sb empty and
                    // keeps the code for onPostExecute.
                    httpResultCode = conn.getResponseCode();

                    if (httpResultCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                        String line = null;

                        // Redirects are followed automatically, so a final URL differing from the
                        // requested one is what marks a redirect.
                        if (!conn.getURL().toString().equals(getString(R.string.is_following_user))) {

                            this.isRedirected = true;
                        }

                        while ((line = br.readLine()) != null) {

                            sb.append(line + "\n");
                        }

                        br.close();

                        System.out.println("" + sb.toString());
                    } else {

                        System.out.println(conn.getResponseMessage());
                    }

                } catch (IOException ex) {

                    ex.printStackTrace();

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

                return sb.toString();
            }

            @Override
            protected void onPostExecute(String output) {

                // Expects an object with a "following" object holding a boolean "result"; a
                // missing result leaves the button as it was, and any parse error is caught and
                // ignored.
                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    try {

                        JsonParser parser = new JsonParser();

                        JsonObject rootObj = parser.parse(output).getAsJsonObject();

                        JsonObject followingObj = rootObj.getAsJsonObject("following");

                        JsonElement isFollowingEl = followingObj.get("result");

                        if (isFollowingEl != null) {

                            isAlreadyFollowing = isFollowingEl.getAsBoolean();

                            // Following: the button reads unfollow in white on the unfollow border
                            // and a tap sends an unfollow. Not following: the follow look in
                            // black, and a tap sends a follow.
                            if (isAlreadyFollowing) {

                                followActionButton.setText(getString(R.string.user_profile_page_unfollow_button));

                                followActionButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

                                followActionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.unfollowbuttonborder));

                                followActionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        new FunnyismFollowUserRequestTask().execute(profileUserName, false);
                                    }
                                });

                            } else {

                                followActionButton.setText(getString(R.string.user_profile_page_follow_button));

                                followActionButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));

                                followActionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.followbuttonborder));

                                followActionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        new FunnyismFollowUserRequestTask().execute(profileUserName, true);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {

                    }

                } else if (this.httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                    // HTTP 401 Unauthorized turns the follow button into a login prompt.
                    followActionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            showLoginAlertDialog();
                        }
                    });
                }

                // Runs after every reply, including failures, so the stats and upvotes load even
                // when the follow check fails; when it succeeded isAlreadyFollowing already holds
                // the answer.
                retrieveFunnyismUserData(getString(R.string.externalappid), profileUserName);
                retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", true, 0, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
            }
        }.execute();
    }

    public void actionFollowingUser(final String externalAppId, final String userName) {

        FunnyismFollowUserRequestTask task = new FunnyismFollowUserRequestTask();
    }

    /**
     * Loads one batch of the user's uploads: highlights the uploads counter in yellow and the
     * upvotes counter in white, builds a request with the profile thumbnail size, sort order, skip
     * = start and count = numOfItems, and POSTs it. refresh true rebuilds the pager; false appends
     * pages.
     */
    public void retrieveFunnyismUserUploadedContentThumbnails(String externalAppId,
                                                              String userName, String sortType, boolean refresh, int start, int numOfItems) {

        try {

            contentDetailList = new ArrayList<CuratedContentDetailsReponseModel>();

            userUploadsTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.funnyism_yellow_color));
            userUploadsLabelTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.funnyism_yellow_color));

            userUpVotesTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.white));
            userUpVotesLabelTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.white));

            GetCuratedContentDetailsListByUsernameFromContentTableRequestModel recordObject = new GetCuratedContentDetailsListByUsernameFromContentTableRequestModel();
            recordObject.UserName = userName;
            recordObject.ExternalAppID = externalAppId;
            recordObject.thumbnailWidth = this.getResources().getInteger(R.integer.profileThumbnailWidth);
            recordObject.thumbnailHeight = this.getResources().getInteger(R.integer.profileThumbnailHeight);
            recordObject.sortOrder = sortType;
            recordObject.skip = start;
            recordObject.count = numOfItems;

            // Crashlytics keys record the paging arguments and an upvote flag of false, so a crash
            // while parsing can be matched to the request that caused it.
            Crashlytics.setInt(getString(R.string.CrashlyticsProfileThumbnailStart), start);
            Crashlytics.setInt(getString(R.string.CrashlyticsProfileThumbnailCount), numOfItems);
            Crashlytics.setBool(getString(R.string.CrashlyticsProfileThumbnailRefresh), refresh);
            Crashlytics.setBool(getString(R.string.CrashlyticsProfileThumbnailUpvoteType), false);

            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonb.create();
            String jsonString = gson.toJson(recordObject);

            FunnyismLoadThumbnailsPostRequestTask task = new FunnyismLoadThumbnailsPostRequestTask();

            // The own profile, by exact or spacing and case match, or a followed user uses the
            // follower uploads endpoint; anyone else uses the public one.
            if (userName.equals(loggedOnUser) || isAlreadyFollowing) {

                task.execute(getString(R.string.getthumbs_followers_by_user_uploads_webcall), jsonString, refresh);

            } else {

                if (userName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                    task.execute(getString(R.string.getthumbs_followers_by_user_uploads_webcall), jsonString, refresh);

                } else {

                    task.execute(getString(R.string.getthumbs_by_user_uploads_webcall), jsonString, refresh);
                }
            }

        } catch (Exception ex) {

            // Any exception while building the request is logged and nothing is sent.
            Log.e("app", "exception", ex);
        }
    }


    /**
     * Same as the uploads method but for upvoted items, with the highlight colors swapped and the
     * Crashlytics upvote flag set to true.
     */
    public void retrieveFunnyismUserUpvotedContentThumbnails(final String externalAppId,
                                                             final String userName, final String sortType, final boolean refresh, final int start, final int numOfItems) {

        try {

            contentDetailList = new ArrayList<CuratedContentDetailsReponseModel>();

            userUploadsTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.white));
            userUploadsLabelTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.white));

            userUpVotesTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.funnyism_yellow_color));
            userUpVotesLabelTextView.setTextColor(ContextCompat.getColor(UserProfileActivity.this, R.color.funnyism_yellow_color));

            GetCuratedContentDetailsListByUserLikesFromContentTableRequestModel recordObject = new GetCuratedContentDetailsListByUserLikesFromContentTableRequestModel();
            recordObject.UserName = userName;
            recordObject.ExternalAppID = externalAppId;
            recordObject.thumbnailWidth = this.getResources().getInteger(R.integer.profileThumbnailWidth);
            recordObject.thumbnailHeight = this.getResources().getInteger(R.integer.profileThumbnailHeight);
            recordObject.sortOrder = sortType;
            recordObject.skip = start;
            recordObject.count = numOfItems;

            Crashlytics.setInt(getString(R.string.CrashlyticsProfileThumbnailStart), start);
            Crashlytics.setInt(getString(R.string.CrashlyticsProfileThumbnailCount), numOfItems);
            Crashlytics.setBool(getString(R.string.CrashlyticsProfileThumbnailRefresh), refresh);
            Crashlytics.setBool(getString(R.string.CrashlyticsProfileThumbnailUpvoteType), true);

            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonb.create();
            String jsonString = gson.toJson(recordObject);

            FunnyismLoadThumbnailsPostRequestTask task = new FunnyismLoadThumbnailsPostRequestTask();

            if (userName.equals(loggedOnUser) || isAlreadyFollowing) {

                // For the viewer's exact own name, with the upvote profile preference stored as
                // the string "true", the recent-order upvotes endpoint is used. UpvoteByTimeDialog
                // is shown on every such load, load-mores included, unless showUpvotesByTimeDialog
                // in userInfo is false.
                if (sharedPrefs.getString(getApplicationContext().getString(R.string.PREF_KEY_UPVOTE_PROFILE_VIEW), "false").equals("true") && userName.equals(loggedOnUser)) {

                    boolean showUpvotesByTimeDialog = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("showUpvotesByTimeDialog", true);

                    if (showUpvotesByTimeDialog) {

                        UpvoteByTimeDialog dialog = new UpvoteByTimeDialog(this);

                        dialog.show();
                    }

                    task.execute(getString(R.string.getthumbs_followers_by_user_recent_order_upvotes_webcall), jsonString, refresh);

                } else {

                    task.execute(getString(R.string.getthumbs_followers_by_user_upvotes_webcall), jsonString, refresh);
                }

            } else {

                // A spacing or case match of the own name takes the plain follower upvotes
                // endpoint, since the preference check above needs an exact match.
                if (userName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                    task.execute(getString(R.string.getthumbs_followers_by_user_upvotes_webcall), jsonString, refresh);

                } else {

                    task.execute(getString(R.string.getthumbs_by_user_upvotes_webcall), jsonString, refresh);
                }
            }

        } catch (Exception ex) {

            Log.e("app", "exception", ex);
        }
    }

    /**
     * Starts FunnyismUserInfoRequestTask with the follower stats URL for the own profile or a
     * followed user and the public stats URL otherwise. The name is URL-encoded as UTF-8 before
     * formatting, e.g. "pic fan" becomes "pic+fan".
     */
    public void retrieveFunnyismUserData(String externalAppId, String userName) {

        try {

            FunnyismUserInfoRequestTask task = new FunnyismUserInfoRequestTask();

            if (userName.equals(loggedOnUser) || isAlreadyFollowing) {

                task.execute(getString(R.string.user_follower_stats_base_url, URLEncoder.encode(userName, "UTF-8"), externalAppId));

            } else {

                if (userName.replaceAll("\\s+", "").toLowerCase().equals(loggedOnUser.replaceAll("\\s+", "").toLowerCase())) {

                    task.execute(getString(R.string.user_follower_stats_base_url, URLEncoder.encode(userName, "UTF-8"), externalAppId));

                } else {

                    task.execute(getString(R.string.user_stats_base_url, URLEncoder.encode(userName, "UTF-8"), externalAppId));
                }
            }

        } catch (Exception ex) {

            Log.e("app", "exception", ex);
        }
    }

    /**
     * GETs a stats URL and fills the header counts, avatar and badges on success; a redirected or
     * non-JSON reply offers a retry, and any other status shows an error dialog that closes the
     * activity.
     */
    private class FunnyismUserInfoRequestTask extends AsyncTask<String, String, String> {

        private int httpResultCode;
        private boolean isRedirected;
        private String requestUrl;

        /**
         * Shows the spinner with the profile-loading message unless a spinner is already up, in
         * which case the running request's message stays.
         */
        @Override
        protected void onPreExecute() {

            this.isRedirected = false;

            String progressStatusText = getString(R.string.user_profile_progress_dialog);

            if (progressDialog != null && !progressDialog.isShowing()) {

                progressDialog.setMessage(progressStatusText);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            // Saved for the retry button, which must start a new task with the same URL because an
            // AsyncTask instance runs only once.
            this.requestUrl = args[0];

            StringBuilder sb = new StringBuilder();

            try {

                URL url = new URL(args[0]);

                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

                // Redirects are followed automatically, so a redirect is only detected by
                // comparing URLs below.
                httpConnection.setInstanceFollowRedirects(true);

                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("Host", "photoshare.example");

                // getResponseCode sends the request; the body is read only on 200, and a thrown
                // exception leaves the code at 0.
                this.httpResultCode = httpConnection.getResponseCode();

                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

                    String line = null;

                    if (!httpConnection.getURL().toString().equals(args[0])) {

                        this.isRedirected = true;
                    }

                    while ((line = br.readLine()) != null) {

                        sb.append(line);
                    }

                    br.close();
                }

            } catch (IOException ex) {

                ex.printStackTrace();

            } catch (Exception ex) {

                ex.printStackTrace();
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String jsonString) {

            // && binds tighter than ||, so this reads isRedirected || (body non-empty && not JSON
            // && status 200). A 200 carrying an HTML page gets the retry dialog; a 404 leaves the
            // body empty and reaches the error dialog below.
            if (this.isRedirected || (!jsonString.equals("") && !Utils.isJSONValid(jsonString)) && this.httpResultCode == HttpURLConnection.HTTP_OK) {

                AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                // Retry starts a fresh task with the saved URL, which shows the
                                // spinner again in its onPreExecute.
                                new FunnyismUserInfoRequestTask().execute(requestUrl);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            } else {

                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                    Gson gson = gsonb.create();

                    // Gson maps the reply onto UserStatsResponseModel, with dates read by
                    // GsonUTCDateAdapter; each count is shown with %d.
                    UserStatsResponseModel userStatsResponse = gson.fromJson(jsonString, UserStatsResponseModel.class);

                    userNameTextView.setText(userStatsResponse.user.username);
                    // Picasso loads the avatar and fit() scales it to the ImageView's measured
                    // size.
                    Picasso.get().load(userStatsResponse.user.userAvatarUrl).fit().into(userAvatarIconView);
                    userUploadsTextView.setText(String.format("%d", userStatsResponse.user.contentUploadCount));
                    userUpVotesTextView.setText(String.format("%d", userStatsResponse.user.contentUpvoteCount));
                    userParticipationScoreTextView.setText(String.format("%d", userStatsResponse.user.userRating));
                    userFollowingCounterTextView.setText(String.format("%d", userStatsResponse.user.numberOfUsersBeingFollowedBy));
                    userFollowedByCountTextView.setText(String.format("%d", userStatsResponse.user.numberOfUsersIsFollowing));

                    // Only keys 0 to 4 map to a badge image, and any other key is skipped.
                    badgeLayout.removeAllViews();
                    // Clearing badgeLayout first keeps badges from piling up when stats reload
                    // after a settings change. Only stats with a non-zero Value get a badge,
                    // inflated unattached so each case adds it itself.
                    for (UserStatsResponseModel.LeaderboardStatsModel lsm : userStatsResponse.user.userLeaderboardStats) {

                        if (lsm.Value != 0) {

                            ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.leaderboardbadgeimageview, badgeLayout, false);

                            switch (lsm.Key) {

                                case UserStats.LeaderboardStat.OVERALL_KEY:

                                    Picasso.get().load(R.drawable.badge_overall).fit().into(iv);

                                    badgeLayout.addView(iv);
                                    break;
                                case UserStats.LeaderboardStat.VOTER_KEY:

                                    Picasso.get().load(R.drawable.badge_voter).fit().into(iv);

                                    badgeLayout.addView(iv);
                                    break;
                                case UserStats.LeaderboardStat.COMMENTER_KEY:

                                    Picasso.get().load(R.drawable.badge_commenter).fit().into(iv);

                                    badgeLayout.addView(iv);
                                    break;
                                case UserStats.LeaderboardStat.UPLOADER_KEY:

                                    Picasso.get().load(R.drawable.badge_uploader).fit().into(iv);

                                    badgeLayout.addView(iv);
                                    break;
                                case UserStats.LeaderboardStat.REFERRER_KEY:

                                    Picasso.get().load(R.drawable.badge_referrer).fit().into(iv);

                                    badgeLayout.addView(iv);
                                    break;
                                default:

                                    break;
                            }
                        }
                    }

                } else {

                    // Any non-200 status, including 0 from an exception, shows the profile error
                    // dialog, and OK closes the activity.
                    new AlertDialog.Builder(UserProfileActivity.this)
                            .setMessage(getString(R.string.user_profile_user_does_not_dialog))
                            .setTitle(getString(R.string.error_loading_profile_title))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                            finish();
                                        }
                                    }).create().show();
                }
            }

            // Runs after every branch, including the retry dialog; a retry's onPreExecute brings
            // the spinner back.
            dismissProgressDialog();
        }
    }

    /**
     * POSTs a follow or unfollow for a user; execute takes the user name and a Boolean, true for
     * the follow URL and false for the unfollow URL. On success the button switches to the
     * opposite action.
     */
    private class FunnyismFollowUserRequestTask extends AsyncTask<Object, String, String> {

        private Object targetUserName;
        private Object followRequested;
        private boolean isRedirected;
        private int httpResultCode;

        /**
         * This task sets no spinner message, so the spinner keeps whichever message was set last.
         */
        @Override
        protected void onPreExecute() {

            this.isRedirected = false;

            if (progressDialog != null && !progressDialog.isShowing()) {

                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            // The arguments are kept so the retry button can resend exactly the same request.
            targetUserName = params[0];
            followRequested = params[1];

            StringBuilder sb = new StringBuilder();

            StringBuilder recordStringBuilder = new StringBuilder();

            GetFollowingUsersRequestModel recordObject = new GetFollowingUsersRequestModel();
            recordObject.userName = (String) targetUserName;
            recordObject.appId = getString(R.string.externalappid);

            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
            Gson gson = gsonb.create();
            String jsonString = gson.toJson(recordObject);

            try {

                URL requestUrl;

                // The cast unboxes the Boolean passed to execute to choose between the follow and
                // unfollow URL resources.
                if ((boolean) followRequested) {

                    requestUrl = new URL(getString(R.string.follow_user));

                } else {

                    requestUrl = new URL(getString(R.string.unfollow_user));
                }

                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                conn.setInstanceFollowRedirects(true);

                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");

                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {

                    //add cookie manually
                    conn.setRequestProperty("Cookie", TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                conn.setRequestProperty("Host", "photoshare.example");

                conn.connect();

                // send the json as post body
                OutputStreamWriter out = new OutputStreamWriter(
                        conn.getOutputStream());
                out.write(jsonString);
                out.close();

                // Success returns the body at once; any other status or exception falls through
                // and returns the empty sb.
                this.httpResultCode = conn.getResponseCode();

                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line = null;

                    while ((line = br.readLine()) != null) {

                        recordStringBuilder.append(line + "\n");
                    }

                    br.close();

                    return recordStringBuilder.toString();

                } else {

                    System.out.println(conn.getResponseMessage());
                }

            } catch (final SocketTimeoutException ste) {

                // a timeout yields an empty result
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String jsonString) {

            // Only onPreExecute assigns isRedirected in this task, so the retry dialog opens only
            // for a 200 whose body is non-empty and not JSON.
            if (this.isRedirected || (!jsonString.equals("") && !Utils.isJSONValid(jsonString)) && this.httpResultCode == HttpURLConnection.HTTP_OK) {

                AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                // Retry resends the saved user name and follow flag in a new task
                                // instance.
                                new FunnyismFollowUserRequestTask().execute(targetUserName, followRequested);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            } else {

                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                    Gson gson = gsonb.create();

                    // The reply body is not read; a 200 alone flips the button. A follow turns it
                    // into an unfollow button and an unfollow back into a follow button, each with
                    // a listener that sends the opposite request.
                    if ((boolean) followRequested) {

                        followActionButton.setText(getString(R.string.user_profile_page_unfollow_button));
                        followActionButton.setTextColor(Color.WHITE);
                        followActionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.unfollowbuttonborder));

                        followActionButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                new FunnyismFollowUserRequestTask().execute(profileUserName, false);
                            }
                        });

                    } else {

                        followActionButton.setText(getString(R.string.user_profile_page_follow_button));
                        followActionButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        followActionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.followbuttonborder));

                        followActionButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                new FunnyismFollowUserRequestTask().execute(profileUserName, true);
                            }
                        });
                    }

                } else {

                    // A non-200 shows the same profile error dialog as the stats task, and OK
                    // closes this activity.
                    new AlertDialog.Builder(UserProfileActivity.this)
                            .setMessage(getString(R.string.user_profile_user_does_not_dialog))
                            .setTitle(getString(R.string.error_loading_profile_title))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                            finish();
                                        }
                                    }).create().show();
                }
            }

            dismissProgressDialog();
        }
    }

    /**
     * POSTs a thumbnail query, keeps a cache file of every item loaded for the current list, and
     * builds or extends the ViewPager. execute takes the URL, the JSON body and a Boolean refresh
     * flag.
     */
    private class FunnyismLoadThumbnailsPostRequestTask extends AsyncTask<Object, Object, String> {

        private Object requestUrl;
        private Object requestBody;
        private Object refreshArg;
        private boolean refreshPager;
        private int httpResultCode;
        private boolean isRedirected;

        /**
         * Shows the spinner with the image-loading message unless it is already up, and clears
         * isRedirected for this run.
         */
        @Override
        protected void onPreExecute() {

        	String progressStatusText = getString(R.string.main_activity_loading_images_progress_dialog);
        	
            if (progressDialog != null && !progressDialog.isShowing()) {
            	
            	progressDialog.setMessage(progressStatusText);
            	progressDialog.show();
            }

            this.isRedirected = false;

        }

        @Override
        protected String doInBackground(Object... params) {

            // The raw arguments are kept so a retry can resend them unchanged; refreshPager holds
            // the unboxed flag.
            this.requestUrl = params[0];
            this.requestBody = params[1];
            this.refreshPager = (boolean) params[2];
            this.refreshArg = params[2];

            StringBuilder sb = new StringBuilder();

            try {

                URL requestUrl = new URL((String) params[0]);

                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Host", "photoshare.example");
                conn.connect();

                // send the json as post body
                OutputStreamWriter out = new OutputStreamWriter(
                        conn.getOutputStream());
                out.write((String) params[1]);
                out.close();

                this.httpResultCode = conn.getResponseCode();

                if (this.httpResultCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line = null;

                    if (!conn.getURL().toString().equals(params[0])) {

                        this.isRedirected = true;
                    }

                    while ((line = br.readLine()) != null) {

                        sb.append(line + "\n");
                    }

                    br.close();

                    System.out.println("" + sb.toString());
                } else {

                    System.out.println(conn.getResponseMessage());
                }

            } catch (Exception ex) {

            }

            // Any failure, including a 30 second timeout, is swallowed and returns whatever body
            // was collected, usually empty.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String output) {

            // A redirect, a failed request (its body is empty) or a body that is not JSON offers
            // a retry. The spinner is dismissed first so it does not sit behind the retry dialog.
            if (this.isRedirected || !Utils.isJSONValid(output)) {

                dismissProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                new FunnyismLoadThumbnailsPostRequestTask().execute(requestUrl, requestBody, refreshArg);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();

                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {

                // TypeToken carries the generic List type so Gson builds a List of
                // CuratedContentDetailsReponseModel rather than raw maps.
                final Type contentDetailType = new TypeToken<List<CuratedContentDetailsReponseModel>>() {
                }.getType();
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                Gson gson = gsonb.create();

                List<CuratedContentDetailsReponseModel> tempContentDetailList;

                int startIndex = 0;
                int numOfItemsRetrieved = 0;

                // A non-empty body is stored in Crashlytics before parsing so a Gson failure
                // report carries it; a body longer than 300 characters is cut to its first 299,
                // e.g. 1,000 characters log 299.
                if (!output.equals("") && output != null) {

                    if (output.length() > 300) {

                        Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingUserProfile), output.substring(0, 299));
                    } else {

                        Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingUserProfile), output);
                    }

                    // numOfItemsRetrieved is the parsed list's size; startIndex stays 0 unless the
                    // load-more branch below changes it.
                    tempContentDetailList = gson.fromJson(output, contentDetailType);
                    numOfItemsRetrieved = tempContentDetailList.size();
                } else {

                    if (output == null) {

                        output = "";
                    }

                    tempContentDetailList = new ArrayList<CuratedContentDetailsReponseModel>();

                    // A load-more with an empty body has nothing to add, so it returns here
                    // without touching the cache or the pager.
                    if (!refreshPager) {

                        return;
                    }
                }

                // A refresh makes this response the whole cache, so the next load-more appends to
                // it.
                if (refreshPager) {

                    try {

                        // overwrite the cached content
                        FileOutputStream fos = openFileOutput(getString(R.string.userContentCacheFilename), Context.MODE_PRIVATE);
                        fos.write(output.getBytes());

                        fos.close();

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                } else {

                    try {

                        if (output.equals("")) {

                            tempContentDetailList = new ArrayList<CuratedContentDetailsReponseModel>();

                        } else {

                            String cachedContent = "";

                            // The cache is read back, startIndex becomes the cached count, new
                            // items are appended and the file rewritten. Example: 48 cached plus
                            // 16 new give startIndex 48 and 64 cached items, so getImageFragments
                            // makes one page starting at item 48.
                            FileInputStream fis = openFileInput(getString(R.string.userContentCacheFilename));
                            InputStreamReader isr = new InputStreamReader(fis);

                            BufferedReader bufferedReader = new BufferedReader(isr);
                            StringBuilder sb = new StringBuilder();

                            String line;

                            while ((line = bufferedReader.readLine()) != null) {

                                sb.append(line);
                            }

                            cachedContent = sb.toString();

                            isr.close();

                            List<CuratedContentDetailsReponseModel> cachedContentDetailList = gson.fromJson(cachedContent, contentDetailType);
                            startIndex = cachedContentDetailList.size();

                            // append the newly retrieved items to the cached ones
                            cachedContentDetailList.addAll(tempContentDetailList);

                            output = gson.toJson(cachedContentDetailList, contentDetailType);

                            try {

                                // overwrite the cached content
                                FileOutputStream fos = openFileOutput(getString(R.string.userContentCacheFilename), Context.MODE_PRIVATE);
                                fos.write(output.getBytes());

                                fos.close();

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                        }

                    } catch (IOException ex) {

                    }
                }

                // Pages cover only the new items, beginning at startIndex; on a refresh that means
                // item 0 through the whole response.
                List<Fragment> newFragmentSet = getImageFragments(startIndex, numOfItemsRetrieved);

                if (refreshPager) {

                    // A refresh refills contentDetailList and replaces the adapter with one
                    // holding only these pages; pageAdapterEndIndex becomes its last page, e.g. 3
                    // pages give 2.
                    contentDetailList.addAll(tempContentDetailList);
                    pageAdapter = new UserProfileImageThumbnailsPagerAdapter(getSupportFragmentManager(), newFragmentSet);

                    pageAdapterEndIndex = pageAdapter.getCount() - 1;

                    mViewPager = (ViewPager) findViewById(R.id.userimagesviewpager);
                    // The page listener is attached before the adapter and stays for later
                    // load-mores, which only add fragments to the same adapter.
                    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        int selectedIndex;

                        boolean callHappened;
                        boolean mPageEnd;
                        boolean userScrollChange;
                        int previousState;

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {

                            selectedIndex = position;

                            // reaching the last page loads the next batch of thumbnails
                            if (selectedIndex == pageAdapterEndIndex) {

                                // Setting -1 before requesting stops repeat requests when the last
                                // page is selected again while the batch is loading. The next skip
                                // is pages times 16, e.g. 3 pages ask for items from 48.
                                pageAdapterEndIndex = -1;
                                mPageEnd = false;
                                callHappened = true;

                                String sortTypeString = getString(R.string.sortby_recent);

                                if (contentUploadsSelected) {

                                    retrieveFunnyismUserUploadedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", false, (pageAdapter.getCount()) * thumbnailHeightWidthDimension * thumbnailHeightWidthDimension, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));

                                } else {

                                    retrieveFunnyismUserUpvotedContentThumbnails(getString(R.string.externalappid), profileUserName, "recent", false, (pageAdapter.getCount()) * thumbnailHeightWidthDimension * thumbnailHeightWidthDimension, getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest));
                                }
                            }
                        }

                    });

                    mViewPager.setAdapter(pageAdapter);

                } else {

                    mViewPager.getCurrentItem();

                    // New pages are appended and the end index moves to the new last page; a batch
                    // with no pages sets -1, so this list gets no further load-mores.
                    if (newFragmentSet != null && newFragmentSet.size() != 0) {

                        for (Fragment fragment : newFragmentSet) {

                            pageAdapter.addItem(fragment);
                        }

                        pageAdapter.notifyDataSetChanged();

                        pageAdapterEndIndex = pageAdapter.getCount() - 1;

                    } else {

                        pageAdapterEndIndex = -1;
                    }
                }
            }

            // Closes the spinner after a successful load; the retry path already closed it before
            // opening its dialog.
            dismissProgressDialog();
        }
    }
}
