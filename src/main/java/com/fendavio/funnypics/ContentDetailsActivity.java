package com.fendavio.funnypics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.ReportContentDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CuratedContentDetailsReponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListByTagFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetCuratedContentDetailsListByUsernameFromContentTableRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Swipes through the cached list its caller wrote, one ContentDetailsFragment per item, starting at
 * the tapped thumbnail. From MainActivity's grid: "cacheFilename", "index", EXTRA_MESSAGE2 tag and
 * EXTRA_MESSAGE3 sort. From a profile: EXTRA_MESSAGE the tapped ThumbnailURL, EXTRA_MESSAGE2 user
 * name, EXTRA_MESSAGE3 sort and EXTRA_MESSAGE5 thumbnail type, over userContentCacheFilename.
 * Reaching the last item asks the caller's list call for the next batch. Back returns RESULT_OK
 * with "lastPageNumber", the index of the last item viewed.
 */
public class ContentDetailsActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";

    protected final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
    protected final List<String> contentJsonList = new ArrayList<>();
    protected final List<CuratedContentDetailsReponseModel> contentList = new ArrayList<>();
    protected ViewPager viewPager;
    protected FragmentStatePagerAdapter pagerAdapter;
    private TextView topCommentsTextView;
    private String listApiUrl = "";
    private JsonObject listRequest;
    private boolean loadingMoreContent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_content_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topCommentsTextView = (TextView) findViewById(R.id.topContentCommentsTextView);
        viewPager = (ViewPager) findViewById(R.id.contentDetailsViewPager);

        // A state adapter removes the pages it drops, so each page's retained fragment builds its
        // video view only once.
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ContentDetailsFragment.newInstance(contentJsonList.get(position),
                        listRequest == null ? "" : listRequest.toString(), contentList.get(position).ThumbnailURL, listApiUrl);
            }

            @Override
            public int getCount() {
                return contentList.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showContentInfo(position);
            }
        });

        loadContent();
    }

    /**
     * Reads the caller's cache file and builds the request its list screen pages with.
     */
    protected void loadContent() {
        Intent intent = getIntent();
        SharedPreferences sharedPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String name = intent.getStringExtra(EXTRA_MESSAGE2);
        String sortOrder = intent.getStringExtra(EXTRA_MESSAGE3);
        String cacheFilename = intent.getStringExtra("cacheFilename");

        if (cacheFilename != null) {
            // Same choice of list as MainActivity's thumbnail loading task.
            boolean byTag = !name.toLowerCase().equals("all") && !name.isEmpty();
            String sort = sortOrder.toLowerCase();
            if (sort.equals(getString(R.string.webcall_sortby_followers))) {
                listApiUrl = getString(byTag ? R.string.getthumbs_followers_by_tag_webcall : R.string.getthumbs_followers_webcall);
            } else if (sort.equals(getString(R.string.webcall_sortby_favorites))) {
                byTag = false;
                listApiUrl = getString(R.string.getthumbs_favorites_webcall);
            } else if (sort.equals(getString(R.string.webcall_sortby_uncut))) {
                listApiUrl = getString(byTag ? R.string.getthumbs_uncut_tag_webcall
                        : sharedPrefs.getString(getString(R.string.PREF_KEY_CONTENT_FILTER), "false").equals("true")
                        ? R.string.getthumbs_uncut_with_nsfw_webcall : R.string.getthumbs_uncut_webcall);
            } else {
                listApiUrl = getString(byTag ? R.string.getthumbs_tag_webcall : R.string.getthumbs_all_webcall);
            }

            GetCuratedContentDetailsListByTagFromContentTableRequestModel requestModel = new GetCuratedContentDetailsListByTagFromContentTableRequestModel();
            requestModel.ExternalAppID = getString(R.string.externalappid);
            requestModel.tag = byTag ? name : null;
            requestModel.sortOrder = sortOrder;
            requestModel.count = getResources().getInteger(R.integer.numberOfThumbnailImagesPerRequest);
            requestModel.thumbnailWidth = getResources().getInteger(R.integer.thumbnailImageWidth);
            requestModel.thumbnailHeight = getResources().getInteger(R.integer.thumbnailImageHeight);
            listRequest = gson.toJsonTree(requestModel).getAsJsonObject();
        } else {
            // Same choice of list as UserProfileActivity: one's own profile and followed users get
            // the follower lists.
            String thumbnailType = intent.getStringExtra(EXTRA_MESSAGE5);
            boolean ownProfile = name.equals(sharedPrefs.getString("name", ""));
            if (thumbnailType.equals(getString(R.string.user_profile_thumbnail_type_uploads_follower))
                    || (ownProfile && thumbnailType.equals(getString(R.string.user_profile_thumbnail_type_uploads)))) {
                listApiUrl = getString(R.string.getthumbs_followers_by_user_uploads_webcall);
            } else if (thumbnailType.equals(getString(R.string.user_profile_thumbnail_type_uploads))) {
                listApiUrl = getString(R.string.getthumbs_by_user_uploads_webcall);
            } else if (ownProfile && sharedPrefs.getString(getString(R.string.PREF_KEY_UPVOTE_PROFILE_VIEW), "false").equals("true")) {
                listApiUrl = getString(R.string.getthumbs_followers_by_user_recent_order_upvotes_webcall);
            } else if (ownProfile || thumbnailType.equals(getString(R.string.user_profile_thumbnail_type_upvotes_follower))) {
                listApiUrl = getString(R.string.getthumbs_followers_by_user_upvotes_webcall);
            } else {
                listApiUrl = getString(R.string.getthumbs_by_user_upvotes_webcall);
            }

            GetCuratedContentDetailsListByUsernameFromContentTableRequestModel requestModel = new GetCuratedContentDetailsListByUsernameFromContentTableRequestModel();
            requestModel.ExternalAppID = getString(R.string.externalappid);
            requestModel.UserName = name;
            requestModel.sortOrder = sortOrder;
            requestModel.count = getResources().getInteger(R.integer.numberOfThumbnailImagesPerUserProfileRequest);
            requestModel.thumbnailWidth = getResources().getInteger(R.integer.profileThumbnailWidth);
            requestModel.thumbnailHeight = getResources().getInteger(R.integer.profileThumbnailHeight);
            listRequest = gson.toJsonTree(requestModel).getAsJsonObject();
            cacheFilename = getString(R.string.userContentCacheFilename);
        }

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openFileInput(cacheFilename)));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            addContent(sb.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Start at the tapped thumbnail: its index, or the item with its ThumbnailURL.
        int startIndex = intent.getIntExtra("index", 0);
        for (int i = 0; i < contentList.size(); i++) {
            if (contentList.get(i).ThumbnailURL.equals(intent.getStringExtra(EXTRA_MESSAGE))) {
                startIndex = i;
                break;
            }
        }

        if (!contentList.isEmpty()) {
            viewPager.setCurrentItem(startIndex, false);
            showContentInfo(startIndex);
        }
    }

    /**
     * Appends the items of a JSON array and returns how many were added.
     */
    protected int addContent(String contentJsonArray) {
        int added = 0;
        try {
            for (JsonElement element : new JsonParser().parse(contentJsonArray).getAsJsonArray()) {
                contentJsonList.add(element.toString());
                contentList.add(gson.fromJson(element, CuratedContentDetailsReponseModel.class));
                added++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pagerAdapter.notifyDataSetChanged();
        return added;
    }

    /**
     * Shows the item's title, counts and top comments; on the last item, loads the next batch.
     */
    protected void showContentInfo(int position) {
        CuratedContentDetailsReponseModel content = contentList.get(position);
        getSupportActionBar().setTitle(content.Title);

        StringBuilder text = new StringBuilder(getString(R.string.content_details_counts, content.UpVoteCount, content.DownVoteCount, content.CommentCount));
        if (content.TopComments != null) {
            for (CuratedContentDetailsReponseModel.TopCommentsModel topComment : content.TopComments) {
                text.append("\n").append(topComment.Username).append(": ").append(topComment.CommentBody);
            }
        }
        topCommentsTextView.setText(text);

        if (position == contentList.size() - 1) {
            loadMoreContent();
        }
    }

    private void loadMoreContent() {
        if (listRequest == null || loadingMoreContent) {
            return;
        }
        loadingMoreContent = true;
        listRequest.addProperty("skip", contentList.size());
        final String requestJson = listRequest.toString();

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                StringBuilder sb = new StringBuilder();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(listApiUrl).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                        conn.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                    }
                    conn.setRequestProperty("Host", "api.example");

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(requestJson);
                    writer.close();

                    // A redirected answer is not the list, so it is dropped like a failure.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getURL().toString().equals(listApiUrl)) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                // An empty or failed batch ends the paging.
                if (addContent(result) > 0) {
                    loadingMoreContent = false;
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The high resolution and reverse items are the page fragment's.
        if (contentList.isEmpty()) {
            return super.onOptionsItemSelected(item);
        }
        String contentId = contentList.get(viewPager.getCurrentItem()).ImageID;

        switch (item.getItemId()) {
            case R.id.action_view_comments:
                Intent commentsIntent = new Intent(this, CommentsActivity.class);
                commentsIntent.putExtra("imageID", contentId);
                commentsIntent.putExtra("parentCommentID", "");
                startActivity(commentsIntent);
                return true;
            case R.id.action_view_voters:
                Intent votersIntent = new Intent(this, ContentVotersActivity.class);
                votersIntent.putExtra(ContentVotersActivity.EXTRA_MESSAGE, contentId);
                startActivity(votersIntent);
                return true;
            case R.id.action_report_content:
                new ReportContentDialog(this, contentId).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("lastPageNumber", viewPager.getCurrentItem());
        setResult(RESULT_OK, data);
        finish();
    }
}
