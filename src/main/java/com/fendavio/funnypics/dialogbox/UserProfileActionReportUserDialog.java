/*
 * Lets the logged-on user report another user with a typed reason. The Report button is enabled
 * only while the trimmed reason is longer than three characters. Pressing Report closes the dialog
 * and starts an AsyncTask that POSTs the target name and reason as JSON, with the shared session
 * cookies, to a URL from string resources. On the UI thread the task then shows either an error
 * alert with Retry or a confirmation toast.
 */
package com.fendavio.funnypics.dialogbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateReportUserRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class UserProfileActionReportUserDialog extends Dialog {

    TextView reportUserNameTextView;
    TextView reportUserReasonTextView;
    private Button reportButton;
    private Button cancelButton;
    /**
     * An Activity rather than a plain Context is required, and it is used to build the alert and
     * toast after this dialog has gone.
     */
    private Activity appContext;
    private String username;

    public UserProfileActionReportUserDialog(Activity appContext, String username) {
        super(appContext, R.style.UserSettingsDialogTheme);

        this.appContext = appContext;
        this.username = username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_user);

        SharedPreferences userSettings = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        reportUserNameTextView = findViewById(R.id.reportUserName);

        // The header line is a formatted string resource with the reported username filled in.
        reportUserNameTextView.setText(appContext.getString(R.string.user_profile_action_report_user_name, username));

        reportUserReasonTextView = findViewById(R.id.reportUserReason);
        reportButton = findViewById(R.id.reportUserReportButton);
        cancelButton = findViewById(R.id.reportUserCancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() rather than dismiss(), so any cancel listener set by the caller also
                // fires.
                UserProfileActionReportUserDialog.this.cancel();
            }
        });

        // Until the first edit, the Report button's enabled state is whatever the layout gives it.
        reportUserReasonTextView.addTextChangedListener(new TextWatcher() {
            @Override
            @SuppressLint("DefaultLocale")
            public void afterTextChanged(Editable s) {
                final String filterText = s.toString().trim();

                List<String> filterableStringList = new ArrayList<String>();

                // The text is already trimmed, so surrounding spaces don't count: "  spam "
                // becomes "spam" (4 characters) and enables the button, while "bad" (3) disables
                // it.
                if (filterText.trim().length() <= 3) {
                    reportButton.setEnabled(false);
                } else {
                    reportButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request runs; results are shown through appContext,
                // so they still appear afterwards.
                UserProfileActionReportUserDialog.this.dismiss();

                // The reason is sent exactly as typed, including any spaces that the length check
                // ignored.
                new UserProfileActionReportUserDialog.FunnyismReportUserRequestTask().execute(username, reportUserReasonTextView.getText().toString());
            }
        });
    }

    /**
     * Takes (String targetUsername, String message). It returns the response body (the error body
     * for an error status), or an empty string when the request throws.
     */
    private class FunnyismReportUserRequestTask extends AsyncTask<Object, String, String> {
        /**
         * httpResultCode stays 0 when the request throws before a status is read, which
         * onPostExecute counts as a failure.
         */
        private int httpResultCode;
        private Object targetUser;
        private Object message;
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
        }

        @Override
        protected String doInBackground(Object... arg) {
            targetUser = arg[0];
            message = arg[1];

            StringBuilder response = new StringBuilder();
            StringBuilder line = new StringBuilder();

            // build JSON object
            CreateReportUserRequestModel createReportUserRequestModel = new CreateReportUserRequestModel();

            // Both arguments are cast to String here, so callers must pass Strings; the button
            // click and Retry both do.
            createReportUserRequestModel.targetUsername = (String) targetUser;
            createReportUserRequestModel.message = (String) message;

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
            String jsonString = gson.toJson(createReportUserRequestModel);

            try {
                URL url = new URL(appContext.getString(R.string.create_report_user_webcall));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Redirects are followed by HttpURLConnection itself, within the same protocol.
                connection.setInstanceFollowRedirects(true);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");

                // Session cookies from the shared cookie manager are joined with ";" into one
                // Cookie header, and only when any exist.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                connection.setRequestProperty("Host", "backend.example");

                connection.connect();

                // The JSON body must be written before getResponseCode, because reading the status
                // completes the request.
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(jsonString);
                out.close();

                //Check if our response was OK.
                httpResultCode = connection.getResponseCode();

                // Each line read gets a trailing "\n". The connection is closed once the body has
                // been read.
                if (httpResultCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "utf-8"));
                    String responseStr;

                    while ((responseStr = br.readLine()) != null) {
                        response.append(responseStr + "\n");
                    }

                    br.close();
                    connection.disconnect();

                    return response.toString();
                } else {
                    // For an error status, the body comes from getErrorStream. If the server sent
                    // no body, that stream is null; the resulting exception is caught and the task
                    // returns an empty string.
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getErrorStream(), "utf-8"));
                    String responseStr;

                    while ((responseStr = br.readLine()) != null) {
                        response.append(responseStr + "\n");
                    }

                    br.close();
                    connection.disconnect();

                    return response.toString();
                }
            } catch (SocketTimeoutException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }

            return line.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            // The alert shows when isRedirected is set, the request failed (an empty result or an
            // error status) or the reply is not JSON. Retry resends the same username and message.
            if (isRedirected == true || Utils.isJSONValid(response) == false || httpResultCode != HttpsURLConnection.HTTP_OK) {
                new AlertDialog.Builder(appContext)
                        .setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // Retry builds a new task with the stored target name and message,
                                // since an AsyncTask instance can run only once.
                                new UserProfileActionReportUserDialog.FunnyismReportUserRequestTask().execute(targetUser, message);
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
                // Only a 200 JSON reply shows the sent toast.
                Toast.makeText(appContext, appContext.getString(R.string.report_sent_toast_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
