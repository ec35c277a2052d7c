/*
 * Loads an image from a URL string into an ImageView through the given Picasso instance, with an
 * overload that shows a drawable placeholder until the image arrives.
 */
package com.branetro.helper;

import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.squareup.picasso.Picasso;

public class ImageLoader {
    private final Picasso picasso;

    public ImageLoader(final Picasso picasso) {
        this.picasso = picasso;
    }

    public void load(final String imageUrl, final ImageView targetImageView) {
        // The string is first turned into a Uri with Uri.parse, then Picasso loads it into the
        // view.
        picasso.load(Uri.parse(imageUrl)).into(targetImageView);
    }

    public void load(final String imageUrl, @DrawableRes final int placeHolderImageResId, final ImageView targetImageView) {
        picasso.load(Uri.parse(imageUrl)).placeholder(placeHolderImageResId).into(targetImageView);
    }
}
