/*
 * Builds the rows for a list of followed users or followers from FollowerEntryModel entries. Each
 * row shows an avatar, a name and, for blocked users, a label. Tapping the avatar opens
 * UserProfileActivity for that user. Tapping the row opens UserFollowerDialog, and cancelling that
 * dialog restarts the hosting activity with its original intent so the list reloads. The context
 * must therefore be an Activity.
 */
package com.fendavio.funnypics;

import android.app.Activity;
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

import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.dialogbox.UserFollowerDialog;

import java.util.ArrayList;

/*
 * List adapter for followed users and followers
 */

public class FollowerListAdapter extends ArrayAdapter<FollowerEntryModel> {
	/**
	 * EXTRA_MESSAGE is the key under which an avatar tap passes the username to
	 * UserProfileActivity.
	 */
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
	public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
	public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
	public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";
	public static final String EXTRA_MESSAGE6 = "EXTRA_MESSAGE6";
	public static final String EXTRA_MESSAGE7 = "EXTRA_MESSAGE7";

    private Context activityContext;
	private ArrayList<FollowerEntryModel> dataList;
	LayoutInflater inflater;
	public Resources res;	
	private ProgressDialog progressDialog;
	private boolean useFirstPerson;
	/**
	 * Passed to UserFollowerDialog to tell it whether this list holds followed users or followers.
	 */
	private boolean followedList;

	public FollowerListAdapter(Context context, ArrayList<FollowerEntryModel> objects, boolean followedList) {
		super(context, R.layout.sort_spinner_row, objects);
		this.activityContext = context;
		// The same list reference is given to the superclass; getCount and getView read it
		// directly.
		this.dataList = objects;
		this.followedList= followedList;
		
		// setup progress dialog
		this.progressDialog = new ProgressDialog(this.activityContext);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);				
	}

	@Override
	public int getCount(){
		return this.dataList.size();
 }
	
	@Override
	public long getItemId(int position){
		// The row position serves as the item id, so ids change whenever the list is reordered.
		return position;
 }
 	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not used, so each call inflates a fresh row from the followerentry
		// layout.
		View row = inflater.inflate(R.layout.followerentry, parent, false); 
		final FollowerEntryModel data = this.dataList.get(position);

		final ImageView userAvatar = (ImageView) row.findViewById(R.id.followerUserAvatar);
		// Picasso loads the avatar asynchronously into the view of this row.
		Picasso.get().load(data.userAvatarUrl).into(userAvatar);
		userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), UserProfileActivity.class);
				intent.putExtra(EXTRA_MESSAGE, data.username);
				getContext().startActivity(intent);
			}
		});
		  TextView userName = (TextView) row.findViewById(R.id.followerUsername);
			userName.setText(data.username);

		RelativeLayout followerlayout = (RelativeLayout) row.findViewById(R.id.followerEntryLayout);

		followerlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the entry's name, avatar, source user, list kind and blocked
				// flag.
				final UserFollowerDialog userFollowerDialog = new UserFollowerDialog(activityContext, data.username, data.userAvatarUrl, data.sourceUserName, followedList, data.blocked);
				userFollowerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				userFollowerDialog.show();

				// restart the list activity so the list reflects changes made in the dialog
				userFollowerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(followedList==true) {
							Activity currentActivity= (Activity) activityContext;
							currentActivity.finish();
							currentActivity.startActivity(currentActivity.getIntent());
						}
						else
						{
							Activity currentActivity= (Activity) activityContext;
							currentActivity.finish();
							currentActivity.startActivity(currentActivity.getIntent());
						}
					}
				});

			}
		});


		// Only blocked entries change the label's visibility; because every row is freshly
		// inflated, other rows keep the layout's default.
		TextView blocked=(TextView)row.findViewById(R.id.followerBlockedlabel);
		if(data.blocked==true) {
			blocked.setVisibility(View.VISIBLE);
		}
		return row;
	}
	    	    	    	    
	/*
	 * helper function to dismiss the progress dialog
	 */
	private void dismissProgressDialog()
	{
		// The dialog is dismissed only if it exists and is currently showing.
		if(this.progressDialog != null) {
			if(this.progressDialog.isShowing() == true) {        	        		        					        	
				this.progressDialog.dismiss();        					        	
			}	    	    		
		}
	}
}
