/*
 * Loads a URL into an ImageView with Glide in four variants that differ by placeholder and
 * transform. Every request is bound to the application context, so it is not tied to an activity's
 * lifecycle and keeps running after that activity stops.
 */
package com.brivatra.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivatra.R

object ImageLoader {

    fun loadImage(context: Context, url: String, img: ImageView) {
        if (context.applicationContext != null) {
            Glide.with(context.applicationContext).load(url).apply(RequestOptions().centerCrop().placeholder(R.mipmap.image_sp_loading)).into(img)
        }
    }

    fun loadImageWithPlaceholder(context: Context, url: String, img: ImageView, defaultImage: Int) {
        if (context.applicationContext != null) {
            Glide.with(context.applicationContext).load(url).apply(RequestOptions().placeholder(defaultImage)).into(img)
        }
    }

    fun loadCroppedImage(context: Context, url: String, img: ImageView, defaultImage: Int) {
        if (context.applicationContext != null) {
            // The circle-crop options merged in afterwards replace the centre crop's
            // transformation, so the image is shown as a circle.
            Glide.with(context.applicationContext).load(url).apply(RequestOptions().centerCrop().placeholder(defaultImage).apply(RequestOptions.circleCropTransform())).into(img)
        }
    }

    fun loadCroppedImageWithPlaceholder(context: Context, url: String, img: ImageView) {
        if (context.applicationContext != null) {
            Glide.with(context.applicationContext).load(url).apply(RequestOptions().centerCrop().placeholder(R.mipmap.image_sp_loading).apply(RequestOptions.circleCropTransform())).into(img)
        }
    }
}
