/*
 * Builds a grid of image thumbnails for one page of a user's content, read from a JSON cache file
 * in the app's private storage. newInstance packs five string arguments into the fragment's
 * Bundle, onCreate unpacks them into fields, and onCreateView reads and parses the cache, then
 * inflates numberOfRows row layouts that each hold numberOfColumns cells. A filled cell loads its
 * thumbnail with Picasso. Once its image is showing, a tap opens ContentDetailsActivity with the
 * item's URL, the profile name and the thumbnail type.
 */
package com.fendavio.funnypics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CuratedContentDetailsReponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a page of thumbnails from the cached user content list. It builds numberOfRows
 * rows of numberOfColumns cells, reading entries from pageOffset on. Cells past the end of
 * the list are painted black.
 */
public class UserProfileImageThumbnailsFragment extends Fragment {

    /**
     * These keys serve twice: as Bundle argument keys for this fragment and as Intent extra keys
     * for ContentDetailsActivity. EXTRA_MESSAGE holds the profile name in the arguments but the
     * thumbnail URL in the Intent.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";

    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";

    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";

    /**
     * Both come from the arguments and are forwarded unchanged to ContentDetailsActivity on a
     * thumbnail tap.
     */
    private String userProfileName;
    private String thumbnailType;
    private String mParam1;
    private String mParam2;

    /**
     * Stays zero until onCreate reads the arguments, and with zero rows or columns the grid is
     * left empty.
     */
    private int numberOfRows = 0;

    private int numberOfColumns = 0;

    /**
     * Index in the cached list of the entry shown in the first cell.
     */
    private int pageOffset = 0;

    /**
     * Expects at least five strings in this order: profile name, rows, columns, page offset,
     * thumbnail type. For example ("name", "2", "3", "6", "type") gives a 2 by 3 grid that starts
     * at list index 6. A non-numeric count throws NumberFormatException, and fewer than five items
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final UserProfileImageThumbnailsFragment newInstance(String ...inputData)
    {

        UserProfileImageThumbnailsFragment userProfileImageThumbnailsFragment = new UserProfileImageThumbnailsFragment();
        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_MESSAGE, inputData[0]);

        int numberOfRows = Integer.parseInt(inputData[1]);
        bundle.putInt(EXTRA_MESSAGE2, numberOfRows);

        int numberOfColumns = Integer.parseInt(inputData[2]);
        bundle.putInt(EXTRA_MESSAGE3, numberOfColumns);

        int pageOffset = Integer.parseInt(inputData[3]);
        bundle.putInt(EXTRA_MESSAGE4, pageOffset);

        bundle.putString(EXTRA_MESSAGE5, inputData[4]);

        userProfileImageThumbnailsFragment.setArguments(bundle);

        return userProfileImageThumbnailsFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every count keeps its default of zero, so no cells are built.
        if (getArguments() != null) {
            userProfileName = getArguments().getString(EXTRA_MESSAGE);
            numberOfRows = getArguments().getInt(EXTRA_MESSAGE2);
            numberOfColumns = getArguments().getInt(EXTRA_MESSAGE3);
            pageOffset = getArguments().getInt(EXTRA_MESSAGE4);
            thumbnailType = getArguments().getString(EXTRA_MESSAGE5);
        }
        // Keeps this instance and its fields across configuration changes instead of recreating it
        // from the arguments.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Type curatedContentDetailListType = new TypeToken<List<CuratedContentDetailsReponseModel>>() {}.getType();

        // The Date adapter is registered so any Date fields in the cached models are parsed by
        // GsonUTCDateAdapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

        List<CuratedContentDetailsReponseModel> curatedContentDetailReponseModelList;

        // Read the cached user content list; fall back to an empty list on any failure.
        try {
            FileInputStream fis = getActivity().openFileInput(getActivity().getString(R.string.userContentCacheFilename));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line breaks, which the JSON text does not need.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            String data = sb.toString();

            // Closing the reader also closes the wrapped FileInputStream.
            isr.close();

            curatedContentDetailReponseModelList =
                    gson.fromJson(data, curatedContentDetailListType);

            // Gson reads an empty file as null: no entries either.
            if (curatedContentDetailReponseModelList == null) {
                curatedContentDetailReponseModelList = new ArrayList<>();
            }
        } catch (Exception exception) {
            curatedContentDetailReponseModelList = new ArrayList<>();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_profile_image_thumbnails, container, false);

        LinearLayout userThumbnailsLinearLayout = (LinearLayout) view.findViewById(R.id.userthumbnailslinearlayout);

        // Advances only for filled cells and stays equal to offset while inside the list. Once it
        // passes the end, every later cell is painted black.
        int listItemPosition = pageOffset;

        for(int mRow=0;mRow<numberOfRows;mRow++)
        {
            // Rows and cells are inflated without attaching, so each one must be added explicitly,
            // as at 150 and 183.
            final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.imagethumbnaillinearlayout, userThumbnailsLinearLayout, false);

            for (int mColumn = 0; mColumn<numberOfColumns; mColumn++) {

                // List index for this cell, captured for the click listener. Example: mRow 1,
                // numberOfColumns 3, mColumn 2, pageOffset 6 gives 1*3+2+6 = 11.
                final int offset = (mRow * numberOfColumns) + mColumn + pageOffset;

                LinearLayout singleImageThumb = (LinearLayout) inflater.inflate(R.layout.imagethumbnaillinearlayoutwithloadingturtle, userThumbnailsLinearLayout, false);

                linearLayout.addView(singleImageThumb);


                // For example, with 8 entries, pageOffset 6 and a 2 by 3 grid, cells 6 and 7 are
                // filled and the remaining four are black.
                if (listItemPosition < curatedContentDetailReponseModelList.size()) {
                    final ImageView imageView = (ImageView) inflater.inflate(R.layout.imagethumbnailimageview, userThumbnailsLinearLayout, false);

                    // An empty ThumbnailURL leaves the ImageView blank with no click listener, yet
                    // the cell still counts as filled.
                    if(!curatedContentDetailReponseModelList.get(offset).ThumbnailURL.equals("")) {
                        final List<CuratedContentDetailsReponseModel> objectList = curatedContentDetailReponseModelList;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps do nothing until Picasso has put an image into the view.
                                if (imageView.getDrawable() != null) {
                                    Intent intent = new Intent(UserProfileImageThumbnailsFragment.this.getActivity(), ContentDetailsActivity.class);

                                    intent.putExtra(EXTRA_MESSAGE, objectList.get(offset).ThumbnailURL);
                                    intent.putExtra(EXTRA_MESSAGE2, userProfileName);
                                    // From this screen the sort order is always the recent option,
                                    // and the fourth extra is always false.
                                    intent.putExtra(EXTRA_MESSAGE3, getString(R.string.sortby_recent));
                                    intent.putExtra(EXTRA_MESSAGE4, false);
                                    intent.putExtra(EXTRA_MESSAGE5, thumbnailType);

                                    startActivity(intent);
                                }
                            }
                        });

                        // fit() waits until the ImageView has been measured and then scales the
                        // image to its size.
                        Picasso.get().load(curatedContentDetailReponseModelList.get(offset).ThumbnailURL).fit().into(imageView);
                    }
                    singleImageThumb.addView(imageView);
                    listItemPosition++;
                } else {
                    singleImageThumb.setBackgroundColor(getResources().getColor(R.color.black));
                }
            }
            userThumbnailsLinearLayout.addView(linearLayout);
        }

        return view;
    }
}
