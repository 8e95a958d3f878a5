/*
 * Shows a popup for one user picked from a follower list, with their name and avatar, and offers
 * actions that depend on whether the logged-on user, read from the "userInfo" preferences, matches
 * sourceUser. onCreate wires each button either to an intent that opens another screen or to one
 * of two AsyncTasks. Each task POSTs a JSON body to a URL taken from string resources, sending the
 * shared cookie store's cookies. When the reply arrives, the task either shows an error alert
 * whose Retry starts a fresh task with the same arguments, or shows a toast and closes the dialog.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.AlertDialog;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.FollowerHistoryActivity;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.UserProfileActivity;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GetBlockFollowerRequestModel;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class UserFollowerDialog extends Dialog {
    /**
     * These are intent extra keys; the intents built in this class fill only EXTRA_MESSAGE, with
     * the username, and EXTRA_MESSAGE2, with the avatar URL.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";

    private Button followButton;
    private Button accessProfileButton;
    private Button blockButton;
    private Button cancelButton;
    private Button viewActivitiesButton;
    private TextView userNameLabel;
    private UICircularImage userAvatar;
    private Context appContext;
    /**
     * username is the user this popup shows and the target of every request it sends.
     */
    private String username;
    private String userAvatarUrl;
    /**
     * sourceUser is the owner of the list the popup was opened from; when it equals loggedOnUser,
     * the owner-only buttons are set up.
     */
    private String sourceUser;
    /**
     * blocked picks the Block or Unblock label, and its negation is sent as the block request's
     * toBlock value.
     */
    private boolean blocked;
    /**
     * followedList chooses between the following-list actions (unfollow, activity history) and the
     * block action.
     */
    private boolean followedList;
    private ProgressDialog progressDialog;
    private UserFollowerDialog uploadDialog;
    private String loggedOnUser;

    /**
     * The constructor only stores its arguments; views are looked up and wired in onCreate, which
     * runs when the dialog is first shown.
     */
    public UserFollowerDialog(Context appContext, String username, String userAvatarUrl, String sourceUser, boolean followedList, boolean blocked) {
        super(appContext, R.style.UserSettingsDialogTheme);

        this.appContext = appContext;
        this.username = username;
        this.userAvatarUrl = userAvatarUrl;
        this.sourceUser = sourceUser;
        this.followedList = followedList;
        this.blocked = blocked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_follower);

        // "name" is compared with sourceUser below to decide which actions the logged-on user may take.
        SharedPreferences userSettings = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        //Set the username
        loggedOnUser = userSettings.getString("name", "");

        userAvatar = findViewById(R.id.followerUserAvatarDialog);
        userNameLabel = findViewById(R.id.followerUsernameDialog);
        accessProfileButton = findViewById(R.id.accessUserProfileButton);
        followButton = findViewById(R.id.followUserButton);
        blockButton = findViewById(R.id.blockUserButton);
        cancelButton = findViewById(R.id.cancelButton);
        viewActivitiesButton = findViewById(R.id.viewActivitiesButton);
        // The spinner is set up as indeterminate and non-cancelable, so once shown it could not be
        // dismissed by back or outside touches.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        userNameLabel.setText(username);
        // Picasso fetches the avatar off the main thread and sets it on the circular image view
        // when it arrives.
        Picasso.get().load(userAvatarUrl).into(userAvatar);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserFollowerDialog.this.dismiss();

            }
        });

        // The owner-only branch. With followedList true, the follow button is relabelled Unfollow
        // and the activity history button is shown. With it false, a Follow listener is attached,
        // but the button is then hidden, so block is the only owner action left.
        if (loggedOnUser.equals(sourceUser) == true) {
            if (followedList == true) {
                followButton.setText(appContext.getString(R.string.user_profile_page_unfollow_button));
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // false as the second argument makes the task post to the unfollow URL
                        // instead of the follow URL.
                        new FunnyismFollowUserRequestTask().execute(username, false);

                    }
                });

                viewActivitiesButton.setVisibility(View.VISIBLE);
                viewActivitiesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The history screen receives both the username and the avatar URL, so it
                        // can show the user without another lookup.
                        Intent intent = new Intent(appContext, FollowerHistoryActivity.class);
                        intent.putExtra(EXTRA_MESSAGE, username);
                        intent.putExtra(EXTRA_MESSAGE2, userAvatarUrl);

                        appContext.startActivity(intent);

                        UserFollowerDialog.this.dismiss();
                    }
                });
            } else {
                followButton.setText(appContext.getString(R.string.user_profile_page_follow_button));
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FunnyismFollowUserRequestTask().execute(username, true);

                    }
                });

                followButton.setVisibility(View.GONE);
            }
        } else {
            // For anyone other than the list owner, only Access Profile and Cancel stay usable,
            // because the block button is hidden below as well.
            followButton.setVisibility(View.GONE);
            viewActivitiesButton.setVisibility(View.GONE);
        }

        // The block button appears only for the owner viewing a list that is not the following
        // list. For example, blocked true gives the Unblock label, and a click sends toBlock
        // false.
        if (loggedOnUser.equals(sourceUser) == true && followedList == false) {
            blockButton.setVisibility(View.VISIBLE);

            if (blocked == true) {
                blockButton.setText(appContext.getString(R.string.follower_activity_unblock_button_label));
            } else {
                blockButton.setText(appContext.getString(R.string.follower_activity_block_button_label));
            }

            blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed right after the task starts; the task builds its
                    // alert and toast from appContext, not from this dialog, so the result still
                    // appears.
                    new FunnyismBlockUserRequestTask().execute(username, !blocked);

                    UserFollowerDialog.this.dismiss();

                }
            });
        } else {
            blockButton.setVisibility(View.GONE);
        }

        accessProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any viewer may open the profile; only EXTRA_MESSAGE with the username is passed.
                Intent intent = new Intent(appContext, UserProfileActivity.class);
                intent.putExtra(EXTRA_MESSAGE, username);
                appContext.startActivity(intent);

                UserFollowerDialog.this.dismiss();
            }
        });
    }

    /**
     * Hashes the bytes of s in the platform default charset and writes each of the 16 digest bytes
     * as two hex digits, giving 32 characters, lower case unless md5Upper is true. It returns an
     * empty string if MD5 is unavailable.
     */
    public static final String md5(String s, boolean md5Upper) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask turns a signed byte into 0–255. Without it, byte -1 would print as
                // "ffffffff" rather than "ff". The padding loop then makes byte 10 ("a") into
                // "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            if (md5Upper == true) {
                return hexString.toString().toUpperCase();
            } else {
                return hexString.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * cancel() dismisses the dialog and, unlike dismiss(), also fires any cancel listener set on
     * it.
     */
    private void closeDialog() {
        UserFollowerDialog.this.cancel();
    }

    /**
     * Runs with (String username, Boolean follow). Both are kept in Object fields so Retry can
     * resend exactly the same values.
     */
    private class FunnyismFollowUserRequestTask extends AsyncTask<Object, String, String> {
        /**
         * httpResultCode stays 0 when the request throws before a status is read; onPostExecute
         * treats that as "no response".
         */
        private int httpResultCode;
        private Object targetUser;
        private Object follow;
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
        }

        @Override
        protected String doInBackground(Object... arg) {
            targetUser = arg[0];
            follow = arg[1];

            StringBuilder response = new StringBuilder();

            // build JSON object
            GetFollowingUsersRequestModel getFollowingUsersRequestModel = new GetFollowingUsersRequestModel();

            getFollowingUsersRequestModel.userName = (String) targetUser;
            // appId comes from the externalappid string resource, so the request body carries both
            // the target name and the app id.
            getFollowingUsersRequestModel.appId = appContext.getString(R.string.externalappid);

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            String jsonString = gson.toJson(getFollowingUsersRequestModel);

            try {
                URL url;

                // The Boolean picks the follow or the unfollow URL; the JSON body is the same for
                // both.
                if ((Boolean) follow == true) {
                    url = new URL(appContext.getString(R.string.follow_user));
                } else {
                    url = new URL(appContext.getString(R.string.unfollow_user));
                }

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // HttpURLConnection then follows redirects itself, but only within the same
                // protocol.
                connection.setInstanceFollowRedirects(true);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Connect and read are each capped at 30 s. A timeout lands in the silent
                // SocketTimeoutException catch, returning "" with httpResultCode left at 0.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");

                // All stored cookies are joined with ";" into one Cookie header, so the server
                // sees the session set up elsewhere through the shared cookie manager. The header
                // is sent only if cookies exist.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                connection.setRequestProperty("Host", "backend.example");

                // The body must be written before getResponseCode; reading the response completes
                // the request, and later writes would fail.
                connection.connect();

                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(jsonString);
                out.close();

                //Check if our response was OK.
                httpResultCode = connection.getResponseCode();

                // The body is read only for a 200. Every line gets a trailing "\n", so even a
                // one-line JSON reply ends with a newline. Other statuses log the server's message
                // and fall through to return "".
                if (httpResultCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "utf-8"));
                    String responseStr;

                    while ((responseStr = br.readLine()) != null) {
                        response.append(responseStr + "\n");
                    }

                    br.close();

                    return response.toString();
                } else {
                    System.out.println(connection.getResponseMessage());
                }
            } catch (SocketTimeoutException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }

            // "" covers both non-200 replies and exceptions; onPostExecute separates them with
            // httpResultCode.
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // && binds tighter than ||. The alert shows when isRedirected is set, when no response
            // came (a timeout or other failure leaves httpResultCode 0), or when a 200 reply has a
            // non-empty body that is not JSON.
            if (isRedirected == true || httpResultCode == 0 || response.equals("") == false && Utils.isJSONValid(response) == false && httpResultCode == HttpsURLConnection.HTTP_OK) {
                // For example, a read timeout (code 0, response "") or a 200 whose body is plain
                // text both reach this retryable alert.
                new AlertDialog.Builder(appContext)
                        .setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // A new task instance is needed because an AsyncTask can only be
                                // executed once.
                                new FunnyismFollowUserRequestTask().execute(targetUser, follow);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else if (httpResultCode != HttpsURLConnection.HTTP_OK) {
                // Reached for any real status other than 200, such as 404; it shows a
                // user-not-found alert with no retry.
                new AlertDialog.Builder(appContext)
                        .setMessage(appContext.getString(R.string.user_profile_user_does_not_dialog))
                        .setTitle(appContext.getString(R.string.error_loading_profile_title))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                // The toast wording follows the direction that was requested, with the target name
                // filled in.
                if ((Boolean) follow == true) {
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_following_toast_message, (String) targetUser), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_unfollowing_toast_message, (String) targetUser), Toast.LENGTH_LONG).show();
                }

                // Only a successful follow or unfollow closes the dialog; on any error it stays
                // open behind the alert.
                closeDialog();
            }
        }
    }

    /**
     * Takes (String username, Boolean block). It uses the same request flow as the follow task;
     * any reply other than 200 shows the alert.
     */
    private class FunnyismBlockUserRequestTask extends AsyncTask<Object, String, String> {
        private int httpResultCode;
        private String targetUser;
        private boolean block;
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
        }

        @Override
        protected String doInBackground(Object... arg) {
            // The casts happen on the background thread; arg[0] must be a String and arg[1] a
            // Boolean, as the block button passes them.
            targetUser = (String) arg[0];
            block = (Boolean) arg[1];

            StringBuilder response = new StringBuilder();

            // build JSON object
            GetBlockFollowerRequestModel getBlockFollowerRequestModel = new GetBlockFollowerRequestModel();

            getBlockFollowerRequestModel.userName = targetUser;
            getBlockFollowerRequestModel.appId = appContext.getString(R.string.externalappid);
            // toBlock carries the requested state, so a single URL serves both block and unblock.
            getBlockFollowerRequestModel.toBlock = block;

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            String jsonString = gson.toJson(getBlockFollowerRequestModel);

            try {
                // Unlike the follow task, there is one endpoint; the direction travels in the
                // body.
                URL url = new URL(appContext.getString(R.string.block_user_from_following));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setInstanceFollowRedirects(true);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");

                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                connection.setRequestProperty("Host", "backend.example");

                connection.connect();

                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(jsonString);
                out.close();

                //Check if our response was OK.
                httpResultCode = connection.getResponseCode();

                if (httpResultCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "utf-8"));
                    String responseStr;

                    while ((responseStr = br.readLine()) != null) {
                        response.append(responseStr + "\n");
                    }

                    br.close();

                    return response.toString();
                } else {
                    System.out.println(connection.getResponseMessage());
                }
            } catch (SocketTimeoutException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // && binds tighter than ||. The alert shows when isRedirected is set, when no 200 came
            // (a status other than 200, or a failure that leaves httpResultCode 0), or when a 200
            // reply has a non-empty body that is not JSON. Anything else ends in the toast.
            if (isRedirected == true || httpResultCode != HttpsURLConnection.HTTP_OK || response.equals("") == false && Utils.isJSONValid(response) == false && httpResultCode == HttpsURLConnection.HTTP_OK) {
                new AlertDialog.Builder(appContext)
                        .setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // Retry resends the stored target and block flag in a new task,
                                // since an AsyncTask instance cannot run twice.
                                new FunnyismBlockUserRequestTask().execute(targetUser, block);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                // The toast follows the requested state. closeDialog then cancels the dialog,
                // which was already dismissed when the button was pressed.
                if (block == true) {
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_blocking_toast_message, targetUser), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.follow_user_unblocking_toast_message, targetUser), Toast.LENGTH_LONG).show();
                }

                closeDialog();
            }
        }
    }
}
