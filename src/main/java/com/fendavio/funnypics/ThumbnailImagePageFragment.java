/*
 * Builds one page of the thumbnail grid from the arguments that newInstance stores. onCreate
 * copies them into fields. onCreateView then reads and parses the cached content list and inflates
 * one horizontal layout per grid row, with one cell per column. Each cell maps to list index row ×
 * columns + column + startIndex. Filled cells load their thumbnail with Picasso and open
 * ContentDetailsActivity at that index. The list is read from the file again each time the view is
 * created.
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
 * Shows one page of the main grid: rows × columns thumbnails of the cached content list, from
 * startIndex on. Cells past the end of the list are painted black.
 */
public class ThumbnailImagePageFragment extends Fragment {

    /**
     * Argument keys, in order: rows, columns, start index, category and sort order. EXTRA_MESSAGE2
     * and EXTRA_MESSAGE3 are also reused as intent extra keys for category and sort order.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";

    /**
     * Zero until onCreate reads the arguments. With no arguments there are no rows, and the page
     * is empty.
     */
    private int numberOfRows = 0;
    private int numberOfColumns = 0;
    private int startIndex = 0;
    private String category;
    private String sortOrder;

    /**
     * The values go into the arguments Bundle, which the fragment keeps when the system recreates
     * it, and onCreate reads them back from there.
     */
    public static ThumbnailImagePageFragment newInstance(int rows, int columns, int startIndex, String category, String sortOrder) {
        ThumbnailImagePageFragment fragment = new ThumbnailImagePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_MESSAGE, rows);
        bundle.putInt(EXTRA_MESSAGE2, columns);
        bundle.putInt(EXTRA_MESSAGE3, startIndex);
        bundle.putString(EXTRA_MESSAGE4, category);
        bundle.putString(EXTRA_MESSAGE5, sortOrder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            numberOfRows = getArguments().getInt(EXTRA_MESSAGE);
            numberOfColumns = getArguments().getInt(EXTRA_MESSAGE2);
            startIndex = getArguments().getInt(EXTRA_MESSAGE3);
            category = getArguments().getString(EXTRA_MESSAGE4);
            sortOrder = getArguments().getString(EXTRA_MESSAGE5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TypeToken keeps the generic element type, so Gson builds
        // CuratedContentDetailsReponseModel objects rather than maps.
        Type curatedContentDetailListType = new TypeToken<List<CuratedContentDetailsReponseModel>>() {}.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

        List<CuratedContentDetailsReponseModel> curatedContentDetailReponseModelList;

        // Read the cached feed MainActivity wrote; a missing or empty file gives an empty page.
        try {
            FileInputStream fis = getActivity().openFileInput(getString(R.string.contentDetailsCacheFilename));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which the JSON does not need.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            curatedContentDetailReponseModelList = gson.fromJson(sb.toString(), curatedContentDetailListType);
        } catch (Exception exception) {
            curatedContentDetailReponseModelList = null;
        }
        // Gson returns null for empty input, so this check is needed as well as the catch. With an
        // empty list every cell is painted black.
        if (curatedContentDetailReponseModelList == null) {
            curatedContentDetailReponseModelList = new ArrayList<>();
        }

        View view = inflater.inflate(R.layout.fragment_user_profile_image_thumbnails, container, false);
        LinearLayout thumbnailsLinearLayout = (LinearLayout) view.findViewById(R.id.userthumbnailslinearlayout);

        for (int mRow = 0; mRow < numberOfRows; mRow++) {
            // Inflated without attaching, so the row can be filled with cells before it is added
            // at the end of the column loop.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.imagethumbnaillinearlayout, thumbnailsLinearLayout, false);

            for (int mColumn = 0; mColumn < numberOfColumns; mColumn++) {
                // Worked example: with 2 columns and startIndex 6, the cell at row 1, column 1
                // maps to 1×2+1+6 = 9. The value is final because the click listener captures it.
                final int offset = (mRow * numberOfColumns) + mColumn + startIndex;

                // Every cell gets a container, even past the end of the list, so the last page
                // keeps the full grid shape.
                LinearLayout singleImageThumb = (LinearLayout) inflater.inflate(R.layout.imagethumbnaillinearlayoutwithloadingturtle, thumbnailsLinearLayout, false);
                linearLayout.addView(singleImageThumb);

                // Indexes at or past the list size get a black cell instead of an image.
                if (offset < curatedContentDetailReponseModelList.size()) {
                    ImageView imageView = (ImageView) inflater.inflate(R.layout.imagethumbnailimageview, thumbnailsLinearLayout, false);
                    String thumbnailUrl = curatedContentDetailReponseModelList.get(offset).ThumbnailURL;

                    // With an empty URL the ImageView is still added, to keep the cell, but it
                    // gets no image and no click listener.
                    if (!thumbnailUrl.equals("")) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Started from the activity, so MainActivity sees the request code
                                // and the "lastPageNumber" result.
                                Intent intent = new Intent(getActivity(), ContentDetailsActivity.class)
                                        .putExtra("cacheFilename", getString(R.string.contentDetailsCacheFilename))
                                        .putExtra("index", offset)
                                        .putExtra(EXTRA_MESSAGE2, category)
                                        .putExtra(EXTRA_MESSAGE3, sortOrder);
                                getActivity().startActivityForResult(intent, MainActivity.CONTENT_DETAILS_REQUEST);
                            }
                        });
                        // fit() waits until the ImageView is laid out and then scales the image to
                        // its size.
                        Picasso.get().load(thumbnailUrl).fit().into(imageView);
                    }
                    singleImageThumb.addView(imageView);
                } else {
                    singleImageThumb.setBackgroundColor(getResources().getColor(R.color.black));
                }
            }
            // Each row is added only after all its cells, so rows stack top to bottom in loop
            // order.
            thumbnailsLinearLayout.addView(linearLayout);
        }

        return view;
    }
}
