/*
 * Shows one piece of curated content in a retained fragment, either a zoomable still image
 * (ContentType 0) or a looping video (ContentType 1 or 2). newInstance packs four strings into the
 * arguments. onCreate parses the first string as JSON into contentObject and, for the video types,
 * builds the video view and its playback address. onCreateView then builds the layout for that
 * type, and a tap toggles the comments panel and the toolbar. setUserVisibleHint records
 * visibility in isFragmentVisible, which the prepared listeners and onPause read, and the options
 * menu opens a high-resolution view or switches a ContentType 2 video between normal and reverse
 * playback.
 */
package com.fendavio.funnypics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CuratedContentDetailsReponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.Utils;
import com.fendavio.funnypics.view.MutedVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContentDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContentDetailsFragment extends Fragment {
    // argument and extra keys
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";
    public static final String EXTRA_MESSAGE4 = "EXTRA_MESSAGE4";
    public static final String EXTRA_MESSAGE5 = "EXTRA_MESSAGE5";
    public static final String EXTRA_MESSAGE6 = "EXTRA_MESSAGE6";
    public static final String COOKIES_HEADER = "Set-Cookie";


    private String mParam1;
    private String mParam2;

    private static final String TAG = "com.fendavio.funnypics.ContentDetailsFragment";

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    /**
     * Raw JSON of the content item, taken from the arguments in onCreate and parsed there into
     * contentObject; onSaveInstanceState and onActivityCreated also carry it in saved state.
     */
    private String contentDetails = "";
    private String thumbnailUrl = "";
    private String lastRequestedJson = "";
    private String lastRequestApiUrl = "";
    private TouchImageView imageFrame;
    private RelativeLayout imageLayout;
    /**
     * Parsed content model that picks the layout branch, the URLs and the menu items. It is set
     * only in onCreate, and the view and menu code reads it without a null check, so the arguments
     * must be present.
     */
    private CuratedContentDetailsReponseModel contentObject;
    private boolean mediaControllerDisplayedOnce = false;
    private MutedVideoView mutedVideoView;
    /**
     * The player last handed over by a video view's info callback when rendering starts. The mute
     * buttons, onPause and onDestroy use it and check it for null first.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private int audioSessionId;
    /**
     * URL the video view plays. It is set in onCreate and changed by the reverse menu item, which
     * lets a later play-button tap pick up the new address.
     */
    private String videoPlaybackAddress;
    private ImageButton mutedImageButton;
    private SharedPreferences accountCredentialsPreferences;
    /**
     * True means the sound is off. It starts as true only for ContentType 1, and the info listener
     * applies it to the player once rendering starts, so a tap made before the player exists still
     * takes effect.
     */
    private boolean isVideoMuted;
    private MenuItem reverseViewMenuItem;
    /**
     * Tracks whether the ContentType 2 clip is playing its reverse file; both menu actions read it
     * to choose the URL.
     */
    private boolean isReverseView;

    /**
     * Needs at least four values, else params[3] throws; only the first four are stored, each
     * under its own key, and later params are ignored.
     */
    public static ContentDetailsFragment newInstance(String... params) {
        ContentDetailsFragment fragment = new ContentDetailsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, params[0]);
        args.putString(EXTRA_MESSAGE2, params[1]);
        args.putString(EXTRA_MESSAGE3, params[2]);
        args.putString(EXTRA_MESSAGE4, params[3]);
        fragment.setArguments(args);
        return fragment;
    }

    public ContentDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set options menu
        setHasOptionsMenu(true);

        //check application preferences
        accountCredentialsPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        // Missing keys fall back to "", so a partial bundle still yields non-null strings.
        if (getArguments() != null) {
            contentDetails = getArguments().getString(EXTRA_MESSAGE, "");
            lastRequestedJson = getArguments().getString(EXTRA_MESSAGE2, "");
            thumbnailUrl = getArguments().getString(EXTRA_MESSAGE3, "");
            lastRequestApiUrl = getArguments().getString(EXTRA_MESSAGE4, "");

            GsonBuilder gsonBuilder = new GsonBuilder();
            GsonUTCDateAdapter gsonDateAdapter = new GsonUTCDateAdapter();
            Gson gson;
            gsonBuilder.registerTypeAdapter(Date.class, gsonDateAdapter);
            gson = gsonBuilder.create();

            // Dates in the JSON go through the UTC adapter registered just above; every other
            // field maps by name onto the model.
            contentObject = gson.fromJson(contentDetails, CuratedContentDetailsReponseModel.class);

            // ContentType 1 plays ImageURL as is. ContentType 2 plays the same URL with ".gif"
            // replaced by ".mp4". ContentType 0 is handled as a still image in onCreateView. The
            // video view is built here so that it exists before setUserVisibleHint, onPause and
            // the menu touch it. It is built on the application context, because the retained
            // view outlives the activity it was first shown in.
            if (contentObject.ContentType == 1) {
                // New ContentType 1 videos start muted; the mute button and the info listener both
                // flip or apply this flag.
                isVideoMuted = true;

                mutedVideoView = new MutedVideoView(getContext().getApplicationContext());
                mutedVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                mutedVideoView.setBackgroundResource(R.drawable.loading_turtle);
                mutedVideoView.requestFocus();

                // ContentType 1 streams ImageURL unchanged.
                videoPlaybackAddress = contentObject.ImageURL;
            } else if (contentObject.ContentType == 2) {
                int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentObject.OriginalImageWidth, getResources().getDisplayMetrics());
                int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentObject.OriginalImageHeight, getResources().getDisplayMetrics());

                mutedVideoView = new MutedVideoView(getContext().getApplicationContext());
                mutedVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                mutedVideoView.setBackgroundResource(R.drawable.loading_turtle);
                mutedVideoView.requestFocus();

                // String.replace swaps every ".gif" in the URL, so ".../clip.gif" becomes
                // ".../clip.mp4".
                videoPlaybackAddress = contentObject.ImageURL.replace(".gif", ".mp4");
            }
        }

        // The instance, with contentObject and the video view, survives configuration changes;
        // onCreate does not run again but onCreateView does, which is why the video view gets
        // reparented there.
        setRetainInstance(true);
    }

    /**
     * Written only by setUserVisibleHint; the prepared listeners pause a video that becomes ready
     * while this is false, and onPause tears playback down only when it is false.
     */
    private boolean isFragmentVisible = false;
    /**
     * Set in the first ContentType 0 block and read in the second one. It sends images larger than
     * the device's texture limit through a server-sized fetch instead of a direct Picasso load.
     */
    private boolean isLargeImage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contentdetailpager, container, false);

        //setup UI elements
        imageLayout = (RelativeLayout) rootView.findViewById(R.id.contentLayout);

        //setup image
        if (contentObject.ContentType == 0) {
            // The image view is recreated on every onCreateView, unlike the retained video view.
            imageFrame = new TouchImageView(getActivity());

            // Pinch zoom stops at four times the fitted size.
            imageFrame.setMaxZoom(4f);

            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

            // The texture cap follows the GL ES version the device reports. reqGlEsVersion holds
            // the major version in its upper 16 bits, so 0x30001 is 3.1 and gets 8192, 0x20000 is
            // 2.0 and gets 4096, and anything older keeps 2048.
            int maxTextureSize = 2048;

            if (configurationInfo.reqGlEsVersion >= 0x30001) {
                maxTextureSize = 8192;
            } else if (configurationInfo.reqGlEsVersion >= 0x20000){
                maxTextureSize = 4096;
            }

            // A single side over the cap is enough. For example, a 5000 x 3000 image on a GL ES
            // 2.0 device exceeds 4096 and is deferred to the sized fetch further down.
            if (contentObject.OriginalImageHeight > maxTextureSize|| contentObject.OriginalImageWidth > maxTextureSize) {
                isLargeImage = true;
            } else {
                try {
                    // The URL's http scheme for the media bucket host is rewritten to https.
                    // RGB_565 decodes two bytes per pixel instead of four, halving bitmap memory,
                    // and the black background appears only once the bitmap has loaded.
                    Picasso.get()
                            .load(contentObject.ImageURL.replaceFirst("http://media-bucket.example", "https://media-bucket.example"))
                            .config(Bitmap.Config.RGB_565)
                            .into(imageFrame, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imageLayout.setBackgroundColor(Color.BLACK);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                } catch (Exception ex) {
                    // Exceptions thrown while the request is being built end up here, and the view
                    // shows the error drawable on black. Load failures after that reach onError,
                    // which leaves the view unchanged.
                    imageLayout.setBackgroundColor(Color.BLACK);

                    Drawable placeHolder = ContextCompat.getDrawable(getActivity(), R.drawable.loading_error);

                    imageFrame.setImageDrawable(placeHolder);
                }
            }
        }

        //setup touch listeners
        final ScrollView topContentCommentsScrollView = (ScrollView)getActivity().findViewById(R.id.topContentCommentsScrollView);
        // The comments panel and the toolbar belong to the host activity, not to this fragment's
        // layout, so they are looked up through getActivity().
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_content_details);

        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.contentFrameLayout);
        // One duration, from an integer resource, is shared by every slide animation below so the
        // panel and the toolbar move together.
        final int slideDurationMilliseconds = getResources().getInteger(R.integer.contentDetailsSlideEffectDurationMilliseconds);

        if (contentObject.ContentType == 0) {
            if (isLargeImage) {
                //get large image
                ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

                int maxTextureSize = 2048;

                if (configurationInfo.reqGlEsVersion >= 0x30001) {
                    maxTextureSize = 8192;
                } else if (configurationInfo.reqGlEsVersion >= 0x20000){
                    maxTextureSize = 4096;
                }

                // The cap is copied into a final local so the anonymous task can read it from its
                // background thread.
                final int maxTextureSize2 = maxTextureSize;

                // Asks the server for a version of the image that fits inside maxTextureSize2 on
                // both sides, then loads the URL it returns into imageFrame on the UI thread.
                AsyncTask<String, String, String> imageDimensionAsyncTask = new AsyncTask<String, String, String>() {
                    private boolean isRedirected = false;
                    private int httpResultCode;

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before doInBackground and clears the flag for this
                        // execution.
                        isRedirected = false;
                    }

                    @Override
                    protected String doInBackground(String... uri) {
                        URL imageUrl;
                        HttpURLConnection urlConnection;
                        BufferedReader bufferedReader;

                        StringBuilder responseStringBuilder = new StringBuilder();

                        try {
                            // The request URL comes from a format string resource filled with the
                            // image id, the external app id, and the cap twice, once for width and
                            // once for height.
                            imageUrl = new URL(getString(R.string.get_content_image_dimension_link, contentObject.ImageID, getString(R.string.externalappid),
                                    maxTextureSize2, maxTextureSize2));

                            urlConnection = (HttpURLConnection) imageUrl.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setInstanceFollowRedirects(true);

                            // Opening the input stream performs the request and follows any
                            // redirect, so getURL below reports the final address.
                            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                            // A final URL that differs from the formatted request URL counts as a
                            // redirect, and onPostExecute then skips loading the body.
                            if (!urlConnection.getURL().toString().equals(getString(R.string.get_content_image_dimension_link, contentObject.ImageID, getString(R.string.externalappid),
                                    maxTextureSize2, maxTextureSize2))) {
                                isRedirected = true;
                            }

                            String stringLine;

                            while ((stringLine = bufferedReader.readLine()) != null) {
                                responseStringBuilder.append(stringLine);
                            }

                            httpResultCode = urlConnection.getResponseCode();

                            bufferedReader.close();
                            urlConnection.disconnect();
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Lines are joined without separators. If anything throws, whatever was
                        // read so far is returned, often "", which sends onPostExecute to the
                        // black-background fallback.
                        return responseStringBuilder.toString();
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        if (!response.equals("") && !isRedirected) {
                            Picasso.get()
                                    .load(response.replace("\"", ""))
                                    .config(Bitmap.Config.RGB_565)
                                    .into(imageFrame, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            imageLayout.setBackgroundColor(Color.BLACK);
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });
                        } else {
                            //fall back to a black background
                            imageLayout.setBackgroundColor(Color.BLACK);
                        }
                    }
                };

                imageDimensionAsyncTask.execute();
            }

            // Tapping the image hides the comments panel and the toolbar when the panel is
            // visible, and shows both otherwise; the layout listener further down repeats the same
            // toggle.
            imageFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (topContentCommentsScrollView.getVisibility()== View.VISIBLE) {
                        // The panel slides down by its own height dimension and becomes INVISIBLE
                        // only when the animation ends, so it stays drawn while it moves and keeps
                        // its layout space.
                        topContentCommentsScrollView.animate().translationY(getResources().getDimension(R.dimen.top_comments_scrollview_height))
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(slideDurationMilliseconds)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        topContentCommentsScrollView.setVisibility(View.INVISIBLE);
                                    }
                                });

                        // The toolbar slides up by its current height, -56 for a 56-pixel bar, and
                        // is hidden when the slide ends.
                        toolbar.animate().translationY(toolbar.getHeight() * -1)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(slideDurationMilliseconds)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        toolbar.setVisibility(View.INVISIBLE);
                                    }
                                });
                    } else {
                        // Visibility comes back first so the slide back to translation 0 can be
                        // seen.
                        topContentCommentsScrollView.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);

                        topContentCommentsScrollView.animate().translationY(0)
                                .setInterpolator(new LinearInterpolator()).setDuration(slideDurationMilliseconds);
                        toolbar.animate().translationY(0)
                                .setInterpolator(new LinearInterpolator()).setDuration(slideDurationMilliseconds);
                    }
                }
            });

            RelativeLayout.LayoutParams imageFrameLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            // The image fills the content layout; this happens in both branches, whether the
            // bitmap loads at once or after the sized fetch.
            imageLayout.addView(imageFrame, imageFrameLayoutParams);
        } else if (contentObject.ContentType == 1) {
            //instantiate mp4 video view
            RelativeLayout.LayoutParams mutedImageButtonLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The mute button sits in the top-right corner over the video.
            mutedImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mutedImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The retained video view may still sit in the layout of a view built before a
            // configuration change; it moves to this one.
            if (mutedVideoView.getParent() != null) {
                ((ViewGroup) mutedVideoView.getParent()).removeView(mutedVideoView);
            }
            // The video view is added before the autoplay choice; the thumbnail branch hides it
            // again with GONE.
            imageLayout.addView(mutedVideoView);

            //autoplay first, else display thumbnail
            if (accountCredentialsPreferences.getString(getActivity().getString(R.string.PREF_KEY_AUTOPLAY_CONTENT), "true").equals("true")) {
                // Autoplay is on unless the stored preference is some string other than "true",
                // and a missing key counts as "true".
                mutedVideoView.setVideoURI(Uri.parse(videoPlaybackAddress));

                // A fresh mute button is created on each view build and replaces the field's
                // previous reference; it stays iconless until the info listener or a tap sets one.
                mutedImageButton = new ImageButton(getActivity());
                mutedImageButton.setBackgroundResource(0);

                imageLayout.addView(mutedImageButton, mutedImageButtonLayoutParams);

                // Flips isVideoMuted. The volume changes at once only when a player has been
                // captured and is playing; otherwise the flag waits for the info listener. The
                // icon shows the opposite action, sound_off while sound is on and sound_on while
                // muted, in the 36 size on tablets and 24 otherwise.
                mutedImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (isVideoMuted) {
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.setVolume(1.0f, 1.0f);
                                }

                                if (Utils.isTablet(getActivity())) {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_36));
                                } else {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_24));
                                }

                                isVideoMuted = false;
                            } else {
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.setVolume(0.0f, 0.0f);
                                }

                                if (Utils.isTablet(getActivity())) {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_36));
                                } else {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_24));
                                }

                                isVideoMuted = true;
                            }
                        } catch (Exception ex) {

                        }
                    }
                });

                // When the stream is ready, the loading background is removed and playback starts.
                // If the page is not the visible one, it is paused right after starting, and
                // setUserVisibleHint resumes it later.
                mutedVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        mutedVideoView.setBackgroundResource(0);
                        mutedVideoView.requestFocus();
                        mutedVideoView.start();
                        if (!isFragmentVisible) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mutedVideoView.pause();
                        }
                    }
                });

                // Only the first-frame event is handled. It drops the loading background, applies
                // the mute flag and matching icon to this player, and stores the player for the
                // mute button and for teardown; every other info code returns false so default
                // handling runs.
                mutedVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            mutedVideoView.setBackgroundResource(0);

                            if (isVideoMuted) {
                                if (mp != null) {
                                    mp.setVolume(0.0f, 0.0f);
                                }

                                if (Utils.isTablet(getActivity())) {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_36));
                                } else {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_24));
                                }
                            } else {
                                if (mp != null) {
                                    mp.setVolume(1.0f, 1.0f);
                                }

                                if (Utils.isTablet(getActivity())) {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_36));
                                } else {
                                    mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_24));
                                }
                            }

                            if (mp != null) {
                                mediaPlayer = mp;
                            }

                            return true;
                        }

                        return false;
                    }
                });

                // Restarting on completion makes the clip loop, and the black background covers
                // the layout behind it.
                mutedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageLayout.setBackgroundColor(Color.BLACK);
                        mutedVideoView.start();
                    }
                });
            } else {
                //display thumbnail with a play button
                ImageButton playImageButton = new ImageButton(getActivity());
                // With autoplay off, a centred play button over a thumbnail preview replaces the
                // video until it is tapped.
                playImageButton.setBackgroundResource(R.drawable.play_72);

                RelativeLayout.LayoutParams playImageButtonLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                playImageButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                final ImageView previewImageView = new ImageView(getActivity());

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                //preview is twice the thumbnail size, capped to the screen size
                int height = (getActivity().getResources().getInteger(R.integer.thumbnailImageHeight) * 2);
                // The preview is twice the thumbnail resource size, clamped to the screen. For
                // example, a width resource of 200 gives 400, which becomes 360 on a
                // 360-pixel-wide screen.
                int width = (getActivity().getResources().getInteger(R.integer.thumbnailImageWidth) * 2);

                if (width >= metrics.widthPixels) {
                    width = metrics.widthPixels;
                }

                if (height >= metrics.heightPixels) {
                    height = metrics.heightPixels;
                }

                RelativeLayout.LayoutParams previewImageFrameLayoutParams =
                        new RelativeLayout.LayoutParams(width, height);

                previewImageFrameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                // fit() scales the thumbnail to the preview view's measured size.
                Picasso.get().load(contentObject.ThumbnailURL).fit().into(previewImageView);

                imageLayout.setBackgroundResource(0);
                // GONE takes the video view out of layout, so the preview and the play button are
                // centred on their own.
                mutedVideoView.setVisibility(View.GONE);
                imageLayout.addView(previewImageView, previewImageFrameLayoutParams);
                imageLayout.addView(playImageButton, playImageButtonLayoutParams);

                // Starting playback hides the preview and the play button, shows the video view,
                // and sets up the same mute button and listeners as the autoplay branch, so
                // behaviour after the tap matches autoplay.
                playImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //start video playback
                        imageLayout.setBackgroundResource(0);
                        playImageButton.setVisibility(View.GONE);
                        previewImageView.setVisibility(View.GONE);

                        // The address is read when the button is tapped, so a reverse toggle made
                        // before the tap is honoured.
                        mutedVideoView.setVideoPath(videoPlaybackAddress);
                        mutedVideoView.setVideoURI(Uri.parse(videoPlaybackAddress));

                        mutedImageButton = new ImageButton(getActivity());
                        mutedImageButton.setBackgroundResource(0);

                        mutedVideoView.setVisibility(View.VISIBLE);

                        imageLayout.addView(mutedImageButton, mutedImageButtonLayoutParams);

                        mutedImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (isVideoMuted) {
                                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                            mediaPlayer.setVolume(1.0f, 1.0f);
                                        }

                                        if (Utils.isTablet(getActivity())) {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_36));
                                        } else {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_24));
                                        }

                                        isVideoMuted = false;
                                    } else {
                                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                            mediaPlayer.setVolume(0.0f, 0.0f);
                                        }

                                        if (Utils.isTablet(getActivity())) {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_36));
                                        } else {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_24));
                                        }

                                        isVideoMuted = true;
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });

                        // Same start-then-pause-if-hidden rule as the autoplay prepared listener.
                        mutedVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                mutedVideoView.setBackgroundResource(0);
                                mutedVideoView.requestFocus();
                                mutedVideoView.start();
                                if (!isFragmentVisible) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    mutedVideoView.pause();
                                }
                            }
                        });

                        // Same first-frame handling as in the autoplay branch: mute flag, icon,
                        // and capture of the player.
                        mutedVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    mutedVideoView.setBackgroundResource(0);

                                    if (isVideoMuted) {
                                        if (mp != null) {
                                            mp.setVolume(0.0f, 0.0f);
                                        }

                                        if (Utils.isTablet(getActivity())) {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_36));
                                        } else {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_on_24));
                                        }
                                    } else {
                                        if (mp != null) {
                                            mp.setVolume(1.0f, 1.0f);
                                        }

                                        if (Utils.isTablet(getActivity())) {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_36));
                                        } else {
                                            mutedImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sound_off_24));
                                        }
                                    }

                                    if (mp != null) {
                                        mediaPlayer = mp;
                                    }

                                    return true;
                                }

                                return false;
                            }
                        });

                        // Loops the clip by restarting it on completion.
                        mutedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imageLayout.setBackgroundColor(Color.BLACK);
                                mutedVideoView.start();
                            }
                        });
                    }
                });
            }
        } else if (contentObject.ContentType == 2) {
            RelativeLayout.LayoutParams mutedImageButtonLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mutedImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mutedImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The retained video view may still sit in the layout of a view built before a
            // configuration change; it moves to this one.
            if (mutedVideoView.getParent() != null) {
                ((ViewGroup) mutedVideoView.getParent()).removeView(mutedVideoView);
            }
            imageLayout.addView(mutedVideoView);

            //autoplay first, else display thumbnail
            if (accountCredentialsPreferences.getString(getActivity().getString(R.string.PREF_KEY_AUTOPLAY_CONTENT), "true").equals("true")) {
                // ContentType 2 autoplay has no mute button and no info listener, so the player is
                // never captured and the mute flag is never applied here.
                mutedVideoView.setVideoURI(Uri.parse(videoPlaybackAddress));

                mutedVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        mutedVideoView.setBackgroundResource(0);
                        mutedVideoView.requestFocus();
                        mutedVideoView.start();
                        if (!isFragmentVisible) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mutedVideoView.pause();
                        }
                    }
                });

                // Restarts on completion so the converted clip loops.
                mutedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mutedVideoView.start();
                    }
                });
            } else {
                //display thumbnail with a play button
                ImageButton playImageButton = new ImageButton(getActivity());
                // Same thumbnail, play-button and size rules as the ContentType 1 thumbnail
                // branch.
                playImageButton.setBackgroundResource(R.drawable.play_72);

                RelativeLayout.LayoutParams playImageButtonLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                playImageButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                final ImageView previewImageView = new ImageView(getActivity());

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                //preview is twice the thumbnail size, capped to the screen size
                int height = (getActivity().getResources().getInteger(R.integer.thumbnailImageHeight) * 2);
                int width = (getActivity().getResources().getInteger(R.integer.thumbnailImageWidth) * 2);

                if (width >= metrics.widthPixels) {
                    width = metrics.widthPixels;
                }

                if (height >= metrics.heightPixels) {
                    height = metrics.heightPixels;
                }

                RelativeLayout.LayoutParams previewImageFrameLayoutParams =
                        new RelativeLayout.LayoutParams(width, height);

                previewImageFrameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                Picasso.get().load(contentObject.ThumbnailURL).fit().into(previewImageView);

                imageLayout.setBackgroundResource(0);
                mutedVideoView.setVisibility(View.GONE);
                imageLayout.addView(previewImageView, previewImageFrameLayoutParams);
                imageLayout.addView(playImageButton, playImageButtonLayoutParams);

                playImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //start video playback
                        imageLayout.setBackgroundResource(0);
                        playImageButton.setVisibility(View.GONE);
                        previewImageView.setVisibility(View.GONE);

                        // The view is made visible before its path is set, so prepare and start
                        // can follow.
                        mutedVideoView.setVisibility(View.VISIBLE);
                        mutedVideoView.setVideoPath(videoPlaybackAddress);
                        // After a tap the clip starts as soon as it is prepared, with no
                        // visibility check, and the layout turns black behind it.
                        mutedVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                mutedVideoView.requestFocus();

                                mutedVideoView.setBackgroundResource(0);
                                imageLayout.setBackgroundColor(Color.BLACK);

                                mutedVideoView.start();
                            }
                        });

                        mutedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imageLayout.setBackgroundColor(Color.BLACK);
                                mutedVideoView.start();
                            }
                        });
                    }
                });
            }
        }

        // The whole content area toggles the panel and toolbar as well, so taps on a video page,
        // or outside the image, also work.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topContentCommentsScrollView.getVisibility()== View.VISIBLE) {
                    topContentCommentsScrollView.animate().translationY(getResources().getDimension(R.dimen.top_comments_scrollview_height))
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(slideDurationMilliseconds)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    topContentCommentsScrollView.setVisibility(View.INVISIBLE);
                                }
                            });

                    toolbar.animate().translationY(toolbar.getHeight() * -1)
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(slideDurationMilliseconds)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    toolbar.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    topContentCommentsScrollView.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);

                    topContentCommentsScrollView.animate().translationY(0)
                            .setInterpolator(new LinearInterpolator()).setDuration(slideDurationMilliseconds);
                    toolbar.animate().translationY(0)
                            .setInterpolator(new LinearInterpolator()).setDuration(slideDurationMilliseconds);
                }
            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The flag is updated before the video is touched; ContentType 0 has no video view, so
        // only the flag changes there.
        super.setUserVisibleHint(isVisibleToUser);

        //pause playback when the page is hidden, resume it when shown
        if (!isVisibleToUser) {
            // Pausing a hidden page stops it playing while the next page is shown.
            isFragmentVisible = false;
            if (mutedVideoView != null) {
                mutedVideoView.requestFocus();
                mutedVideoView.pause();
            }
        } else {
            // resume() is asked of the video view when the page becomes visible again.
            isFragmentVisible = true;
            if (mutedVideoView != null) {
                mutedVideoView.requestFocus();
                mutedVideoView.resume();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the four strings are restored; contentObject comes from the arguments parsed in
        // onCreate and is not rebuilt from these.
        super.onActivityCreated(savedInstanceState);

        // restore saved state
        if (savedInstanceState != null) {
            contentDetails = savedInstanceState.getString(EXTRA_MESSAGE);
            lastRequestedJson = savedInstanceState.getString(EXTRA_MESSAGE2);
            thumbnailUrl = savedInstanceState.getString(EXTRA_MESSAGE3);
            lastRequestApiUrl = savedInstanceState.getString(EXTRA_MESSAGE4);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys as the arguments, so onActivityCreated can read them back.
        outState.putString(EXTRA_MESSAGE, contentDetails);
        outState.putString(EXTRA_MESSAGE2, lastRequestedJson);
        outState.putString(EXTRA_MESSAGE3, thumbnailUrl);
        outState.putString(EXTRA_MESSAGE4, lastRequestApiUrl);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (mutedVideoView != null) {
                // Teardown happens here only for a page that is not the visible one; a visible
                // page's playback is left to onDestroy.
                if (!isFragmentVisible) {
                    mutedVideoView.stopPlayback();
                }
            }

            // Stops the captured player if it is playing, then releases it, again only when the
            // page is hidden.
            if (mediaPlayer != null) {
                if (!isFragmentVisible) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unconditional teardown of the video view and the captured player. Any exception from
        // these calls is swallowed so that the rest of destruction continues.
        try {
            if (mutedVideoView != null) {
                mutedVideoView.stopPlayback();
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The reverse item must already be in the menu; it is shown only for ContentType 2, the
        // one type with a reverse file.
        reverseViewMenuItem = menu.findItem(R.id.action_view_reverse);

        if (contentObject.ContentType == 2) {
            reverseViewMenuItem.setVisible(true);
        } else {
            reverseViewMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the two content actions; any other id returns false so other handlers can take
        // it.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_view_hires:
                Intent intent = new Intent(getActivity(), ContentViewHighResActivity.class);

                // For ContentType 2, the high-resolution view gets the reverse GIF when reverse
                // mode is on, e.g. "clip.gif" becomes "clip.reverse.gif", and a true flag under
                // EXTRA_MESSAGE3.
                if (contentObject.ContentType == 2) {
                    if (!isReverseView) {
                        intent.putExtra(EXTRA_MESSAGE, contentObject.ImageURL);
                    } else {
                        intent.putExtra(EXTRA_MESSAGE, contentObject.ImageURL.replace(".gif", ".reverse.gif"));
                    }

                    intent.putExtra(EXTRA_MESSAGE3, true);
                } else {
                    // Other types pass ImageURL unchanged with the flag false.
                    intent.putExtra(EXTRA_MESSAGE, contentObject.ImageURL);
                    intent.putExtra(EXTRA_MESSAGE3, false);
                }

                // The original width travels as an int extra under EXTRA_MESSAGE2.
                intent.putExtra(EXTRA_MESSAGE2, contentObject.OriginalImageWidth);

                startActivity(intent);
                return true;
            case R.id.action_view_reverse:
                // Toggles reverse mode. The title switches to the action that undoes it, and the
                // address becomes "clip.reverse.mp4" or "clip.mp4" for a "clip.gif" source.
                if (!isReverseView) {
                    isReverseView = true;

                    reverseViewMenuItem.setTitle(getString(R.string.menu_content_information_view_normal));

                    videoPlaybackAddress = contentObject.ImageURL.replace(".gif", ".reverse.mp4");
                } else {
                    isReverseView = false;

                    reverseViewMenuItem.setTitle(getString(R.string.menu_content_information_view_reverse));

                    videoPlaybackAddress = contentObject.ImageURL.replace(".gif", ".mp4");
                }

                // When a video view exists, the current clip is stopped and the new address starts
                // right away; otherwise only the address changes.
                if (mutedVideoView != null) {
                    mutedVideoView.stopPlayback();

                    mutedVideoView.setVideoPath(videoPlaybackAddress);
                    mutedVideoView.start();
                }

                return true;
        }

        return false;
    }

    public byte[] longToBytes(long x) {
        // Long.SIZE is 64, so the returned array has 64 bytes. The value fills the first 8 in
        // big-endian order and the rest stay zero; for example, 1L gives bytes 0 to 6 as 0, byte 7
        // as 1, and zeros after that.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);
        buffer.putLong(x);
        return buffer.array();
    }

    public long bytesToLong(byte[] bytes) {
        // The buffer takes at most 64 bytes. flip sets the limit to the number of bytes written,
        // and getLong reads the first 8 big-endian, so fewer than 8 bytes throws
        // BufferUnderflowException and more than 64 throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);
        buffer.put(bytes);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII input.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF turns each signed byte into 0 to 255 before formatting. A byte of
            // -1 becomes "ff", a byte of 10 becomes "0a", and the 16 digest bytes give 32
            // lowercase hex characters.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // "" is returned only when the MD5 algorithm cannot be found.
        return "";
    }
}
