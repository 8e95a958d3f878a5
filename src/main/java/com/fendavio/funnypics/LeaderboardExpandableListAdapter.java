/*
 * Feeds a leaderboard ExpandableListView whose groups are Integer keys and whose children are JSON
 * strings, one for each user entry. Each child row is decoded with Gson and the UTC Date adapter
 * into a LeaderboardUserInfo that supplies the rank, avatar, user id and points, and tapping the
 * row opens UserProfileActivity for that user. Group headers choose their badge and title from the
 * group position, 0 to 4, not from the key stored at that position.
 */
package com.fendavio.funnypics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.LeaderboardResponseModel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LeaderboardExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Keys in display order. Each key must have an entry in _listDataChild, because child lookups
     * go through the key at a group position.
     */
    private List<Integer> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<Integer, List<String>> _listDataChild;

    public LeaderboardExpandableListAdapter(Context context, List<Integer> listDataHeader,
                                 HashMap<Integer,
            List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two lookups: the group position picks a key from the header list, and the key picks the
        // child list. For example, headers [0, 1] at position 1 read the list stored under key 1.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // TODO right now there is only one click event for expandable list i.e. for the entire list
        //one needs to break down the specific components to process clicks on the list for
        //particular navigation.taking care of row click
        //needs to do click of avatar and user name for navigating.
        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as it is; every field below is overwritten on each bind, so old
        // values don't show through.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_leaderboard_child, null);
        }

        // Same Gson setup with the UTC Date adapter that the leaderboard fragment uses when it
        // writes these strings.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(java.util.Date.class, new GsonUTCDateAdapter())
                .create();

        LeaderboardResponseModel.LeaderboardUserInfo entry = gson.fromJson(childText,
                LeaderboardResponseModel.LeaderboardUserInfo.class);


        final TextView rankNumber = (TextView) convertView
                .findViewById(R.id.leaderboardRankNumber);

        final ImageView userAvatar = (ImageView) convertView
                .findViewById(R.id.leaderboardAvatar);
        Picasso.get().load(entry.userAvatarUrl).into(userAvatar);

        final TextView userText = (TextView) convertView
                .findViewById(R.id.leaderboardUsername);
        final TextView pointValueText = (TextView) convertView
                .findViewById(R.id.leaderboardScore);

        // Rank and points are printed as decimal integers through %d.
        rankNumber.setText(String.format("%d",entry.rank));
        userText.setText(entry.userId);
        pointValueText.setText(String.format("%d",entry.pointValue));

        final String userProfileName = entry.userId;

        // The listener is replaced on every bind, so a recycled row opens the profile of the user
        // it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, UserProfileActivity.class);
                // The user id travels under the "EXTRA_MESSAGE" key defined at the end of this
                // class.
                intent.putExtra(EXTRA_MESSAGE, userProfileName);
                _context.startActivity(intent);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        Integer groupKey = (Integer) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_leaderboard_group, null);
        }

        final ImageView badgeIcon = (ImageView) convertView
                .findViewById(R.id.leaderboardGroupHeaderBadgeIcon);
        final TextView headerTitle = (TextView) convertView
                .findViewById(R.id.leaderboardGroupHeaderTitle);

        // Positions past 4 get no badge or title here, so a recycled header keeps whatever it
        // showed last.
        if (groupPosition == 0) {
            // NO_STORE keeps these badge drawables out of Picasso's memory cache, so they are
            // decoded again on each bind.
            Picasso.get().load(R.drawable.badge_overall).memoryPolicy(MemoryPolicy.NO_STORE).into(badgeIcon);
            headerTitle.setText(_context.getString(R.string.leaderboard_top_overall));
        } else if (groupPosition == 1) {
            Picasso.get().load(R.drawable.badge_uploader).memoryPolicy(MemoryPolicy.NO_STORE).into(badgeIcon);
            headerTitle.setText(_context.getString(R.string.leaderboard_top_uploader));
        } else if (groupPosition == 2) {
            Picasso.get().load(R.drawable.badge_commenter).memoryPolicy(MemoryPolicy.NO_STORE).into(badgeIcon);
            headerTitle.setText(_context.getString(R.string.leaderboard_top_commenter));
        }else if (groupPosition == 3) {
            Picasso.get().load(R.drawable.badge_voter).memoryPolicy(MemoryPolicy.NO_STORE).into(badgeIcon);
            headerTitle.setText(_context.getString(R.string.leaderboard_top_voter));
        }else if (groupPosition == 4) {
            Picasso.get().load(R.drawable.badge_referrer).memoryPolicy(MemoryPolicy.NO_STORE).into(badgeIcon);
            headerTitle.setText(_context.getString(R.string.leaderboard_top_referrer));
        }


        headerTitle.setTypeface(null, Typeface.BOLD);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public final static String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
}
