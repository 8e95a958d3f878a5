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
 * Shows news history entries in a ListView; the entries come in as a JSON array string through the
 * fragment arguments.
 */
public class NewsHistoryListViewFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private ListView newsHistoryListView;
	private ArrayList<NewsHistoryEntryModel> activityList; //Parsed entries used to fill the ListView

	private boolean userFirstPerson;
	private String mParam2;

	public NewsHistoryListViewFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param  userFirstPerson Parameter 1.
	 * @param activityListJSON Parameter 2.
	 * @return A new instance of fragment NewsHistoryListViewFragment.
	 */
	public static NewsHistoryListViewFragment newInstance(boolean userFirstPerson, String activityListJSON) {
		// Both values go in the arguments Bundle so they survive when the system recreates the
		// fragment through its empty constructor.
		NewsHistoryListViewFragment fragment = new NewsHistoryListViewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, userFirstPerson);
		args.putString(ARG_PARAM2, activityListJSON);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Defaults to true when the key is absent.
			userFirstPerson = getArguments().getBoolean(ARG_PARAM1, true);
			mParam2 = getArguments().getString(ARG_PARAM2);

			// The TypeToken keeps the generic element type, so Gson builds NewsHistoryEntryModel
			// objects rather than plain maps.
			final Type arrayType = new TypeToken<ArrayList<NewsHistoryEntryModel>>() {}.getType();
			final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

			//Parse the incoming JSON String to ArrayList<NewsHistoryEntryModel>
			activityList = gson.fromJson(mParam2, arrayType);
		}

		//Retains the fragment instance across configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_news_history_list_view, container, false);

		newsHistoryListView = (ListView) root.findViewById(R.id.newsListView);
		// activityList stays null when the fragment was created without arguments.
		NewsHistoryAdapter newsHistoryAdapter = new NewsHistoryAdapter(getActivity(), activityList, userFirstPerson);
		newsHistoryListView.setAdapter(newsHistoryAdapter);

		return root;
	}

}
