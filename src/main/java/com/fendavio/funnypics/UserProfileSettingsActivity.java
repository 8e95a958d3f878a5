/*
 * Shows the account settings list and sends each tapped entry to its action. onCreate picks one of
 * two string arrays according to the stored facebookAccessToken. The click listener matches the
 * tapped text against string resources: avatar opens UserProfileAvatarSettingsActivity for a
 * result, email, password and username open dialogs, and logout starts a background request.
 * onActivityResult stores the returned avatar URL in the userInfo preferences. The logout task
 * calls the logout address, then sets RESULT_OK with logoff extras and finishes. md5 is a static
 * helper that builds a hex digest.
 */
package com.fendavio.funnypics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fendavio.funnypics.dialogbox.UserProfileChangeEmailDialog;
import com.fendavio.funnypics.dialogbox.UserProfileChangePasswordDialog;
import com.fendavio.funnypics.dialogbox.UserProfileChangeUsernameDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserProfileSettingsActivity extends AppCompatActivity {

    private static final String TAG = "UserProfileSettingsActivity";

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";

    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    // StartActivityForResult codes
    static final int SEARCH_TAGCONTENT_REQUEST = 1000;

    static final int USER_CHANGE_USERNAME_SETTING = 1001;

    static final int USER_CHANGE_PASSWORD_SETTING = 1002;

    /**
     * Sent with the avatar activity and checked again in onActivityResult, so both places must use
     * the same value.
     */
    static final int USER_CHANGE_AVATAR_SETTING = 1003;

    static final int USER_CHANGE_EMAIL_SETTING_REQUEST = 1004;

    static final int USER_CHANGE_EMAIL_SETTING_SUCCESS = 2001;

    static final int USER_CHANGE_EMAIL_SETTING = 1004;

    // Toolbar
    private Toolbar toolbar;

    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile_settings);

        ListView listView = (ListView) findViewById(R.id.userprofilesettingslistview);

        String userProfileStrings[] = null;
        // The same "userInfo" preferences file is written in onActivityResult under the key
        // userAvatarUrl.
        SharedPreferences sharedPreferences = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String facebookAccessToken = sharedPreferences.getString("facebookAccessToken", "");
        // The user isn't logged in with Facebook, therefore give them options
        // to change their password and email.
        if(facebookAccessToken == "") {
            userProfileStrings = getResources().getStringArray(R.array.user_profile_strings_array);
        }
        // The user logged in with Facebook not allowed to change password.
        else
        {
            userProfileStrings = getResources().getStringArray(R.array.user_profile_facebook_strings_array);
        }

        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, userProfileStrings));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView textView = (TextView) view;
                // Entries are matched by their displayed text, so the array items must equal these
                // string resources exactly. Text that matches none of them does nothing.
                String item = textView.getText().toString();
                if(item.equals(getResources().getString(R.string.user_profile_change_avatar))) {
                    // Launch the Avatar Image Settings Activity.
                    Intent intent = new Intent(getApplicationContext(), UserProfileAvatarSettingsActivity.class);
                    // The avatar activity receives an empty EXTRA_MESSAGE.
                    intent.putExtra(EXTRA_MESSAGE, "");
                    startActivityForResult(intent, USER_CHANGE_AVATAR_SETTING);
                }
                else if(item.equals(getResources().getString(R.string.user_profile_change_email)))
                {
                    UserProfileChangeEmailDialog userProfileChangeEmailDialog = new UserProfileChangeEmailDialog(UserProfileSettingsActivity.this);
                    userProfileChangeEmailDialog.setTitle(R.string.user_profile_change_email);
                    userProfileChangeEmailDialog.show();
                }
                else if(item.equals(getResources().getString(R.string.user_profile_change_password)))
                {
                    UserProfileChangePasswordDialog userProfileChangePasswordDialog = new UserProfileChangePasswordDialog(UserProfileSettingsActivity.this);
                    userProfileChangePasswordDialog.setTitle(R.string.user_profile_change_password);
                    userProfileChangePasswordDialog.show();
                }
                else if(item.equals(getResources().getString(R.string.user_profile_change_username)))
                {
                    UserProfileChangeUsernameDialog userProfileChangeUsernameDialog = new UserProfileChangeUsernameDialog(UserProfileSettingsActivity.this);
                    userProfileChangeUsernameDialog.setTitle(R.string.user_profile_change_username);
                    userProfileChangeUsernameDialog.show();
                }
                else if(item.equals(getResources().getString(R.string.user_profile_logout_user)))
                {
                    // An AsyncTask can run only once, so each logout tap creates a new task.
                    UserProfileSettingsActivity.FunnyismLogOutRequestTask funnyismLogOutRequestTask = new UserProfileSettingsActivity.FunnyismLogOutRequestTask();
                    funnyismLogOutRequestTask.execute();
                }
            }
        });

        // Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_user_profile_settings);
        setSupportActionBar(toolbar);

        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Hashes the bytes of s, in the platform default charset, with MD5 and returns 32 hex
     * characters, lowercase unless isUpperCased is true. It returns an empty string if MD5 is not
     * available.
     */
    public static final String md5(final String s, boolean isUpperCased) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask stops sign extension. Byte -1 would give "ffffffff" without it, but
                // gives "ff" with it.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Padding keeps two characters per byte. For example, byte 0x05 gives "5", which
                // becomes "05", so the result is always 32 characters long.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            if (isUpperCased) {
                return hexString.toString().toUpperCase();
            } else {
                return hexString.toString();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == USER_CHANGE_AVATAR_SETTING ) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Store the new avatar URL in shared preferences.
                SharedPreferences sharedPreferences = UserProfileSettingsActivity.this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The avatar activity must return its URL under the extra "avatarUrl", and it is
                // stored under the key "userAvatarUrl".
                editor.putString("userAvatarUrl", data.getStringExtra("avatarUrl"));
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED unless a
        // result was set earlier, as the logout task does.
        finish();
    }

    @Override
    public void finish(){
        super.finish();
    }

    private class FunnyismLogOutRequestTask extends AsyncTask<String, String, String> {
        private boolean isRedirected;
        @Override
        protected void onPreExecute(){
            isRedirected = false;
        }

        @Override
        protected String doInBackground(String... args) {
            URL funnyismRequestApiUrl;
            StringBuilder data = new StringBuilder();
            try {
                funnyismRequestApiUrl = new URL(getString(R.string.logout_webcall));

                HttpURLConnection urlConnection = (HttpURLConnection)funnyismRequestApiUrl.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setInstanceFollowRedirects(true);

                // getInputStream throws on a connection failure or an HTTP error status. The catch
                // blocks below handle it, and nothing more is read.
                BufferedReader inputStreamReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                // After the input stream is open, getURL reports the address reached after
                // following redirects. A mismatch with the configured logout address marks the
                // call as redirected.
                if(urlConnection.getURL().toString().equals(getString(R.string.logout_webcall)) == false)
                {
                    isRedirected = true;
                }

                String buffer;
                while ((buffer=inputStreamReader.readLine())!=null)
                    data.append(buffer);
                inputStreamReader.close();
                urlConnection.disconnect();

            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // On a failure this returns whatever was read before the exception, possibly an empty
            // string.
            return data.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and ignores the response, so the logoff result is reported
            // whether or not the request succeeded.
            Intent intent = new Intent();
            intent.putExtra("settingType", "logOff");
            intent.putExtra("logOffUser", true);
            // The Intent carries settingType "logOff" and logOffUser true for the activity that
            // started this screen.
            UserProfileSettingsActivity.this.setResult(RESULT_OK, intent);

            UserProfileSettingsActivity.this.finish();
        }
    }

}
