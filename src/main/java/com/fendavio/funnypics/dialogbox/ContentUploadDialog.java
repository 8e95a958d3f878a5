/*
 * Shows a dialog where the user adds a title, description, comma-separated tags and an NSFW flag
 * to content identified by a token, type, link and uploader id from a Bundle. Pressing upload
 * hides the dialog, fills an UpdateUploadInfoRequestModel, serializes it with Gson and passes the
 * JSON to a background task that sends it as an HTTP PUT to a URL taken from string resources. An
 * empty tags field first asks for confirmation in an alert. The task's result leads to an error
 * alert with a retry, a toast with the server's error message, or a completion toast.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.UploadTOSActivity;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UpdateUploadInfoRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ContentUploadDialog extends Dialog {

    public Dialog d;
    /**
     * Hosting activity, used for strings, alerts, toasts and starting the terms-of-use screen.
     */
    public Activity c;
    public Button uploadButton;
    public Button cancelButton;
    public EditText titleEditText;
    public EditText descriptionEditText;
    public EditText tagsEditText;
    public CheckBox nsfwCheckbox;

    private String uploadTitle;
    private String uploadDescription;
    private String uploadTags;

    private String uploadToken;
    private String uploadExternalAppId;
    private String uploadContentType;
    private String uploadContentLink;
    private String uploadUploaderId;

    /**
     * Bundle keys a caller must use for the two-argument constructor; a missing key leaves the
     * matching field null.
     */
    private final String UPLOADTOKEN = "uploadToken";
    private final String UPLOADEXTERNALAPPID = "uploadExternalAppId";
    private final String UPLOADCONTENTTYPE = "uploadContentType";
    private final String UPLOADCONTENTLINK = "uploadContentLink";
    private final String UPLOADTITLE = "uploadTitle";
    private final String UPLOADDESCRIPTION = "uploadDescription";
    private final String UPLOADUPLOADERID = "uploadUploaderId";
    private final String UPLOADTAGS = "uploadTags";

    private ProgressDialog progressDialog;

    /**
     * Token, type, link and uploader id stay null here, and Gson's default settings leave null
     * fields out of the JSON sent later.
     */
    public ContentUploadDialog(Activity activity) {
        super(activity);
        this.c = activity;
    }

    public ContentUploadDialog(Activity activity, Bundle args) {
        super(activity);
        this.c = activity;
        this.uploadToken = args.getString(UPLOADTOKEN);
        // The external application id comes from string resources, not from the Bundle.
        this.uploadExternalAppId = this.getContext().getString(R.string.externalappid);
        this.uploadContentType = args.getString(UPLOADCONTENTTYPE);
        this.uploadContentLink = args.getString(UPLOADCONTENTLINK);
        this.uploadUploaderId = args.getString(UPLOADUPLOADERID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_upload_content);

        uploadButton = (Button) findViewById(R.id.uploadSubmitButton);
        cancelButton = (Button) findViewById(R.id.uploadCancelButton);

        nsfwCheckbox = (CheckBox) findViewById(R.id.uploadNSFWCheckbox);

        // This listener reads the edit texts assigned further down, which works because clicks
        // only arrive after onCreate has returned.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideSoftwareKeyboard(c);

                final String tags = tagsEditText.getText().toString();

                // An empty field opens a non-cancelable alert: the add-tags button only closes it
                // so the user can type, while the upload button sends the request using the same
                // steps as the else branch.
                if (tags.isEmpty() || tags == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    builder.setCancelable(false);
                    builder.setTitle(c.getString(R.string.dialog_empty_tags_field_title));
                    builder.setMessage(c.getString(R.string.dialog_empty_tags_field_warning));

                    builder.setPositiveButton(c.getString(R.string.dialog_empty_tags_add_tags), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(c.getString(R.string.dialog_empty_tags_upload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // hide keeps the dialog instance alive; onPostExecute dismisses it
                            // once the request finishes.
                            ContentUploadDialog.this.hide();

                            UpdateUploadInfoRequestModel requestModel = new UpdateUploadInfoRequestModel();
                            requestModel.ContentLink = uploadContentLink;
                            requestModel.ContentType = uploadContentType;
                            requestModel.Description = descriptionEditText.getText().toString();
                            requestModel.ExternalApplicationId = uploadExternalAppId;
                            requestModel.Title = titleEditText.getText().toString();
                            requestModel.Token = uploadToken;
                            requestModel.UploaderId = uploadUploaderId;

                            // Here tags is empty, so a checked box sends only the special tag, and
                            // an unchecked box sends "".split(","), which is one empty string.
                            if (nsfwCheckbox.isChecked()){
                                if (tags.matches(".*\\w.*")){
                                    String newTags = tags + "," + c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                                    requestModel.Tags = newTags.split(",");
                                }else{
                                    String newTags = c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                                    requestModel.Tags = new String[1];
                                    requestModel.Tags[0] = newTags;
                                }
                            }else{
                                requestModel.Tags = tags.split(",");
                            }

                            // Registers GsonUTCDateAdapter so any Date values are written through
                            // it.
                            final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                            String requestJSON = gson.toJson(requestModel);

                            // A new task is created each time because an AsyncTask instance can
                            // only be executed once.
                            new FunnyismUpdateUploadDataRequestTask().execute(requestJSON);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    // Hidden rather than dismissed so the dialog stays available until the task
                    // reports back.
                    ContentUploadDialog.this.hide();

                    UpdateUploadInfoRequestModel requestModel = new UpdateUploadInfoRequestModel();
                    requestModel.ContentLink = uploadContentLink;
                    requestModel.ContentType = uploadContentType;
                    requestModel.Description = descriptionEditText.getText().toString();
                    requestModel.ExternalApplicationId = uploadExternalAppId;
                    requestModel.Title = titleEditText.getText().toString();
                    requestModel.Token = uploadToken;
                    requestModel.UploaderId = uploadUploaderId;

                    if (nsfwCheckbox.isChecked()){
                        // With tags "cats, dogs" the string becomes "cats, dogs," plus the special
                        // tag and splits into "cats", " dogs" and the special tag; spaces are not
                        // trimmed. Text without any word character, such as " , ", is dropped and
                        // only the special tag is sent.
                        if (tags.matches(".*\\w.*")){
                            String newTags = tags + "," + c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                            requestModel.Tags = newTags.split(",");
                        }else{
                            String newTags = c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                            requestModel.Tags = new String[1];
                            requestModel.Tags[0] = newTags;
                        }
                    }else{
                        // Tags are split exactly as typed: "a,,b" gives "a", "" and "b", while
                        // trailing empty entries are dropped by split.
                        requestModel.Tags = tags.split(",");
                    }


                    final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                    String requestJSON = gson.toJson(requestModel);

                    new FunnyismUpdateUploadDataRequestTask().execute(requestJSON);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentUploadDialog.this.dismiss();
            }
        });

        // Looked up after the listeners are set; the listeners only use them on click.
        titleEditText = (EditText) findViewById(R.id.uploadPictureTitleEditText);
        descriptionEditText = (EditText) findViewById(R.id.uploadPictureDescriptionEditText);
        tagsEditText = (EditText) findViewById(R.id.uploadTagsEditText);

        TextView termOfUseTextView = (TextView) findViewById(R.id.uploadTermOfUseWebLinkTextView);

        termOfUseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UploadTOSActivity on top of the hosting activity while this dialog stays
                // open.
                Intent intent = new Intent(c, UploadTOSActivity.class);
                c.startActivity(intent);
            }
        });
    }

    /**
     * Runs the PUT off the main thread; doInBackground returns the response body and notes whether
     * the request ended at another URL, and onPostExecute turns that into UI on the main thread.
     */
    private class FunnyismUpdateUploadDataRequestTask extends AsyncTask<String, String, String> {

        /**
         * Kept so the retry button can resend exactly the same JSON.
         */
        private String requestParams;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main-thread callback.
         */
        private boolean isRedirected;

        @Override
        protected void onPreExecute() {
            // Cleared for each run, so a retry does not inherit an earlier redirect.
            this.isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {
            requestParams = params[0];
            HttpURLConnection connection;
            OutputStreamWriter request;
            URL url;
            StringBuilder sb = new StringBuilder();

            try {
                int responseCode;
                String urlString = ContentUploadDialog.this.getContext().getString(R.string.upload_webcall_image_info);

                url = new URL(urlString);

                connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed automatically, after which getURL reports the final
                // address; the check further down compares it with urlString.
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setUseCaches(true);
                // Both timeouts are in milliseconds, 30 seconds each; a timeout throws and ends in
                // an empty result.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host","api.example");

                connection.connect();

                // OutputStreamWriter is given no charset, so the platform default encoding is used
                // for the JSON body.
                request = new OutputStreamWriter(connection.getOutputStream());
                request.write(params[0]);
                request.close();
                String line;

                // Blocks until the server answers; the body is read only for status 200.
                responseCode = connection.getResponseCode();

                // Any other status, even a success such as 201, leaves sb empty, which
                // onPostExecute treats as a failure.
                if (responseCode == HttpURLConnection.HTTP_OK){

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream(),
                                    "utf-8"
                            )
                    );

                    if (!connection.getURL().toString().equals(urlString)) {
                        isRedirected = true;
                    }

                    while ((line = br.readLine()) != null) {
                        // A newline is added after each line, so a one-line body "{}" comes back
                        // as "{}\n".
                        sb.append(line + "\n");
                    }

                    br.close();
                    System.out.println("" + sb.toString());

                }else{
                    // Only the status message is logged; no body is read for non-200 responses.
                    System.out.println(connection.getResponseMessage());
                }
                connection.disconnect();

            }catch(Exception e){
            }
            // This is empty whenever the response was not 200 or the request threw, and
            // onPostExecute then shows the error dialog.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // On a redirect the response body is ignored. A failed request (empty result) or a
            // body that is not JSON is handled the same way. The upload dialog is closed and the
            // user can retry or close.
            if (isRedirected || !Utils.isJSONValid(result)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                ContentUploadDialog.this.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                // The error text takes the app name as its format argument.
                builder.setMessage(c.getString(R.string.error_network_connection_redirected_or_blocked, c.getString(R.string.app_name))).setCancelable(false).setTitle(c.getString(R.string.error));
                // The upload dialog is already dismissed, so a retry reports its outcome only
                // through another alert or a toast.
                builder.setPositiveButton(c.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        new FunnyismUpdateUploadDataRequestTask().execute(requestParams);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        ContentUploadDialog.this.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                JsonParser parser = new JsonParser();
                // Assumes the valid JSON is an object, since its top-level keys are read next.
                JsonObject o = (JsonObject) parser.parse(result);
                // The presence of an "error" key marks a server-side failure, and its "message"
                // value is shown to the user.
                if (o.get("error") != null){
                    JsonElement je = o.get("message");
                    Toast toast = Toast.makeText(c, je.getAsString(), Toast.LENGTH_LONG);
                    toast.show();
                }else{
                    // Parses the body into the request model type; the toast below only reports
                    // completion.
                    UpdateUploadInfoRequestModel requestJSONResult = gson.fromJson(result, UpdateUploadInfoRequestModel.class);
                    Toast toast = Toast.makeText(c, c.getString(R.string.upload_activity_upload_complete_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Closes the dialog that was hidden when the upload started, after either toast.
                ContentUploadDialog.this.dismiss();
            }
        }
    }
}
