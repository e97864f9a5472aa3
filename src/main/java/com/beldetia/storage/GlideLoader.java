/*
 * Static helpers that load an image URL into an ImageView through Glide with a cross-fade. One
 * crops the image to fill the view and is tied to a Context. The other fits the image inside the
 * view, is tied to a Fragment's lifecycle and reports the outcome to a RequestListener.
 */
package com.beldetia.storage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

public class GlideLoader {
    public static void loadImageCenterCrop(Context context, ImageView imageView, String url) {
        Glide.with(context)
                .load(url)
                .crossFade()
                .centerCrop()
                .into(imageView);
    }

    public static void loadImageFitCenter(Fragment fragment, ImageView imageView, String url, RequestListener listener) {
        Glide.with(fragment)
                .load(url)
                .crossFade()
                .fitCenter()
                .listener(listener)
                .into(imageView);
    }
}
