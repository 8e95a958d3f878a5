/*
 * Shows a URL's image in an ImageView as a circle through Universal Image Loader, caching it in
 * memory and on disk and passing the loading callbacks to the given listener.
 */
package com.fendavio.funnypics.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageUtil {

    // Needs the ImageLoader that MainActivity initialises
    public static void displayRoundImage(ImageView view, String url, ImageLoadingListener listener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        // The call returns at once; the image and the listener callbacks arrive later.
        ImageLoader.getInstance().displayImage(url, view, options, listener);
    }
}
