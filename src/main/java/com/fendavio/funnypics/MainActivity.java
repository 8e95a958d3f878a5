package com.fendavio.funnypics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.FavoritesSectionDialog;
import com.fendavio.funnypics.dialogbox.UncutSectionDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CuratedContentDetailsReponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListByTagFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetReferralCodeResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.models.DrawerItem;
import com.fendavio.funnypics.utils.IabHelper;
import com.fendavio.funnypics.utils.IabResult;
import com.fendavio.funnypics.utils.ImageUtil;
import com.fendavio.funnypics.utils.Inventory;
import com.fendavio.funnypics.utils.Purchase;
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
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codechimp.apprater.AppRater;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final String USER_CREDENTIALS = "userCredentials";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each
     * value must be distinct. UPGRADE_TO_PRO_REQUEST is also given to the billing helper as the
     * purchase flow's request code, and the purchase result comes back under it.
     */
    public final static int SEARCH_TAGCONTENT_REQUEST = 1000;
    public final static int USER_LOGIN_REQUEST = 1001;
    public final static int USER_SETTINGS_REQUEST = 1002;
    public final static int UPGRADE_TO_PRO_REQUEST = 1003;
    public final static int CONTENT_DETAILS_REQUEST = 1004;
    public final static int USER_PROFILE_REQUEST = 1005;
    public final static int USER_UPLOADS_REQUEST = 1006;
    public final static int USER_ACTIVITIES_REQUEST = 1007;

    /**
     * Extra key under which the logged-on user name is sent to the activities opened from the
     * drawer and the header.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * The four instance-state keys hold, in order, the total cached thumbnail count, the selected
     * pager page, the spinner position and the tag label text. onSaveInstanceState writes them and
     * onRestoreInstanceState reads them back.
     */
    public static final String EXTRA_INSTANCE_STATE_MESSAGE = "EXTRA_INSTANCE_STATE_MESSAGE";
    public static final String EXTRA_INSTANCE_STATE_MESSAGE2 = "EXTRA_INSTANCE_STATE_MESSAGE2";
    public static final String EXTRA_INSTANCE_STATE_MESSAGE3 = "EXTRA_INSTANCE_STATE_MESSAGE3";
    public static final String EXTRA_INSTANCE_STATE_MESSAGE4 = "EXTRA_INSTANCE_STATE_MESSAGE4";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String COOKIES_HEADER = "Set-Cookie";

    public static final String CREDENTIALS_LOGON_USERNAME = "logOnUsername";
    public static final String CREDENTIALS_LOGON_PASSWORD = "logOnPassword";
    public static final String CREDENTIALS_LOGON_TYPE = "logOnType";

    private static final String TAG = "MainActivity";

    // Google play Service integration
    private boolean inAppBillingHelperLaunched;

    /**
     * Static, so it is shared by every instance of this activity. Only the mServiceConn callbacks
     * set and clear it, and onDestroy unbinds only while it is non-null.
     */
    public static IInAppBillingService mService;
    /**
     * Turns the raw binder of the billing service into its AIDL interface on connect, and drops it
     * on disconnect so that onDestroy does not unbind a dead connection.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Rebuilt from scratch by prepareNavigationDrawerItems each time it runs; the drawer adapter
     * shows these items in list order.
     */
    private List<DrawerItem> mDrawerItems;
    /**
     * Read as sideMenuChoices[position - 1] in selectItem, because row 0 of the drawer list is the
     * header. The string array must list the entries in the same order as mDrawerItems, or a tap
     * on a row runs another row's action.
     */
    private String[] sideMenuChoices;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private String lastSelectedSortSearch = "";
    /**
     * Empty or "all" (in any letter case) means no tag filter. Any other value is sent as the tag
     * and shown uppercased in the toolbar.
     */
    private String contentSearchTerm = "";
    /**
     * Set by validateUserCookie when the server accepts the cookie, and cleared on logout.
     * setupNavigationDrawer runs in onCreate while both are still empty, so it always starts in
     * its guest branch until validation finishes.
     */
    private String loggedOnUserName = "";
    private String loggedOnUserAvatar = "";

    private SortSpinnerAdapter spinnerAdapter;

    /**
     * Set in onRestoreInstanceState before the spinner selection is restored, so that the spinner
     * callback skips its reload once. The first callback then clears it, because the restore
     * rebuilds the pager itself.
     */
    private boolean isRestoringState = false;
    private int restoringStatePageNumber = 0;

    /**
     * Decides in prepareNavigationDrawerItems whether the upgrade entry is added. The inventory
     * query, the purchase listener or a verified purchase result sets it to true.
     */
    private boolean isInAppPurchased = false;

    // Funnyism Specific Variables
    private ArrayList<String> sortingOptions;
    /**
     * Parallel to sortingOptions by index: the spinner position picks the display label from
     * sortingOptions and the value sent to the server from this list, so both resource arrays need
     * the same length and order.
     */
    private ArrayList<String> sortingWebCallOptions;

    private Spinner mSortSpinner;
    private TextView tagTextMenuItem;
    private ImageView refreshToolbarButton;
    private ImageView searchToolbarButton;

    private ViewPager thumbnailViewPager;
    private ViewPager mViewPager;

    /**
     * Fragments made by the last setThumbnailViewPager call; on an append these are only the new
     * pages.
     */
    private List<ThumbnailImagePageFragment> fragments;
    private ThumbnailViewPagerAdapter pageAdapter;
    /**
     * Index of the last page in pageAdapter, always recomputed as getCount() - 1 after the adapter
     * changes. Reaching this page triggers the next batch load, and onActivityResult uses it to
     * decide whether a returned page already exists.
     */
    private int pageAdapterEndIndex;
    private Toolbar toolbar;
    /**
     * Current pager page, updated by the page-change listener and saved with the instance state.
     */
    private int selectedIndex;
    private Menu menu;
    /**
     * Login flag checked by the drawer actions. validateUserCookie sets it from the server
     * response, and the login and logoff results in onActivityResult change it too.
     */
    private boolean isUserLoggedIn = false;
    private String loggedOnUser = "";
    private View navigationalHeaderView;
    private final String USER_AGENT = "Mozilla/5.0";
    private String httpCookieString = "";
    private String pushSetting = "";
    /**
     * Rows and columns per pager page, so each page holds its square: 2 gives 4 thumbnails per
     * page, and 3 on tablets gives 9. Page numbers and thumbnail offsets are converted with this
     * squared value throughout.
     */
    private int thumbnailWidthHeightDimensions = 2;
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
    private IabHelper mHelper;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * Number of thumbnails in the cache file after the last successful write. It is saved with the
     * instance state, and only a value above 0 makes onRestoreInstanceState rebuild the pager.
     */
    private int totalThumbnailSize = 0;
    /**
     * One progress dialog shared by every load task. It is shown in onPreExecute and closed
     * through dismissProgressDialog.
     */
    private ProgressDialog loadingImagesProgressDialog;
    private boolean thumbnailLoadingInternetConnectionDialogShowing;
    private boolean isConnectedToInternet;

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so that the app-events library counts the time the
        // activity is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the saved cookies into the shared cookie manager before anything else, because
        // validateUserCookie at the end of onCreate and every later request read their Cookie
        // header from that store.
        HttpCookieAuthenticationHelper.restoreLogOnCookies(this);
        // The state is taken from the retained fragment instead of the passed bundle
        SavedInstanceFragment fragment = SavedInstanceFragment.getInstance(getFragmentManager());
        // The bundle handed to super.onCreate is the one popped from the retained
        // SavedInstanceFragment, not the savedInstanceState argument.
        Bundle savedData = fragment.popData();
        super.onCreate(savedData);
        setContentView(R.layout.activity_main);

        // Track launches for the app rating prompt
        AppRater.app_launched(this);

        // "userInfo" is the preferences file that holds the user profile, the vote sets, the last
        // sort position and the last tag across the whole activity.
        final SharedPreferences sharedPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        // We need access to the following UI elements :
        // 1- Toolbar
        // 2- ViewPager
        // 3- Navigation Drawer :
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_pics);
        this.mSortSpinner = (Spinner) findViewById(R.id.thumbnailPicturesSortSpinner);
        this.tagTextMenuItem = (TextView) findViewById(R.id.searchTermToolbarTextView);
        this.refreshToolbarButton = (ImageView) findViewById(R.id.refreshToolbarButton);
        this.searchToolbarButton = (ImageView) findViewById(R.id.searchToolbarButton);

        // 2- ViewPager UI element
        this.thumbnailViewPager = (ViewPager) findViewById(R.id.thumbnailimageviewpager);

        // 3- Navigation Drawer :
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_view);

        // Header view shown on top of the drawer list
        navigationalHeaderView = getLayoutInflater().inflate(R.layout.header_navigation_drawer_1, mDrawerList, false);

        // ImageLoader is a process-wide singleton. The isInited check makes only the first
        // activity instance configure it, so a recreated activity does not initialise it again.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Get an array from navigationdrawer_options_array. These are the navigation items
        sideMenuChoices = getResources().getStringArray(R.array.navigationdrawer_options_array);

        // Setting the nav drawer list width
        int width = getResources().getDisplayMetrics().widthPixels;
        DrawerLayout.LayoutParams nav_header_params = (DrawerLayout.LayoutParams) mDrawerList
                .getLayoutParams();
        nav_header_params.width = width / 2;
        mDrawerList.setLayoutParams(nav_header_params);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle links the toolbar's navigation button to the drawer. onPostCreate syncs its
        // icon state and onConfigurationChanged passes configuration changes on to it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) // nav drawer open/close descriptions for accessibility
        {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Add listener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Items are prepared before the drawer is set up because setupNavigationDrawer builds its
        // adapter from mDrawerItems. At this point isInAppPurchased is still false, so the upgrade
        // entry is included until the inventory query says otherwise.
        this.prepareNavigationDrawerItems();
        this.setupNavigationDrawer();

        // Called after the inventory query. On failure it only logs and the upgrade entry stays;
        // when the inventory holds a "pro" purchase it marks the app as purchased and rebuilds the
        // drawer without that entry.
        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Log.d(TAG, "Querying Inventory Failed: " + result);
                    return;
                } else {
                    boolean inAppResult = inv.hasPurchase("pro");
                    if (inAppResult) {
                        MainActivity.this.isInAppPurchased = true;
                        removeUpgradeToProFromNavigationDrawer();
                    }
                }
            }
        };

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        String base64EncodedPublicKey = getString(R.string.google_play_in_app_billing_license_key);
        // The same license-key resource is decoded again in isPurchaseSignatureValid as the RSA
        // public key.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup finishes asynchronously. Only a successful setup goes on to query the inventory,
        // with "pro" as the extra SKU to look up and true to include SKU details.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Failed.
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                    ArrayList<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add("pro");
                    // This is asynchronous and will call mQueryFinishedListener when the query is finished
                    mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
                }
            }
        });

        // Tablets get a 3 x 3 grid per page instead of the default 2 x 2.
        if (Utils.isTablet(getApplicationContext())) {
            thumbnailWidthHeightDimensions = 3;
        }

        // The labels, the web-call values and the icons come from three resource arrays that the
        // spinner position indexes together, so they must stay aligned.
        sortingOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sorting_options_array)));
        sortingWebCallOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.webcall_sorting_options_array)));

        TypedArray imgs = getResources().obtainTypedArray(R.array.sortby_icons);
        SortSpinnerAdapter adapter = new SortSpinnerAdapter(this, R.layout.sort_spinner_row, sortingOptions, imgs);

        mSortSpinner.setAdapter(adapter);

        this.toolbar.setTitle("");

        // This next code replace the default ActionBar with custom Toolbar
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Setting progress dialog
        loadingImagesProgressDialog = new ProgressDialog(this);
        loadingImagesProgressDialog.setMessage(getString(R.string.main_activity_loading_images_progress_dialog));
        loadingImagesProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingImagesProgressDialog.setIndeterminate(true);
        loadingImagesProgressDialog.setCancelable(false);

        // The spinner reports its first selection after layout, so this listener starts the first
        // thumbnail load; onCreate has no direct load call. Each selection saves its position
        // under "sortOptionLastSelected" and reloads from offset 0 with a fresh pager.
        mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                SharedPreferences mPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = mPrefs.edit();

                ed.putInt("sortOptionLastSelected", position);

                // commit writes synchronously, so the position is stored before the reload starts.
                ed.commit();

                // If user is not restoring a existent state, then it should automatically RELOAD the view pager according to the selected option
                if (!isRestoringState) {
                    LoadThumbnailsOnViewPager(0, true);
                } else {
                    isRestoringState = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the tag from the last search. The same check appears wherever the label is set:
        // "cats" is shown as "CATS", while "", "all" or "All" are shown as "ALL".
        contentSearchTerm = sharedPrefs.getString("tagOptionLastSelected", "");

        if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
            tagTextMenuItem.setText(contentSearchTerm.toUpperCase());
        } else {
            tagTextMenuItem.setText("ALL");
        }

        // Set selection with persisted value
        mSortSpinner.setSelection(sharedPrefs.getInt("sortOptionLastSelected", (sortingOptions.indexOf(getString(R.string.sortby_hot)))));

        // Refresh reloads from offset 0 with a new pager, using the current sort and tag.
        this.refreshToolbarButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadThumbnailsOnViewPager(0, true);
                    }
                }
        );

        // The search screen replies through onActivityResult under SEARCH_TAGCONTENT_REQUEST with
        // "searchTerm" and "searchType" extras.
        this.searchToolbarButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                        startActivityForResult(intent, SEARCH_TAGCONTENT_REQUEST);
                    }
                }
        );

        // Clears the in-flight flag on both failure and success so that the drawer can start
        // another purchase flow. A "pro" SKU also removes the upgrade entry from the drawer.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    inAppBillingHelperLaunched = false;
                    return;
                } else if (purchase.getSku().equals("pro")) {
                    MainActivity.this.isInAppPurchased = true;
                    removeUpgradeToProFromNavigationDrawer();
                }
                inAppBillingHelperLaunched = false;
            }
        };

        // Google Play Service availability check
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Toast.makeText(getApplicationContext(),
                        "Google Play Service is not installed or enabled in this device!",
                        Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getApplicationContext(),
                        "This device does not support for Google Play Service!",
                        Toast.LENGTH_LONG).show();
            }
        }

        // Let's check the user cookie
        thumbnailLoadingInternetConnectionDialogShowing = false;
        // Starts the asynchronous cookie check that decides the login state and fills the drawer
        // header once it returns.
        this.validateUserCookie();
    }

    /**
     * Guarded for both a null and a hidden dialog, because it is called from every outcome of the
     * load task and from onDestroy, where a dialog still showing would leak its window.
     */
    private void dismissProgressDialog() {
        if (loadingImagesProgressDialog != null && loadingImagesProgressDialog.isShowing()) {
            loadingImagesProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();

        // Unbinds only while a connection exists; mService is null before connection and after a
        // disconnect.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    // Save UI state changes to the savedInstanceState.
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Persists the four values needed to rebuild the same grid page after recreation, under
        // the EXTRA_INSTANCE_STATE_MESSAGE keys.
        savedInstanceState.putInt(EXTRA_INSTANCE_STATE_MESSAGE, totalThumbnailSize);
        savedInstanceState.putInt(EXTRA_INSTANCE_STATE_MESSAGE2, selectedIndex);
        savedInstanceState.putInt(EXTRA_INSTANCE_STATE_MESSAGE3, mSortSpinner.getSelectedItemPosition());
        savedInstanceState.putString(EXTRA_INSTANCE_STATE_MESSAGE4, tagTextMenuItem.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        if (savedInstanceState != null) {
            totalThumbnailSize = savedInstanceState.getInt(EXTRA_INSTANCE_STATE_MESSAGE);
            // Restores only when the last load cached at least one thumbnail. isRestoringState is
            // set before setSelection so that the spinner callback does not reload from offset 0
            // over the restored pager.
            if (totalThumbnailSize > 0) {
                isRestoringState = true;
                selectedIndex = savedInstanceState.getInt(EXTRA_INSTANCE_STATE_MESSAGE2);
                mSortSpinner.setSelection(savedInstanceState.getInt(EXTRA_INSTANCE_STATE_MESSAGE3));
                tagTextMenuItem.setText(savedInstanceState.getString(EXTRA_INSTANCE_STATE_MESSAGE4));

                // Rebuilds all cached pages in one go and jumps to the saved page: with 2 x 2
                // pages, a total of 20 and selectedIndex 3, it makes fragments starting at 0, 4,
                // 8, 12 and 16 and shows page 3.
                setThumbnailViewPager(true, 0, totalThumbnailSize, selectedIndex, tagTextMenuItem.getText().toString(), sortingOptions.get(mSortSpinner.getSelectedItemPosition()));
            }
        }
    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    // This will called when user select an item from the slide menu; position 0 is the header view
    private void selectItem(int position) {
        if (position != 0) {
            String choice = sideMenuChoices[position - 1];
            // Most entries require isUserLoggedIn; when it is false they show the login dialog,
            // whose result leads to validateUserCookie.
            if (choice.equals(getString(R.string.drawer_followed))) {
                if (isUserLoggedIn) {
                    Intent intent = new Intent(this, FollowedListActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                    startActivity(intent);
                } else {
                    // User is not logged in, so ask to log in
                    this.showLoginAlertDialog();
                }
            }
            if (choice.equals(getString(R.string.drawer_user))) {
                if (isUserLoggedIn) {
                    Intent intent = new Intent(this, UserProfileActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                    startActivityForResult(intent, USER_SETTINGS_REQUEST);
                } else {
                    // User is not logged in, so ask to log in
                    this.showLoginAlertDialog();
                }
            } else if (choice.equals(getString(R.string.drawer_activity))) {
                if (isUserLoggedIn) {
                    Intent intent = new Intent(this, NewsHistoryActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                    startActivityForResult(intent, USER_ACTIVITIES_REQUEST);
                } else {
                    // User is not logged in, so ask to log in
                    this.showLoginAlertDialog();
                }
            } else if (choice.equals(getString(R.string.drawer_upload))) {
                if (isUserLoggedIn) {
                    Intent intent = new Intent(this, UploadActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, loggedOnUser);
                    startActivityForResult(intent, USER_UPLOADS_REQUEST);
                } else {
                    // User is not logged in, so ask to log in
                    this.showLoginAlertDialog();
                }
            } else if (choice.equals(getString(R.string.drawer_referfriends))) {
                if (isUserLoggedIn) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_message_obtain_referral_code),
                            Toast.LENGTH_LONG);
                    toast.show();

                    // Fetches a referral link on a background thread and shares it. Any I/O or
                    // other failure is only printed, which leaves the body empty.
                    new AsyncTask<String, String, String>() {
                        private int httpResultCode;

                        @Override
                        protected String doInBackground(String... params) {
                            StringBuilder json = new StringBuilder();
                            try {
                                // The request URL is the referral string resource formatted with
                                // the external app id.
                                URL url = new URL(getString(R.string.referral_get_link_webcall, getString(R.string.externalappid)));
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod("GET");
                                connection.setInstanceFollowRedirects(true);
                                // Send the stored authentication cookies, joined with ';'
                                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                                    connection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                                }
                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        connection.getInputStream()));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    json.append(line);
                                }
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return json.toString();
                        }

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                    .create();

                            GetReferralCodeResponseModel refCodeResult;
                            // Gson returns null for an empty body, so a failed request ends at the
                            // null check below without sharing anything.
                            refCodeResult = gson.fromJson(result, GetReferralCodeResponseModel.class);

                            // Nothing to share when the request returned no data
                            if (refCodeResult == null) {
                                return;
                            }

                            // Share the referral link with other applications
                            Intent shareDataIntent = new Intent(Intent.ACTION_SEND);

                            shareDataIntent.setType("text/plain");
                            // Opens the share target as a separate document task instead of inside
                            // this task.
                            shareDataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                            shareDataIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.refer_friends_subject));
                            // The share text is the formatted body resource with the returned
                            // ReferralLink filled in.
                            shareDataIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.refer_friends_body, refCodeResult.ReferralLink));

                            startActivity(Intent.createChooser(shareDataIntent, "Share link!"));
                        }
                    }.execute();
                } else {
                    // User is not logged in, so ask to log in
                    this.showLoginAlertDialog();
                }
            } else if (choice.equals(getString(R.string.drawer_moreapps))) {
                Intent intent = new Intent(getApplicationContext(), MoreAppsActivity.class);
                startActivity(intent);
            } else if (choice.equals(getString(R.string.drawer_settings))) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            } else if (choice.equals(getString(R.string.drawer_send_feedback))) {
                if (isUserLoggedIn) {
                    // When the package lookup fails, the version in the subject stays "?".
                    PackageInfo packageInfo = null;
                    String version = "?";
                    try {
                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = packageInfo.versionName;
                    } catch (Exception e) {
                        // Nothing to do here, the version stays "?"
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.supportEmailAddress)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.supportEmailTitle, getString(R.string.app_name), version));
                    // The body names the logged-on user so that the feedback can be matched to an
                    // account.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("Submitted by %s", loggedOnUser));

                    startActivity(emailIntent);
                } else {
                    this.showLoginAlertDialog();
                }
            } else if (choice.equals(getString(R.string.drawer_undo_purchase))) {
                // Handle undo in app purchased code
                if (!inAppBillingHelperLaunched) {
                    // The flag keeps a second tap from starting another purchase flow while one is
                    // open. It is cleared again when the purchase result arrives in
                    // onActivityResult, or when the flow fails to start.
                    inAppBillingHelperLaunched = true;
                    mHelper.launchPurchaseFlow(MainActivity.this, "pro", UPGRADE_TO_PRO_REQUEST,
                            mPurchaseFinishedListener, "mypurchasetoken");
                }
            } else if (choice.equals(getString(R.string.drawer_upgradetopro))) {
                // Handle in app purchased code
                if (!inAppBillingHelperLaunched) {
                    // The outcome reaches mPurchaseFinishedListener, and the activity result also
                    // comes back in onActivityResult under UPGRADE_TO_PRO_REQUEST, which clears
                    // the flag as well.
                    inAppBillingHelperLaunched = true;
                    mHelper.launchPurchaseFlow(MainActivity.this, "pro", UPGRADE_TO_PRO_REQUEST,
                            mPurchaseFinishedListener, "mypurchasetoken");
                }
            }

            // Closes the drawer after any non-header row, including rows that only showed the
            // login dialog.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * A positive answer opens LoginActivity for a result, and the USER_LOGIN_REQUEST branch of
     * onActivityResult revalidates the cookie after a successful login. Cancel only closes the
     * dialog.
     */
    public void showLoginAlertDialog() {
        // Open an AlertDialog offering to go to the Login view
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.dialog_message_must_login))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btn_login),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                startActivityForResult(intent, USER_LOGIN_REQUEST);
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Points both header views at the given user: the avatar and the name each open the profile
     * for userName, replacing any earlier click listener, since a view holds only one.
     */
    public void refreshNavigationalHeaderViewWithUser(String userName, String userAvatarUrl) {
        final ImageView userAvatar = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView userNameTextView = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        userNameTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
                intent.putExtra(EXTRA_MESSAGE, userName);
                startActivityForResult(intent, USER_SETTINGS_REQUEST);
            }
        });

        userAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
                intent.putExtra(EXTRA_MESSAGE, userName);
                startActivityForResult(intent, USER_SETTINGS_REQUEST);
            }
        });

        // Loads the avatar URL into the header image as a round image through ImageUtil.
        ImageUtil.displayRoundImage(userAvatar, userAvatarUrl, null);

        userNameTextView.setText(userName);
    }

    /**
     * Puts the header back into its guest state: the guest avatar, the "click to login" caption,
     * and both views opening LoginActivity. It is called on every logout path.
     */
    public void clearNavigationalHeaderView() {
        final ImageView userAvatar = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView userNameTextView = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        userNameTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, USER_LOGIN_REQUEST);
            }
        });

        userAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, USER_LOGIN_REQUEST);
            }
        });

        ImageUtil.displayRoundImage(userAvatar, getString(R.string.guest_avatar), null);

        userNameTextView.setText(getString(R.string.drawer_click_to_login));
    }

    /**
     * Fills the drawer header and attaches the adapter. In the logged-in branch the listeners
     * check isUserLoggedIn when tapped, so a later logout makes them open login instead of the
     * profile.
     */
    private void setupNavigationDrawer() {
        ImageView userAvatar = (ImageView) navigationalHeaderView.findViewById(R.id.image);
        final TextView userNameTextView = (TextView) navigationalHeaderView.findViewById(R.id.headerLoggedOnUsernameCaption);

        if (loggedOnUserName != null && loggedOnUserAvatar != null && !loggedOnUserName.isEmpty() && !loggedOnUserAvatar.isEmpty()) {
            userNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isUserLoggedIn) {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, USER_LOGIN_REQUEST);
                    } else {
                        Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
                        intent.putExtra(EXTRA_MESSAGE, loggedOnUserName);
                        startActivityForResult(intent, USER_SETTINGS_REQUEST);
                    }
                }
            });

            userAvatar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isUserLoggedIn) {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, USER_LOGIN_REQUEST);
                    } else {
                        Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
                        intent.putExtra(EXTRA_MESSAGE, loggedOnUserName);
                        startActivityForResult(intent, USER_SETTINGS_REQUEST);
                    }
                }
            });

            ImageUtil.displayRoundImage(userAvatar, loggedOnUserAvatar, null);

            userNameTextView.setText(loggedOnUserName);
        } else {
            ImageUtil.displayRoundImage(userAvatar, getString(R.string.guest_avatar), null);

            userNameTextView.setText(getString(R.string.drawer_click_to_login));

            userNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intent, USER_LOGIN_REQUEST);
                }
            });

            userAvatar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intent, USER_LOGIN_REQUEST);
                }
            });
        }

        BaseAdapter adapter = new NavigationDrawerAdapter(this, mDrawerItems, true, getString(R.string.drawer_followed));

        // The header is added before setAdapter, and it stays in place when
        // removeUpgradeToProFromNavigationDrawer later swaps the adapter, so this method runs only
        // once, from onCreate.
        mDrawerList.addHeaderView(navigationalHeaderView);

        mDrawerList.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new list each call, so rebuilding after a purchase simply leaves out the upgrade
     * entry. The order here must match the navigation string array that selectItem indexes.
     */
    private void prepareNavigationDrawerItems() {
        // Drawer Items
        mDrawerItems = new ArrayList<DrawerItem>();
        mDrawerItems.add(new DrawerItem(R.drawable.sort_following2, R.string.drawer_followed, 30));
        mDrawerItems.add(new DrawerItem(R.drawable.activity, R.string.drawer_activity, 31));
        mDrawerItems.add(new DrawerItem(R.drawable.user, R.string.drawer_user, 32));
        mDrawerItems.add(new DrawerItem(R.drawable.upload, R.string.drawer_upload, 33));
        mDrawerItems.add(new DrawerItem(R.drawable.refer, R.string.drawer_referfriends, 35));
        mDrawerItems.add(new DrawerItem(R.drawable.moreapps, R.string.drawer_moreapps, 36));
        mDrawerItems.add(new DrawerItem(R.drawable.settings, R.string.drawer_settings, 37));
        mDrawerItems.add(new DrawerItem(R.drawable.ic_feedback_white_36dp, R.string.drawer_send_feedback, 39));
        // The upgrade entry is added last and only while no "pro" purchase is known.
        if (!isInAppPurchased) {
            mDrawerItems.add(new DrawerItem(R.drawable.upgrade, R.string.drawer_upgradetopro, 34));
        }
    }

    /**
     * Runs after a "pro" purchase is found or made. isInAppPurchased is already true, so the
     * rebuilt list has no upgrade entry, and a new adapter replaces the old one under the existing
     * header.
     */
    private void removeUpgradeToProFromNavigationDrawer() {
        this.prepareNavigationDrawerItems();

        BaseAdapter adapter = new NavigationDrawerAdapter(this, mDrawerItems, true, getString(R.string.drawer_followed));

        mDrawerList.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    private void LoadThumbnailsOnViewPager(int skip, boolean refreshPager) {
        // Maps the spinner position to the sort value sent to the server, through the parallel
        // sortingWebCallOptions list.
        String sortOrder = sortingWebCallOptions.get(mSortSpinner.getSelectedItemPosition()).toString();

        if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
            tagTextMenuItem.setText(contentSearchTerm.toUpperCase());
        } else {
            tagTextMenuItem.setText("ALL");
        }

        FunnyismThumbnailLoadingTask t = new FunnyismThumbnailLoadingTask();
        // Starts at skip with one request's worth of thumbnails, and stays on the first
        // page (goToIndex 0).
        t.execute(skip, getResources().getInteger(R.integer.numberOfThumbnailImagesPerRequest), sortOrder, refreshPager, 0);
    }

    /**
     * Used when the caller needs a given count and target page, as in the end-of-pager load and
     * the return from content details.
     */
    private void LoadThumbnailsOnViewPager(int skip, int count, int fragmentIndexToDisplay, boolean refreshPager) {
        String sortOrder = sortingWebCallOptions.get(mSortSpinner.getSelectedItemPosition()).toString();

        if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
            tagTextMenuItem.setText(contentSearchTerm.toUpperCase());
        } else {
            tagTextMenuItem.setText("ALL");
        }

        FunnyismThumbnailLoadingTask t = new FunnyismThumbnailLoadingTask();
        t.execute(skip, count, sortOrder, refreshPager, fragmentIndexToDisplay);
    }

    /**
     * Loads one batch of thumbnail metadata. The request values are kept in fields so that
     * onPostExecute and the Retry buttons can run an identical task again.
     */
    private class FunnyismThumbnailLoadingTask extends AsyncTask<Object, String, String> {
        private int startIndex = 0;
        private int numberToAdd = 0;
        private String sortOrder;
        private boolean refreshPager;
        private boolean requiresAuthorization;
        private int httpResultCode = 0;
        private boolean isRedirected;
        private int goToIndex;

        /**
         * Runs on the UI thread before the request; it resets the per-run flags and blocks the
         * screen with the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            requiresAuthorization = false;
            isRedirected = false;
            loadingImagesProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            // params: skip, count, sort order, refresh pager, page index to go to
            this.numberToAdd = (int) params[1];
            this.startIndex = (int) params[0];
            this.refreshPager = (boolean) params[3];
            this.goToIndex = (int) params[4];
            this.sortOrder = (String) params[2];

            // Record the load parameters for crash reports
            Crashlytics.setString(getString(R.string.CrashlyticsLoadThumbnailTerm), contentSearchTerm);
            Crashlytics.setInt(getString(R.string.CrashlyticsLoadThumbnailStart), this.startIndex);
            Crashlytics.setInt(getString(R.string.CrashlyticsLoadThumbnailCount), this.numberToAdd);
            Crashlytics.setInt(getString(R.string.CrashlyticsLoadThumbnailGoToIndex), this.goToIndex);
            Crashlytics.setString(getString(R.string.CrashlyticsLoadThumbnailSort), this.sortOrder);
            Crashlytics.setBool(getString(R.string.CrashlyticsLoadThumbnailRefresh), this.refreshPager);

            SharedPreferences sharedPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            // The by-tag model carries a tag field and the other does not. Exactly one of the two
            // is filled and serialised into postJSONString.
            GetCuratedContentDetailsListByTagFromContentTableRequestModel contentDetailsRequestModel = null;
            GetCuratedContentDetailsListFromContentTableRequestModel contentDetailsRequestModel2 = null;

            String postJSONString = null;
            String urlAddress = "";

            // The sort value picks the endpoint. Followers and favorites need the login cookies,
            // while uncut and every other sort do not. Followers, uncut and the default sort
            // choose a tag endpoint when a tag is set, but favorites never sends the tag; for
            // example favorites with the tag "cats" still posts to the plain favorites URL.
            if (this.sortOrder.toLowerCase().equals(getString(R.string.webcall_sortby_followers))) {
                requiresAuthorization = true;
                if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
                    urlAddress = getString(R.string.getthumbs_followers_by_tag_webcall);
                    contentDetailsRequestModel = new GetCuratedContentDetailsListByTagFromContentTableRequestModel();
                    contentDetailsRequestModel.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        // Phones and tablets request different thumbnail pixel sizes from integer
                        // resources; the same choice is repeated in every branch.
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);

                    } else {
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel.tag = contentSearchTerm;
                    contentDetailsRequestModel.sortOrder = this.sortOrder;
                    contentDetailsRequestModel.skip = (int) params[0];
                    contentDetailsRequestModel.count = (int) params[1];
                    postJSONString = gson.toJson(contentDetailsRequestModel);
                } else {
                    urlAddress = getString(R.string.getthumbs_followers_webcall);
                    contentDetailsRequestModel2 = new GetCuratedContentDetailsListFromContentTableRequestModel();
                    contentDetailsRequestModel2.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);
                    } else {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel2.skip = (int) params[0];
                    contentDetailsRequestModel2.count = (int) params[1];
                    contentDetailsRequestModel2.sortOrder = this.sortOrder;
                    postJSONString = gson.toJson(contentDetailsRequestModel2);
                }
            } else if (this.sortOrder.toLowerCase().equals(getString(R.string.webcall_sortby_favorites))) {
                requiresAuthorization = true;
                urlAddress = getString(R.string.getthumbs_favorites_webcall);
                contentDetailsRequestModel2 = new GetCuratedContentDetailsListFromContentTableRequestModel();
                contentDetailsRequestModel2.ExternalAppID = getString(R.string.externalappid);
                if (!Utils.isTablet(getApplicationContext())) {
                    contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                    contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);
                } else {
                    contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                    contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                }
                contentDetailsRequestModel2.skip = (int) params[0];
                contentDetailsRequestModel2.count = (int) params[1];
                contentDetailsRequestModel2.sortOrder = this.sortOrder;
                postJSONString = gson.toJson(contentDetailsRequestModel2);
            } else if (this.sortOrder.toLowerCase().equals(getString(R.string.webcall_sortby_uncut))) {
                requiresAuthorization = false;
                if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
                    urlAddress = getString(R.string.getthumbs_uncut_tag_webcall);
                    contentDetailsRequestModel = new GetCuratedContentDetailsListByTagFromContentTableRequestModel();
                    contentDetailsRequestModel.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);

                    } else {
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel.tag = contentSearchTerm;
                    contentDetailsRequestModel.sortOrder = this.sortOrder;
                    contentDetailsRequestModel.skip = (int) params[0];
                    contentDetailsRequestModel.count = (int) params[1];
                    postJSONString = gson.toJson(contentDetailsRequestModel);
                } else {
                    // The content-filter preference is stored as the string "true" or "false",
                    // with "false" as the default, and only the untagged uncut request switches
                    // URLs on it.
                    if (sharedPrefs.getString(getApplicationContext().getString(R.string.PREF_KEY_CONTENT_FILTER), "false").equals("true")) {
                        urlAddress = getString(R.string.getthumbs_uncut_with_nsfw_webcall);
                    } else {
                        urlAddress = getString(R.string.getthumbs_uncut_webcall);
                    }

                    contentDetailsRequestModel2 = new GetCuratedContentDetailsListFromContentTableRequestModel();
                    contentDetailsRequestModel2.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);
                    } else {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel2.skip = (int) params[0];
                    contentDetailsRequestModel2.count = (int) params[1];
                    contentDetailsRequestModel2.sortOrder = this.sortOrder;
                    postJSONString = gson.toJson(contentDetailsRequestModel2);
                }
            } else {
                if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
                    urlAddress = getString(R.string.getthumbs_tag_webcall);
                    contentDetailsRequestModel = new GetCuratedContentDetailsListByTagFromContentTableRequestModel();
                    contentDetailsRequestModel.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);

                    } else {
                        contentDetailsRequestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel.tag = contentSearchTerm;
                    contentDetailsRequestModel.sortOrder = this.sortOrder;
                    contentDetailsRequestModel.skip = (int) params[0];
                    contentDetailsRequestModel.count = (int) params[1];
                    postJSONString = gson.toJson(contentDetailsRequestModel);
                } else {
                    urlAddress = getString(R.string.getthumbs_all_webcall);
                    contentDetailsRequestModel2 = new GetCuratedContentDetailsListFromContentTableRequestModel();
                    contentDetailsRequestModel2.ExternalAppID = getString(R.string.externalappid);
                    if (!Utils.isTablet(getApplicationContext())) {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);
                    } else {
                        contentDetailsRequestModel2.thumbnailWidth = getResources().getInteger(R.integer.thumbnailTabletImageWidth);
                        contentDetailsRequestModel2.thumbnailHeight = getResources().getInteger(R.integer.thumbnailTabletImageHeight);
                    }
                    contentDetailsRequestModel2.skip = (int) params[0];
                    contentDetailsRequestModel2.count = (int) params[1];
                    contentDetailsRequestModel2.sortOrder = this.sortOrder;
                    postJSONString = gson.toJson(contentDetailsRequestModel2);
                }
            }

            // Adding connection retry
            for (int i = 0; i < 3; i++) {
                try {
                    URL url = new URL(urlAddress);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Each attempt may wait up to 30 seconds to connect and up to 30 seconds per
                    // read.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json");

                    // For some web calls, we need to provide the authentication cookies
                    if (requiresAuthorization) {
                        // Sends the cookies only for endpoints marked as needing authorisation,
                        // and only when the store has at least one.
                        if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                            conn.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                        }
                    }

                    conn.setRequestProperty("Host", "api.example");
                    // The request body is written after connect; the status is read only once the
                    // writer is closed.
                    conn.connect();

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

                    writer.write(postJSONString);
                    writer.close();

                    httpResultCode = conn.getResponseCode();
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder jsonResults = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                        // getURL reports the final address after redirects are followed, so a
                        // different address marks the response as redirected. The body is still
                        // read and returned, but onPostExecute then shows the blocked-network
                        // dialog instead of parsing it.
                        if (!conn.getURL().toString().equals(urlAddress))
                            isRedirected = true;

                        String line;
                        while ((line = br.readLine()) != null) {
                            // A newline is appended after each line, so the cached JSON keeps its
                            // line breaks.
                            jsonResults.append(line + "\n");
                        }

                        br.close();

                        return jsonResults.toString();
                    } else {
                        System.out.println(conn.getResponseMessage());
                    }
                } catch (SocketTimeoutException e) {

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty string means no attempt got a 200. onPostExecute treats it as a login
            // prompt when the last status was 401, and as an error otherwise.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Has three outcomes: a no-connection dialog, a redirect or invalid-body dialog, or
            // parsing, caching and updating the pager. Only the last one changes the cache or the
            // pager.
            List<CuratedContentDetailsReponseModel> contentDetailsModels;
            int endRangeIndex = 0;

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            // Taken only when the device reports no connection and the request did not get a 200.
            // Retry runs a new task with identical values, while Close ends the whole process.
            if (!Utils.checkInternetConnection(MainActivity.this) && httpResultCode != HttpURLConnection.HTTP_OK) {
                // No internet connection: tell the user that the app needs one
                dismissProgressDialog();

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getApplicationContext().getString(R.string.error_network_internet_connection_required_message, getApplicationContext().getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getApplicationContext().getString(R.string.error_network_internet_connection_required_title))
                        .setPositiveButton("Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        FunnyismThumbnailLoadingTask t = new FunnyismThumbnailLoadingTask();
                                        t.execute(startIndex, numberToAdd, sortOrder, refreshPager, goToIndex);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        System.exit(0);
                                    }
                                }
                        ).create().show();
            } else if (isRedirected || (!Utils.isJSONValid(result) && httpResultCode != HttpURLConnection.HTTP_UNAUTHORIZED)) {
                // This branch covers a redirect, a body that is not valid JSON, and a request that
                // got no 200 (empty result) other than a 401. Nothing is parsed or cached, so the
                // pages and cache already shown stay.
                dismissProgressDialog();

                // Lets display a dialogbox since the network connection is being blocked and it is forwarding us to a any other page
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry),
                                new DialogInterface.OnClickListener() {
                                    // Retries with the same start, count, sort, refresh flag and
                                    // target page, so the load continues where it failed.
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        FunnyismThumbnailLoadingTask t = new FunnyismThumbnailLoadingTask();
                                        t.execute(startIndex, numberToAdd, sortOrder, refreshPager, goToIndex);
                                    }
                                })
                        .setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        System.exit(0);
                                    }
                                });

                builder.create().show();
            } else {
                // if unauthorized access, we need to open a Login AlertDialog Box
                if (result.equals("") || httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Only a 401 prompts for login here, and it then loads an empty page set below.
                    // An empty result without a 401 took the error branch above.
                    if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // A 401 shows the login dialog, but the code below still runs with an
                        // empty list, so a refresh ends with an empty pager.
                        MainActivity.this.showLoginAlertDialog();
                    }
                }

                // Gson needs this TypeToken to build a typed List of response models instead of
                // raw maps.
                Type listType = new TypeToken<List<CuratedContentDetailsReponseModel>>() {
                }.getType();

                if (result != null && !result.equals("")) {
                    // Uncut and favorites are parsed only for a logged-on user. Without one, the
                    // result becomes an empty list and the login dialog is shown.
                    if (this.sortOrder.toLowerCase().equals(getString(R.string.webcall_sortby_uncut))) {
                        // Show the dialog explaining the section if it hasn't been disabled
                        if (loggedOnUser.equals("")) {
                            contentDetailsModels = new ArrayList<CuratedContentDetailsReponseModel>();
                            endRangeIndex = 0;
                            showLoginAlertDialog();
                        } else {
                            // The explainer dialog appears only on a fresh load and while the
                            // "showUncutDialog" preference is not false, with true as its default.
                            if (getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("showUncutDialog", true) && !loggedOnUser.equals("") && this.refreshPager) {
                                Dialog uncutSectionDialog = new UncutSectionDialog(MainActivity.this);
                                uncutSectionDialog.show();
                            }

                            // Stores at most the first 299 characters of the body for crash
                            // reports: a 1000-character body is cut to 299, while a body of
                            // exactly 300 is stored whole.
                            if (result.length() > 300) {
                                Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result.substring(0, 299));
                            } else {
                                Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result);
                            }

                            contentDetailsModels = gson.fromJson(result, listType);
                            endRangeIndex = contentDetailsModels.size();
                        }
                    } else if (this.sortOrder.toLowerCase().equals(getString(R.string.webcall_sortby_favorites))) {
                        // Show the dialog explaining the section if it hasn't been disabled
                        if (loggedOnUser.equals("")) {
                            contentDetailsModels = new ArrayList<CuratedContentDetailsReponseModel>();
                            endRangeIndex = 0;
                            showLoginAlertDialog();
                        } else {
                            // Same rule as for uncut, keyed on "showFavoritesDialog".
                            if (getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("showFavoritesDialog", true) && !loggedOnUser.equals("") && this.refreshPager) {
                                Dialog favoritesSectionDialog = new FavoritesSectionDialog(MainActivity.this);
                                favoritesSectionDialog.show();
                            }

                            if (result.length() > 300) {
                                Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result.substring(0, 299));
                            } else {
                                Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result);
                            }

                            contentDetailsModels = gson.fromJson(result, listType);
                            endRangeIndex = contentDetailsModels.size();
                        }
                    } else {
                        if (result.length() > 300) {
                            Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result.substring(0, 299));
                        } else {
                            Crashlytics.setString(getString(R.string.CrashlyticsBugJsonParsingMainActivity), result);
                        }

                        contentDetailsModels = gson.fromJson(result, listType);
                        endRangeIndex = contentDetailsModels.size();
                    }

                } else {
                    // A null or empty result becomes an empty list, and result is set to "" so
                    // that the cache write below always has a string to write.
                    contentDetailsModels = new ArrayList<CuratedContentDetailsReponseModel>();
                    endRangeIndex = 0;
                    result = "";
                }

                // A fresh load replaces the cache file with the raw response body.
                // totalThumbnailSize is reset to 0 first, so a failed write leaves it at 0 and not
                // at a stale count.
                if (this.refreshPager) {
                    // Case when searching data for the first time and when refreshing the thumbnail pagers
                    try {
                        totalThumbnailSize = 0;
                        FileOutputStream fos = openFileOutput(getString(R.string.contentDetailsCacheFilename), Context.MODE_PRIVATE);
                        fos.write(result.getBytes());
                        fos.close();

                        totalThumbnailSize = contentDetailsModels.size();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Case when appending data to the existing thumbnail already on the cache
                    FileInputStream inputStream;
                    InputStreamReader isr;
                    BufferedReader buffreader;
                    String inputString;
                    StringBuilder cacheContentDetailsString;
                    List<CuratedContentDetailsReponseModel> contentDetailsModelsFromCacheFileList = null;
                    try {
                        inputStream = openFileInput(getString(R.string.contentDetailsCacheFilename));
                        isr = new InputStreamReader(inputStream);
                        buffreader = new BufferedReader(isr);
                        cacheContentDetailsString = new StringBuilder();

                        String lineData;
                        while ((lineData = buffreader.readLine()) != null) {
                            cacheContentDetailsString.append(lineData);
                        }

                        inputString = cacheContentDetailsString.toString();

                        isr.close();

                        contentDetailsModelsFromCacheFileList = gson.fromJson(inputString, listType);

                        // An empty cache file parses to null, so the list starts empty and the new
                        // items start at index 0.
                        if (contentDetailsModelsFromCacheFileList == null) {
                            contentDetailsModelsFromCacheFileList = new ArrayList<>();
                            this.startIndex = 0;
                        } else {
                            // startIndex is replaced by the number of cached items, so the new
                            // pages always follow what is already cached. With 40 cached and 20
                            // new, startIndex becomes 40, the cache holds 60 and
                            // totalThumbnailSize becomes 60.
                            this.startIndex = contentDetailsModelsFromCacheFileList.size();
                        }

                        // Append new data
                        contentDetailsModelsFromCacheFileList.addAll(contentDetailsModels);

                        try {
                            totalThumbnailSize = 0;
                            String jsonStringTemp = gson.toJson(contentDetailsModelsFromCacheFileList, listType);
                            // Rewrite the cache file with the merged list
                            FileOutputStream fosTemp = openFileOutput(getString(R.string.contentDetailsCacheFilename), Context.MODE_PRIVATE);
                            fosTemp.write(jsonStringTemp.getBytes());
                            fosTemp.close();

                            totalThumbnailSize = contentDetailsModelsFromCacheFileList.size();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {

                    }
                }

                // endRangeIndex is the number of new items, so with the append example above this
                // builds pages for indices 40 to 59 and keeps the earlier pages.
                setThumbnailViewPager(refreshPager, startIndex, endRangeIndex, goToIndex, contentSearchTerm, this.sortOrder);

                // Closed only after the pager is updated, so the screen stays blocked while the
                // fragments are built.
                dismissProgressDialog();
            }
        }
    }

    /**
     * Makes one fragment per page, giving each its grid size and the index of its first thumbnail.
     * With skip 40, count 20 and a 2 x 2 grid, the starts are 40, 44, 48, 52 and 56; a count of 10
     * gives starts 40, 44 and 48, so the last page is partly filled.
     */
    public List<ThumbnailImagePageFragment> getImageFragments(int skip, int count, int row, int col, String category, String sortOrder) {
        List<ThumbnailImagePageFragment> fList = new ArrayList<>();

        int thumbnailsPerPage = row * col;
        // A count of 0 creates no fragments. Both dimensions come from
        // thumbnailWidthHeightDimensions (2 or 3), so the step is never 0.
        for (int i = skip; i < (skip + count); i += thumbnailsPerPage) {
            try {
                ThumbnailImagePageFragment splitFragment = ThumbnailImagePageFragment.newInstance(row, col, i, category, sortOrder);
                fList.add(splitFragment);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return fList;
    }

    /**
     * Asks the server whether the stored cookies still identify a user, and applies the answer to
     * the fields, the preferences, the push topic and the drawer header. It is run at startup, by
     * its own Retry button and after child activities return.
     */
    public void validateUserCookie() {
        new AsyncTask<String, String, String>() {
            private boolean isRedirected;
            private int httpResultCode;

            @Override
            protected void onPreExecute() {
                isRedirected = false;
            }

            @Override
            protected String doInBackground(String... params) {
                // Any exception leaves the body empty and httpResultCode at its last value, which
                // is 0 when no response arrived, so onPostExecute then changes nothing.
                StringBuilder json = new StringBuilder();
                try {
                    String urlJSONExtendedServerAddress = getString(R.string.user_cookie_extended_validation_webcall, getString(R.string.externalappid));
                    URL url = new URL(urlJSONExtendedServerAddress);
                    // No method is set, so the request is a plain GET.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    // Send the stored authentication cookies, joined with ';'
                    if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                        conn.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                    }

                    conn.connect();

                    httpResultCode = conn.getResponseCode();

                    if (httpResultCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                        // The final address after redirects is compared with the same formatted
                        // validation URL; any difference marks the response as redirected.
                        if (!conn.getURL().toString().equals(getString(R.string.user_cookie_extended_validation_webcall, getString(R.string.externalappid))))
                            isRedirected = true;

                        String line;
                        while ((line = reader.readLine()) != null) {
                            json.append(line).append("\n");
                        }

                        reader.close();
                        System.out.println("" + json.toString());
                    } else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Clear any existent cookie on stored on the application
                        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
                    }
                } catch (Exception e) {

                }

                return json.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                JsonParser jsonParser = new JsonParser();

                // Shows the blocked-network dialog for a redirect, or for a non-empty 200 body
                // that is not valid JSON. Retry runs the whole validation again, and Close ends
                // the process.
                if (isRedirected || (!result.equals("") && !Utils.isJSONValid(result) && httpResultCode == HttpURLConnection.HTTP_OK)) {
                    // Lets display a dialogbox since the network connection is being blocked and it is forwarding us to a any other page
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                            .setCancelable(false)
                            .setTitle(MainActivity.this.getString(R.string.error))
                            .setPositiveButton(MainActivity.this.getString(R.string.retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            validateUserCookie();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(MainActivity.this.getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            System.exit(0);
                                        }
                                    });

                    builder.create().show();
                } else {
                    SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                    String userAvatarUrl = "";
                    String userName = "";
                    String userObjectId = "";
                    Set<String> upVotedContentIds = null;
                    Set<String> downVotedContentIds = null;
                    Set<String> favoriteContentIds = null;

                    // Only a 200 or a 401 changes the login state; any other status leaves the
                    // current fields and preferences as they are.
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        // If the cookie is valid, process the JSON response and update the Navigational Drawer
                        JsonObject jsonObject;
                        JsonElement userAvatarObject;
                        JsonElement userNameObject;
                        JsonElement userObjectIdObject;
                        JsonArray upVotedList;
                        JsonArray downVotedList;
                        JsonArray favoritesList;

                        try {
                            // A 200 body that is not a JSON object makes the cast throw, and the
                            // catch then logs the user out locally just like a 401.
                            jsonObject = (JsonObject) jsonParser.parse(result);
                            userAvatarObject = jsonObject.get("userAvatarUrl");
                            userNameObject = jsonObject.get("username");
                            userObjectIdObject = jsonObject.get("userObjectId");
                            upVotedList = jsonObject.getAsJsonArray("upVotedList");
                            downVotedList = jsonObject.getAsJsonArray("downVotedList");
                            favoritesList = jsonObject.getAsJsonArray("favoritesList");
                        } catch (Exception ex) {
                            // The topic name is read from the preferences before they are cleared
                            // below, because after the commit the user id is gone and the topic
                            // could no longer be named.
                            if (!sharedPreferences.getString("userObjectId", "").equals("")) {
                                // Since user cookie is not valid we need to unsubscribe from the user topic
                                String topic = "user_" + sharedPreferences.getString("userObjectId", "");

                                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                            }

                            if (sharedPreferences.getString("facebookAccessToken", "") != "") {
                                LoginManager.getInstance().logOut();
                            }

                            isUserLoggedIn = false;
                            loggedOnUser = "";
                            loggedOnUserName = "";
                            loggedOnUserAvatar = "";

                            editor.putString("name", "");
                            editor.putString("userAvatarUrl", "");
                            editor.putString("userObjectId", "");
                            editor.putString("facebookAccessToken", "");
                            editor.remove("upVotedContentIds");
                            editor.remove("downVotedContentIds");
                            editor.remove("favoriteContentIds");
                            editor.remove("logOnCookiesHeader");
                            editor.commit();

                            clearNavigationalHeaderView();
                            return;
                        }

                        // A missing field makes get return null, so getAsString throws here and
                        // the user is logged out locally.
                        try {
                            userAvatarUrl = userAvatarObject.getAsString();
                            userName = userNameObject.getAsString();
                            userObjectId = userObjectIdObject.getAsString();
                        } catch (Exception ex) {
                            if (!sharedPreferences.getString("userObjectId", "").equals("")) {
                                // Since user cookie is not valid we need to unsubscribe from the user topic
                                String topic = "user_" + sharedPreferences.getString("userObjectId", "");

                                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                            }

                            if (sharedPreferences.getString("facebookAccessToken", "") != "") {
                                LoginManager.getInstance().logOut();
                            }

                            isUserLoggedIn = false;
                            loggedOnUser = "";
                            loggedOnUserName = "";
                            loggedOnUserAvatar = "";

                            editor.putString("name", "");
                            editor.putString("userAvatarUrl", "");
                            editor.putString("userObjectId", "");
                            editor.putString("facebookAccessToken", "");
                            editor.remove("upVotedContentIds");
                            editor.remove("downVotedContentIds");
                            editor.remove("favoriteContentIds");
                            editor.remove("logOnCookiesHeader");
                            editor.commit();

                            clearNavigationalHeaderView();
                            return;
                        }

                        // The fields are set before the preferences and the header are updated,
                        // because those steps read loggedOnUser and loggedOnUserAvatar.
                        MainActivity.this.isUserLoggedIn = true;
                        MainActivity.this.loggedOnUser = userName;
                        MainActivity.this.loggedOnUserName = userName;
                        MainActivity.this.loggedOnUserAvatar = userAvatarUrl;

                        // Each vote or favorite list is parsed separately, and a list that fails
                        // to convert is stored as an empty set without affecting the others.
                        try {
                            Type listType = new TypeToken<Set<String>>() {
                            }.getType();
                            upVotedContentIds = gson.fromJson(upVotedList, listType);
                        } catch (Exception ex) {
                            upVotedContentIds = Collections.emptySet();
                        }

                        try {
                            Type listType = new TypeToken<Set<String>>() {
                            }.getType();
                            downVotedContentIds = gson.fromJson(downVotedList, listType);
                        } catch (Exception ex) {
                            downVotedContentIds = Collections.emptySet();
                        }

                        try {
                            Type listType = new TypeToken<Set<String>>() {
                            }.getType();
                            favoriteContentIds = gson.fromJson(favoritesList, listType);
                        } catch (Exception ex) {
                            favoriteContentIds = Collections.emptySet();
                        }

                        // Since it was a successful call to the JSON web call lets update user info stored on SharePreferences
                        editor.putString("name", loggedOnUser);
                        editor.putString("userAvatarUrl", loggedOnUserAvatar);
                        editor.putString("userObjectId", userObjectId);

                        editor.putStringSet("upVotedContentIds", upVotedContentIds);
                        editor.putStringSet("downVotedContentIds", downVotedContentIds);
                        editor.putStringSet("favoriteContentIds", favoriteContentIds);

                        editor.commit();

                        // The push topic is "user_" followed by the user id, so an id of "42"
                        // subscribes the device to "user_42"; the logout paths unsubscribe from
                        // the same name.
                        String topic = "user_" + userObjectId;

                        // Subscribe client device (FirebaseMessaging instance ID) to "user" topic
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);

                        refreshNavigationalHeaderViewWithUser(MainActivity.this.loggedOnUser, loggedOnUserAvatar);
                    } else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        isUserLoggedIn = false;
                        loggedOnUser = "";
                        loggedOnUserName = "";
                        loggedOnUserAvatar = "";

                        editor.putString("name", "");
                        editor.putString("userAvatarUrl", "");
                        editor.putString("userObjectId", "");
                        editor.putString("facebookAccessToken", "");
                        editor.remove("upVotedContentIds");
                        editor.remove("downVotedContentIds");
                        editor.remove("favoriteContentIds");
                        editor.remove("logOnCookiesHeader");
                        editor.commit();

                        clearNavigationalHeaderView();
                    }
                }
            }
        }.execute();
    }

    /**
     * Keeps the menu for later use and returns true without inflating any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeping a reference to the default menu
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button to open or close the drawer, and any other
        // item goes to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action bar actions click
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a "tag" reply changes the filter. The term is saved under "tagOptionLastSelected",
        // which onCreate reads back, and the thumbnails reload from offset 0.
        if (requestCode == SEARCH_TAGCONTENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                String replyMessage = data.getStringExtra("searchTerm");
                String replyType = data.getStringExtra("searchType");

                if (replyType.equals("tag")) {
                    // Since user have changed the search term then lets clear the ViewPage Adapter
                    pageAdapter = new ThumbnailViewPagerAdapter(getSupportFragmentManager(), new ArrayList<ThumbnailImagePageFragment>());
                    pageAdapter.notifyDataSetChanged();

                    contentSearchTerm = replyMessage;

                    if (!contentSearchTerm.toLowerCase().equals("all") && !contentSearchTerm.isEmpty()) {
                        tagTextMenuItem.setText(contentSearchTerm.toUpperCase());
                    } else {
                        tagTextMenuItem.setText("ALL");
                    }

                    SharedPreferences sharedPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("tagOptionLastSelected", contentSearchTerm);
                    editor.commit();

                    LoadThumbnailsOnViewPager(0, true);
                }
            }
        } else if (requestCode == USER_LOGIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Takes the login flag from the reply; the cookie check then fills in the name,
                // the avatar and the header.
                boolean loginSuccess = data.getBooleanExtra("loginSuccess", false);

                isUserLoggedIn = loginSuccess;

                if (isUserLoggedIn) {
                    // We need to validate cookie again
                    this.validateUserCookie();
                }
            }
        } else if (requestCode == USER_SETTINGS_REQUEST) {
            // The settings screen may answer with either RESULT_OK or RESULT_FIRST_USER, and both
            // are checked for a "logOff" setting type.
            if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
                String settingsType = data.getStringExtra("settingType");

                if (settingsType != null && settingsType.equals("logOff")) {
                    isUserLoggedIn = false;
                    loggedOnUser = "";
                    // We need to log off for push notifications

                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The topic is built from the stored user id before the preferences are
                    // cleared, as in validateUserCookie.
                    String topic = "user_" + sharedPreferences.getString("userObjectId", "");

                    // Unsubscribing device to "user" topic
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

                    if (sharedPreferences.getString("facebookAccessToken", "") != "") {
                        LoginManager.getInstance().logOut();
                    }

                    editor.putString("name", "");
                    editor.putString("password", "");
                    editor.putString("facebookAccessToken", "");
                    editor.putString("userObjectId", "");
                    editor.putString("userAvatarUrl", "");

                    // On logoff the vote and favorite sets are replaced with empty sets, not
                    // removed.
                    editor.putStringSet("upVotedContentIds", new HashSet<String>());
                    editor.putStringSet("downVotedContentIds", new HashSet<String>());
                    editor.putStringSet("favoriteContentIds", new HashSet<String>());

                    editor.remove("logOnCookiesHeader");

                    editor.commit();

                    loggedOnUserName = "";
                    loggedOnUserAvatar = "";

                    clearNavigationalHeaderView();

                    // Drop the stored authentication cookies
                    HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
                }
            }
        } else if (requestCode == CONTENT_DETAILS_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Get back the integer sent from the activity
                int lastPageNumber = data.getIntExtra("lastPageNumber", 0);

                // lastPageNumber is a thumbnail index, and dividing by the thumbnails per page
                // gives its page: with a 2 x 2 grid, 13 maps to page 3, which is shown directly
                // when it is not past pageAdapterEndIndex.
                if ((lastPageNumber / (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions)) <= pageAdapterEndIndex) {
                    thumbnailViewPager.setCurrentItem((lastPageNumber) / (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions));
                } else {
                    // Dynamically forward the page if it doesn't exist
                    int firstPage = lastPageNumber / (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions);
                    // When the page is not loaded yet, it loads from the end of the current pages
                    // and jumps to the target. With 5 pages of 4 and lastPageNumber 30, the first
                    // page is 7, numberOfImages is 30 - 5 + 3 = 28, so the load asks for 112
                    // thumbnails from offset 20 and goes to page 7.
                    int numberOfImages = lastPageNumber - pageAdapter.getCount() + 3;

                    LoadThumbnailsOnViewPager((pageAdapter.getCount() * (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions)), (numberOfImages * (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions)), firstPage, false);
                }
            }

            // We need to validate cookie again since user might have voted something
            this.validateUserCookie();
        } else if (requestCode == UPGRADE_TO_PRO_REQUEST) {
            // Pass on the activity result to the helper for handling
            if (mHelper != null) mHelper.flagEndAsync();
            inAppBillingHelperLaunched = false;

            if (resultCode == RESULT_OK) {
                data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // productId is trusted only after the purchase JSON's signature checks out against
                // the app's billing key.
                if (resultCode == MainActivity.RESULT_OK && isPurchaseSignatureValid(purchaseData, dataSignature)) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        if ("pro".equals(sku)) {
                            this.isInAppPurchased = true;
                            removeUpgradeToProFromNavigationDrawer();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs for every request code and result, so login, logoff and voting changes made in any
        // child activity are picked up.
        this.validateUserCookie();
    }

    /**
     * Returns false for empty data or an empty signature, and for any exception during key
     * decoding or verification. Otherwise it checks a SHA1withRSA signature over the purchase JSON
     * bytes, using the Base64 X.509 public key from the license-key resource.
     */
    private boolean isPurchaseSignatureValid(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(getString(R.string.google_play_in_app_billing_license_key), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A fresh load replaces the adapter and listener, while an append adds pages to the existing
     * adapter. The count is the number of new thumbnails, not pages: 20 thumbnails on a 2 x 2 grid
     * make 5 pages.
     */
    public void setThumbnailViewPager(boolean refreshPager, int startIndex, int countToAdd, int goToIndex, String category, String sortOrder) {
        fragments = getImageFragments(startIndex, countToAdd, thumbnailWidthHeightDimensions, thumbnailWidthHeightDimensions, category, sortOrder);

        if (refreshPager) {
            pageAdapter = new ThumbnailViewPagerAdapter(getSupportFragmentManager(), fragments);
            // The end index is set before the listener can fire, because the listener compares the
            // selected page with it.
            pageAdapterEndIndex = pageAdapter.getCount() - 1;
            // A listener is attached only on a fresh load; appends keep the one already there,
            // which reads pageAdapter and pageAdapterEndIndex from the activity fields.
            thumbnailViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private boolean first = true;
                private boolean userScrollChange;
                private int previousState;
                private boolean mPageEnd;
                private boolean callHappened;

                @Override
                public void onPageSelected(int position) {
                    selectedIndex = position;

                    // Reaching the last page loads the next batch of thumbnails
                    if (selectedIndex >= pageAdapterEndIndex && !callHappened) {
                        mPageEnd = false;
                        callHappened = true;

                        LoadThumbnailsOnViewPager((pageAdapter.getCount() * (thumbnailWidthHeightDimensions * thumbnailWidthHeightDimensions)), getResources().getInteger(R.integer.numberOfThumbnailImagesPerRequest), pageAdapterEndIndex + 1, false);

                        Log.d(getClass().getName(), "Okay");

                        callHappened = false;
                    } else {
                        mPageEnd = false;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // The pager does not report a selection for its initial page, so the first
                    // scroll callback with zero offset reports page 0 itself. With a single page
                    // this starts the next batch at once, since 0 is also the end index.
                    if (first) {
                        if (positionOffset == 0 && positionOffsetPixels == 0) {
                            onPageSelected(0);
                            first = false;
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (selectedIndex == pageAdapterEndIndex) {
                        // only the end item call the listener
                        mPageEnd = true;
                    }
                }
            });

            // The listener is attached before the adapter so that the first scroll callback caused
            // by the new adapter is seen.
            thumbnailViewPager.setAdapter(pageAdapter);
            pageAdapter.notifyDataSetChanged();
            // Recomputed after notifyDataSetChanged so that it matches the adapter the pager now
            // uses.
            pageAdapterEndIndex = pageAdapter.getCount() - 1;
            // Only a restore asks for a page here; the pager shows none until its adapter is set.
            restoringStatePageNumber = goToIndex;
            // Page 0 is the pager's default, so only a non-zero target needs setCurrentItem.
            if (restoringStatePageNumber != 0){
                thumbnailViewPager.setCurrentItem(restoringStatePageNumber);
            }
        } else {
            // Hands the new fragments to the adapter's appendFragmentList, then recomputes the end
            // index from getCount.
            pageAdapter.appendFragmentList(fragments);
            pageAdapter.notifyDataSetChanged();
            pageAdapterEndIndex = pageAdapter.getCount() - 1;

            // Moves only to a non-zero target that exists after the append; a target past the last
            // page leaves the pager where it is.
            if (goToIndex != 0 && goToIndex <= pageAdapterEndIndex) {
                thumbnailViewPager.setCurrentItem(goToIndex);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so that the drawer toggle can update its state after rotation or other
        // configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
}
