/*
 * Lets the user edit a comment's text in a themed dialog prefilled with the old body, and posts
 * the change on a background AsyncTask. On Save, doInBackground sends a JSON body with the comment
 * id and the new text, attaches the shared session cookies and returns the response text.
 * onPostExecute then parses that text on the main thread and picks a toast from the HTTP code and
 * any error field. Of the request's outcomes, only success closes the dialog.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Edits one's own comment. Save sends the new body; on success the dialog ends with cancel(), so
 * CommentsActivity's cancel listener reloads the list. The cancel button only dismisses.
 */
public class UpdateCommentDialog extends Dialog {

    /**
     * The activity supplies the endpoint URL, the strings and the toast context.
     */
    private Activity appContext;
    private String commentId;
    private String commentBody;
    private EditText commentBodyEditText;

    public UpdateCommentDialog(Activity c, String commentId, String commentBody) {
        super(c, R.style.UserSettingsDialogTheme);
        appContext = c;
        this.commentId = commentId;
        this.commentBody = commentBody;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_comment);

        commentBodyEditText = (EditText) findViewById(R.id.updateCommentBodyEditText);
        commentBodyEditText.setText(commentBody);

        findViewById(R.id.updateCommentCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.updateCommentSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new task, so tapping twice sends two requests; the text is
                // read at click time, not taken from commentBody.
                new FunnyismUpdateCommentRequestTask().execute(commentId, commentBodyEditText.getText().toString());
            }
        });
    }

    /**
     * params[0] is the comment id and params[1] the new body. The result is the body of a 200.
     */
    private class FunnyismUpdateCommentRequestTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 when the connection fails before a response code arrives, which sends
         * onPostExecute to the generic error toast.
         */
        private int httpResultCode;

        @Override
        protected String doInBackground(String... params) {
            StringBuilder response = new StringBuilder();
            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("commentID", params[0]);
            requestObject.addProperty("body", params[1]);

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(appContext.getString(R.string.comment_webcall_update)).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");
                // The Cookie header is set only when the store holds cookies; each cookie's
                // toString is joined with semicolons.
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }
                conn.setRequestProperty("Host", "api.example");

                // Writing to the output stream sends the POST body, the JSON object's compact
                // text, in the default charset.
                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                os.write(requestObject.toString());
                os.close();

                // Only a 200 has its body read, so every other code leaves the result empty.
                httpResultCode = conn.getResponseCode();
                if (httpResultCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    in.close();
                }
            } catch (Exception e) {
                // A network or I/O failure is only logged; the method still returns whatever was
                // read, usually an empty string.
                e.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Stays null if parsing throws; neither a failed parse nor a result that is not a JSON
            // object passes the first check below.
            JsonElement response = null;
            try {
                response = new JsonParser().parse(result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // As with the other comment calls, a JSON object with "error" carries the message.
            if (httpResultCode == HttpURLConnection.HTTP_OK && response != null && response.isJsonObject()) {
                // A 200 can still carry an error: a non-null error field puts the server's message
                // in the toast and leaves the dialog open for another try.
                if (response.getAsJsonObject().get("error") != null) {
                    Toast.makeText(appContext, response.getAsJsonObject().get("message").getAsString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.comment_updated_toast_message), Toast.LENGTH_SHORT).show();
                    // Qualified with the outer class, because a plain this here would be the task.
                    UpdateCommentDialog.this.cancel();
                }
            } else if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Toast.makeText(appContext, appContext.getString(R.string.dialog_message_must_login), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
