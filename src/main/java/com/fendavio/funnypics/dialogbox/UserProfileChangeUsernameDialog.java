/*
 * Shows a dialog that takes a new username and a password, hashes the password together with a key
 * string from resources, and posts both as JSON to a URL that is also read from resources. The
 * update button starts FunnyismChangeUserNamePostRequestTask and hides the dialog. The task shows
 * the shared progressDialog, sends the request with the cookie manager's stored cookies, and then
 * either offers a retry-or-close alert or reads the JSON reply. A reply with a user object saves
 * the new username to preferences and shows a toast. onCreate must run before any task starts,
 * because it creates progressDialog.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserSettingsChangeUsernameRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * A themed Dialog tied to the Activity that opened it; the Activity is kept so the background task
 * can still read resources and preferences and build alerts after this dialog is hidden.
 */
public class UserProfileChangeUsernameDialog extends Dialog {

    private Button updateButton;
    private Button cancelButton;
    private Activity appContext;
    /**
     * Created once in onCreate and shared by every task run, retries included; it is
     * non-cancelable, so the back key does not close it while a request runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Applies the UserSettingsDialogTheme style and keeps the Activity for the later resource,
     * preference and dialog calls.
     */
    public UserProfileChangeUsernameDialog(Activity appContext) {
        super(appContext, R.style.UserSettingsDialogTheme);
        this.appContext = appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the findViewById calls below find no views.
        setContentView(R.layout.dialog_change_username);

        updateButton = (Button) findViewById(R.id.changeUserNameSubmitButton);
        cancelButton = (Button) findViewById(R.id.changeUserNameCancelButton);

        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage(appContext.getString(R.string.user_profile_changing_user_name_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Indeterminate spinner, since the task never publishes a progress value.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here starts no request and leaves stored settings unchanged.
                UserProfileChangeUsernameDialog.this.dismiss();
            }
        });

        updateButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is appended to the typed password before hashing, so the server receives
                // the upper-case hex MD5 of password followed by key.
                String funnyismKey = appContext.getString(R.string.md5_funnyism_key);

                TextView newNameText = (TextView) UserProfileChangeUsernameDialog.this.findViewById(R.id.changeUserNameEditTextNewName);
                TextView passwordText = (TextView) UserProfileChangeUsernameDialog.this.findViewById(R.id.changeUserNameEditTextVerifyPassword);

                UserProfileChangeUsernameDialog.FunnyismChangeUserNamePostRequestTask postRequest = new UserProfileChangeUsernameDialog.FunnyismChangeUserNamePostRequestTask();
                String md5Password = md5(passwordText.getText().toString() + funnyismKey, true);
                // Arguments are positional: URL, new username, password hash; doInBackground reads
                // them at index 0, 1 and 2, and the retry passes them in the same order.
                postRequest.execute(appContext.getString(R.string.update_webcall_username), newNameText.getText().toString(), md5Password);

                // hide rather than dismiss keeps the dialog alive, so onPostExecute can dismiss it
                // later or leave it for a retry.
                UserProfileChangeUsernameDialog.this.hide();
            }
        });
    }

    /**
     * Returns the MD5 digest as 32 hex digits, upper-cased when toUpperCase is true, or the empty
     * string if no MD5 provider exists; bytes come from getBytes() in the default charset.
     */
    public final static String md5(String string, boolean toUpperCase) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0..255: byte -1 becomes 255 and prints "ff",
                // while byte 10 prints "a", which the loop pads to "0a" so each byte yields
                // exactly two digits.
                String temp = Integer.toHexString(b & 0xFF);
                while (temp.length() < 2) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            if (toUpperCase) {
                return sb.toString().toUpperCase();
            } else {
                return sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs one POST off the main thread; url, newUsername and passwordHash keep this run's inputs
     * so a retry can resend them, and isRedirected records whether the final URL differed from the
     * requested one.
     */
    private class FunnyismChangeUserNamePostRequestTask extends AsyncTask<String, String, String> {

        private String url;
        private String newUsername;
        private String passwordHash;
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            // Reset before the request, so only a redirect seen in this run leads to the error
            // alert.
            isRedirected = false;
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            newUsername = params[1];
            passwordHash = params[2];
            UserSettingsChangeUsernameRequestModel changeUserNamePostValues = new UserSettingsChangeUsernameRequestModel();
            changeUserNamePostValues.username = params[1];
            changeUserNamePostValues.password = params[2];

            // Any Date values are written through GsonUTCDateAdapter when the model becomes the
            // JSON body.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            String changeUserNamePostValuesJson = gson.toJson(changeUserNamePostValues);
            // Stays empty unless a 200 reply is read, so every other outcome hands an empty or
            // partial string to onPostExecute.
            StringBuilder response = new StringBuilder();

            HttpURLConnection urlConnection;
            java.net.URL url = null;

            try {
                url = new java.net.URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(true);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // When the shared cookie store is empty, no Cookie header is sent at all.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // Send the stored session cookies, joined with ';'
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }
                urlConnection.setRequestProperty("Host", "picsapp.example");
                // Send post request
                urlConnection.connect();
                // The body goes out in the writer's default charset, and the stream is closed
                // before getResponseCode, which completes the request and waits for the status.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(changeUserNamePostValuesJson);
                out.close();

                int HttpResult = urlConnection.getResponseCode();
                // Any status other than 200, other 2xx codes included, leaves the response empty.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    // Checked after getInputStream, so any redirect has been followed; if the
                    // final address no longer equals the requested string, onPostExecute treats
                    // the body as an error.
                    if (!urlConnection.getURL().toString().equals(params[0])) {
                        isRedirected = true;
                    }
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a trailing newline, so a non-empty body ends with one.
                        response.append(line + "\n");
                    }
                    br.close();

                    System.out.println("" + response.toString());
                } else {
                    System.out.println(urlConnection.getResponseMessage());
                }
            } catch (Exception e) {

            }

            // Any exception thrown above lands in the catch, and the method returns whatever was
            // appended so far, often the empty string.
            return response.toString();
        }

        /**
         * Runs on the main thread: it closes the spinner first, then shows an alert or reads the
         * reply, and in the reply branch it always dismisses this dialog at the end.
         */
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A redirected reply, or a result that Utils.isJSONValid rejects, shows a blocking
            // alert instead of being parsed.
            if (isRedirected || !Utils.isJSONValid(result)) {
                AlertDialog.Builder redirectedDialog = new AlertDialog.Builder(appContext);
                redirectedDialog.setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retry builds a fresh task, because an AsyncTask instance
                                        // runs only once, and passes it the values saved from this
                                        // run.
                                        UserProfileChangeUsernameDialog.FunnyismChangeUserNamePostRequestTask postRequest = new UserProfileChangeUsernameDialog.FunnyismChangeUserNamePostRequestTask();
                                        postRequest.execute(url, newUsername, passwordHash);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Close also dismisses the hidden username dialog, which has
                                // stayed alive since the update click.
                                UserProfileChangeUsernameDialog.this.dismiss();
                            }
                        }).create().show();
            } else {
                JsonParser jsonParser = new JsonParser();
                JsonElement parsedResult = jsonParser.parse(result);
                // a JSON answer other than an object
                if (!parsedResult.isJsonObject()) {
                    UserProfileChangeUsernameDialog.this.dismiss();
                    return;
                }
                JsonObject jobject = parsedResult.getAsJsonObject();
                // if the username changed successfully
                if (jobject.getAsJsonObject("user") != null) {
                    // getAsJsonObject gives null for a missing user key, which the check above
                    // handles; username is then read with no null check, so the user object must
                    // carry it.
                    JsonElement jsonUserName = jobject.getAsJsonObject("user").get("username");
                    // The new name replaces the "name" entry in the private "userInfo"
                    // preferences; apply writes it asynchronously.
                    SharedPreferences preferenceUserInfo = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferenceUserInfo.edit();
                    editor.putString("name", jsonUserName.getAsString());
                    editor.apply();

                    Toast msg = Toast.makeText(appContext, appContext.getString(R.string.user_profile_setting_change_username_success), Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    msg.show();
                }
                // if there is an error from the webcall
                else if (jobject.getAsJsonPrimitive("error") != null) {
                    // The error toast appears only when visible is present and true; otherwise
                    // nothing is shown. When visible is true, the message key must exist too,
                    // since getAsString is called on it directly.
                    JsonPrimitive jsonPrimitive = jobject.getAsJsonPrimitive("visible");
                    if (jsonPrimitive != null && jsonPrimitive.getAsBoolean()) {
                        Toast msg = Toast.makeText(appContext, String.format("%s - %s", jobject.getAsJsonPrimitive("error").getAsString(), jobject.getAsJsonPrimitive("message").getAsString()), Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        msg.show();
                    }
                }
                // Reached after success, after a shown or suppressed error, or after a reply with
                // neither key, so every parsed-object case closes the dialog.
                UserProfileChangeUsernameDialog.this.dismiss();
            }
        }
    }
}
