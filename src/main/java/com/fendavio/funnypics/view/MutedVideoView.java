package com.fendavio.funnypics.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.widget.VideoView;

/**
 * A VideoView for silent autoplaying clips: it never requests the audio focus, so the user's
 * music keeps playing. Sound is switched on and off through the MediaPlayer's volume.
 */
public class MutedVideoView extends VideoView {

    public MutedVideoView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
    }
}
