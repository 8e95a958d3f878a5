/*
 * Shows a dialog for one other user, reads the logged-on name from the "userInfo" preferences to
 * decide whether a follow button appears, and lets the viewer open that user's profile or follow
 * them. Clicking follow runs FunnyismFollowUserRequestTask, whose doInBackground posts a JSON
 * request with the cookies held by HttpCookieAuthenticationHelper and returns the body only for a
 * 200 status. Its onPostExecute, on the UI thread, turns the status code and body into a retry
 * alert, an error alert, or a toast followed by closing this dialog. The task keeps its arguments
 * and status in fields so a retry can start a fresh task with the same user and flag.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.UserProfileActivity;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetFollowingUsersRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.UICircularImage;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

/**
 * Shows another user's avatar and name, with buttons to open their profile, follow them, or close.
 * The follow button is shown only when following is false; true hides it.
 */
public class ContentVoterDialog extends Dialog {

    /**
     * Context used for string resources, preferences, starting the profile activity and building
     * the task's alerts and toasts.
     */
    private Context appContext;
    private String username;
    private String userAvatarUrl;
    /**
     * Filled from preferences in onCreate and compared with username so the viewer's own entry
     * gets no follow button.
     */
    private String loggedOnUser;
    private boolean following;

    private UICircularImage userAvatar;
    private TextView userNameLabel;
    private Button followButton;
    private Button accessProfileButton;
    private Button cancelButton;

    /**
     * Intent extra key under which the profile button passes username to UserProfileActivity.
     */
    public static final String EXTRA_MESSAGE= "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2= "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3= "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE4= "EXTRA_MESSAGE4";
    public static final String EXTRA_MESSAGE5= "EXTRA_MESSAGE5";

    private UserFollowerDialog uploadDialog;
    private ProgressDialog progressDialog;
    private String sourceUser;


    /**
     * Only stores the arguments; views are looked up and filled in onCreate, which runs when the
     * dialog is first created or shown.
     */
    public ContentVoterDialog(Context c, String userName, String userAvatar, boolean isFollowing){
        super(c, R.style.UserSettingsDialogTheme);
        appContext = c;
        username= userName;
        userAvatarUrl = userAvatar;
        following = isFollowing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_follower);

        // A missing "name" entry gives "" rather than null, so the equals call below cannot throw.
        SharedPreferences userInfo = appContext.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);
        loggedOnUser = userInfo.getString("name", "");

        userAvatar = (UICircularImage) findViewById(R.id.followerUserAvatarDialog);
        userNameLabel = (TextView) findViewById(R.id.followerUsernameDialog);
        accessProfileButton = (Button) findViewById(R.id.accessUserProfileButton);
        followButton = (Button) findViewById(R.id.followUserButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        progressDialog = new ProgressDialog(appContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


        userNameLabel.setText(username);
        // Picasso loads the image off the UI thread and sets it on the view when it arrives, so
        // the dialog can appear before the avatar does.
        Picasso.get().load(userAvatarUrl).into(userAvatar);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //logged in user can't follow himself/herself
        if(!loggedOnUser.equals(username)) {
            if(!following) {
                followButton.setText(appContext.getString(R.string.user_profile_page_follow_button));
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes true as the follow flag, which selects the follow URL in
                        // doInBackground and the following toast in onPostExecute.
                        new FunnyismFollowUserRequestTask().execute(username, true);
                    }
                });
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no layout space.
                followButton.setVisibility(View.GONE);
            }
        } else {
            followButton.setVisibility(View.GONE);
        }


        //we'll launch a new user profile page
        accessProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(appContext, UserProfileActivity.class);
                i.putExtra(EXTRA_MESSAGE, username);
                appContext.startActivity(i);
                //let's dismiss current dialog box now
                dismiss();
            }
        });

    }

    /**
     * cancel() rather than dismiss(): it also fires any cancel listener set on this dialog before
     * dismissing it.
     */
    private void closeDialog() {
        this.cancel();
    }

    /**
     * Arguments are the target user name (String) and the follow flag (Boolean); doInBackground
     * runs on a worker thread, onPreExecute and onPostExecute on the UI thread.
     */
    private class FunnyismFollowUserRequestTask extends AsyncTask<Object, String, String> {
        /**
         * Holds the int default 0 until getResponseCode succeeds, which onPostExecute reads as a
         * request that never completed.
         */
        private int httpResultCode;
        private boolean isRedirected;
        /**
         * Kept as fields so the retry button in onPostExecute can start a new task with the same
         * arguments.
         */
        private Object targetUser;
        private Object followFlag;

        @Override
        protected void onPreExecute() {
            isRedirected = false;

        }

        @Override
        protected String doInBackground(Object... params) {
            targetUser = params[0];
            followFlag = params[1];
            // Stays "" unless a 200 response is read, so every failure path returns an empty
            // string.
            String result = "";

            StringBuilder response = new StringBuilder();

            GetFollowingUsersRequestModel requestObj = new GetFollowingUsersRequestModel();
            requestObj.userName = (String) targetUser;
            requestObj.appId = appContext.getString(R.string.externalappid);
            // Serialises the model with Gson, with GsonUTCDateAdapter registered for any Date
            // fields.
            String inputParams = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().toJson(requestObj);


            URL url;
            try {
                // Unboxes the Boolean argument; a non-Boolean value would throw
                // ClassCastException, which the generic catch below logs before "" is returned.
                if ((boolean) followFlag) {
                    url = new URL(appContext.getString(R.string.follow_user));
                } else {
                    url = new URL(appContext.getString(R.string.unfollow_user));
                }
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // Connect and read each wait up to 30 s; a SocketTimeoutException is swallowed,
                // leaving result empty and the status code unchanged.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");
                // The Cookie header is added only when the shared cookie store holds at least one
                // cookie, so a request with an empty store sends none.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    //cookies are joined with ';'
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }
                conn.setRequestProperty("Host", "api.example");
                conn.connect();
                // Writing to getOutputStream sends the JSON as the POST body; getResponseCode then
                // waits for the server's reply status.
                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                os.write(inputParams);

                os.close();
                httpResultCode = conn.getResponseCode();

                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // Each line gets a trailing newline, so a one-line body {"ok":true} comes
                        // back as "{"ok":true}\n".
                        response.append(line + "\n");
                    }
                    in.close();
                    result = response.toString();
                } else {

                    // For any other status the body is not read and result stays "", so
                    // onPostExecute skips the blocked alert and shows the non-200 alert.
                    System.out.println(conn.getResponseMessage());

                }
                conn.disconnect();
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                // Any other failure is only logged; the returned "" together with the current
                // status code decides what onPostExecute shows.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The blocked case below also needs a 200 with a non-empty body that fails this check,
            // such as an HTML page in place of JSON.
            boolean isValidJson = Utils.isJSONValid(result);

            // An empty 200 body does not count as blocked and falls through to the success path.
            // A timeout or other failure leaves httpResultCode at 0 and is shown here too.
            if (isRedirected || httpResultCode == 0 || (!result.equals("") && !isValidJson && httpResultCode == HttpURLConnection.HTTP_OK)) {
                // the network is blocked, the user is not logged in, or the network requires a login
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                // A new task is built because an AsyncTask instance can be
                                // executed only once.
                                final FunnyismFollowUserRequestTask sendTask = new FunnyismFollowUserRequestTask();
                                sendTask.execute(targetUser, followFlag);

                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                return;
            }

            // Any status other than 200, e.g. 404 for a user that does not exist.
            if(httpResultCode != HttpURLConnection.HTTP_OK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.user_profile_user_does_not_dialog))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error_loading_profile_title))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {

                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                if((boolean)followFlag){
                    // targetUser is the name the task was started with, so the toast names the
                    // same user the request targeted.
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_following_toast_message, ((String) targetUser)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_unfollowing_toast_message, ((String) targetUser)), Toast.LENGTH_LONG).show();
                }

                //we can close the dialog now
                closeDialog();

            }
        }
    }

}
