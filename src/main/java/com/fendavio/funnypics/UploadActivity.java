/*
 * Offers two ways to upload. A picked image comes back from the system picker, and
 * FunnyismUploadFileRequestTask posts it. A web address opens ContentUrlUploadDialog directly. For
 * a picked image, onActivityResult starts the task. The task shows the progress dialog and posts
 * the bytes to the file endpoint with the session cookies. On a JSON answer it copies the upload
 * fields into a Bundle for ContentUploadDialog. Any other answer only shows a toast.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.ContentUploadDialog;
import com.fendavio.funnypics.dialogbox.ContentUrlUploadDialog;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.UpdateUploadInfoRequestModel;
import com.fendavio.funnypics.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Upload screen: a picture from the device is sent to the backend, which answers the upload
 * token, content type, link and uploader id that ContentUploadDialog files with the title,
 * description and tags. A picture on the web goes through ContentUrlUploadDialog.
 */
public class UploadActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches against the picker's answer.
     */
    static final int PICK_IMAGE_REQUEST = 4001;

    /**
     * One spinner for the upload task: it is shown in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.upload_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.upload_activity_uploading_progress_dialog));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so Back cannot hide it while the upload runs.
        progressDialog.setCancelable(false);

        findViewById(R.id.uploadPickImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        findViewById(R.id.uploadFromUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ContentUrlUploadDialog(UploadActivity.this).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an answer without a Uri starts nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            new FunnyismUploadFileRequestTask().execute(data.getData());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the picked picture's bytes with the session cookies. The answer is an
     * UpdateUploadInfoRequestModel object on 200, and "" otherwise.
     */
    private class FunnyismUploadFileRequestTask extends AsyncTask<Uri, String, String> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Uri... params) {
            StringBuilder sb = new StringBuilder();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.upload_webcall_file)).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The Cookie header is set only when the shared cookie manager holds cookies. They
                // are joined with ";".
                if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
                }

                // The whole picture is read into memory in 8192-byte chunks before the output
                // stream is opened. It is then sent as one raw octet-stream body.
                InputStream in = getContentResolver().openInputStream(params[0]);
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    picture.write(buffer, 0, n);
                }
                in.close();
                OutputStream out = connection.getOutputStream();
                out.write(picture.toByteArray());
                out.close();

                // Only a 200 body is kept. Any other status returns "", and onPostExecute reports
                // that as a failed upload.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                }
            } catch (Exception e) {
                // Any exception, such as a Uri that cannot be opened, returns whatever text was
                // appended before it, usually nothing.
                e.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before either branch, so the spinner never stays up after a failure.
            progressDialog.dismiss();
            // Text that Utils.isJSONValid rejects ends here with a toast, and no dialog opens.
            if (!Utils.isJSONValid(result)) {
                Toast.makeText(UploadActivity.this, getString(R.string.upload_activity_upload_failed_message), Toast.LENGTH_LONG).show();
                return;
            }

            // The answer is parsed into the same model type the dialog's fields come from, with
            // the UTC date adapter for any Date fields.
            UpdateUploadInfoRequestModel uploadInfo = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create()
                    .fromJson(result, UpdateUploadInfoRequestModel.class);

            // The keys ContentUploadDialog reads its upload fields from.
            Bundle args = new Bundle();
            args.putString("uploadToken", uploadInfo.Token);
            args.putString("uploadContentType", uploadInfo.ContentType);
            args.putString("uploadContentLink", uploadInfo.ContentLink);
            args.putString("uploadUploaderId", uploadInfo.UploaderId);
            new ContentUploadDialog(UploadActivity.this, args).show();
        }
    }
}
