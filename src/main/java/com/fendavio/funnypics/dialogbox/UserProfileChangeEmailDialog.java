/*
 * Shows a dialog where the user changes the account email. The update button hashes the typed
 * password with a key string from resources, then starts a background task that posts the new
 * email and that hash as JSON to a URL read from resources. The task runs the network call off the
 * main thread and passes the response body to onPostExecute on the main thread. That method then
 * does one of three things: saves the confirmed email in the userInfo preferences and closes the
 * dialog, shows the server's error as a toast, or offers a retry alert. Each request carries
 * whatever cookies the shared cookie manager in HttpCookieAuthenticationHelper holds.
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
import com.fendavio.funnypics.funnyismhttpjsonmodels.UserSettingsChangeEmailRequestModel;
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
 * The activity is kept for resource strings, preferences, and as the owner of the progress and
 * alert dialogs this class creates.
 */
public class UserProfileChangeEmailDialog extends Dialog {
    private Activity appContext;
    private Button updateButton;
    private Button cancelButton;
    private ProgressDialog progressDialog;
    TextView newEmailTextView;
    TextView verifyPasswordTextView;
    static final int USER_CHANGE_EMAIL_SETTING_SUCCESS = 2001;

    public UserProfileChangeEmailDialog(Activity activity){
        super(activity, R.style.UserSettingsDialogTheme);
        appContext = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // The views exist only after setContentView, so every findViewById call must come after
        // this line.
        setContentView(R.layout.dialog_change_email);
        updateButton = (Button) findViewById(R.id.changeUserEmailSubmitButton);
        cancelButton = (Button) findViewById(R.id.changeUserEmailCancelButton);

        newEmailTextView = (TextView) findViewById(R.id.changeUserEmailEditTextNewEmail);
        verifyPasswordTextView = (TextView) findViewById(R.id.changeUserEmailEditTextVerifyPassword);


        // The spinner has no progress value and the user cannot cancel it; the error path in
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage(appContext.getString(R.string.user_profile_changing_user_email_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfileChangeEmailDialog.this.dismiss();
                    }
                }
        );

        updateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The password is hashed with the key string appended, so input abc
                        // becomes md5(abc + key) in uppercase hex, and only that hash is sent.
                        String funnyismKey = appContext.getString(R.string.md5_funnyism_key);

                        // A new task is made on every click because an AsyncTask instance can be
                        // executed only once.
                        FunnyismChangeUserEmailPostRequestTask postRequest = new FunnyismChangeUserEmailPostRequestTask();

                        String encryptedPassword = md5(verifyPasswordTextView.getText().toString() + funnyismKey, true);

                        // The argument order is fixed as URL, email, hash, because doInBackground
                        // reads them by index 0, 1 and 2.
                        postRequest.execute(appContext.getString(R.string.update_webcall_email), newEmailTextView.getText().toString(), encryptedPassword);

                    }


                }
        );


    }

    /**
     * Digests the string's bytes in the platform default charset and returns hex text: 16 digest
     * bytes give 32 characters, in uppercase when asked. If the runtime has no MD5, the exception
     * is printed and an empty string is returned.
     */
    public static final String md5(final String toEncrypt, boolean uppercase) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF stops sign extension. Byte -1 would otherwise give ffffffff
                // but gives ff here, and byte 10 gives a, which the loop below pads to 0a so that
                // each byte takes exactly two characters.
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
     * Runs one POST. The fields keep its arguments so the retry alert can start a fresh task with
     * the same inputs, and isRedirected carries the redirect result from the worker thread to
     * onPostExecute.
     */
    private class FunnyismChangeUserEmailPostRequestTask extends AsyncTask<String, String, String> {


        private boolean isRedirected;
        private String email;
        private String encryptedPassword;
        private String url;

        @Override
        protected void onPreExecute() {
            // Reset before each run, because only doInBackground sets it.
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {

            // Kept so that the request can be retried with the same arguments
            url = params[0];
            email = params[1];
            encryptedPassword = params[2];


            UserSettingsChangeEmailRequestModel userSettingChangeEmailRequestModel = new UserSettingsChangeEmailRequestModel();


            // This receives the value already hashed by the click handler, or the stored hash on a
            // retry.
            userSettingChangeEmailRequestModel.email = params[1];
            userSettingChangeEmailRequestModel.password = params[2];

            // Any Date field in the model is written through GsonUTCDateAdapter.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                    .create();

            String json = gson.toJson(userSettingChangeEmailRequestModel);



            StringBuilder sb = new StringBuilder();
            try {

                // This local hides the field of the same name but holds the same value; the
                // redirect check below compares against it.
                String url = params[0];
                URL uri = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) uri
                        .openConnection();
                // Redirects are followed, so a redirected request still ends in a normal response,
                // and only the URL comparison below reveals that it happened.
                connection.setInstanceFollowRedirects(true);

                connection.setDoOutput(true);


                connection.setRequestMethod("POST");
                connection.setUseCaches(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setRequestProperty("Content-Type", "application/json");
                String cookie = "";
                // All stored cookies are joined with ";" into one Cookie header; when the store is
                // empty the header is left out.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    cookie = TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies());


                    connection.setRequestProperty("Cookie", cookie);

                }
                connection.setRequestProperty("Host", "app-host.example");

                // Headers must be set before connect. The body is written next, and
                // getResponseCode then waits for the reply.
                connection.connect();

                OutputStreamWriter wr = new OutputStreamWriter(
                        connection.getOutputStream());
                wr.write(json);
                wr.close();


                // Only a 200 response has its body read. Any other status only logs its message
                // and leaves the result empty, as does any exception caught below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {


                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(),
                                    "utf-8"));


                    // A changed URL means the request was redirected or blocked
                    if (!connection.getURL().toString().equals(url)) {
                        isRedirected = true;

                    }


                    String line;

                    // Each line gets a newline appended, so a non-empty result always ends with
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

            // Returns the body, or an empty string when the status was not 200 or the call threw
            // before any reading.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String json) {


            // Runs on the main thread. A redirect, or a result the JSON check rejects, leads to
            // the retry alert; this dialog is closed first, and the alert is attached to the
            // activity.
            if (isRedirected || !Utils.isJSONValid(json)) {
                UserProfileChangeEmailDialog.this.progressDialog.dismiss();
                UserProfileChangeEmailDialog.this.dismiss();


                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The retry uses the stored URL, email and hash, so the password
                                // is not hashed a second time.
                                FunnyismChangeUserEmailPostRequestTask postRequest = new FunnyismChangeUserEmailPostRequestTask();
                                postRequest.execute(url, email, encryptedPassword);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.dismiss();
                                UserProfileChangeEmailDialog.this.dismiss();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            } else {

                JsonParser parser = new JsonParser();
                JsonObject jobject = (JsonObject) parser.parse(json);
                // Two reply shapes are handled: a user object carrying the result, or a top-level
                // error string with visible and message. Any other reply is ignored and the dialog
                // stays open.
                if (jobject.getAsJsonObject("user") != null) {

                    JsonElement isUserAuthenticated = jobject.getAsJsonObject("user").get("success");

                    // success is compared as lowercased text, so both JSON true and the string
                    // True count. A false value leaves the dialog open with no message.
                    if (isUserAuthenticated != null && isUserAuthenticated.getAsString().toLowerCase().equals("true")) {
                        JsonElement emailString = jobject.getAsJsonObject("user").get("email");

                        // The new email is saved under the key email in the private userInfo
                        // preferences; apply writes to disk asynchronously.
                        SharedPreferences user = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = user.edit();

                        // Write the changes to shared preferences
                        editor.putString("email", emailString.getAsString());

                        editor.apply();

                        //Once success message received we need to dismiss dialog
                        UserProfileChangeEmailDialog.this.dismiss();

                    }

                } else if (jobject.getAsJsonPrimitive("error") != null) {

                    JsonPrimitive isVisible = jobject.getAsJsonPrimitive("visible");

                    // The error is shown as "error - message" only when visible is true. Otherwise
                    // nothing is shown and the dialog stays open.
                    if (isVisible != null && isVisible.getAsBoolean()){
                        Toast.makeText(appContext, String.format("%s - %s",
                                jobject.getAsJsonPrimitive("error").getAsString(),
                                jobject.getAsJsonPrimitive("message").getAsString()), Toast.LENGTH_SHORT).show();
                    }

                }



            }

        }


    }
}
