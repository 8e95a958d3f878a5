package com.fendavio.funnypics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.funnyismhttpjsonmodels.LeaderboardResponseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the five leaderboard groups from a dataset passed in as JSON through the second argument.
 */
public class LeaderboardListViewFragment extends Fragment {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ExpandableListView leaderboardListView;
    private TextView lastUpdatedTextView;
    private ArrayList<Integer> listDataHeader = new ArrayList<Integer>();
    private HashMap<Integer, List<String>> listDataChild = new HashMap<Integer, List<String>>();
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private LeaderboardResponseModel.FunnyismLeaderboardDataSet dataSet;


    public LeaderboardListViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LeaderboardListViewFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static LeaderboardListViewFragment newInstance(String param1, String param2) {
        LeaderboardListViewFragment fragment = new LeaderboardListViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(java.util.Date.class, new GsonUTCDateAdapter())
                    .create();

            // dataSet is only set when arguments exist. onCreateView reads its five lists
            // unguarded, so the fragment must be created through newInstance with valid dataset
            // JSON, and none of the lists may be null.
            dataSet = gson.fromJson(mParam2,
                    LeaderboardResponseModel.FunnyismLeaderboardDataSet.class);
        }

        // The retained instance keeps the parsed dataSet across configuration changes, so it is
        // not parsed again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        leaderboardListView = (ExpandableListView) view.findViewById(R.id.leaderboardListView);

        leaderboardListView.setIndicatorBounds(getPixelsFromDips(35),
                getPixelsFromDips(5));

        lastUpdatedTextView = (TextView) view.findViewById(R.id.lastUpdatedTextView);

        // preparing list data
        listDataHeader = new ArrayList<Integer>();
        listDataChild = new HashMap<Integer, List<String>>();


        Gson gson = new GsonBuilder()
                .registerTypeAdapter(java.util.Date.class, new GsonUTCDateAdapter())
                .create();

        // The adapter titles groups by position: 0 overall, 1 uploader, 2 commenter, 3 voter, 4
        // referrer. The dataset field read under each header decides which list appears under
        // which title.
        listDataHeader.add(0);


        // Adding child data
        List<String> theList0 = new ArrayList<String>();

        // Stays at the current time when the overall list is empty. Otherwise it ends as the
        // timestamp of the last entry in that list.
        Date lastUpdated = new Date();

        for (LeaderboardResponseModel.LeaderboardUserInfo leaderboardUserInfo : dataSet.zero){
            lastUpdated = leaderboardUserInfo.timeStamp;
            theList0.add(gson.toJson(leaderboardUserInfo));
        }

        // Formatted in the device's default time zone and locale, on a 12-hour clock with an AM/PM
        // marker.
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        String lastUpdatedString = sdfDate.format(lastUpdated);

        lastUpdatedTextView.setText(getString(R.string.leaderboard_last_updated,lastUpdatedString));


        listDataHeader.add(1);
        // Adding child data
        List<String> theList1 = new ArrayList<String>();
        for (LeaderboardResponseModel.LeaderboardUserInfo leaderboardUserInfo : dataSet.three){
            theList1.add(gson.toJson(leaderboardUserInfo));
        }

        listDataHeader.add(2);
        // Adding child data
        List<String> theList2 = new ArrayList<String>();
        for (LeaderboardResponseModel.LeaderboardUserInfo leaderboardUserInfo : dataSet.two){
            theList2.add(gson.toJson(leaderboardUserInfo));
        }

        listDataHeader.add(3);
        // Adding child data
        List<String> theList3 = new ArrayList<String>();
        for (LeaderboardResponseModel.LeaderboardUserInfo leaderboardUserInfo : dataSet.one){
            theList3.add(gson.toJson(leaderboardUserInfo));
        }

        listDataHeader.add(4);
        // Adding child data
        List<String> theList4 = new ArrayList<String>();
        for (LeaderboardResponseModel.LeaderboardUserInfo leaderboardUserInfo : dataSet.four){
            theList4.add(gson.toJson(leaderboardUserInfo));
        }

        // The map keys must equal the header values, because the adapter looks children up by
        // header value.
        listDataChild.put(listDataHeader.get(0), theList0); // Header, Child data
        listDataChild.put(listDataHeader.get(1), theList1);
        listDataChild.put(listDataHeader.get(2), theList2);
        listDataChild.put(listDataHeader.get(3), theList3);
        listDataChild.put(listDataHeader.get(4), theList4);

        // setting list adapter
        LeaderboardExpandableListAdapter listAdapter = new LeaderboardExpandableListAdapter(getActivity(), listDataHeader,
                listDataChild);

        leaderboardListView.setAdapter(listAdapter);

        return view;

    }



    /**
     * Turns dp into pixels, rounded to the nearest pixel. At density 1.5,
     * for example, 35 gives 35 × 1.5 + 0.5 = 53.0, which becomes 53.
     */
    public int getPixelsFromDips(float dips)
    {
        // Get the screen's density scale
        final float scale = this.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

}
