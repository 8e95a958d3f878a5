/*
 * Shows a dialog where the user changes the account password. Each of the three typed passwords is
 * hashed with a resource key and posted as JSON by a background task, which shows a progress
 * spinner first. The click handler keeps the new hash in a field when the new and confirm entries
 * match, and onPostExecute writes that field to the userInfo preferences once the server reports
 * success. Each request carries the cookies held by the shared cookie manager in
 * HttpCookieAuthenticationHelper. A network failure, a redirect or a non-JSON reply leads to an
 * alert that retries with the same hashes.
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
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserSettingsChangePasswordRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Holds the activity for resources, preferences and the child dialogs, plus the hash that is saved
 * after a successful change.
 */
public class UserProfileChangePasswordDialog extends Dialog {
    private Activity appContext;
    private Button updateButton;
    private Button cancelButton;
    private TextView oldPasswordTextView;
    private TextView newPasswordTextView;
    private TextView confirmPasswordTextView;
    /**
     * Set by the update click only when the new and confirm hashes are equal, and read in
     * onPostExecute when saving. It is not cleared between clicks, so a click with mismatching
     * entries keeps whatever value it held before.
     */
    private String encryptedPassword;
    private ProgressDialog progressDialog;

    public UserProfileChangePasswordDialog(Activity activity){
        super(activity, R.style.UserSettingsDialogTheme);

        appContext = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The views exist only after setContentView, so every lookup must follow this call.
        setContentView(R.layout.dialog_change_password);
        updateButton = (Button) findViewById(R.id.changeUserPasswordSubmitButton);
        cancelButton = (Button) findViewById(R.id.changeUserPasswordCancelButton);


        oldPasswordTextView = (TextView) findViewById(R.id.changeUserPasswordEditTextOldPassword);
        newPasswordTextView = (TextView) findViewById(R.id.changeUserPasswordEditTextNewPassword);
        confirmPasswordTextView = (TextView) findViewById(R.id.changeUserPasswordEditTextConfirmPassword);

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfileChangePasswordDialog.this.dismiss();
                    }
                }
        );

        updateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String funnyismKey = appContext.getString(R.string.md5_funnyism_key);

                        // Each entry is hashed as md5(text + key) in uppercase hex. Equal texts
                        // give equal hashes, which lets the check below compare hashes instead of
                        // the typed text.
                        String encryptedOldPassword = md5(oldPasswordTextView.getText().toString() + funnyismKey, true);
                        String encryptedNewPassword = md5(newPasswordTextView.getText().toString() + funnyismKey, true);
                        String encryptedConfirmPassword = md5(confirmPasswordTextView.getText().toString() + funnyismKey, true);

                        // A mismatch does not stop the request: all three hashes are still sent,
                        // and the server's reply decides the outcome.
                        if (encryptedNewPassword.equals(encryptedConfirmPassword))
                            encryptedPassword = encryptedConfirmPassword;

                        // A new task is made on every click because an AsyncTask instance can be
                        // executed only once.
                        FunnyismChangeUserPasswordPostRequestTask postRequest = new FunnyismChangeUserPasswordPostRequestTask();

                        // The argument order URL, old, new, confirm matches indices 0 to 3 in
                        // doInBackground.
                        postRequest.execute(appContext.getString(R.string.update_webcall_password), encryptedOldPassword, encryptedNewPassword, encryptedConfirmPassword);

                    }
                }
        );




        // Built once here. Each task shows it in onPreExecute, and every path through
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage(appContext.getString(R.string.user_profile_changing_user_password_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 hex characters, in
     * uppercase when asked. If MD5 is unavailable, the exception is printed and an empty string is
     * returned.
     */
    public static final String md5(final String toEncrypt, boolean uppercase) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF stops sign extension, so byte -1 gives ff instead of ffffffff.
                // A one-digit result such as a for byte 10 is padded to 0a, so every byte takes
                // two characters.
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            if (uppercase) {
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
     * Runs one POST with the three hashes. The fields keep the arguments for the retry alert, and
     * isRedirected carries the redirect result from the worker thread to onPostExecute.
     */
    private class FunnyismChangeUserPasswordPostRequestTask extends AsyncTask<String, String, String> {


        private boolean isRedirected;
        private String oldPassword;
        private String newPassword;
        private String confirmPassword;
        private String url;

        @Override
        protected void onPreExecute() {
            isRedirected = false;

            // Shown on the main thread before the worker starts. Because it cannot be cancelled,
            // it stays up until onPostExecute dismisses it.
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // Kept so that the request can be retried with the same arguments
            url = params[0];

            // All three values arrive already hashed, so both the stored fields and the request
            // body hold hashes only.
            oldPassword = params[1];
            newPassword = params[2];
            confirmPassword = params[3];


            UserSettingsChangePasswordRequestModel userSettingChangePasswordRequestModel = new UserSettingsChangePasswordRequestModel();


            // The builder sets no naming policy, so Gson names the JSON keys after these model
            // fields unless the fields carry annotations.
            userSettingChangePasswordRequestModel.OldPassword = params[1];
            userSettingChangePasswordRequestModel.NewPassword = params[2];
            userSettingChangePasswordRequestModel.ConfirmPassword = params[3];

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            String json = gson.toJson(userSettingChangePasswordRequestModel);



            StringBuilder sb = new StringBuilder();
            try {

                // This local hides the url field but holds the same value, and the redirect check
                // below compares against it.
                String url = params[0];
                URL uri = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) uri
                        .openConnection();
                // Redirects are followed, so a redirected request still returns a response; the
                // URL comparison below is what detects it.
                connection.setInstanceFollowRedirects(true);

                connection.setDoOutput(true);


                connection.setRequestMethod("POST");
                connection.setUseCaches(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setRequestProperty("Content-Type", "application/json");
                String cookie = "";
                // All stored cookies are joined with ";" into one Cookie header; with an empty
                // store the header is not sent.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    cookie = TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies());


                    connection.setRequestProperty("Cookie", cookie);

                }
                connection.setRequestProperty("Host", "app-host.example");

                // Headers must be set before connect. The body is written next, and
                // getResponseCode then blocks until the reply arrives.
                connection.connect();

                OutputStreamWriter wr = new OutputStreamWriter(
                        connection.getOutputStream());
                wr.write(json);
                wr.close();


                // Only a 200 response has its body read. Other statuses log their message and
                // leave the result empty, as does any exception swallowed below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {


                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(),
                                    "utf-8"));


                    // A changed URL means the request was redirected or blocked
                    if (!connection.getURL().toString().equals(url)) {
                        isRedirected = true;

                    }


                    String line;

                    // A newline is appended to each line, so a non-empty result always ends with
                    // one.
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    System.out.println("" + sb.toString());

                } else {
                    System.out.println(connection.getResponseMessage());
                }
            } catch (Exception e) {

            }

            // Returns the body, or an empty string after a non-200 status or an early exception.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String json) {


            // Runs on the main thread. A redirect, or a result the JSON check rejects, closes the
            // spinner and this dialog and then shows a retry alert attached to the activity.
            if (isRedirected || !Utils.isJSONValid(json)) {

                UserProfileChangePasswordDialog.this.progressDialog.dismiss();
                UserProfileChangePasswordDialog.this.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The retry starts a new task with the stored URL and hashes. Its
                                // onPreExecute shows the same spinner again, and no hashing is
                                // repeated.
                                FunnyismChangeUserPasswordPostRequestTask postRequest = new FunnyismChangeUserPasswordPostRequestTask();

                                postRequest.execute(url, oldPassword, newPassword, confirmPassword);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                UserProfileChangePasswordDialog.this.dismiss();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            } else {

                JsonParser parser = new JsonParser();
                JsonObject jobject = (JsonObject) parser.parse(json);
                // A user object carries the result, while a top-level error string with visible
                // and message reports a failure. A reply with neither shape falls through to the
                // dismissal at the end.
                if (jobject.getAsJsonObject("user") != null) {

                    JsonElement isUserAuthenticated = jobject.getAsJsonObject("user").get("success");

                    // success is compared as lowercased text, so JSON true and the string True
                    // both pass.
                    if (isUserAuthenticated != null && isUserAuthenticated.getAsString().toLowerCase().equals("true")) {

                        // The remembered new hash is saved under the key password in the private
                        // userInfo preferences; apply writes asynchronously.
                        SharedPreferences mPrefs = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = mPrefs.edit();

                        // Write the changes to shared preferences

                        editor.putString("password", encryptedPassword);

                        editor.apply();

                        // A long toast at the centre of the screen confirms the change.
                        Toast mToast = Toast.makeText(appContext, appContext.getString(R.string.user_profile_setting_change_password_success), Toast.LENGTH_LONG);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();

                    }

                } else if (jobject.getAsJsonPrimitive("error") != null) {

                    JsonPrimitive isVisible = jobject.getAsJsonPrimitive("visible");

                    // The error is shown as "error - message" only when visible is true; otherwise
                    // no message appears.
                    if (isVisible != null && isVisible.getAsBoolean()) {
                        Toast mToast = Toast.makeText(appContext, String.format("%s - %s",
                                jobject.getAsJsonPrimitive("error").getAsString(),
                                jobject.getAsJsonPrimitive("message").getAsString()), Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();


                    }

                }

                // Every parsed reply reaches these two lines, so the spinner and the dialog close
                // even after a false success or a hidden error.
                UserProfileChangePasswordDialog.this.progressDialog.dismiss();
                UserProfileChangePasswordDialog.this.dismiss();
            }

        }


    }



}
