/*
 * Lets the user type a reason and report one piece of content by its id. The report button is
 * enabled only while the trimmed reason is longer than three characters, and pressing it dismisses
 * the dialog and starts FunnyismReportContentRequestTask with the id and the reason as typed. The
 * task posts a JSON report with the shared cookies on a worker thread and returns the response
 * body. onPostExecute then shows either a retry alert or a sent toast, and the task keeps its
 * arguments in fields so a retry can resend the same report.
 */
package com.fendavio.funnypics.dialogbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.google.gson.GsonBuilder;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateReportContentRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

public class ReportContentDialog extends Dialog {

    /**
     * Activity used for resources and for the alert or toast that the task shows after this dialog
     * has been dismissed.
     */
    private Activity appContext;
    private String contentId;
    private TextView reportContentReasonTextView;
    private Button cancelButton;
    private Button reportButton;

    /**
     * contentId becomes the external id in the report; nothing is sent until the report button is
     * pressed.
     */
    public ReportContentDialog(Activity c, String contentId){
        super(c, R.style.UserSettingsDialogTheme);
        appContext = c;
        this.contentId = contentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_content);

        appContext.getSharedPreferences(
                "userInfo", Context.MODE_PRIVATE);

        reportContentReasonTextView = (TextView) findViewById(R.id.reportContentReason);
        reportButton = (Button) findViewById(R.id.reportContentReportButton);
        cancelButton = (Button) findViewById(R.id.reportContentCancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() also fires any cancel listener before dismissing, unlike the dismiss()
                // call in the report button.
                cancel();
            }
        });

        reportContentReasonTextView.addTextChangedListener(new TextWatcher() {
            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces are ignored, so "  abc " counts as 3 characters and
                // keeps the button disabled, while "abcd" enables it.
                String text = s.toString().trim();
                if(text.trim().length()<=3) {
                    reportButton.setEnabled(false);
                }else {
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
            public void onClick(View v) {

                //let's dismiss current dialog box now
                dismiss();

                // The reason is sent as typed, surrounding spaces included; the trim above only
                // decides whether the button is enabled.
                new FunnyismReportContentRequestTask().execute(contentId,
                        reportContentReasonTextView.getText().toString() );
            }
        });

    }

    /**
     * Takes the content id and the reason as Strings; the network call runs on a worker thread,
     * and the alert or toast is shown on the UI thread.
     */
    private class FunnyismReportContentRequestTask extends AsyncTask<Object, String, String> {

        private int httpResultCode;
        private boolean isRedirected;
        /**
         * Saved so the retry button can start a new task with the same id and reason.
         */
        private Object params0;
        private Object params1;

        @Override
        protected void onPreExecute() {
            isRedirected = false;
        }

        @Override
        protected String doInBackground(Object... params) {

            params0 = params[0];
            params1 = params[1];
            // Left as "" if the connection or the read fails, which onPostExecute then treats as
            // invalid JSON.
            String result = "";
            StringBuilder response = new StringBuilder();

            CreateReportContentRequestModel reportRequest = new CreateReportContentRequestModel();
            reportRequest.externalId = (String) params0;
            reportRequest.message = (String) params1;
            reportRequest.externalAppId = appContext.getString(R.string.externalappid);
            // Serialises the id, message and app id with Gson, with GsonUTCDateAdapter registered
            // for any Date fields.
            String inputParams = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create().toJson(reportRequest);

            URL url;
            try {
                url = new URL(appContext.getString(R.string.create_report_content_webcall));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                // Connect and read each time out after 30 s; the SocketTimeoutException is
                // swallowed, so "" is returned.
                conn.setReadTimeout(30000);

                conn.setRequestProperty("Content-Type", "application/json");
                // The Cookie header is sent only when the shared store holds cookies, all joined
                // into a single value.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    //cookies are joined with ';'
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }
                conn.setRequestProperty("Host", "api.example");
                conn.connect();
                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                // The JSON is written as the POST body; getResponseCode then blocks until the
                // reply status arrives.
                os.write(inputParams);

                os.close();
                httpResultCode = conn.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // Each line is appended with "\n", so a one-line reply {"id":1} becomes
                        // "{"id":1}\n" before the JSON check.
                        response.append(line + "\n");
                    }
                    in.close();
                    result = response.toString();
                } else {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    in.close();
                    result = response.toString();
                }
                conn.disconnect();
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                // Only logged; the method still returns whatever result holds, which is "" unless
                // the read had already finished.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            boolean isValidJson = Utils.isJSONValid(result);

            // This is the only error dialog. It also takes "" from a timeout, an exception or a
            // status other than 200 (whose getInputStream throws), so only a JSON answer reaches
            // the sent toast below.
            if (isRedirected || !isValidJson) {
                // the network is blocked, the user is not logged in, or the network requires a login
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.error_network_connection_redirected_or_blocked, appContext.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.error))
                        .setPositiveButton(appContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                // A fresh task is needed because one AsyncTask instance can be
                                // executed only once.
                                final FunnyismReportContentRequestTask sendTask = new FunnyismReportContentRequestTask();
                                sendTask.execute(params0, params1);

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


            //show toast, report sent message to the user
            Toast.makeText(appContext,
                        appContext.getString(R.string.report_sent_toast_message),
                    Toast.LENGTH_LONG).show();


            return;
        }
    }

}
