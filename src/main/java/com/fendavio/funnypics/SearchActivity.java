/*
 * Runs a two-tab search screen for tags and users. It has a text field whose hint and clear mark
 * follow the selected tab and the text, plus a pager holding one string list per tab. A non-empty
 * query, sent from the keyboard's search action or the search icon, starts a tag search and a user
 * search side by side, each URL-encoded with a limit of 50. An empty query, and the activity's
 * creation, start a trending-tags request for 20 instead. Each task fetches its response body on a
 * worker thread and marks a redirect when the final URL differs from the requested one. On the UI
 * thread it then either parses a JSON array with Gson into its fragment's list or shows a
 * retry/close dialog.
 */
package com.fendavio.funnypics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.TagSearchResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserSearchResponseModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener{
    public final static int MAXIMUM_SEARCH_SET_SIZE = 20;

    private static final String TAG = "SearchActivity";

    ListView tagsListView;
    ListView userListView;

    private ViewPager viewPager;
    private SearchListViewPagerAdapter viewPagerAdapter;
    private TabLayout tabLayout;
    private LinearLayout tagsTab;
    private LinearLayout usersTab;

    private SearchListViewFragment tagsFragment;
    private SearchListViewFragment usersFragment;

    private Set<String> searchHistory;
    private List<String> userSearchHistory;
    private List<String> tagsList;
    private List<String> userList;

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    private EditText mSearchField;
    private TextView mXMark;
    private TextView mSearchIcon;
    private ListView mListView;
    private ProgressDialog progressDialog;

    private List<String> items;
    private Toolbar toolbar;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws
        // an AndroidRuntimeException, so this line stays above the layout call.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        final SharedPreferences userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        final SharedPreferences.Editor editor = userPrefs.edit();
        // The recent user searches, newest first, fill the users tab when trending tags load.
        searchHistory = new LinkedHashSet<String>(SearchHistory.getUserHistoryMatches(this, ""));
        final String password = userPrefs.getString("password", "");

        mSearchField = (EditText) findViewById(R.id.search_field);
        mXMark = (TextView) findViewById(R.id.search_x);
        mSearchIcon = (TextView) findViewById(R.id.search_icon);
        mListView = (ListView) findViewById(R.id.list_view);

        mXMark.setOnClickListener(this);
        mSearchIcon.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.searchTabViewPager);
        // Fragments are added in this order, so tags is page 0 and users is page 1; the
        // tab-position checks below rely on that.
        viewPagerAdapter = new SearchListViewPagerAdapter(getSupportFragmentManager());
        tagsFragment = SearchListViewFragment.newInstance("tags");
        usersFragment = SearchListViewFragment.newInstance("users");
        viewPagerAdapter.addFragment(tagsFragment, "tags");
        viewPagerAdapter.addFragment(usersFragment, "users");
        viewPager.setAdapter(viewPagerAdapter);

        // The anonymous listeners below capture this local final TabLayout.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.searchTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Tags"));
        tabLayout.addTab(tabLayout.newTab().setText("Users"));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The hint changes only while the field is empty, so typed text is never covered; either
        // way the pager then moves to the chosen page.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override public void onTabSelected(TabLayout.Tab tab) {
                if(mSearchField.getText().toString().isEmpty()){
                    if(tab.getPosition()==0){
                        mSearchField.setHint(R.string.hint_search_for_hashtags);
                    }
                    else{
                        mSearchField.setHint(R.string.hint_search_for_user);
                    }
                }
                viewPager.setCurrentItem(tab.getPosition());

            }
        });


        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // Trimming means text of only spaces counts as empty: the hint follows the selected
            // tab and the clear mark takes its unmasked string, while any other text takes the
            // masked one.
            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable editable) {
                String searchField = editable.toString().trim();
                List<String> searchHistoryMatches = new ArrayList<>();
                if (searchField.isEmpty()) {
                    if (tabLayout.getSelectedTabPosition() == 0) {
                        mSearchField.setHint(R.string.hint_search_for_hashtags);
                    } else {
                        mSearchField.setHint(R.string.hint_search_for_user);
                    }
                    mXMark.setText(R.string.fontello_x_mark);
                } else {
                    mXMark.setText(R.string.fontello_x_mark_masked);
                }
            }
        });

        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action is handled; any other action falls through to
                // return false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Utils.hideSoftwareKeyboard(SearchActivity.this);
                    // Unlike the text watcher, this check uses the untrimmed text, so a query of
                    // only spaces still starts both searches.
                    if (!view.getText().toString().isEmpty())
                    {
                        try {
                            // The query is recorded as a Crashlytics custom key before the
                            // requests, so a crash during the search reports what was searched.
                            Crashlytics.setString(getString(R.string.CrashlyticsSearchActivitySearchTerm), view.getText().toString());
                            // Both tasks run independently and may finish in either order; each
                            // updates only its own fragment. URLEncoder turns "cute cats" into
                            // "cute+cats", and its checked encoding exception is swallowed by the
                            // catch below.
                            new FunnyismSearchTagsRequestTask().execute(URLEncoder.encode(view.getText().toString(), "UTF-8"), "50");
                            new FunnyismSearchUsersRequestTask().execute(URLEncoder.encode(view.getText().toString(), "UTF-8"), "50", getString(R.string.externalappid));

                        } catch (Exception e) {
                        }
                        // Returning true consumes the search action only when a search was
                        // started.
                        return true;
                    }
                    else {
                        // Empty query: clear the users list and show trending tags instead
                        usersFragment.updateStringArrayAdapter(new ArrayList<String>());
                        // The pager adapter is told its data changed after every list replacement
                        // so the visible pages refresh.
                        SearchActivity.this.viewPagerAdapter.notifyDataSetChanged();
                        new FunnyismSearchTrendingTagsRequestTask().execute(getString(R.string.externalappid), "20");
                    }
                }
                // The empty-query branch also ends here with false, after the trending request has
                // been queued.
                return false;
            }
        });


        // The dialog is built once and made non-cancelable, so the back key cannot hide it; only
        // the trending task shows it, and every one of its outcomes dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.search_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The first load always fetches 20 trending tags; on success that task also fills the
        // users tab with the stored history.
        new FunnyismSearchTrendingTagsRequestTask().execute(getString(R.string.externalappid), "20");

    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity, which Android reports as a leaked window.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog()
    {
        // The null and isShowing guards let this be called repeatedly, from onDestroy and from
        // every trending outcome, without error.
        if(progressDialog != null)
        {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.search_x:
                // Setting null empties the field, which fires afterTextChanged and restores the
                // tab's hint and the unmasked clear mark.
                mSearchField.setText(null);
                Utils.hideSoftwareKeyboard(SearchActivity.this);
                break;
            case R.id.search_icon:
                Utils.hideSoftwareKeyboard(SearchActivity.this);
                // Mirrors the keyboard search action: a non-empty, untrimmed query runs both
                // searches, and an empty one clears users and reloads trending tags.
                if(!mSearchField.getText().toString().equals("")){
                    try {
                        Crashlytics.setString(getString(R.string.CrashlyticsSearchActivitySearchTerm), mSearchField.getText().toString());
                        new FunnyismSearchTagsRequestTask().execute(URLEncoder.encode(mSearchField.getText().toString(), "UTF-8"), "50");
                        new FunnyismSearchUsersRequestTask().execute(URLEncoder.encode(mSearchField.getText().toString(), "UTF-8"), "50", getString(R.string.externalappid));

                    } catch (Exception e) {
                    }
                }
                else{
                    usersFragment.updateStringArrayAdapter(new ArrayList<String>());
                    SearchActivity.this.viewPagerAdapter.notifyDataSetChanged();
                    new FunnyismSearchTrendingTagsRequestTask().execute(getString(R.string.externalappid), "20");
                }
                break;
        }
    }

    /**
     * Params are the encoded query, the limit and the app id, stored in fields so the retry button
     * can resend exactly the same request.
     */
    private class FunnyismSearchUsersRequestTask extends AsyncTask<String, String, String> {
        private int httpResultCode;
        private boolean isRedirected;
        private String query;
        private String limit;
        private String appId;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before each execution; each retry builds a new task instance
            // because an AsyncTask can execute only once.
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {
            query = params[0];
            limit = params[1];
            appId = params[2];
            URL url;
            HttpURLConnection urlConnection;
            StringBuilder responseOutput = new StringBuilder();
            String line;
            try {
                // The URL comes from a format string resource filled with the three params; the
                // same formatting is repeated below to detect a redirect.
                url = new URL(getString(R.string.search_users, params[0], params[1], params[2]));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                // getResponseCode sends the request; HttpURLConnection follows same-protocol
                // redirects by default, so getURL afterwards reports the final address.
                httpResultCode = urlConnection.getResponseCode();

                // For a status of 400 or above getInputStream throws, so control jumps to the
                // catches and the body stays empty.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // A different final URL means the request was redirected
                if(!urlConnection.getURL().toString().equals(getString(R.string.search_users, params[0], params[1], params[2])))
                {
                    isRedirected = true;
                }

                // Lines are joined without separators, which keeps a JSON body intact.
                while((line = br.readLine()) != null ) {
                    responseOutput.append(line);
                }
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After any exception this is whatever was read before the failure, often the empty
            // string.
            return responseOutput.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The error dialog appears when the request was redirected or the body is not valid
            // JSON, which includes the empty result of a failed request.
            if(!isRedirected && Utils.isJSONValid(result)) {
                // An anonymous TypeToken subclass keeps the generic type
                // List<UserSearchResponseModel> at runtime so Gson can build typed elements.
                Type listType = new TypeToken<List<UserSearchResponseModel>>() {
                }.getType();
                // GsonUTCDateAdapter is registered to handle any Date fields in the parsed models.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                        .create();
                List<UserSearchResponseModel> users = gson.fromJson(result, listType);
                List<String> userNames = new ArrayList<String>();
                // Each user contributes its Username in the order the server returned them.
                if (result != null && !result.equals(""))
                {
                    for (UserSearchResponseModel user : users) {
                        userNames.add(user.Username);
                    }
                }
                // An empty list clears the users tab.
                usersFragment.updateStringArrayAdapter(userNames);
                SearchActivity.this.viewPagerAdapter.notifyDataSetChanged();
            } else
            {

                // The dialog cannot be cancelled: Retry reruns the same user search, and Close
                // finishes the whole activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name))).setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                new FunnyismSearchUsersRequestTask().execute(query, limit, appId);
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Tag search by prefix. params[1] is parsed as an int for the format string, so a non-numeric
     * limit throws NumberFormatException, which the generic catch swallows; the result is then
     * empty and leads to the error dialog.
     */
    private class FunnyismSearchTagsRequestTask extends AsyncTask<String, String, String> {
        private int httpResultCode;
        private boolean isRedirected;
        private String query;
        private String limit;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {
            query = params[0];
            limit = params[1];
            URL url;
            HttpURLConnection urlConnection;
            StringBuilder responseOutput = new StringBuilder();
            String line;
            try {
                url = new URL(getString(R.string.search_tags_by_prefix_relevance, params[0], Integer.parseInt(params[1])));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Following redirects lets getURL return the final destination, which the
                // comparison below needs.
                urlConnection.setInstanceFollowRedirects(true);
                httpResultCode = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // For example, a request for "cats" with 50 that the server sends to a different
                // address makes the strings differ and sets isRedirected.
                if(!urlConnection.getURL().toString().equals(getString(R.string.search_tags_by_prefix_relevance, params[0], Integer.parseInt(params[1]))))
                {
                    isRedirected = true;
                }

                while((line = br.readLine()) != null ) {
                    responseOutput.append(line);
                }
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseOutput.toString();
        }

        @Override
        protected void onPostExecute(String result) {


            // Same acceptance rule as the user search: a redirect, or a body that is not valid
            // JSON (a failed request's empty one included), shows the error dialog.
            if(!isRedirected && Utils.isJSONValid(result)) {
                Type listType = new TypeToken<List<TagSearchResponseModel>>(){}.getType();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                        .create();
                List<TagSearchResponseModel> tags = gson.fromJson(result, listType);
                List<String> tagsTemp = new ArrayList<>();

                // An empty array parses to an empty list. It leaves tagsTemp empty, which clears
                // the tags tab.
                if (tags != null && tags.size() != 0) {
                    for (TagSearchResponseModel tag : tags) {
                        // Only each tag's name is kept, in server order.
                        tagsTemp.add(tag.name);
                    }
                }
               // Only the tags page is replaced; the users page keeps whatever the parallel user
               // search or earlier loads put there.
               tagsFragment.updateStringArrayAdapter(tagsTemp);
               SearchActivity.this.viewPagerAdapter.notifyDataSetChanged();

            } else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name))).setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The retry reuses the stored encoded query and limit string
                                // through a new task instance.
                                new FunnyismSearchTagsRequestTask().execute(query, limit);
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Fetches trending tags as a JSON array of plain strings. Params are the app id and a count,
     * always "20" in the calls shown.
     */
    private class FunnyismSearchTrendingTagsRequestTask extends AsyncTask<String, String, String> {
        private int httpResultCode;
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
            // The dialog is shown on the UI thread before the request starts.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection urlConnection;
            StringBuilder responseOutput = new StringBuilder();
            String line;

            try {
                url = new URL(getString(R.string.search_tags_trending, params[0], Integer.parseInt(params[1])));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setInstanceFollowRedirects(true);

                // Here the body is opened before the status is read, so an error status throws
                // first and httpResultCode keeps its default of 0.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                httpResultCode = urlConnection.getResponseCode();

                if(!urlConnection.getURL().toString().equals(getString(R.string.search_tags_trending, params[0], Integer.parseInt(params[1]))))
                {
                    isRedirected = true;
                }

                while((line = br.readLine()) != null ) {
                    responseOutput.append(line);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseOutput.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            // The connection dialog appears only when Utils.checkInternetConnection returns false
            // and the code is not 200. A failed request with a working connection instead reaches
            // the redirect/JSON check: for a 404, the code stays 0 and the result is "", so the
            // blocked dialog is shown.
            if (!Utils.checkInternetConnection(SearchActivity.this) && httpResultCode != HttpURLConnection.HTTP_OK) {
                dismissProgressDialog();
                Utils.showInternetConnectionDialog(SearchActivity.this);
            }
            else {

                // A redirect, or a body that is not valid JSON (a failed request's empty one
                // included), is reported as blocked.
                if (isRedirected || !Utils.isJSONValid(result)) {
                    dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                    builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name))).setCancelable(false)
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Retry always uses the app id and 20, the same arguments as
                                    // the calls that start this task.
                                    new FunnyismSearchTrendingTagsRequestTask().execute(getString(R.string.externalappid), "20");
                                }
                            })
                            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.create().show();
                } else {
                    // Trending tags arrive as bare strings, so they parse straight into
                    // List<String> without a model class.
                    Type listType = new TypeToken<List<String>>() {
                    }.getType();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                            .create();
                    List<String> tags = gson.fromJson(result, listType);
                    List<String> tagsTemp = new ArrayList<>();
                    // A null or empty parse leaves tagsTemp empty, which clears the tags page.
                    if(tags != null && tags.size() != 0)
                    {
                        for(String tag : tags)
                        {
                            tagsTemp.add(tag);
                        }
                    }

                   // searchHistory is read once in onCreate, so the users page shows the history
                   // as it stood then; the LinkedHashSet's insertion order carries into the list.
                   List<String> searchHistoryList = new ArrayList<String>(searchHistory);
                    tagsFragment.updateStringArrayAdapter(tagsTemp);
                    // The users page is filled with history here, so an empty query first clears
                    // the user results and then shows past searches once trending returns.
                    usersFragment.updateStringArrayAdapter(searchHistoryList);

                    SearchActivity.this.viewPagerAdapter.notifyDataSetChanged();
                    // The dialog closes only after both pages are updated, so the lists are
                    // already filled when it disappears.
                    dismissProgressDialog();
                }

            }
        }
    }
}
