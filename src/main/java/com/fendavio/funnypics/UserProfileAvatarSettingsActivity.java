/*
 * onCreate sets up the grid adapter and starts GetAvatarPresetsTask, which fetches the preset list
 * through request and adds the parsed presets to the adapter. Tapping a preset starts
 * UpdateAvatarTask, which posts the preset's id. The result decides the next step: a "user" object
 * closes the screen with a result, an error object shows the server's error and message, and
 * anything else shows a generic toast. Both tasks share one progress dialog and set its message
 * before showing it.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.models.UserAvatarPreset;
import com.fendavio.funnypics.utils.ImageUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lets the user pick one of the server's avatar presets. The pick is sent to the server with the
 * session cookie; once the server takes it, RESULT_OK returns the preset's image URL as
 * "avatarUrl".
 */
public class UserProfileAvatarSettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Empty until GetAvatarPresetsTask adds the presets. The grid and its click handler both read
     * presets from it by position.
     */
    private ArrayAdapter<UserAvatarPreset> avatarsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile_avatar_settings);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        GridView gridView = (GridView) findViewById(R.id.userprofileavatarsgridview);
        // Created with only a layout resource, so getView is overridden to fill the image and name
        // views itself. The default view binding expects a single TextView.
        avatarsAdapter = new ArrayAdapter<UserAvatarPreset>(this, R.layout.useravatargriditem) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reused cells are refilled in full, so neither an image request nor a name from
                // an earlier position is left behind.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.useravatargriditem, parent, false);
                ImageUtil.displayRoundImage((ImageView) view.findViewById(R.id.userAvatarGridItemImage), getItem(position).getPreviewUrl(), null);
                ((TextView) view.findViewById(R.id.userAvatarGridItemName)).setText(getItem(position).getAvatarName());
                return view;
            }
        };
        gridView.setAdapter(avatarsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap starts its own task. The non-cancelable progress dialog covers the grid
                // while the task runs, which blocks further taps.
                new UpdateAvatarTask().execute(avatarsAdapter.getItem(position));
            }
        });

        // Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_user_profile_avatar_settings);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Started last, once the adapter and grid exist, so onPostExecute always has an adapter to
        // fill.
        new GetAvatarPresetsTask().execute(getString(R.string.user_avatar_presets_webcall));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a request with the stored session cookies, as a POST of the JSON when one is given.
     * Returns the answer's body, an error answer's too, or "" when none could be read.
     */
    private static String request(String address, String json) {
        // Static, so it uses no activity state and can run from any background task.
        StringBuilder response = new StringBuilder();
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            if (HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size() > 0) {
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies()));
            }
            // Without JSON the connection keeps HttpURLConnection's default GET method and sends
            // no body.
            if (json != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(json);
                out.close();
            }
            // On a non-200 status the error stream is read, so the server's error JSON still
            // reaches UpdateAvatarTask. getErrorStream can be null when there is no error body,
            // which gives "".
            InputStream in = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets a trailing newline. JSON parsing ignores it.
                    response.append(line).append("\n");
                }
                br.close();
            }
        } catch (Exception e) {
            // whatever was read so far is returned
        }
        return response.toString();
    }

    private void showMessage(String message) {
        Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // Centered long toasts are used both for generic failures and for the server's own error
        // text.
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        msg.show();
    }

    private class GetAvatarPresetsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // The shared dialog's message is set for each task before it is shown.
            progressDialog.setMessage(getString(R.string.user_profile_loading_avatars_progress_dialog));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... uri) {
            return request(uri[0], null);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try {
                // The body must be a JSON array of presets. An error object throws here and shows
                // the server-error toast. An empty body gives null from Gson, addAll then fails on
                // it, and the same toast appears.
                avatarsAdapter.addAll(new Gson().fromJson(result, UserAvatarPreset[].class));
            } catch (Exception e) {
                showMessage(getString(R.string.user_profile_avatars_server_error));
            }
        }
    }

    private class UpdateAvatarTask extends AsyncTask<UserAvatarPreset, String, String> {

        /**
         * Kept from doInBackground so onPostExecute can return this preset's image URL.
         */
        private UserAvatarPreset avatar;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.user_profile_changing_avatar_progress_dialog));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(UserAvatarPreset... avatars) {
            avatar = avatars[0];
            JsonObject changeAvatarPostValues = new JsonObject();
            // The body is a one-member object whose avatarId holds the preset's id.
            changeAvatarPostValues.addProperty("avatarId", avatar.getId());
            return request(getString(R.string.update_webcall_avatar), changeAvatarPostValues.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            JsonObject jobject = null;
            try {
                JsonElement parsedResult = new JsonParser().parse(result);
                // A body that parses but is not an object, such as an empty or array answer,
                // leaves jobject null. So does one that fails to parse.
                jobject = parsedResult.isJsonObject() ? parsedResult.getAsJsonObject() : null;
            } catch (Exception e) {
                // not JSON: handled as no answer below
            }
            // Success is recognised only by a "user" object in the answer. Its contents are not
            // read; the URL comes from the tapped preset.
            if (jobject != null && jobject.getAsJsonObject("user") != null) {
                Intent intent = new Intent();
                intent.putExtra("avatarUrl", avatar.getImageURL());
                setResult(RESULT_OK, intent);
                finish();
            } else if (jobject != null && jobject.getAsJsonPrimitive("error") != null && jobject.getAsJsonPrimitive("message") != null) {
                showMessage(String.format("%s - %s", jobject.getAsJsonPrimitive("error").getAsString(), jobject.getAsJsonPrimitive("message").getAsString()));
            } else {
                // Anything else, including an empty body or one that could not be read, falls back
                // to the generic server-error toast.
                showMessage(getString(R.string.user_profile_avatars_server_error));
            }
        }
    }
}
