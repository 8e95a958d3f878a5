package com.fendavio.funnypics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One search tab: a list of tags ("tags") or user names ("users"). Picking a tag returns it to
 * MainActivity as the feed's tag; picking a user records it in SearchHistory and opens the profile.
 */
public class SearchListViewFragment extends Fragment {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private String searchListType;
    private final List<String> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static SearchListViewFragment newInstance(String searchListType) {
        SearchListViewFragment fragment = new SearchListViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE, searchListType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchListType = getArguments().getString(EXTRA_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_list_view, container, false);
        ListView listView = (ListView) view.findViewById(R.id.searchListView);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String item = items.get(position);
                if (searchListType.equals("tags")) {
                    Intent result = new Intent();
                    result.putExtra("searchTerm", item);
                    result.putExtra("searchType", "tag");
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                } else {
                    SearchHistory.saveRecentUserQuery(getActivity(), item);
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    intent.putExtra(MainActivity.EXTRA_MESSAGE, item);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    public void updateStringArrayAdapter(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
