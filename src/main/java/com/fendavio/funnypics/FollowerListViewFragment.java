package com.fendavio.funnypics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows follower entries in a ListView; the entries come in as a JSON array string through the
 * fragment arguments. The title is the tab's, which the pager adapter keeps.
 */
public class FollowerListViewFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";

	private ArrayList<FollowerEntryModel> followerList;

	public FollowerListViewFragment() {
		// Required empty public constructor
	}

	public static FollowerListViewFragment newInstance(String followerEntryListJSON, String title) {
		FollowerListViewFragment fragment = new FollowerListViewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, followerEntryListJSON);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			final Type arrayType = new TypeToken<ArrayList<FollowerEntryModel>>() {}.getType();
			final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
			followerList = gson.fromJson(getArguments().getString(ARG_PARAM1), arrayType);
		}

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_follower_list_view, container, false);

		ListView followerListView = (ListView) root.findViewById(R.id.followerListView);
		followerListView.setAdapter(new FollowerListAdapter(getActivity(), followerList, false));

		return root;
	}

}
