/*
 * Dialog for submitting an image link: it checks that the link loads as a picture, gathers title,
 * description, tags and an NSFW flag, and posts them as JSON. The validate and upload buttons both
 * load the link with Picasso into an off-screen ImageView and write VALID or INVALID into the
 * result label. upload() then reads that label to decide whether to go on. It may first ask for
 * confirmation when no tags were typed, then hides the dialog and starts
 * FunnyismUrlUploadDataRequestTask. The task posts the JSON with the shared cookie store and, back
 * on the main thread, shows a completion toast, a server error message, or a retry/close alert
 * before dismissing this dialog.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.R;
import com.fendavio.funnypics.UploadTOSActivity;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UrlUploadRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ContentUrlUploadDialog extends Dialog {
    /**
     * Hosting activity, used as the context for toasts, colors, strings, alert dialogs and
     * starting the terms activity.
     */
    public Activity c;
    public Dialog d;

    public Button validateButton;
    private ImageView previewImageView;

    public EditText urlEditText;
    public EditText tagsEditText;
    public EditText descriptionEditText;
    public EditText titleEditText;

    public CheckBox nsfwCheckbox;

    public Button cancelButton;
    public Button uploadButton;

    public TextView validationTextView;

    private ProgressDialog progressDialog;

    /**
     * Bundle keys read by the two-argument constructor; only the token, content link and uploader
     * id keys are looked up there.
     */
    private final String UPLOADTOKEN = "uploadToken";
    private final String UPLOADEXTERNALAPPID = "uploadExternalAppId";
    private final String UPLOADCONTENTTYPE = "uploadContentType";
    private final String UPLOADCONTENTLINK = "uploadContentLink";
    private final String UPLOADTITLE = "uploadTitle";
    private final String UPLOADDESCRIPTION = "uploadDescription";
    private final String UPLOADUPLOADERID = "uploadUploaderId";
    private final String UPLOADTAGS = "uploadTags";

    /**
     * Filled only by the bundle constructor; with the one-argument constructor they stay null.
     */
    private String uploadToken;
    private String uploadExternalAppId;
    private String uploadContentType;
    private String uploadContentLink;
    private String uploadTitle;
    private String uploadDescription;
    private String uploadUploaderId;
    private String uploadTags;

    public ContentUrlUploadDialog(Activity a) {
        super(a);
        this.c = a;

    }

    /**
     * The bundle must be non-null, since getString is called on it directly; missing keys just
     * leave the matching fields null. The app id comes from a string resource, and the content
     * type is fixed to "picture".
     */
    public ContentUrlUploadDialog(Activity a, Bundle bundle) {
        super(a);
        this.c = a;
        uploadToken = bundle.getString(UPLOADTOKEN);
        uploadExternalAppId =
                this.getContext().getString(R.string.externalappid);
        uploadContentType = "picture";
        uploadContentLink = bundle.getString(UPLOADCONTENTLINK);
        uploadUploaderId = bundle.getString(UPLOADUPLOADERID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or those lookups return null.
        setContentView(R.layout.dialog_content_url_upload);
        uploadButton = (Button) findViewById(R.id.uploadSubmitButton);
        cancelButton = (Button) findViewById(R.id.uploadCancelButton);
        validationTextView =
                (TextView) findViewById(R.id.uploadDialogValidationResultTextView);
        validateButton = (Button) findViewById(R.id.uploadValidateUrlButton);
        // Built in code and not attached to the layout, so loading into it only tests whether the
        // link decodes as an image.
        previewImageView = new ImageView(c);
        nsfwCheckbox = (CheckBox) findViewById(R.id.uploadNSFWCheckbox);

        // The listeners read urlEditText and the other inputs assigned further down; this works
        // because clicks can only arrive after onCreate has finished.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String URL = urlEditText.getText().toString();
                    // The load is asynchronous, and Picasso delivers the callbacks on the main
                    // thread, so the label is set later rather than before onClick returns.
                    Picasso.get().load(URL).config(Bitmap.Config.RGB_565).into(previewImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            validationTextView.setTextColor(ContextCompat.getColor(c, R.color.green));
                            validationTextView.setText("VALID");
                        }

                        @Override
                        public void onError(Exception e) {
                            validationTextView.setTextColor(ContextCompat.getColor(c, R.color.red));
                            validationTextView.setText("INVALID");
                        }
                    });
                } catch (Exception ex) {
                    // Covers exceptions thrown synchronously while starting the load, such as for
                    // a malformed or empty path, which would otherwise escape the click handler.
                    validationTextView.setTextColor(ContextCompat.getColor(c, R.color.red));
                    validationTextView.setText("INVALID");
                }
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftwareKeyboard(c);
                final String URL = urlEditText.getText().toString();
                // An empty field is rejected before the pattern check, so the user gets the more
                // specific message.
                if(URL.isEmpty()) {
                    Toast toast = Toast.makeText(c, c.getString(R.string.upload_activity_toast_must_provide_URL_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                if(!Patterns.WEB_URL.matcher(URL).matches()) {
                    Toast toast = Toast.makeText(c, c.getString(R.string.upload_activity_toast_proper_URL_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                try {
                    // The link is loaded again instead of trusting an earlier validate click, so
                    // the label always reflects the text as it is now.
                    Picasso.get().load(URL).config(Bitmap.Config.RGB_565).into(previewImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            validationTextView.setTextColor(ContextCompat.getColor(c, R.color.green));
                            validationTextView.setText("VALID");
                            upload(URL);
                        }

                        @Override
                        public void onError(Exception e) {
                            validationTextView.setTextColor(ContextCompat.getColor(c, R.color.red));
                            validationTextView.setText("INVALID");
                            // Every outcome calls upload(), which decides from the label alone; on
                            // this path the label is INVALID, so upload() shows the failure toast.
                            upload(URL);
                        }
                    });
                } catch (Exception ex) {
                    validationTextView.setTextColor(ContextCompat.getColor(c, R.color.red));
                    validationTextView.setText("INVALID");
                    upload(URL);
                }
            }

            // The load above is asynchronous, so its callbacks go on here once the label is set.
            private void upload(final String URL) {
                // The comparison is against the literal set in the callbacks, so both places must
                // use the same text.
                if(!validationTextView.getText().equals("VALID")) {
                    Toast toast = Toast.makeText(c, c.getString(R.string.upload_activity_toast_image_failed_URL_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Captured as a final local so the confirm dialog's listener can use it after this
                // method returns.
                final String tagsOptionalProp = tagsEditText.getText().toString();
                if(tagsOptionalProp.isEmpty() || tagsOptionalProp == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    // Not cancelable, so the user must choose between going back to add tags or
                    // uploading without them.
                    builder.setCancelable(false);
                    builder.setTitle(c.getString(R.string.dialog_empty_tags_field_title));
                    builder.setMessage(c.getString(R.string.dialog_empty_tags_field_warning));

                    builder.setPositiveButton(c.getString(R.string.dialog_empty_tags_add_tags), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes only the confirmation, leaving the upload dialog open with
                            // its fields intact.
                            dialog.dismiss();
                        }
                    }).setNegativeButton(c.getString(R.string.dialog_empty_tags_upload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // hide() keeps this dialog object alive so the task's onPostExecute
                            // can dismiss it or report errors against it later.
                            hide();
                            UrlUploadRequestModel requestModel = new UrlUploadRequestModel();

                            requestModel.ContentLink = URL;
                            requestModel.Description = descriptionEditText.getText().toString();
                            requestModel.ExternalApplicationId = c.getString(R.string.externalappid);
                            requestModel.Title = titleEditText.getText().toString();

                            // With NSFW checked, the special tag is appended to whatever was
                            // typed; in this branch the field is empty, so the else case below
                            // applies.
                            if(nsfwCheckbox.isChecked()) {
                                // The regex needs at least one word character anywhere; text such
                                // as ",," or spaces falls through to the tag-only array.
                                if(tagsOptionalProp.matches(".*\\w.*")) {
                                    String nsfwTag = "," + c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                                    String tempTags = tagsOptionalProp + nsfwTag;
                                    // Example: "cats,dogs" with NSFW checked becomes
                                    // "cats,dogs,<nsfw tag>" and splits into three entries. Spaces
                                    // after commas are kept, so "a, b" gives "a" and " b".
                                    requestModel.Tags = tempTags.split(",");
                                } else {
                                    requestModel.Tags = new String[] {c.getString(R.string.upload_activity_dialog_nsfw_special_tag)};
                                }
                            } else {
                                // String.split drops trailing empty entries but keeps inner ones,
                                // so "a,,b" gives three entries with an empty middle one. "a,b,"
                                // gives two, and an empty field gives one empty string.
                                requestModel.Tags = tagsOptionalProp.split(",");
                            }

                            // The UTC date adapter controls how any Date field of the model is
                            // written.
                            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                            String requestModelJson = gson.toJson(requestModel);
                            // A fresh task is needed for each request, because an AsyncTask
                            // instance can be executed only once.
                            new FunnyismUrlUploadDataRequestTask().execute(requestModelJson);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // Tags were typed, so the request is built at once, the same way as in the
                    // confirm path above.
                    hide();
                    UrlUploadRequestModel requestModel = new UrlUploadRequestModel();

                    requestModel.ContentLink = URL;
                    requestModel.Description = descriptionEditText.getText().toString();
                    requestModel.ExternalApplicationId = c.getString(R.string.externalappid);
                    requestModel.Title = titleEditText.getText().toString();

                    if(nsfwCheckbox.isChecked()) {
                        if(tagsOptionalProp.matches(".*\\w.*")) {
                            String nsfwTag = "," + c.getString(R.string.upload_activity_dialog_nsfw_special_tag);
                            String tempTags = tagsOptionalProp + nsfwTag;
                            requestModel.Tags = tempTags.split(",");
                        } else {
                            requestModel.Tags = new String[] {c.getString(R.string.upload_activity_dialog_nsfw_special_tag)};
                        }
                    } else {
                        requestModel.Tags = tagsOptionalProp.split(",");
                    }

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                    String requestModelJson = gson.toJson(requestModel);
                    new FunnyismUrlUploadDataRequestTask().execute(requestModelJson);
                }
            }
        });

        // Closes the dialog without sending anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Assigned after the listeners are registered; see the note on the validate listener
        // above.
        titleEditText = (EditText) findViewById(R.id.uploadPictureTitleEditText);
        descriptionEditText = (EditText) findViewById(R.id.uploadPictureDescriptionEditText);
        tagsEditText = (EditText) findViewById(R.id.uploadTagsEditText);

        urlEditText = (EditText) findViewById(R.id.uploadUrlEditText);

        TextView termsWebLinkTextView =
                (TextView) findViewById(R.id.uploadTermOfUseWebLinkTextView);
        termsWebLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms of use in a separate activity, leaving this dialog in place
                // underneath.
                Intent intent = new Intent(c, UploadTOSActivity.class);
                c.startActivity(intent);
            }
        });
    }

    /**
     * Sends one JSON body and returns the response text. The result is empty when the status is
     * not 200 or any exception occurs. isRedirected marks a reply that came from a different URL
     * than the one requested.
     */
    private class FunnyismUrlUploadDataRequestTask extends AsyncTask<String, String, String> {
        private String requestBody;
        private boolean isRedirected;

        public FunnyismUrlUploadDataRequestTask() {

        }

        @Override
        protected void onPreExecute() {
            // Reset before each run; the retry path always uses a new task, so the flag starts
            // false.
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... params) {
            // Kept so the retry button in onPostExecute can resend the same body.
            requestBody = params[0];
            StringBuilder sb = new StringBuilder();
            try {
                // The endpoint comes from a string resource, and the final URL is later compared
                // with this exact text.
                String apiUrl =
                        ContentUrlUploadDialog.this.getContext().getString(R.string.upload_webcall_via_url);

                URL url = new URL(apiUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed automatically, so the only sign of one is that getURL()
                // differs from apiUrl after the response.
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(true);
                // Connecting and each read may take up to 30 seconds; exceeding either throws and
                // ends in the empty result.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json");

                // Sends every cookie held by the shared manager, each formatted as name=value by
                // HttpCookie.
                if(HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // Cookies are joined with ';'
                    connection.setRequestProperty("Cookie",
                            TextUtils.join(";",  HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                // Overrides the Host header with a fixed value instead of the one taken from
                // apiUrl.
                connection.setRequestProperty("Host", "media-site.example");
                connection.connect();
                OutputStreamWriter writer  = new OutputStreamWriter(connection.getOutputStream());
                // The body goes through the writer's default charset, while the response is read
                // as UTF-8.
                writer.write(params[0]);
                writer.close();

                // Only a 200 response is read; any other status leaves sb empty, which
                // onPostExecute treats as a failure.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br =
                            new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    // A changed final URL means the request was redirected
                    if(!connection.getURL().toString().equals(apiUrl)) {
                        isRedirected = true;
                    }

                    String line = "";
                    while ((line = br.readLine()) != null) {
                        // Every line, including the last, gets a newline appended, so the result
                        // ends with "\n" whenever there was a body.
                        sb.append(line + "\n");
                    }
                    br.close();
                    System.out.println("" + sb.toString());
                } else {
                    System.out.println(connection.getResponseMessage());
                }
                connection.disconnect();
            } catch(Exception ex) {

            }

            // An exception anywhere above is swallowed, and whatever was read so far is returned,
            // often an empty string.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // A redirect, a failed request (empty result) or a body that is not JSON closes the
            // upload dialog and offers a retry or close instead of the completion message.
            if(isRedirected || !Utils.isJSONValid(result)) {
                // The progress dialog is dismissed only when one exists, so the null check avoids
                // a crash.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The upload dialog is closed before the alert opens, so the alert stands on the
                // activity alone.
                dismiss();
                new AlertDialog.Builder(c)
                        .setMessage(c.getString(R.string.error_network_connection_redirected_or_blocked, c.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setTitle(c.getString(R.string.error))
                        .setPositiveButton(c.getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries with a new task and the stored body; the upload dialog
                                // stays closed, and the outcome is reported again by that task.
                                new FunnyismUrlUploadDataRequestTask().execute(requestBody);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the alert and calls dismiss() on the upload dialog, which is
                        // already dismissed by this point.
                        dialog.dismiss();
                        dismiss();
                    }
                }).create().show();

            } else {
                // Reached only when the result passed the JSON check, so a non-empty result is
                // parsed here.
                if (result != null && !result.isEmpty()) {
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    JsonParser parser = new JsonParser();
                    // The cast requires the top-level JSON value to be an object; an array or a
                    // bare value would throw here.
                    JsonObject json = (JsonObject) parser.parse(result);

                    // Any "error" key marks a failure whatever its value; its "message" field is
                    // shown as a toast.
                    if (json.get("error") != null) {
                        JsonElement e = json.get("message");
                        Toast.makeText(c, e.getAsString(), Toast.LENGTH_LONG).show();
                        ContentUrlUploadDialog.this.dismiss();
                        return;
                    }
                }
                // Shown both for a JSON body without an "error" key and for an empty result that
                // passed the JSON check.
                Toast toast = Toast.makeText(c, c.getString(R.string.upload_activity_upload_complete_message), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Ends the flow by dismissing the upload dialog, which was hidden when the task
                // started.
                ContentUrlUploadDialog.this.dismiss();
            }
        }
    }
}
