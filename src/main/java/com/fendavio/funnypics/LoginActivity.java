/*
 * Runs the sign-in screen and hands the signed-in user back to its caller through setResult. A
 * name and password, or a Facebook token, is posted as JSON from an AsyncTask over
 * HttpURLConnection. A successful reply stores the Set-Cookie values in the "userInfo" preferences
 * and the shared cookie manager, saves the user's details, and subscribes to the Firebase topic
 * "user_<id>". Each success path then runs FunnyismGetVotedContentIdsTask, which stores the vote
 * lists and finishes with RESULT_OK. A Facebook user the server does not know is asked for a
 * username and created, and a separate task asks the server to reset the password for the entered
 * login.
 */
package com.fendavio.funnypics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateFacebookUserRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateFacebookUserResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.FacebookLogOnUserRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.FacebookLogOnUserResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.ForgotUserPasswordRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.LogOnUserRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.LogOnUserResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.RetrieveLoggedOnUserContentVotesResponseModel;
import com.fendavio.funnypics.utils.CircleTransform;
import com.fendavio.funnypics.utils.Utils;
import com.fendavio.funnypics.view.FloatLabeledEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Every network step runs in a local AsyncTask subclass that captures its JSON body from the
 * enclosing method. The field state shared between steps is the progress dialog, which the log-on
 * and account-creation tasks show in onPreExecute and dismiss in onPostExecute.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    /**
     * Key used to pull the session cookies out of each successful response's header map, so they
     * can be persisted and loaded into the shared cookie manager.
     */
    public static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Built once in onCreate and reused by every log-on task. Because it is not cancelable, it
     * stays on screen until a task's onPostExecute or onDestroy calls dismissProgressDialog.
     */
    private ProgressDialog logOnProgressDialog;
    /**
     * Filled from the username prompt in createFacebookAccount just before the create request is
     * built; it is only written in this class.
     */
    private String enteredUserName;
    /**
     * Set by performLogOn to the username being sent; it is only written in this class.
     */
    private String enteredLoginName;
    /**
     * Holds the uppercase MD5 hex of password plus key, not the typed text. performLogOn writes it
     * before starting the task, and UserLogOnTask saves it under "password" after a successful
     * log-on.
     */
    private String enteredPasswordValue;

    /**
     * The empty checks in the click handlers are done by hand with matches("") rather than through
     * this annotation.
     */
    @NotEmpty
    private FloatLabeledEditText loginEditText;

    @NotEmpty
    private FloatLabeledEditText passwordEditText;

    /**
     * Tapping it starts a password-reset request for whatever the login field holds.
     */
    private TextView forgotPasswordTextView;

    /**
     * Copy of the token last passed to performFacebookLogOn; it is only written in this class.
     */
    private String userFbAccessToken;

    /**
     * Receives the Facebook SDK's activity results through onActivityResult and passes them to the
     * callback registered on the SDK login button.
     */
    private CallbackManager callbackManager;

    /**
     * Token from the most recent successful SDK login; onSuccess sets it before sending it to the
     * server.
     */
    AccessToken facebookUserAcessToken;

    /**
     * Wires up the Facebook SDK button, the progress dialog and the click handlers for password
     * log-on, registration, password reset and the custom Facebook button, then loads the logo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; Android throws if content
        // has already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Reports an app activation to the Facebook SDK's event logging.
        AppEventsLogger.activateApp(this);
        // The manager has to exist before registerCallback below, and onActivityResult relies on
        // it being non-null.
        callbackManager = CallbackManager.Factory.create();
        // Declared final because the custom Facebook button's listener calls performClick on it
        // when no cached token exists.
        final LoginButton loginButton = findViewById(R.id.facebookLoginButton);
        // Only the "email" read permission is asked for, so the resulting token carries just that
        // scope beyond the defaults.
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is kept in a field and its string form is passed on, so the server,
                // not the app, decides whether this Facebook user has an account.
                facebookUserAcessToken = loginResult.getAccessToken();
                performFacebookLogOn(facebookUserAcessToken.getToken());
            }

            // A cancelled SDK login does nothing, and the screen stays as it is.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                // Shows the exception's toString text as-is in a long toast.
                Toast toast = Toast.makeText(getApplicationContext(),exception.toString(), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Indeterminate spinner that cannot be cancelled, so the user cannot act during a request;
        // only dismissProgressDialog removes it.
        logOnProgressDialog = new ProgressDialog(this);
        logOnProgressDialog.setMessage(getString(R.string.main_activity_logging_in_progress_dialog));
        logOnProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        logOnProgressDialog.setIndeterminate(true);
        logOnProgressDialog.setCancelable(false);

        loginEditText = findViewById(R.id.loginEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        forgotPasswordTextView = findViewById(R.id.forgotPasswordTextView);

        ImageView logo = findViewById(R.id.funnyism_login_logo);
        ImageView loginButton_custom = findViewById(R.id.userLoginButton);
        ImageView registerButton = findViewById(R.id.userRegisterButton);

        // Checks the fields in order and shows at most one error dialog per tap; only when both
        // fields are non-empty does it call performLogOn.
        loginButton_custom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // matches("") is true only for an empty string, so input like "  " counts as
                // filled and goes on to the server.
                if (loginEditText.getTextString().matches("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(getString(R.string.dialogLoginEmptyUsernameDialogMessage));
                    builder.setTitle("Log In Error");
                    builder.setPositiveButton("OK", null );
                    builder.setCancelable(true);
                    builder.create().show();
                }
                else if (passwordEditText.getTextString().matches("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(getString(R.string.dialogLoginEmptyPasswordDialogMessage));
                    builder.setTitle("Log In Error");
                    builder.setPositiveButton("OK", null );
                    builder.setCancelable(true);
                    builder.create().show();
                }
                else
                    performLogOn(loginEditText.getText().toString(),passwordEditText.getText().toString());
            }
        });

        // Opens registration without waiting for a result, so this screen stays underneath it.
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
            }
        });

        // Sends a reset request for the entered login, or explains by dialog that the login field
        // has to be filled first.
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same empty-string rule as the log-on button: only a truly empty field shows the
                // hint dialog.
                if (LoginActivity.this.loginEditText.getTextString().matches("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(getString(R.string.dialogForgotPasswordDialogMessage));
                    builder.setTitle(getString(R.string.dialogForgotPasswordDialogTitle));
                    builder.setPositiveButton("OK", null );
                    builder.setCancelable(true);
                    builder.create().show();
                }
                else {
                    final ForgotUserPasswordRequestModel forgotUserPasswordRequestModel = new ForgotUserPasswordRequestModel();
                    // Whatever the login field holds is sent as the email value, whether it is an
                    // email address or a username.
                    forgotUserPasswordRequestModel.email = loginEditText.getTextString();

                    // Gson is built with the UTC adapter for Date fields, matching the other
                    // requests in this class.
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    final String jsonBody = gson.toJson(forgotUserPasswordRequestModel);

                    // The class is declared locally so it can read jsonBody from the click
                    // handler; a new instance is made per tap because an AsyncTask runs only once.
                    class ForgetUserPasswordTask extends AsyncTask<String, String, String> {

                        /**
                         * Stays 0 if the request throws before a status arrives, which sends
                         * onPostExecute to the connection dialog.
                         */
                        private int httpResultCode;
                        private boolean isRedirected;

                        @Override
                        protected void onPreExecute() {
                            // Reset on the UI thread before the background work starts; only
                            // doInBackground sets it to true.
                            isRedirected = false;
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            URL url;
                            HttpURLConnection connection;
                            StringBuilder sb = new StringBuilder();

                            try {
                                url = new URL(getString(R.string.recover_password_webcall));
                                connection = (HttpURLConnection) url.openConnection();
                                // Redirects are followed automatically, so getURL after the
                                // request is the only sign that one happened.
                                connection.setInstanceFollowRedirects(true);
                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");
                                // 30-second limits for connecting and for each read, so a stalled
                                // network ends with an exception rather than hanging the task.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(30000);
                                connection.setRequestProperty("Content-Type", "application/json");
                                connection.setRequestProperty("Host", "app-server.example");
                                // The connection is opened before getOutputStream; the body is
                                // written next and closed before the status is read.
                                connection.connect();

                                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                                out.write(jsonBody);
                                out.close();

                                // Reading the status completes the request; the body is read only
                                // on 200.
                                httpResultCode = connection.getResponseCode();

                                if(httpResultCode == HttpURLConnection.HTTP_OK) {
                                    String line = null;
                                    BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(connection.getInputStream(), "utf-8"));

                                    // After redirects, getURL gives the final address. Any
                                    // difference from the configured one marks the response as
                                    // redirected, and onPostExecute then shows the blocked-network
                                    // dialog instead of using the body.
                                    URL redirectUrl = connection.getURL();

                                    if (!redirectUrl.toString().equals(getString(R.string.recover_password_webcall))) {
                                        isRedirected = true;
                                    }

                                    while ((line = reader.readLine()) != null) {
                                        // Each line gets a "\n" back, so the returned text keeps
                                        // its line structure for the JSON check.
                                        sb.append(line + "\n");
                                    }
                                    reader.close();
                                    System.out.println("" + sb.toString());
                                } else {
                                    System.out.println(connection.getResponseMessage());
                                }
                            } catch (Exception e) {

                            }

                            // The builder is returned whether or not the request succeeded, so a
                            // failure before the body is read yields "".
                            return sb.toString();
                        }

                        @Override
                        protected void onPostExecute(String result) {

                            // Both a live connection and HTTP 200 are required. For example, a 500
                            // status or an exception leaving the code at 0 shows the connection
                            // dialog.
                            if (Utils.checkInternetConnection(LoginActivity.this) && (httpResultCode == HttpURLConnection.HTTP_OK)) {
                                // A redirected or non-JSON body shows a dialog with only a Close
                                // button, and that button finishes the whole login screen.
                                if (isRedirected || !Utils.isJSONValid(result)) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.error))
                                            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    LoginActivity.this.finish();
                                                }
                                            }).create().show();

                                } else {
                                    JsonParser parser = new JsonParser();
                                    // The body has to be a top-level JSON object for this cast;
                                    // its keys decide which dialog appears.
                                    JsonObject o = (JsonObject)parser.parse(result);

                                    // Only the presence of an "error" key matters, not its value;
                                    // the server's "message" text is then shown as-is.
                                    if (o.get("error") != null) {
                                        JsonElement errorMessage = o.get("message");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                        builder.setMessage(errorMessage.getAsString());
                                        builder.setTitle("Forgot Password Error");
                                        builder.setPositiveButton("OK", null);
                                        builder.setCancelable(true);
                                        builder.create().show();
                                    } else {
                                        JsonElement successMessage = o.get("message");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                        // The success dialog uses a local string, so the wording
                                        // is the same whatever message the server sends.
                                        builder.setMessage(getString(R.string.dialogForgotPasswordSuccessMessage));
                                        builder.setTitle(getString(R.string.dialogForgotPasswordDialogTitle));
                                        builder.setPositiveButton("OK", null);
                                        builder.setCancelable(true);
                                        builder.create().show();
                                    }
                                }
                            } else {
                                // Reached when the device is offline or the status was not 200.
                                Utils.showInternetConnectionDialog(LoginActivity.this);
                            }
                        }
                    }

                    // Runs without arguments; doInBackground ignores its params and posts the
                    // captured jsonBody.
                    new ForgetUserPasswordTask().execute();
                }
            }
        });

        ImageView customFacebookLoginButton = findViewById(R.id.customFacebookLoginButton);

        // A token the SDK already holds goes straight to the server. Otherwise the SDK button is
        // clicked in code, so its callback in onCreate continues the flow.
        customFacebookLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken != null) {
                    performFacebookLogOn(accessToken.getToken());
                } else
                    loginButton.performClick();
            }
        });

        // Picasso loads the bundled logo and crops it to a circle with CircleTransform before
        // showing it.
        Picasso.get()
                .load(R.drawable.funnyism_logo)
                .transform(new CircleTransform())
                .into(logo);

    }

    /**
     * The Facebook SDK login screen reports back through this callback. Without the forwarding to
     * callbackManager, the registered FacebookCallback would never fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true without inflating a menu resource, so the menu it asks for stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The settings item is consumed without any action; every other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both guards let any task's onPostExecute and onDestroy call this safely, whether or not the
     * dialog was ever shown or is still up.
     */
    private void dismissProgressDialog() {
        if (logOnProgressDialog != null) {
            if (logOnProgressDialog.isShowing()) {
                logOnProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before the activity goes away avoids Android's leaked-window error when a
        // request is still running at destroy time.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Hashes s with MD5 and returns the digest as 32 hex characters, two per byte, uppercased when
     * toUpper is true. It returns "" only if the platform has no MD5 provider.
     */
    public final static String md5(final String s, boolean toUpper) {
        final String MD5 = "MD5";

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // getBytes uses the platform's default charset, so the hash of non-ASCII input depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255 before hex conversion; for
                // example byte -1 becomes 255 and gives "ff", not a sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, so byte 0x0A yields "0a" instead of "a" and every byte
                // takes exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            // With toUpper set, "ff" becomes "FF"; performLogOn always asks for the uppercase
            // form.
            if(toUpper)
                return hexString.toString().toUpperCase();
            else
                return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Only reached after NoSuchAlgorithmException, so callers get an empty hash instead of an
        // exception.
        return "";
    }

    /**
     * Asks the user for a username in a dialog. OK posts it with the Facebook token to the create
     * endpoint and, on success, continues like a normal Facebook log-on. Cancel signs out of the
     * SDK.
     */
    public void createFacebookAccount(final String _fbAccessToken) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.facebook_user_create_username));

            // A plain single-line text field is the dialog's only content, and its text is read
            // when OK is tapped.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            builder.setView(input);

            // Set up the positive button
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The text is taken as typed, with no empty check, so the server decides
                    // whether the username is acceptable.
                    enteredUserName = input.getText().toString();
                    final CreateFacebookUserRequestModel createFacebookUserRequestModel= new CreateFacebookUserRequestModel();
                    createFacebookUserRequestModel.token = _fbAccessToken;
                    createFacebookUserRequestModel.username = enteredUserName;

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    final String jsonBody = gson.toJson(createFacebookUserRequestModel);

                    class CreateFacebookUserTask extends AsyncTask<String, String, String> {

                        private boolean isRedirected;
                        private int httpResultCode;

                        @Override
                        protected void onPreExecute() {
                            isRedirected = false;
                            // The shared spinner covers the request and is dismissed first thing
                            // in onPostExecute.
                            logOnProgressDialog.show();
                        }

                        @Override
                        protected String doInBackground(String... params) {

                            URL url;
                            HttpURLConnection connection;
                            StringBuilder sb = new StringBuilder();
                            // This editor is used on the background thread for the cookie JSON,
                            // and commit writes it before the method returns.
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                            // The anonymous TypeToken subclass keeps the List<String> type so Gson
                            // writes the cookie list as a JSON array of strings.
                            Type logOnCookieToken = new TypeToken<List<String>>() {
                            }.getType();

                            try {

                                // Same request setup as the other posts: redirects followed,
                                // 30-second timeouts, JSON body written before the status is read.
                                url = new URL(getString(R.string.login_webcall_facebook_create));
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setInstanceFollowRedirects(true);
                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(30000);
                                connection.setRequestProperty("Content-Type", "application/json");
                                connection.setRequestProperty("Host", "app-server.example");
                                connection.connect();

                                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                                out.write(jsonBody);
                                out.close();

                                httpResultCode = connection.getResponseCode();

                                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                                    String line;
                                    BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(connection.getInputStream(), "utf-8"));

                                    URL redirectUrl = connection.getURL();

                                    // Compared against the create endpoint's configured URL; any
                                    // difference flags the reply as redirected.
                                    if (!redirectUrl.toString().equals(getString(R.string.login_webcall_facebook_create))) {
                                        isRedirected = true;
                                    }

                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line + "\n");
                                    }
                                    reader.close();
                                    System.out.println("" + sb.toString());

                                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                                    // Holds every Set-Cookie value of the response, or null when
                                    // the server sent none, in which case the stored cookies are
                                    // left as they were.
                                    List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

                                    // Preserve the LogOn cookies
                                    if (cookiesHeader != null) {
                                        // For example, two cookies "a=1; Path=/" and "b=2" are
                                        // saved as the JSON array ["a=1; Path=/","b=2"] under
                                        // "logOnCookiesHeader".
                                        String json = gson.toJson(cookiesHeader, logOnCookieToken);

                                        editor.putString("logOnCookiesHeader", json);
                                        editor.commit();

                                        for (String cookie : cookiesHeader) {
                                            // HttpCookie.parse returns a list, and only its first
                                            // cookie is kept. The null URI adds it to the shared
                                            // store without tying it to a host.
                                            HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                                        }
                                    }

                                } else {
                                    System.out.println(connection.getResponseMessage());
                                }
                            } catch (Exception e) {

                            }

                            return sb.toString();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Dismissed before any outcome dialog so the spinner never sits on top
                            // of it.
                            dismissProgressDialog();

                            // Here either a live connection or HTTP 200 lets the reply through;
                            // the connection dialog appears only when both are missing.
                            if (Utils.checkInternetConnection(LoginActivity.this) || (httpResultCode == HttpURLConnection.HTTP_OK)) {
                                if (isRedirected || !Utils.isJSONValid(result)) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.error))
                                            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    LoginActivity.this.finish();
                                                }
                                            }).create().show();
                                } else {
                                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                                    JsonParser parser = new JsonParser();
                                    JsonObject o = (JsonObject) parser.parse(result);

                                    // No "error" key means success, and the whole body is then
                                    // mapped onto the create response model.
                                    if (o.get("error") == null) {
                                        CreateFacebookUserResponseModel createFacebookUserResponseModel = gson.fromJson(result, CreateFacebookUserResponseModel.class);
                                        // The push topic is "user_" plus the server id, for
                                        // example id "abc" gives "user_abc".
                                        String topic = "user_" + createFacebookUserResponseModel.user._id;

                                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("name", createFacebookUserResponseModel.user.username);
                                        // Facebook accounts have no stored password, so the field
                                        // is cleared rather than left from an earlier password
                                        // log-on.
                                        editor.putString("password", "");
                                        editor.putString("userObjectId",createFacebookUserResponseModel.user._id);
                                        // Stores the SDK's current token at this moment rather
                                        // than the token passed to this method.
                                        editor.putString("facebookAccessToken", AccessToken.getCurrentAccessToken().getToken());
                                        editor.putString("userAvatarUrl",createFacebookUserResponseModel.user.userAvatarUrl);

                                        editor.commit();

                                        // Subscribes this device to push messages sent to the
                                        // user's topic.
                                        FirebaseMessaging.getInstance().subscribeToTopic(topic);

                                        // Username and avatar URL are handed to the vote task,
                                        // which is the step that finishes the activity with the
                                        // result intent.
                                        new FunnyismGetVotedContentIdsTask().execute(createFacebookUserResponseModel.user.username,createFacebookUserResponseModel.user.userAvatarUrl);
                                    } else {
                                        JsonElement errorMessage = o.get("message");

                                        // The server's message is shown in a centred toast, and
                                        // the screen stays open for another try.
                                        Toast toast = Toast.makeText(getApplicationContext(),errorMessage.getAsString(), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                        toast.show();
                                    }
                                }
                            } else {
                                Utils.showInternetConnectionDialog(LoginActivity.this);
                            }

                        }
                    }

                    // A new task per OK tap, since an AsyncTask instance can run only once.
                    new CreateFacebookUserTask().execute();
                }
            });
            // Logging out of the SDK here means the next tap on the custom Facebook button finds
            // no cached token and shows the SDK login again.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    dialog.cancel();
                }
            });

            builder.show();

        } catch (Exception e) {
            // Any exception while building or showing the prompt is logged, and no dialog appears.
            Log.e("app", "exception", e);
        }
    }

    /**
     * Posts the Facebook token with the app id to the Facebook log-on endpoint. Success finishes
     * the log-on the same way as account creation, and the server's "user does not exist" message
     * leads to createFacebookAccount with the same token.
     */
    public void performFacebookLogOn(final String fbAccessToken) {
        try {
            final FacebookLogOnUserRequestModel facebookLogOnUserRequestModel = new FacebookLogOnUserRequestModel();
            facebookLogOnUserRequestModel.Token = fbAccessToken;
            // The app id comes from string resources and goes with the token so the server knows
            // which app is signing in.
            facebookLogOnUserRequestModel.appId = getString(R.string.externalappid);

            userFbAccessToken = facebookLogOnUserRequestModel.Token;

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            final String jsonBody = gson.toJson(facebookLogOnUserRequestModel);

            class UserFacebookLogOnTask extends AsyncTask<String, String, String> {

                private boolean isRedirected;
                private int httpResultCode;
                public String facebookLoginName = "";

                //UI block. Run synchronously
                @Override
                protected void onPreExecute() {
                    // Reset on the UI thread before the background work starts; only
                    // doInBackground sets it to true.
                    isRedirected = false;

                    //Show ProgressDialog
                    logOnProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    URL url;
                    HttpURLConnection connection;
                    StringBuilder sb = new StringBuilder();
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    Type logOnCookieToken = new TypeToken<List<String>>() {}.getType();

                    try {

                        url = new URL(getString(R.string.login_webcall_facebook));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setInstanceFollowRedirects(true);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Host", "app-server.example");
                        connection.connect();

                        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                        out.write(jsonBody);
                        out.close();

                        httpResultCode = connection.getResponseCode();

                        if(httpResultCode == HttpURLConnection.HTTP_OK) {
                            String line;
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream(), "utf-8"));

                            URL redirectUrl = connection.getURL();

                            // Compared against the Facebook log-on endpoint's configured URL; any
                            // difference flags the reply as redirected.
                            if (!redirectUrl.toString().equals(getString(R.string.login_webcall_facebook))) {
                                isRedirected = true;
                            }

                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            reader.close();
                            System.out.println("" + sb.toString());

                            Map<String, List<String>> headerFields = connection.getHeaderFields();
                            List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

                            // Preserve the LogOn cookies
                            if (cookiesHeader != null) {
                                // The cookie list is saved as a JSON array under the same
                                // "logOnCookiesHeader" key the other log-ons use, replacing
                                // whatever an earlier log-on stored.
                                String json = gson.toJson(cookiesHeader, logOnCookieToken);

                                editor.putString("logOnCookiesHeader", json);

                                editor.commit();

                                for (String cookie : cookiesHeader)
                                {
                                    HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                                }
                            }
                        } else {
                            System.out.println(connection.getResponseMessage());
                        }
                    } catch (Exception e) {

                    }

                    return sb.toString();
                }

                //UI thread. Run synchronously.
                @Override
                protected void onPostExecute(String result) {

                    dismissProgressDialog();

                    // Either a live connection or HTTP 200 lets the reply through, as in the
                    // account-creation task.
                    if (Utils.checkInternetConnection(LoginActivity.this) || (httpResultCode == HttpURLConnection.HTTP_OK)) {
                        if (isRedirected || !Utils.isJSONValid(result)) {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry calls the whole method again with the same
                                            // token, building a new task and showing the spinner
                                            // again.
                                            performFacebookLogOn(fbAccessToken);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Close ends the login screen without setResult being
                                            // called.
                                            LoginActivity.this.finish();
                                        }
                                    }).create().show();
                        } else {
                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                            JsonParser parser = new JsonParser();
                            JsonObject o = (JsonObject) parser.parse(result);

                            if (o.get("error") == null) {

                                // No "error" key means success, and the body is mapped onto the
                                // Facebook log-on response model.
                                FacebookLogOnUserResponseModel facebookLogOnUserResponseModel = gson.fromJson(result, FacebookLogOnUserResponseModel.class);

                                String topic = "user_" + facebookLogOnUserResponseModel.user._id;

                                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("name", facebookLogOnUserResponseModel.user.username);
                                // The stored password is cleared because this user signed in
                                // through Facebook.
                                editor.putString("password", "");
                                editor.putString("userObjectId",facebookLogOnUserResponseModel.user._id);
                                editor.putString("facebookAccessToken", AccessToken.getCurrentAccessToken().getToken());
                                editor.putString("userAvatarUrl",facebookLogOnUserResponseModel.user.userAvatarUrl);

                                editor.commit();

                                FirebaseMessaging.getInstance().subscribeToTopic(topic);

                                // The vote task receives username and avatar URL as its two
                                // required params and finishes the activity when it succeeds.
                                new FunnyismGetVotedContentIdsTask().execute(
                                        facebookLogOnUserResponseModel.user.username,
                                        facebookLogOnUserResponseModel.user.userAvatarUrl);
                            } else {
                                JsonElement errorMessage = o.get("message");

                                // Only a message exactly equal to the "user does not exist" string
                                // resource opens the username prompt. Any other error message
                                // leaves the screen as it is, with the spinner already gone.
                                if (errorMessage.getAsString().equals(getString(R.string.facebook_user_does_not_exist_web_response))) {
                                    createFacebookAccount(fbAccessToken);
                                }
                            }
                        }
                    } else {
                        Utils.showInternetConnectionDialog(LoginActivity.this);
                    }
                }
            }

            new UserFacebookLogOnTask().execute();

        } catch (Exception e) {
            Log.e("app", "exception", e);
        }
    }

    /**
     * Hashes the password with a key from resources and posts it with the username and app id. On
     * success it saves the user, subscribes to the push topic and starts the vote task; on failure
     * it shows a dialog.
     */
    public void performLogOn(String _name, String _password) {
        try {

            // Appended to the password before hashing, so the same typed password always gives the
            // same 32-character uppercase hash.
            String funnyism_key = getString(R.string.md5_funnyism_key);

            final LogOnUserRequestModel logOnUserRequestModel = new LogOnUserRequestModel();
            logOnUserRequestModel.username = _name;
            // Only the hash leaves the device; the plain password stays in the _password parameter
            // so a retry can hash it again.
            logOnUserRequestModel.password = md5(_password + funnyism_key ,true);
            logOnUserRequestModel.appId = getString(R.string.externalappid);

            enteredLoginName = logOnUserRequestModel.username;
            // Recorded before the task runs so onPostExecute can store the hash after a successful
            // reply.
            enteredPasswordValue = logOnUserRequestModel.password;

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            final String jsonBody = gson.toJson(logOnUserRequestModel);

            class UserLogOnTask extends AsyncTask<String, String, String> {

                private boolean isRedirected;
                private int httpResultCode;

                //UI block. Run synchronously
                @Override
                protected void onPreExecute() {
                    isRedirected = false;
                    // The shared spinner stays up across all attempts and is dismissed in
                    // onPostExecute.
                    logOnProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    URL url;
                    HttpURLConnection connection;
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    Type logOnCookieToken = new TypeToken<List<String>>() {}.getType();

                    // Up to three attempts until the server answers with HTTP 200
                    for (int i=0;i<3;i++) {
                        // A fresh builder each pass, so a partly read body from a failed attempt
                        // is never carried into the next one.
                        StringBuilder sb = new StringBuilder();
                        try {

                            url = new URL(getString(R.string.login_webcall));
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setInstanceFollowRedirects(true);
                            connection.setDoOutput(true);
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(30000);
                            connection.setReadTimeout(30000);
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Host", "app-server.example");
                            connection.connect();

                            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                            out.write(jsonBody);
                            out.close();

                            httpResultCode = connection.getResponseCode();

                            if(httpResultCode == HttpURLConnection.HTTP_OK) {
                                String line;
                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream(), "utf-8"));

                                URL redirectUrl = connection.getURL();

                                // Compared against the log-on endpoint's configured URL; a
                                // difference marks the reply as redirected, but the body is still
                                // returned.
                                if (!redirectUrl.toString().equals(getString(R.string.login_webcall))) {
                                    isRedirected = true;
                                }


                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                reader.close();
                                System.out.println("" + sb.toString());

                                Map<String, List<String>> headerFields = connection.getHeaderFields();
                                List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);

                                // Preserve the LogOn cookies
                                if (cookiesHeader != null) {
                                    String json = gson.toJson(cookiesHeader, logOnCookieToken);

                                    editor.putString("logOnCookiesHeader", json);

                                    editor.commit();

                                    for (String cookie : cookiesHeader)
                                    {
                                        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                                    }
                                }

                                // Returning here ends the retry loop on the first 200, with or
                                // without cookies.
                                return sb.toString();
                            } else {
                                System.out.println(connection.getResponseMessage());
                            }
                        } catch (Exception e) {

                        }
                    }

                    // An empty result tells onPostExecute that no attempt got a 200.
                    return "";
                }

                //UI thread. Run synchronously.
                @Override
                protected void onPostExecute(String result) {

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                    dismissProgressDialog();

                    // An empty result covers every failure, for example three 401 replies or three
                    // timeouts, and all of them show the same host-resolution message.
                    if (result.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(getString(R.string.dialogUnableToResolveHost));
                        builder.setTitle("Log In Error");
                        builder.setPositiveButton("OK", null );
                        builder.setCancelable(true);
                        builder.create().show();
                    }
                    else if (isRedirected || (!result.equals("") && !Utils.isJSONValid(result) && (httpResultCode == HttpURLConnection.HTTP_OK))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                                .setCancelable(false)
                                .setTitle(getString(R.string.error))
                                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry calls performLogOn with the original plain
                                        // password, which is hashed again and sent as a new task.
                                        performLogOn(_name, _password);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        LoginActivity.this.finish();
                                    }
                                }).create().show();

                    } else {

                        JsonParser parser = new JsonParser();
                        // Past the checks above, the body is valid JSON that is cast to an object;
                        // an "error" key chooses the error dialog.
                        JsonObject o = (JsonObject) parser.parse(result);

                        if (o.get("error") != null) {
                            JsonElement errorMessage = o.get("message");

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(errorMessage.getAsString());
                            builder.setTitle("Log In Error");
                            builder.setPositiveButton("OK", null );
                            builder.setCancelable(true);
                            builder.create().show();
                        } else {

                            // No "error" key means success, and the body is mapped onto the log-on
                            // response model.
                            LogOnUserResponseModel logOnUserResponseModel = gson.fromJson(result, LogOnUserResponseModel.class);

                            Toast.makeText(getApplicationContext(),getString(R.string.main_activity_toast_message_welcome_message,logOnUserResponseModel.user.username),Toast.LENGTH_SHORT).show();

                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("name", logOnUserResponseModel.user.username);
                            // Saves the hashed value from enteredPasswordValue, not the typed
                            // password.
                            editor.putString("password", enteredPasswordValue);
                            // Cleared so that no Facebook token from an earlier session remains
                            // stored next to this password log-on.
                            editor.putString("facebookAccessToken", "");
                            editor.putString("userObjectId",logOnUserResponseModel.user._id);
                            editor.putString("userAvatarUrl",logOnUserResponseModel.user.userAvatarUrl);

                            editor.commit();

                            // Same topic format as the Facebook paths: "user_" followed by the
                            // server id.
                            String topic = "user_" + logOnUserResponseModel.user._id;

                            FirebaseMessaging.getInstance().subscribeToTopic(topic);

                            // Username and avatar URL go to the vote task as its two params, and
                            // that task ends the activity.
                            new FunnyismGetVotedContentIdsTask().execute(logOnUserResponseModel.user.username,logOnUserResponseModel.user.userAvatarUrl);
                        }
                    }
                }
            }

            new UserLogOnTask().execute();

        } catch (Exception e) {
            // Exceptions while building the request are logged, and neither the task nor the
            // spinner is started.
            Log.e("app", "exception", e);
        }
    }

    /**
     * Fetches the signed-in user's up- and down-voted content ids with a GET, stores them as
     * string sets in "userInfo", and returns a result intent with RESULT_OK. It has to be executed
     * with at least two strings, username then avatar URL, or doInBackground throws before its try
     * block.
     */
    private class FunnyismGetVotedContentIdsTask extends AsyncTask<String, String, String> {

        /**
         * Stored by doInBackground; onPostExecute decides only on the redirect flag and whether
         * the body is valid JSON.
         */
        private int httpResultCode;
        private boolean isRedirected;
        /**
         * Kept from params so onPostExecute can show the welcome toast, fill the result intent and
         * start a retry with the same values.
         */
        private String userName;
        private String userAvatarUrl;

        private String firstParam;
        private String secondParam;

        @Override
        protected void onPreExecute() {
            // Reset on the UI thread before the background work starts; only doInBackground sets
            // it to true.
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {
            // The params are read outside the try, so fewer than two of them throw instead of
            // being caught.
            userName = params[0];
            userAvatarUrl = params[1];

            URL url;
            StringBuilder sb = new StringBuilder();

            try {
                // The resource is a format string filled with the app id; the URL does not name
                // the user.
                url = new URL(getString(R.string.user_get_voted_contentids,getString(R.string.externalappid)));

                // Plain GET with redirects followed and the default timeouts, unlike the posts
                // above.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);

                // Only recorded; the code keeps reading the body whatever the status.
                httpResultCode = conn.getResponseCode();

                // getInputStream throws for error statuses, which leaves the builder empty, so
                // onPostExecute finds invalid JSON and offers a retry.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                URL redirectUrl = conn.getURL();

                // The expected URL is built again from the same two resources so it can be
                // compared with the final address after redirects.
                if (!redirectUrl.toString().equals(getString(R.string.user_get_voted_contentids,getString(R.string.externalappid)))) {
                    isRedirected = true;
                }

                String line;
                while ((line = rd.readLine()) != null)
                {
                    // Lines are joined with no separator, which changes nothing for JSON.
                    sb.append(line);
                }
                rd.close();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns "" when the request failed before any line was read.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // A redirected or invalid body shows Retry and Close. The user's details are already
            // saved at this point, but closing finishes without a RESULT_OK result, so the caller
            // receives the default cancelled result.
            if (isRedirected || !Utils.isJSONValid(result)){
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry needs a new task with the saved username and avatar, since
                                // an AsyncTask instance runs only once.
                                new FunnyismGetVotedContentIdsTask().execute(userName,userAvatarUrl);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        }).create().show();
            } else {

                GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter());
                Gson gson = gsonBuilder.create();

                // Both lists have to be present in the response, because each is copied into a
                // HashSet below.
                RetrieveLoggedOnUserContentVotesResponseModel retrieveLoggedOnUserContentVotesResponseModel = gson.fromJson(result, RetrieveLoggedOnUserContentVotesResponseModel.class);
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Copying into a HashSet drops duplicate ids and gives putStringSet the Set it
                // requires; a later log-on replaces these sets.
                editor.putStringSet("upVotedContentIds", new HashSet<>(retrieveLoggedOnUserContentVotesResponseModel.upVotedList));
                editor.putStringSet("downVotedContentIds", new HashSet<>(retrieveLoggedOnUserContentVotesResponseModel.downVotedList));
                editor.commit();

                // The welcome toast names the user passed in params rather than a value read back
                // from the response.
                Toast.makeText(getApplicationContext(),getString(R.string.main_activity_toast_message_welcome_message,userName),Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                // The caller reads these extras: a success flag, the avatar URL and the login
                // name.
                intent.putExtra("loginSuccess", true);
                intent.putExtra("loginUserAvatar",userAvatarUrl);
                intent.putExtra("loginName",userName);
                setResult(RESULT_OK,intent);

                // Finishing here is the normal end of every successful log-on path in this
                // activity.
                LoginActivity.this.finish();
            }
        }
    }

}
