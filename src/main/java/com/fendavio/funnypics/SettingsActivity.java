package com.fendavio.funnypics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Writes each setting into the "userInfo" preferences as the string its readers expect: "true" or
 * "false", the pref_vibrate_* value, or the ringtone's Uri.
 */
public class SettingsActivity extends AppCompatActivity {

    static final int RINGTONE_PICKER_REQUEST = 5001;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.drawer_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);

        bindCheckBox(R.id.settingsNotificationCheckBox, R.string.PREF_KEY_NOTIFICATION, "true");
        bindCheckBox(R.id.settingsNotifyLightCheckBox, R.string.PREF_KEY_NOTIFY_LIGHT, "true");
        bindCheckBox(R.id.settingsContentFilterCheckBox, R.string.PREF_KEY_CONTENT_FILTER, "false");
        bindCheckBox(R.id.settingsAutoplayCheckBox, R.string.PREF_KEY_AUTOPLAY_CONTENT, "true");
        bindCheckBox(R.id.settingsUpvoteProfileViewCheckBox, R.string.PREF_KEY_UPVOTE_PROFILE_VIEW, "false");

        // Any value other than always or only-on-silent means never, as the push service reads it.
        final int[] vibrateButtons = {R.id.settingsVibrateAlways, R.id.settingsVibrateOnlyOnSilent, R.id.settingsVibrateNever};
        final String[] vibrateValues = {getString(R.string.pref_vibrate_always), getString(R.string.pref_vibrate_onlyOnSilent), getString(R.string.pref_vibrate_never)};
        String vibrateSetting = sharedPreferences.getString(getString(R.string.PREF_KEY_VIBRATE), vibrateValues[0]);
        RadioGroup vibrateRadioGroup = (RadioGroup) findViewById(R.id.settingsVibrateRadioGroup);
        vibrateRadioGroup.check(vibrateSetting.equals(vibrateValues[0]) ? vibrateButtons[0]
                : vibrateSetting.equals(vibrateValues[1]) ? vibrateButtons[1] : vibrateButtons[2]);
        vibrateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < vibrateButtons.length; i++) {
                    if (vibrateButtons[i] == checkedId) {
                        sharedPreferences.edit().putString(getString(R.string.PREF_KEY_VIBRATE), vibrateValues[i]).apply();
                    }
                }
            }
        });

        findViewById(R.id.settingsRingtoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sharedPreferences.getString(getString(R.string.PREF_KEY_RINGTONE),
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
                startActivityForResult(intent, RINGTONE_PICKER_REQUEST);
            }
        });
    }

    private void bindCheckBox(int checkBoxId, final int prefKeyId, String defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        checkBox.setChecked(sharedPreferences.getString(getString(prefKeyId), defaultValue).equals("true"));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putString(getString(prefKeyId), String.valueOf(isChecked)).apply();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RINGTONE_PICKER_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtoneUri != null) {
                sharedPreferences.edit().putString(getString(R.string.PREF_KEY_RINGTONE), ringtoneUri.toString()).apply();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
