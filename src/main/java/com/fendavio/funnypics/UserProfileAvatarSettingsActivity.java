package com.fendavio.funnypics;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fendavio.funnypics.models.UserAvatar;
import com.fendavio.funnypics.models.UserAvatarDefault;
import com.fendavio.funnypics.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick an avatar. The pick is returned with RESULT_OK and its preview URL as
 * "avatarUrl" (a "drawable://" URL, which the image loader shows).
 */
public class UserProfileAvatarSettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile_avatar_settings);

        final List<UserAvatar> avatars = new ArrayList<>();
        String avatarNames[] = getResources().getStringArray(R.array.user_avatar_names);
        TypedArray avatarDrawables = getResources().obtainTypedArray(R.array.user_avatar_drawables);
        for (int i = 0; i < avatarNames.length; i++) {
            avatars.add(new UserAvatarDefault(avatarNames[i], "drawable://" + avatarDrawables.getResourceId(i, 0)));
        }
        avatarDrawables.recycle();

        GridView gridView = (GridView) findViewById(R.id.userprofileavatarsgridview);
        gridView.setAdapter(new ArrayAdapter<UserAvatar>(this, R.layout.useravatargriditem, avatars) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.useravatargriditem, parent, false);
                ImageUtil.displayRoundImage((ImageView) view.findViewById(R.id.userAvatarGridItemImage), getItem(position).getPreviewUrl(), null);
                ((TextView) view.findViewById(R.id.userAvatarGridItemName)).setText(getItem(position).getAvatarName());
                return view;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("avatarUrl", avatars.get(position).getPreviewUrl());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_user_profile_avatar_settings);
        setSupportActionBar(toolbar);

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
