/*
 * Lists the profile actions from a string array. A tap compares the tapped row's text with the
 * report-user string and opens UserProfileActionReportUserDialog for the user named in the intent.
 * Any other row does nothing. The toolbar shows only an up arrow, which finishes the activity.
 */
package com.fendavio.funnypics;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fendavio.funnypics.dialogbox.UserProfileActionReportUserDialog;

/**
 * The actions on another user's profile (EXTRA_MESSAGE = that user's name). Items are matched by
 * their displayed text against string resources.
 */
public class UserProfileActionActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private Toolbar toolbar;

    /**
     * May be null when the intent carries no EXTRA_MESSAGE. It is passed on unchanged to the
     * report dialog.
     */
    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile_action);

        userName = getIntent().getStringExtra(EXTRA_MESSAGE);

        ListView listView = (ListView) findViewById(R.id.userprofileactionlistview);

        // simple_list_item_1 rows are a single TextView, which is why onItemClick can cast the
        // tapped view to TextView.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.user_profile_action_strings_array)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String item = ((TextView) view).getText().toString();
                // Matching by text rather than by position lets the array order change. The array
                // entry must still equal the report-user string exactly.
                if(item.equals(getResources().getString(R.string.user_profile_action_report_user))) {
                    new UserProfileActionReportUserDialog(UserProfileActionActivity.this, userName).show();
                }
            }
        });

        // Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_user_profile_action);
        setSupportActionBar(toolbar);

        // The icon and title are hidden, so the toolbar shows only the up arrow handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
