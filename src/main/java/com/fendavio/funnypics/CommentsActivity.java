/*
 * Shows the comment thread for one picture and lets the user post, reply to, edit and vote on
 * comments. The sort spinner in the action bar drives loading: each selection clears the list and
 * calls refreshComments. Its background GET returns top-level comments with their children, and
 * createCommentView turns each one into a row tagged with a 24-hex-digit id. Posting and voting
 * run as AsyncTasks that POST JSON with the stored cookies and share one blocking progress dialog.
 * A vote patches its row and the cached commentsList in place. A new post or a cancelled edit
 * reloads the whole list, and lastCommentObjectIdToFocus and lastViewToRefocus carry the row to
 * scroll to across reloads.
 */
package com.fendavio.funnypics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.UpdateCommentDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CommentVoteResponseStructure;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateCommentRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateCommentResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetExtendedCascadedCommentsResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.VoteCommentRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Years;

/**
 * Rows are rebuilt from commentsList on every reload. For vote updates to find and patch the right
 * row, commentsList, the children of commentsLayout and each row's tag must describe the same
 * comments.
 */
public class CommentsActivity extends AppCompatActivity {

    /**
     * Key under which the commenter's user name is passed to UserProfileActivity when an avatar or
     * user name is tapped.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final int USER_LOGIN_REQUEST = 1001;

    private static final String TAG = "CommentsActivity";
    /**
     * Holds the last list deserialized by refreshComments, and stays null until a load succeeds.
     * The vote task searches it for the user's earlier vote, then edits its up and down id lists,
     * so the next tap sees the new state without a reload.
     */
    private List<GetExtendedCascadedCommentsResponseModel> commentsList;
    private EditText commentFieldEditText;
    private ImageButton submitCommentButton;
    private ImageButton clearCommentButton;
    private Toolbar toolbar;
    private ScrollView commentsScrollView;
    private LinearLayout commentsLayout;

    private Spinner mCommentSortSpinner;

    /**
     * One dialog is shared by posting, loading and voting. Each task shows it in onPreExecute and
     * dismisses it through dismissProgressDialog on every result path.
     */
    private ProgressDialog progressDialog;

    private String applicationId;
    private String contentId;
    /**
     * Empty string when the preferences hold no "userObjectId". It is compared with the vote id
     * lists and with each comment's author id to highlight votes and show the edit button.
     */
    private String loggedInUserObjectId;
    /**
     * Parent comment id passed in the "parentCommentID" extra; when non-empty it becomes the first
     * scroll target.
     */
    private String notificationParentCommentId;
    /**
     * Id of the comment being answered, sent as parent_id; empty means a top-level post. A row's
     * reply button sets it, and the clear button or a successful post resets it.
     */
    public String replyCommentId = "";
    /**
     * Order value put into the load URL: "confidence", "recent" or "oldest". It stays empty until
     * the spinner reports its first selection.
     */
    public String lastSelectedSort = "";

    /**
     * View scrolled to after the next reload's layout pass. Clicked row buttons set it, and during
     * a rebuild it is replaced by the new row whose id matches lastCommentObjectIdToFocus.
     */
    private View lastViewToRefocus = null;
    /**
     * Id of the comment whose rebuilt row becomes lastViewToRefocus. A notification extra, a newly
     * posted comment or a successful vote sets it.
     */
    private String lastCommentObjectIdToFocus = "";

    /**
     * True while a post is in flight, so further taps on submit start no second request.
     */
    private boolean postingComment = false;

    /**
     * Wires views and listeners but makes no request itself; every load goes through
     * refreshComments, triggered from the sort spinner or a later action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_comments);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow enabled here is handled as back in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Retrieve extra from intent
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The application id comes from a string resource, not the intent, and is sent as
            // app_id and placed in the load URL.
            this.applicationId = getString(R.string.externalappid);
            this.contentId = extras.getString("imageID");
            this.notificationParentCommentId = extras.getString("parentCommentID");
            if (!this.notificationParentCommentId.isEmpty()) {
                // Opening from a notification makes that parent comment's row the scroll target of
                // the first load.
                this.lastCommentObjectIdToFocus = this.notificationParentCommentId;
            }
            // Records the content id as a Crashlytics custom key, so crash reports from this
            // screen carry it.
            Crashlytics.setString(getString(R.string.CrashlyticsCommentForContentID), contentId);
        }

        // Retrieve userinfo from shared preferences
        SharedPreferences sharedPrefs = this.getSharedPreferences("userInfo", this.MODE_PRIVATE);
        // An empty string marks a user with no stored id; the vote highlights, the edit button and
        // the duplicate-vote check all compare against this value.
        this.loggedInUserObjectId = sharedPrefs.getString("userObjectId", "");

        this.postingComment = false;

        // Spinner style, indeterminate and not cancelable, so the user cannot dismiss it while a
        // request runs.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);

        // Set commentsScrollView
        this.commentsScrollView = (android.widget.ScrollView) findViewById(R.id.commentsScrollView);

        // Set commentFieldEditText
        commentFieldEditText = (EditText) findViewById(R.id.addCommentToContent);

        // Set submitCommentButton
        submitCommentButton = (ImageButton) findViewById(R.id.submitCommentButton);

        // Set clearCommentButton
        clearCommentButton = (ImageButton) findViewById(R.id.clearCommentButton);

        // Set layout for comments section
        commentsLayout = (LinearLayout) findViewById(R.id.contentComments);

        // Set event listener for comment entry field
        commentFieldEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

            // Runs after onTextChanged for the same edit, so its rule sets the final state: both
            // buttons on when there is text, both off when the field is empty.
            public void afterTextChanged(Editable s) {
                if (commentFieldEditText.getText().length() == 0){
                    submitCommentButton.setEnabled(false);
                    clearCommentButton.setEnabled(false);
                } else {
                    submitCommentButton.setEnabled(true);
                    clearCommentButton.setEnabled(true);
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    submitCommentButton.setEnabled(true);
                    clearCommentButton.setEnabled(true);
                }else {
                    submitCommentButton.setEnabled(true);
                    clearCommentButton.setEnabled(false);
                }
            }
        });
        // Set events for submitCommentButton
        submitCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set event for submitCommentButton button
                if (!postingComment) {
                    // The flag is raised on the UI thread before the task starts and lowered at
                    // the end of doInBackground, so taps during the request do nothing.
                    postingComment = true;
                    // The text is read here on the UI thread, because views must not be touched
                    // from doInBackground.
                    final String commentBody = commentFieldEditText.getText().toString();
                    // onPreExecute and onPostExecute run on the UI thread and doInBackground on a
                    // worker thread; the two fields below carry the outcome from the worker to
                    // onPostExecute.
                    new AsyncTask<String, String, String>() {
                        boolean isRedirected;
                        int httpResultCode;

                        @Override
                        protected void onPreExecute() {
                            isRedirected = false;
                            progressDialog.setMessage(getString(R.string.posting_comments_progress_dialog));
                            progressDialog.show();
                        }

                        protected String doInBackground(String... params) {
                            StringBuilder sb = new StringBuilder();
                            // Date fields go through GsonUTCDateAdapter; the same builder setup is
                            // repeated wherever this class parses or writes JSON.
                            final Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                    .create();
                            CreateCommentRequestModel createCommentRequestModel = new CreateCommentRequestModel();
                            createCommentRequestModel.app_id = applicationId;
                            createCommentRequestModel.picture_id = contentId;
                            createCommentRequestModel.body = commentBody;
                            // parent_id carries replyCommentId, which is an empty string when the
                            // post is not a reply.
                            createCommentRequestModel.parent_id = replyCommentId;

                            String requestJson = gson.toJson(createCommentRequestModel, CreateCommentRequestModel.class);
                            try {
                                URL url = new URL(getString(R.string.comment_webcall_create));
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                                // setDoOutput(true) must be set before getOutputStream, which is
                                // called after connect below to send the JSON body.
                                conn.setDoOutput(true);
                                conn.setRequestMethod("POST");
                                // 30-second connect and read limits. A timeout throws into the
                                // empty catch, which leaves the builder, and so the result, empty.
                                conn.setConnectTimeout(30000);
                                conn.setReadTimeout(30000);
                                conn.setRequestProperty("Content-Type", "application/json");

                                // Cookies held by HttpCookieAuthenticationHelper's manager are
                                // joined with ";" into one Cookie header. When none are stored, no
                                // header is sent.
                                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore()
                                        .getCookies().size() > 0) {
                                    conn.setRequestProperty("Cookie", TextUtils.join(";",
                                            HttpCookieAuthenticationHelper.msCookieManager
                                                    .getCookieStore().getCookies()));
                                }

                                // The Host header is set to a fixed name, whatever host the URL
                                // resource holds.
                                conn.setRequestProperty("Host", "api.example");

                                conn.connect();

                                // Closing the writer flushes the JSON body before the response
                                // code is read.
                                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                wr.write(requestJson);
                                wr.close();

                                // getResponseCode blocks until the status line arrives; only 200
                                // and 401 are handled specially.
                                httpResultCode = conn.getResponseCode();
                                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                                    BufferedReader br = new BufferedReader(
                                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                                    // After followed redirects getURL returns the final address. A
                                    // mismatch marks the reply as coming from elsewhere, and
                                    // onPostExecute then shows the blocked-network dialog.
                                    if (!conn.getURL().toString()
                                            .equals(getString(R.string.comment_webcall_create))) {
                                        isRedirected = true;
                                    }
                                    String line = null;
                                    // Read Server Response
                                    while ((line = br.readLine()) != null) {
                                        // Append server response in string
                                        sb.append(line + "\n");
                                    }

                                    br.close();
                                    System.out.println("" + sb.toString());
                                } else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    showLoginAlertDialog();
                                    return "";
                                }else {
                                    System.out.println(conn.getResponseMessage());
                                }
                            } catch (Exception ex) {

                            }

                            // Reached after a normal response or a caught exception, so a later
                            // tap can post again.
                            postingComment = false;
                            return sb.toString();
                        }

                        // Checks run in this order: 401 asks for login, a redirect or non-JSON
                        // body shows an error that closes the screen, a JSON "error" key shows the
                        // server's message, and anything else counts as posted.
                        protected void onPostExecute(String result) {
                            dismissProgressDialog();
                            if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                                showLoginAlertDialog();
                            } else if (isRedirected || !Utils.isJSONValid(result)) {
                                new AlertDialog.Builder(CommentsActivity.this)
                                        .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.error)
                                        )
                                        .setNegativeButton(getString(R.string.close),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.dismiss();
                                                        // Close also finishes the activity, returning to
                                                        // whatever opened it.
                                                        finish();
                                                    }
                                                }
                                        ).create().show();
                            } else {
                                if (!result.equals("")) {
                                    JsonObject responseObject = new JsonParser().parse(result).getAsJsonObject();
                                    // A refused post comes back as a JSON object with "error"; its
                                    // "message" text is shown and the form is left as typed.
                                    if (responseObject.get("error") != null){
                                        JsonElement text = responseObject.get("message");
                                        Toast.makeText(CommentsActivity.this, text.getAsString() , Toast.LENGTH_LONG).show();
                                    } else {
                                        // The toast is built here but shown only after the form
                                        // reset and the reload have been started.
                                        Toast toast = Toast.makeText(CommentsActivity.this, getString(R.string.comment_sent_toast_message), Toast.LENGTH_SHORT);
                                        // Resets the form to a new top-level post: empty text, no
                                        // reply target, both buttons disabled.
                                        commentFieldEditText.setText("");
                                        replyCommentId = "";
                                        submitCommentButton.setEnabled(false);
                                        clearCommentButton.setEnabled(false);

                                        final Gson gson = new GsonBuilder()
                                                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                                .create();

                                        // The response's commentid becomes the focus id, so the
                                        // reload scrolls to the new comment.
                                        final CreateCommentResponseModel createCommentResponseModel = gson.fromJson(result, CreateCommentResponseModel.class);

                                        // Set last comment entered to be focused on
                                        String commentId = createCommentResponseModel.commentid;
                                        Utils.hideSoftwareKeyboard(CommentsActivity.this);
                                        lastCommentObjectIdToFocus = commentId;

                                        // A full reload shows the new comment in the server's
                                        // current sort order, instead of inserting a row locally.
                                        refreshComments();

                                        toast.show();
                                    }
                                }
                            }
                        }
                    }.execute();
                }
            }
        });
        // Set events for clearCommentButton
        clearCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping replyCommentId turns the next post back into a top-level comment.
                commentFieldEditText.setText("");
                replyCommentId = "";
                submitCommentButton.setEnabled(false);
                clearCommentButton.setEnabled(false);
                Utils.hideSoftwareKeyboard(CommentsActivity.this);
            }
        });
    }

    /**
     * Menu shows here on action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comments_activity, menu);

        // The spinner is the action view of a menu item, so it exists only once the menu has been
        // inflated here.
        mCommentSortSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.comment_sort_spinner));

        ArrayList<String> sortingOptions = new ArrayList<>(Arrays.asList(
                getResources().getStringArray(R.array.comment_sort_labels)
        ));

        // Labels and icons come from two array resources and are handed together to
        // SortSpinnerAdapter for the rows.
        final TypedArray sortingIcons = getResources().obtainTypedArray(R.array.comment_sortby_icons);
        final SortSpinnerAdapter sortSpinnerAdapter = new SortSpinnerAdapter(this, R.layout.sort_spinner_row, sortingOptions, sortingIcons);
        mCommentSortSpinner.setAdapter(sortSpinnerAdapter);

        mCommentSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                commentsLayout.removeAllViews();
                String mOrderBy;
                // The label text, not the position, picks the order value. For example, the label
                // equal to R.string.comment_sort_oldest gives "oldest", and any unmatched label
                // falls back to "recent".
                String selectedString = sortingOptions.get(i).toString();

                if (selectedString.equals(getString(R.string.comment_sort_top))) {
                    mOrderBy = "confidence";
                } else if (selectedString.equals(getString(R.string.comment_sort_recent))) {
                    mOrderBy = "recent";
                } else if (selectedString.equals(getString(R.string.comment_sort_oldest))) {
                    mOrderBy = "oldest";
                }else {
                    mOrderBy = "recent";
                }
                // A new sort order drops any pending focus target, so the reload does not scroll.
                // The first selection is the first load, which keeps a push's target.
                if (!lastSelectedSort.isEmpty()) {
                    lastCommentObjectIdToFocus = "";
                    lastViewToRefocus = null;
                }
                lastSelectedSort = mOrderBy;
                refreshComments();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.onDestroy.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh comments by re-executing the request
     */
    private void refreshComments() {
        // Rows are cleared before the request starts, so a failed load leaves an empty list behind
        // the error dialog.
        commentsLayout.removeAllViews();
        new AsyncTask<String, String, String>() {
            boolean isRedirected = false;
            int httpResultCode;

            @Override
            protected void onPreExecute() {
                isRedirected = false;
                progressDialog.setMessage(getString(R.string.loading_comments_progress_dialog));
                progressDialog.show();
            }

            protected String doInBackground(String... params) {
                StringBuilder sb = new StringBuilder();
                try {
                    // The URL comes from a format resource filled with app id, content id and sort
                    // order. The same formatting is repeated below to detect a redirect.
                    URL url = new URL(getString(R.string.get_content_comments, applicationId, contentId, lastSelectedSort));
                    HttpURLConnection conn =
                            (HttpURLConnection) url.openConnection();
                    // Redirects are followed; the URL comparison below then treats any followed
                    // redirect as a blocked connection.
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    // The status is read first. For error statuses getInputStream throws, the
                    // catch swallows it, and the empty result plus the non-200 code lead to the
                    // error dialog.
                    httpResultCode = conn.getResponseCode();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    if (!conn.getURL().toString()
                            .equals(getString(R.string.get_content_comments, applicationId, contentId, lastSelectedSort))) {
                        isRedirected = true;
                    }

                    String line = null;
                    // Read Server Response
                    while ((line = br.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return sb.toString();
            }

            protected void onPostExecute(String result) {
                // Treat the response as blocked when it was redirected, when it was not a 200, or
                // when its body is empty (the request failed) or not valid JSON.
                if (isRedirected || httpResultCode != HttpURLConnection.HTTP_OK || !Utils.isJSONValid(result)) {
                    dismissProgressDialog();
                    new AlertDialog.Builder(CommentsActivity.this)
                            .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                            .setCancelable(false)
                            .setTitle(getString(R.string.error)
                            )
                            .setPositiveButton(getString(R.string.retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Retry starts a fresh load with the same sort order
                                            // and focus targets.
                                            refreshComments();
                                            dialog.dismiss();
                                        }
                                    }
                            ).setNegativeButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    ).create().show();
                } else {
                    // Only a 200 response with a JSON body gets here; other outcomes took the
                    // error dialog above.
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        // TypeToken keeps the generic element type, so Gson builds
                        // GetExtendedCascadedCommentsResponseModel objects rather than maps.
                        Type t = new TypeToken<List<GetExtendedCascadedCommentsResponseModel>>() {
                        }.getType();
                        final Gson gsonPretty = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                .create();
                        // Read the result string created above and deserialize it into a list of comments.
                        commentsList = gsonPretty.fromJson(result, t);
                        // A JSON null would leave commentsList null and the list area empty.
                        if (commentsList != null) {
                            // Each top-level comment is followed directly by its children as
                            // indented replies. For example, [A with children B and C, then D]
                            // adds rows A, B, C, D in that order.
                            for (GetExtendedCascadedCommentsResponseModel m : commentsList) {
                                createCommentView(m, false);
                                for (GetExtendedCascadedCommentsResponseModel ecrm : m.children) {
                                    createCommentView(ecrm, true);
                                }
                            }
                        }
                        dismissProgressDialog();
                        // Some actions may require us to refocus the last view
                        // that was interacted with, once the new rows are laid out.
                        if (lastViewToRefocus != null) {
                            // Copied into a final local because the listener runs after layout,
                            // when the field may already have changed.
                            final View refocusView = lastViewToRefocus;
                            commentsScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    // The listener removes itself first, so the scroll happens
                                    // once for this load and not on every later layout pass.
                                    commentsScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    scrollToView(refocusView, commentsScrollView);
                                }
                            });
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Method used to hold and create the comment view
     */
    private void createCommentView(GetExtendedCascadedCommentsResponseModel model, boolean isReply) {
        // set up function inscope variables
        final String commenterUserName = model.username;

        // Rebuilds the comment's string id from four numeric parts, each written as lowercase hex
        // and left-padded to 8, 6, 4 and 6 digits. Parts 1, 2, 3 and 4 give
        // 000000010000020003000004, 24 characters. The vote task repeats this layout and must stay
        // in step with it.
        String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
        String machineHex = Long.toHexString(model.comment.Id.Machine);
        String pidHex = Long.toHexString(model.comment.Id.Pid);
        String incrementHex = Long.toHexString(model.comment.Id.Increment);
        while (timestampHex.length() < 8)
            timestampHex = "0" + timestampHex;
        while (machineHex.length() < 6)
            machineHex = "0" + machineHex;
        while (pidHex.length() < 4)
            pidHex = "0" + pidHex;
        while (incrementHex.length() < 6)
            incrementHex = "0" + incrementHex;
        // This id tags the row, is sent with votes, replies and edits, and is compared with
        // lastCommentObjectIdToFocus.
        final String commentObjectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

        // Get users comment and fill XML layout with commenter info
        final View commentView = getLayoutInflater().inflate(R.layout.content_comment, null, false);

        final ImageView commenterAvatarImage = (ImageView) commentView.findViewById(R.id.commenterAvatarIcon);
        // Avatar and user name both open UserProfileActivity with the commenter's user name under
        // EXTRA_MESSAGE, using request code 1002.
        commenterAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewUserInfoActivity = new Intent(getApplicationContext(), UserProfileActivity.class);
                viewUserInfoActivity.putExtra(EXTRA_MESSAGE, commenterUserName);
                startActivityForResult(viewUserInfoActivity, 1002);
            }
        });
        Picasso.get()
                .load(model.userAvatarUrl)
                .into(commenterAvatarImage);

        // If this is a child, then set padding to add some shift. Otherwise nothing
        LinearLayout commentLinearLayout = (LinearLayout) commentView.findViewById(R.id.commentLinearLayout);

        // Replies get 40dp of left padding and 12dp top and bottom. applyDimension scales by
        // display density, so at density 2.0 this is 80px and 24px.
        if (isReply) {
            int padding_in_px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40,
                    getResources().getDisplayMetrics());
            int ver_padding_in_px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12,
                    getResources().getDisplayMetrics());

            commentLinearLayout.setPadding(padding_in_px, ver_padding_in_px, 0, ver_padding_in_px);
        }

        // Set commenters badge icon
        ImageView commenterBadgeImage = (ImageView) commentView.findViewById(R.id.commenterBadgeIcon);
        // The badge starts hidden, and the first stat with a nonzero Value picks the image. Keys 0
        // to 4 map to overall, voter, commenter, uploader and referrer. Once the view is visible,
        // later stats are skipped.
        commenterBadgeImage.setVisibility(View.GONE);
        for (GetExtendedCascadedCommentsResponseModel.LeaderboardStatsModel lsm : model.userLeaderboardStats) {
            if (lsm.Value != 0 && commenterBadgeImage.getVisibility() == View.GONE) {
                switch (lsm.Key) {
                    case 0:
                        Picasso.get().load(R.drawable.badge_overall).fit().into(commenterBadgeImage);
                        break;
                    case 1:
                        Picasso.get().load(R.drawable.badge_voter).fit().into(commenterBadgeImage);
                        break;
                    case 2:
                        Picasso.get().load(R.drawable.badge_commenter).fit().into(commenterBadgeImage);
                        break;
                    case 3:
                        Picasso.get().load(R.drawable.badge_uploader).fit().into(commenterBadgeImage);
                        break;
                    case 4:
                        Picasso.get().load(R.drawable.badge_referrer).fit().into(commenterBadgeImage);
                        break;
                }
                commenterBadgeImage.setVisibility(View.VISIBLE);
            }
        }
        Picasso.get()
                .load(model.userAvatarUrl)
                .into(commenterAvatarImage);

        // Set commenters user name
        TextView commenterUserNameTextView = (TextView) commentView.findViewById(R.id.commenterUserName);
        commenterUserNameTextView.setText(commenterUserName);
        commenterUserNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewUserInfoActivity = new Intent(getApplicationContext(), UserProfileActivity.class);
                viewUserInfoActivity.putExtra(EXTRA_MESSAGE, commenterUserName);
                startActivityForResult(viewUserInfoActivity, 1002);
            }
        });
        // Set comment Text
        TextView commentTextTextView = (TextView) commentView.findViewById(R.id.commentTextBody);
        commentTextTextView.setText(model.comment.body);

        // Set comment upvote score
        final TextView upVoteScore = (TextView) commentView.findViewById(R.id.upVoteScore);
        // Counts are written as plain integers, because the vote task later parses this text and
        // adds or subtracts one.
        upVoteScore.setText(Long.toString(model.comment.votes.up_count));

        // Set comment downvote score
        final TextView downVoteScore = (TextView) commentView.findViewById(R.id.downVoteScore);
        downVoteScore.setText(Long.toString(model.comment.votes.down_count));

        // Set comment body lastActionTimestamp
        TextView lastActionTimeStamp = (TextView) commentView.findViewById(R.id.lastActionTimestamp);
        LocalDateTime currentDate;
        LocalDateTime commentDate;

        // Both times are local date-times in the device's default zone, so the differences below
        // are in wall-clock units.
        currentDate = LocalDateTime.now(DateTimeZone.getDefault());
        // the timestamp is in seconds; multiply by 1000L to get milliseconds
        commentDate = LocalDateTime.fromDateFields(new Date((long)model.comment.Id.Timestamp * 1000L));

        // Time string to set in the comment
        // let it be like "1yr", "23d", "5hr" etc...
        Period p = Period.fieldDifference(currentDate, commentDate);

        // The largest unit that is at least one wins, tested from years down to minutes, and each
        // label ends with a newline. A comment 90 minutes old gives zero years, months and days,
        // then one hour, so "1hr"; one 25 hours old gives "1d".
        if (Years.yearsBetween(commentDate, currentDate).getYears() >= 1) {
            lastActionTimeStamp.setText(String.format("%dyr\n", Years.yearsBetween(commentDate, currentDate).getYears()));
        } else if (Months.monthsBetween(commentDate, currentDate).getMonths() >= 1) {
            lastActionTimeStamp.setText(String.format("%dmo\n", Months.monthsBetween(commentDate, currentDate).getMonths()));
        } else if (Days.daysBetween(commentDate, currentDate).getDays() >= 1) {
            lastActionTimeStamp.setText(String.format("%dd\n", Days.daysBetween(commentDate, currentDate).getDays()));
        } else if (Hours.hoursBetween(commentDate, currentDate).getHours() >= 1) {
            lastActionTimeStamp.setText(String.format("%dhr\n", Hours.hoursBetween(commentDate, currentDate).getHours()));
        } else if (Minutes.minutesBetween(commentDate, currentDate).getMinutes() >= 1) {
            lastActionTimeStamp.setText(String.format("%dmin\n", Minutes.minutesBetween(commentDate, currentDate).getMinutes()));
        } else {
            // just milli/secs
            lastActionTimeStamp.setText(String.format("<1min\n"));
        }

        // upvote & downvote
        final LinearLayout upvote_linearlayout = (LinearLayout) commentView.findViewById(R.id.upvote);
        // If user has upvoted the comment, highlight the upvote Image View
        final ImageView upVoteImageView = (ImageView) commentView.findViewById(R.id.upVoteImageView);

        // If the user's id is in the up list, the row starts with the solid thumb and a yellow
        // count. The vote task reads the same lists to choose between voting and unvoting.
        if (model.comment.votes.up.contains(loggedInUserObjectId)) {
            Picasso.get().load(R.drawable.thumbsup_solid).into(upVoteImageView);
            upVoteScore.setTextColor(ContextCompat.getColor(CommentsActivity.this, R.color.funnyism_yellow_color));
        }

        upvote_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button becomes the scroll target. A successful vote then sets
                // lastCommentObjectIdToFocus, so the next rebuild swaps in the whole row.
                lastViewToRefocus = v;

                FunnyismVoteCommentPostRequestTask mRequestTask = new FunnyismVoteCommentPostRequestTask();
                // Arguments are action then comment id, the order doInBackground reads from
                // params.
                mRequestTask.execute("upvote", commentObjectId);
            }
        });

        final LinearLayout downvote_linearlayout = (LinearLayout) commentView.findViewById(R.id.downvote);
        // If user has downvoted the comment, highlight the downvote Image View
        final ImageView downVoteImageView = (ImageView) commentView.findViewById(R.id.downVoteImageView);
        if (model.comment.votes.down.contains(loggedInUserObjectId)) {
            Picasso.get().load(R.drawable.thumbsdwn_solid).into(downVoteImageView);
            downVoteScore.setTextColor(ContextCompat.getColor(CommentsActivity.this, R.color.funnyism_yellow_color));
        }

        downvote_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastViewToRefocus = v;

                FunnyismVoteCommentPostRequestTask mRequestTask = new FunnyismVoteCommentPostRequestTask();
                mRequestTask.execute("downvote", commentObjectId);
            }
        });

        // Set comment reply
        TextView commentReplyTextView = (TextView) commentView.findViewById(R.id.replyCommentButton);
        commentReplyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills "@name, " with the cursor at the end and remembers this comment as the
                // parent. Replying to bob leaves "@bob, " in the field. The setText also fires the
                // TextWatcher, which enables both buttons.
                try {
                    lastViewToRefocus = v;
                    commentFieldEditText.requestFocus();
                    Utils.hideSoftwareKeyboard(CommentsActivity.this);
                    commentFieldEditText.setText(String.format("@%s, ", commenterUserName));
                    commentFieldEditText.setSelection(commentFieldEditText.getText().length());
                    replyCommentId = commentObjectId;
                } catch (Exception ex) {
                    // ignored
                }
            }
        });

        // Set comment edit if user is the author
        timestampHex = Long.toHexString(model.comment.user_id.Timestamp);
        machineHex = Long.toHexString(model.comment.user_id.Machine);
        pidHex = Long.toHexString(model.comment.user_id.Pid);
        incrementHex = Long.toHexString(model.comment.user_id.Increment);
        while (timestampHex.length() < 8)
            timestampHex = "0" + timestampHex;
        while (machineHex.length() < 6)
            machineHex = "0" + machineHex;
        while (pidHex.length() < 4)
            pidHex = "0" + pidHex;
        while (incrementHex.length() < 6)
            incrementHex = "0" + incrementHex;
        // The author's user_id is turned into a string the same way as the comment id above, so it
        // can be compared with the stored userObjectId.
        final String userObjectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

        // Only the author sees the edit button. Its dialog receives this comment's id and current
        // body text.
        if (loggedInUserObjectId.equals(userObjectId)) {

            TextView commentEditTextView = (TextView) commentView.findViewById(R.id.editCommentButton);
            commentEditTextView.setVisibility(View.VISIBLE);
            final String commentBody = model.comment.body;
            commentEditTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lastViewToRefocus = v;
                        UpdateCommentDialog d = new UpdateCommentDialog(
                                CommentsActivity.this,
                                commentObjectId,
                                commentBody);
                        d.show();
                        // Any cancel of the dialog triggers a full reload, with the edit button as
                        // the pending scroll target.
                        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                refreshComments();
                            }
                        });
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        }

        // The tag lets the vote task find this row with findViewWithTag once the vote returns.
        commentView.setTag(commentObjectId);
        // A row matching the pending focus id replaces any earlier lastViewToRefocus, so the
        // scroll after this load targets it.
        if (lastCommentObjectIdToFocus != null && lastCommentObjectIdToFocus.equals(commentObjectId)) {
            lastViewToRefocus = commentView;
        }
        commentsLayout.addView(commentView);
    }

    /**
     * Dismiss the progress dialog after success, error or exception
     */
    private void dismissProgressDialog() {
        // Does nothing when the dialog is missing or already hidden, so every result path can call
        // it without checking.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Starts the offset sum at zero for the recursive walk below.
     */
    public void scrollToView(View view, ScrollView scroller) {
        scrollToView(view, scroller, 0);
    }

    /**
     * Walks up the parent chain from view to scroller, adding each view's top. A row at top 300
     * inside a layout at top 50 gives 350 when the walk reaches the scroller.
     */
    public void scrollToView(final View view, final ScrollView scroller, int calculatedY) {
        if (view != null && view != scroller) {
            final int y = calculatedY + view.getTop();
            scrollToView((View) view.getParent(), scroller, y);
        } else {
            if (scroller != null) {
                // The screen height from the default display decides whether the target is
                // scrolled straight to or centred.
                final Display display = getWindowManager().getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // Targets deeper than one screen height are scrolled so the view sits about half a
                // screen down; y 2000 on a 1600px-high screen scrolls to 1200. Shallower targets
                // scroll straight to y.
                if (calculatedY > height) {
                    final int newY = calculatedY - (height / 2);

                    // Posted 200 ms later on a Handler bound to the calling thread's looper;
                    // smoothScrollTo animates the move.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            scroller.smoothScrollTo(0, newY);
                        }
                    }, 200);
                } else {
                    final int finalCalculatedY = calculatedY;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            scroller.smoothScrollTo(0, finalCalculatedY);
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * A cancelable prompt: Login starts LoginActivity without waiting for a result, and Cancel
     * only closes the dialog.
     */
    public void showLoginAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_message_must_login));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getString(R.string.btn_login),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(loginActivity);
                    }
                });

        builder.setNegativeButton(
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Sends one like, dislike or unlike for a comment. execute takes the action ("upvote" or
     * "downvote") and the comment id. doInBackground picks the endpoint from the user's earlier
     * vote in commentsList, and onPostExecute patches the row and that cached list.
     */
    private class FunnyismVoteCommentPostRequestTask extends AsyncTask<String, String, String> {
        boolean isRedirected = false;
        /**
         * True when the user tries the opposite of an existing vote. The task then sends nothing
         * and onPostExecute returns without feedback.
         */
        boolean inCorrectVote = false;
        /**
         * True when the request removes an existing vote rather than adding one.
         */
        boolean unLikeComment = false;
        /**
         * Side of the vote, true for up and false for down, whether adding or removing; it picks
         * which icon and count change.
         */
        boolean upVotedComment = false;
        String requestJson;
        int httpResultCode;
        String commentObjectId;
        /**
         * The "error" and "message" fields of a 200 reply. A non-null error makes onPostExecute
         * show the message and skip the row update.
         */
        JsonElement responseError;
        JsonElement responseMessage;
        /**
         * The original arguments are kept so Retry can run a new task with the same action and id,
         * since an AsyncTask instance executes only once.
         */
        String params0;
        String params1;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
            inCorrectVote = false;
            unLikeComment = false;
            progressDialog.setMessage(getString(R.string.raing_comments_progress_dialog));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            this.params0 = params[0];
            this.params1 = params[1];
            final Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();
            commentObjectId = params[1];
            StringBuilder sb = new StringBuilder();
            CommentVoteResponseStructure r = new CommentVoteResponseStructure();
            r.commentId = commentObjectId;
            String requestURL = "";
            String action = params[0];

            // The user id is reread from preferences on every vote, so the stored value at the
            // moment of the tap is used.
            SharedPreferences sharedPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
            loggedInUserObjectId = sharedPrefs.getString("userObjectId", "");

            // Check if user is trying to upvote or downvote with same userID that exists
            // on a previous upvote or downvote in the comment.
            boolean duplicateVote = false;
            // Searches top-level comments and their children for the target. If an up vote is
            // already on record, tapping downvote sets inCorrectVote and sends nothing. Tapping
            // upvote instead marks duplicateVote, so the up vote is removed.
            for (GetExtendedCascadedCommentsResponseModel model : commentsList) {
                String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
                String machineHex = Long.toHexString(model.comment.Id.Machine);
                String pidHex = Long.toHexString(model.comment.Id.Pid);
                String incrementHex = Long.toHexString(model.comment.Id.Increment);
                while (timestampHex.length() < 8)
                    timestampHex = "0" + timestampHex;
                while (machineHex.length() < 6)
                    machineHex = "0" + machineHex;
                while (pidHex.length() < 4)
                    pidHex = "0" + pidHex;
                while (incrementHex.length() < 6)
                    incrementHex = "0" + incrementHex;
                String objectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

                if (commentObjectId.equals(objectId)) {

                    // The empty-id check keeps a user with no stored id from being matched in the
                    // vote lists.
                    if (!loggedInUserObjectId.equals("") && model.comment.votes.up.contains(loggedInUserObjectId)) {
                        if (action.toLowerCase().equals("downvote")) {
                            inCorrectVote = true;
                            return "";
                        }
                        duplicateVote = true;
                    }
                    if (!loggedInUserObjectId.equals("") && model.comment.votes.down.contains(loggedInUserObjectId)) {
                        if (action.toLowerCase().equals("upvote")) {
                            inCorrectVote = true;
                            return "";
                        }
                        duplicateVote = true;
                    }

                    // A top-level match ends the whole search. A child match ends only the
                    // children loop below, and the outer loop moves on to the next top-level
                    // comment.
                    break;
                }
                for (GetExtendedCascadedCommentsResponseModel ecm : model.children) {
                    String timestampHex1 = Long.toHexString(ecm.comment.Id.Timestamp);
                    String machineHex1 = Long.toHexString(ecm.comment.Id.Machine);
                    String pidHex1 = Long.toHexString(ecm.comment.Id.Pid);
                    String incrementHex1 = Long.toHexString(ecm.comment.Id.Increment);
                    while (timestampHex1.length() < 8)
                        timestampHex1 = "0" + timestampHex1;
                    while (machineHex1.length() < 6)
                        machineHex1 = "0" + machineHex1;
                    while (pidHex1.length() < 4)
                        pidHex1 = "0" + pidHex1;
                    while (incrementHex1.length() < 6)
                        incrementHex1 = "0" + incrementHex1;
                    String objectId1 = (String.format("%s%s%s%s", timestampHex1, machineHex1, pidHex1, incrementHex1));
                    if (commentObjectId.equals(objectId1)) {

                        if (!loggedInUserObjectId.equals("") && ecm.comment.votes.up.contains(loggedInUserObjectId)) {
                            if (action.toLowerCase().equals("downvote")) {
                                inCorrectVote = true;
                                return "";
                            }
                            duplicateVote = true;
                        }
                        if (!loggedInUserObjectId.equals("") && ecm.comment.votes.down.contains(loggedInUserObjectId)) {
                            if (action.toLowerCase().equals("upvote")) {
                                inCorrectVote = true;
                                return "";
                            }
                            duplicateVote = true;
                        }
                        break;
                    }
                }
            }

            // Endpoint choice: a new down vote uses dislike, a new up vote uses like, and a repeat
            // on either side uses unlike. upVotedComment still records the side.
            if (action.toLowerCase().equals("downvote")) {
                if (!duplicateVote) {
                    requestURL = getString(R.string.comment_webcall_dislike);
                    unLikeComment = false;
                    upVotedComment = false;
                } else {
                    requestURL = getString(R.string.comment_webcall_unlike);
                    unLikeComment = true;
                    upVotedComment = false;
                }
            } else if (action.toLowerCase().equals("upvote")) {
                if (!duplicateVote) {
                    requestURL = getString(R.string.comment_webcall_like);
                    unLikeComment = false;
                    upVotedComment = true;
                } else {
                    requestURL = getString(R.string.comment_webcall_unlike);
                    unLikeComment = true;
                    upVotedComment = true;
                }
            }

            // The body holds only the comment id; the endpoint URL carries the action.
            VoteCommentRequestModel vcrm = new VoteCommentRequestModel();
            vcrm.commentID = commentObjectId;

            requestJson = gson.toJson(vcrm, VoteCommentRequestModel.class);
            try {
                URL url = new URL(requestURL);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                // Redirects are followed and then detected by comparing the final URL with
                // requestURL.
                conn.setInstanceFollowRedirects(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");

                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore()
                        .getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";",
                            HttpCookieAuthenticationHelper.msCookieManager.getCookieStore()
                                    .getCookies()));
                }
                conn.setRequestProperty("Host", "api.example");
                conn.connect();

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(requestJson);
                wr.close();
                httpResultCode = conn.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br =
                            new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    if (!conn.getURL().toString().equals(requestURL)) {
                        isRedirected = true;
                    }
                    String line = null;
                    // Read Server Response
                    while ((line = br.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }

                    br.close();
                    System.out.println("" + sb.toString());

                    // A 200 body is parsed as a JSON object. If parsing throws, the catch skips
                    // the assignment that marks r successful.
                    JsonObject voteStatsObject = new JsonParser().parse(sb.toString()).getAsJsonObject();
                    responseError = voteStatsObject.get("error");
                    responseMessage = voteStatsObject.get("message");

                    r.success = true;
                } else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    r.success = false;
                } else {
                    System.out.println(conn.getResponseMessage());
                }
            } catch (
                    Exception ex) {
            }

            // The task result is r serialized, holding the comment id and the success flag. Only
            // the opposite-vote returns above yield an empty string.
            return gson.toJson(r);
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgressDialog();
            final Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();
            // Results are handled when Utils.checkInternetConnection reports a connection or the
            // call got a 200; otherwise the shared connection dialog is shown.
            if (Utils.checkInternetConnection(CommentsActivity.this) || httpResultCode == HttpURLConnection.HTTP_OK) {
                if (inCorrectVote) {
                    // If user tried to downvote has upvoted earlier and vice versa
                    return;
                }

                // A server-side refusal shows its message and leaves the row and commentsList
                // unchanged.
                if (responseError != null) {
                    Toast.makeText(CommentsActivity.this, responseMessage.getAsString(), Toast.LENGTH_LONG).show();
                } else {
                    CommentVoteResponseStructure r = gson.fromJson(result, CommentVoteResponseStructure.class);
                    // A 401 from the vote endpoint maps to the login prompt.
                    if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        showLoginAlertDialog();
                    } else if (isRedirected || (!result.equals("") && !Utils.isJSONValid(result) && httpResultCode == HttpURLConnection.HTTP_OK)) {
                        new AlertDialog.Builder(CommentsActivity.this)
                                .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                .setCancelable(false)
                                .setTitle(getString(R.string.error)
                                )
                                .setPositiveButton(getString(R.string.retry),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                FunnyismVoteCommentPostRequestTask mRequestTask = new FunnyismVoteCommentPostRequestTask();
                                                mRequestTask.execute(params0, params1);
                                                dialog.dismiss();
                                            }
                                        }
                                ).setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }
                        ).create().show();
                    } else {
                        if (r.success) {
                            // On success, set the last comment voted on to be focused upon.
                            lastCommentObjectIdToFocus = r.commentId;

                            // The row is found by the tag set in createCommentView, which matches
                            // commentObjectId.
                            View v = commentsLayout.findViewWithTag(commentObjectId);
                            TextView votevalTextView;
                            String oldText;
                            ImageView lastVotedImageView;

                            // Four cases from unLikeComment and upVotedComment: removing or adding
                            // an up or down vote. Each swaps the icon, moves the count by one,
                            // recolours it and edits the matching id list in commentsList. An up
                            // count of 5 becomes 6 after a new up vote, and 4 after removing one.
                            if (unLikeComment) {
                                // Unlike this comment
                                if (upVotedComment) {
                                    // Previous vote was an UpVote

                                    Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.comment_unvoted_toast_message)), Toast.LENGTH_SHORT);

                                    lastVotedImageView = (ImageView) v.findViewById(R.id.upVoteImageView);
                                    lastVotedImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.thumbsup));

                                    votevalTextView = (TextView) v.findViewById(R.id.upVoteScore);
                                    oldText = votevalTextView.getText().toString();
                                    votevalTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                    // The count is parsed from the row's own text, which
                                    // createCommentView wrote as a plain integer.
                                    votevalTextView.setText(String.format("%d", Integer.parseInt(oldText) - 1));

                                    toast.show();

                                    // Of the similar id remove the vote
                                    for (GetExtendedCascadedCommentsResponseModel model : commentsList) {
                                        String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
                                        String machineHex = Long.toHexString(model.comment.Id.Machine);
                                        String pidHex = Long.toHexString(model.comment.Id.Pid);
                                        String incrementHex = Long.toHexString(model.comment.Id.Increment);
                                        while (timestampHex.length() < 8)
                                            timestampHex = "0" + timestampHex;
                                        while (machineHex.length() < 6)
                                            machineHex = "0" + machineHex;
                                        while (pidHex.length() < 4)
                                            pidHex = "0" + pidHex;
                                        while (incrementHex.length() < 6)
                                            incrementHex = "0" + incrementHex;
                                        String objectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));
                                        if (commentObjectId.equals(objectId)) {
                                            model.comment.votes.up.remove(loggedInUserObjectId);
                                            break;
                                        }
                                        for (GetExtendedCascadedCommentsResponseModel ecm : model.children) {
                                            String timestampHex1 = Long.toHexString(ecm.comment.Id.Timestamp);
                                            String machineHex1 = Long.toHexString(ecm.comment.Id.Machine);
                                            String pidHex1 = Long.toHexString(ecm.comment.Id.Pid);
                                            String incrementHex1 = Long.toHexString(ecm.comment.Id.Increment);
                                            while (timestampHex1.length() < 8)
                                                timestampHex1 = "0" + timestampHex1;
                                            while (machineHex1.length() < 6)
                                                machineHex1 = "0" + machineHex1;
                                            while (pidHex1.length() < 4)
                                                pidHex1 = "0" + pidHex1;
                                            while (incrementHex1.length() < 6)
                                                incrementHex1 = "0" + incrementHex1;
                                            String objectId1 = (String.format("%s%s%s%s", timestampHex1, machineHex1, pidHex1, incrementHex1));

                                            if (commentObjectId.equals(objectId1)) {
                                                ecm.comment.votes.up.remove(loggedInUserObjectId);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Previous vote was a down vote
                                    Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.comment_unvoted_toast_message)), Toast.LENGTH_SHORT);

                                    lastVotedImageView = (ImageView) v.findViewById(R.id.downVoteImageView);
                                    lastVotedImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.thumbsdwn));

                                    votevalTextView = (TextView) v.findViewById(R.id.downVoteScore);
                                    oldText = votevalTextView.getText().toString();
                                    votevalTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                    votevalTextView.setText(String.format("%d", Integer.parseInt(oldText) - 1));

                                    toast.show();

                                    // Of the similar id remove the vote
                                    for (GetExtendedCascadedCommentsResponseModel model : commentsList) {
                                        String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
                                        String machineHex = Long.toHexString(model.comment.Id.Machine);
                                        String pidHex = Long.toHexString(model.comment.Id.Pid);
                                        String incrementHex = Long.toHexString(model.comment.Id.Increment);
                                        while (timestampHex.length() < 8)
                                            timestampHex = "0" + timestampHex;
                                        while (machineHex.length() < 6)
                                            machineHex = "0" + machineHex;
                                        while (pidHex.length() < 4)
                                            pidHex = "0" + pidHex;
                                        while (incrementHex.length() < 6)
                                            incrementHex = "0" + incrementHex;
                                        String objectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

                                        if (commentObjectId.equals(objectId)) {
                                            model.comment.votes.down.remove(loggedInUserObjectId);
                                        }
                                        for (GetExtendedCascadedCommentsResponseModel ecm : model.children) {
                                            String timestampHex1 = Long.toHexString(ecm.comment.Id.Timestamp);
                                            String machineHex1 = Long.toHexString(ecm.comment.Id.Machine);
                                            String pidHex1 = Long.toHexString(ecm.comment.Id.Pid);
                                            String incrementHex1 = Long.toHexString(ecm.comment.Id.Increment);
                                            while (timestampHex1.length() < 8)
                                                timestampHex1 = "0" + timestampHex1;
                                            while (machineHex1.length() < 6)
                                                machineHex1 = "0" + machineHex1;
                                            while (pidHex1.length() < 4)
                                                pidHex1 = "0" + pidHex1;
                                            while (incrementHex1.length() < 6)
                                                incrementHex1 = "0" + incrementHex1;
                                            String objectId1 = (String.format("%s%s%s%s", timestampHex1, machineHex1, pidHex1, incrementHex1));

                                            if (commentObjectId.equals(objectId1)) {
                                                ecm.comment.votes.down.remove(loggedInUserObjectId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {

                                // Like comment
                                if (upVotedComment) {
                                    // Upvote comment
                                    Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.comment_upvoted_toast_message)), Toast.LENGTH_SHORT);

                                    lastVotedImageView = (ImageView) v.findViewById(R.id.upVoteImageView);
                                    lastVotedImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.thumbsup_solid));

                                    votevalTextView = (TextView) v.findViewById(R.id.upVoteScore);
                                    oldText = votevalTextView.getText().toString();
                                    votevalTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.funnyism_yellow_color));
                                    votevalTextView.setText(String.format("%d", Integer.parseInt(oldText) + 1));

                                    toast.show();

                                    // Of the similar id add the vote
                                    for (GetExtendedCascadedCommentsResponseModel model : commentsList) {
                                        String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
                                        String machineHex = Long.toHexString(model.comment.Id.Machine);
                                        String pidHex = Long.toHexString(model.comment.Id.Pid);
                                        String incrementHex = Long.toHexString(model.comment.Id.Increment);
                                        while (timestampHex.length() < 8)
                                            timestampHex = "0" + timestampHex;
                                        while (machineHex.length() < 6)
                                            machineHex = "0" + machineHex;
                                        while (pidHex.length() < 4)
                                            pidHex = "0" + pidHex;
                                        while (incrementHex.length() < 6)
                                            incrementHex = "0" + incrementHex;
                                        String objectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

                                        if (commentObjectId.equals(objectId)) {
                                            // Adding the id means the next tap on the same button
                                            // is seen as a repeat and sent to unlike.
                                            model.comment.votes.up.add(loggedInUserObjectId);
                                        }
                                        for (GetExtendedCascadedCommentsResponseModel ecm : model.children) {
                                            String timestampHex1 = Long.toHexString(ecm.comment.Id.Timestamp);
                                            String machineHex1 = Long.toHexString(ecm.comment.Id.Machine);
                                            String pidHex1 = Long.toHexString(ecm.comment.Id.Pid);
                                            String incrementHex1 = Long.toHexString(ecm.comment.Id.Increment);
                                            while (timestampHex1.length() < 8)
                                                timestampHex1 = "0" + timestampHex1;
                                            while (machineHex1.length() < 6)
                                                machineHex1 = "0" + machineHex1;
                                            while (pidHex1.length() < 4)
                                                pidHex1 = "0" + pidHex1;
                                            while (incrementHex1.length() < 6)
                                                incrementHex1 = "0" + incrementHex1;
                                            String objectId1 = (String.format("%s%s%s%s", timestampHex1, machineHex1, pidHex1, incrementHex1));

                                            if (commentObjectId.equals(objectId1)) {
                                                ecm.comment.votes.up.add(loggedInUserObjectId);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Downvote comment
                                    Toast toast = Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.comment_downvoted_toast_message)), Toast.LENGTH_SHORT);

                                    lastVotedImageView = (ImageView) v.findViewById(R.id.downVoteImageView);
                                    lastVotedImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.thumbsdwn_solid));

                                    votevalTextView = (TextView) v.findViewById(R.id.downVoteScore);
                                    oldText = votevalTextView.getText().toString();
                                    votevalTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.funnyism_yellow_color));
                                    votevalTextView.setText(String.format("%d", Integer.parseInt(oldText) + 1));

                                    toast.show();

                                    // Of the similar id add the vote
                                    for (GetExtendedCascadedCommentsResponseModel model : commentsList) {
                                        String timestampHex = Long.toHexString(model.comment.Id.Timestamp);
                                        String machineHex = Long.toHexString(model.comment.Id.Machine);
                                        String pidHex = Long.toHexString(model.comment.Id.Pid);
                                        String incrementHex = Long.toHexString(model.comment.Id.Increment);
                                        while (timestampHex.length() < 8)
                                            timestampHex = "0" + timestampHex;
                                        while (machineHex.length() < 6)
                                            machineHex = "0" + machineHex;
                                        while (pidHex.length() < 4)
                                            pidHex = "0" + pidHex;
                                        while (incrementHex.length() < 6)
                                            incrementHex = "0" + incrementHex;
                                        String objectId = (String.format("%s%s%s%s", timestampHex, machineHex, pidHex, incrementHex));

                                        if (commentObjectId.equals(objectId)) {
                                            model.comment.votes.down.add(loggedInUserObjectId);
                                        }
                                        for (GetExtendedCascadedCommentsResponseModel ecm : model.children) {
                                            String timestampHex1 = Long.toHexString(ecm.comment.Id.Timestamp);
                                            String machineHex1 = Long.toHexString(ecm.comment.Id.Machine);
                                            String pidHex1 = Long.toHexString(ecm.comment.Id.Pid);
                                            String incrementHex1 = Long.toHexString(ecm.comment.Id.Increment);
                                            while (timestampHex1.length() < 8)
                                                timestampHex1 = "0" + timestampHex1;
                                            while (machineHex1.length() < 6)
                                                machineHex1 = "0" + machineHex1;
                                            while (pidHex1.length() < 4)
                                                pidHex1 = "0" + pidHex1;
                                            while (incrementHex1.length() < 6)
                                                incrementHex1 = "0" + incrementHex1;
                                            String objectId1 = (String.format("%s%s%s%s", timestampHex1, machineHex1, pidHex1, incrementHex1));

                                            if (commentObjectId.equals(objectId1)) {
                                                ecm.comment.votes.down.add(loggedInUserObjectId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A result without success asks the user to log in.
                            showLoginAlertDialog();
                        }
                    }
                }
            } else {
                // Reached when there is no connection and no 200 response.
                Utils.showInternetConnectionDialog(CommentsActivity.this);
            }
        }
    }
}
