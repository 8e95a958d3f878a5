/*
 * Binds ContentVotersEntryModel rows to the voters list: each row shows the avatar loaded by
 * Picasso, the username and an Upvoted or Downvoted label in green or red. Tapping a row opens a
 * ContentVoterDialog for that voter. Canceling the dialog restarts the hosting
 * ContentVotersActivity with its original intent, so the list is fetched again. getView and
 * getCount both read the list object given to the constructor.
 */
package com.fendavio.funnypics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.dialogbox.ContentVoterDialog;

import java.util.ArrayList;

public class ContentVotersListAdapter extends ArrayAdapter<ContentVotersEntryModel> {
    /**
     * The same list object passed to ArrayAdapter; getView and getCount read it directly, so later
     * changes to it show after notifyDataSetChanged.
     */
    private ArrayList<ContentVotersEntryModel> dataList;
    public Resources res;
    LayoutInflater inflater;
    private Context activityContext;
    private boolean useFirstPerson;
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";
    public static final String EXTRA_MESSAGE6 = "EXTRA_MESSAGE6";
    public static final String EXTRA_MESSAGE7 = "EXTRA_MESSAGE7";
    private ProgressDialog progressDialog;

    public ContentVotersListAdapter(Context context, ArrayList<ContentVotersEntryModel> dataFrom) {
        // getView below inflates its own row layout, so the layout given here is not the one the
        // rows use.
        super(context, R.layout.sort_spinner_row, dataFrom);
        // Must be a ContentVotersActivity, because the cancel handler in getView casts it to that
        // class.
        activityContext = context;
        this.dataList = dataFrom;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so no listener or
        // label from another position carries over.
        convertView = inflater.inflate(R.layout.contentvoterentry, parent, false);
        // position indexes dataList directly; getCount keeps it between 0 and size minus one.
        final ContentVotersEntryModel model = dataList.get(position);
        ImageView userAvatar = (ImageView) convertView.findViewById(R.id.contentVoterUserAvatar);
        String userAvatarUrl = model.userAvatarUrl;
        // Picasso loads the avatar asynchronously into this row's ImageView.
        Picasso.get().load(userAvatarUrl).into(userAvatar);
        userAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The intent is built but never started
                Intent intent = new Intent(getContext(), UserProfileActivity.class);
            }
        });
        TextView contentVoterUsername = (TextView) convertView.findViewById(R.id.contentVoterUsername);
        contentVoterUsername.setText(model.username);
         RelativeLayout entry =  convertView.findViewById(R.id.contentVoterEntryLayout);
        entry.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // model is final so the listener sees this row's
                                             // voter; the dialog gets the name, avatar URL and
                                             // following flag, but not the vote.
                                             ContentVoterDialog entryDialog = new ContentVoterDialog(activityContext, model.username, model.userAvatarUrl, model.following);
                                             entryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                             entryDialog.show();
                                             // Registered after show; only a cancel, such as back,
                                             // triggers the reload, while a plain dismiss does not
                                             // call this listener.
                                             entryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog) {
                                                     // Restart the activity to reload the voters list
                                                     ContentVotersActivity activity = (ContentVotersActivity) activityContext;
                                                     // finish runs the activity's override, so its caller
                                                     // gets RESULT_OK, and the same intent, still holding
                                                     // the content id, starts a fresh copy that reloads
                                                     // the voters.
                                                     activity.finish();
                                                     activity.startActivity(activity.getIntent());
                                                 }
                                             });


                                         }
                                     }
        );

        TextView voteLabel = (TextView) convertView.findViewById(R.id.contentVoterVoteLabel);
        // The label has two states only: any entry with upvoted false reads Downvoted.
        if(model.upvoted) {
            voteLabel.setText("Upvoted");
            voteLabel.setTextColor(ContextCompat.getColor(activityContext, R.color.green));
        } else {
            voteLabel.setText("Downvoted");
            voteLabel.setTextColor(ContextCompat.getColor(activityContext, R.color.red));
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever the list order changes.
        return position;
    }

    @Override
    public int getCount() {
        // Reads the same list that getView indexes.
        return dataList.size();
    }
}
