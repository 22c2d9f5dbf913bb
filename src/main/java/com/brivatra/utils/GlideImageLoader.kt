/*
 * Implements Matisse's ImageEngine with Glide, so the picker's thumbnails and previews are loaded
 * by Glide. Thumbnails are decoded as bitmaps, sized to a square of resize pixels, centre-cropped
 * and shown with the given placeholder. The GIF thumbnail path does the same, so it shows a still
 * frame rather than animating. Full images are fitted inside resizeX by resizeY at high priority,
 * and loadGifImage decodes its source as an animated GIF.
 */
package com.brivatra.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.zhihu.matisse.engine.ImageEngine

class GlideImageLoader : ImageEngine {

    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView,
                               uri: Uri) {
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .apply(RequestOptions()
                .override(resize, resize)
                .placeholder(placeholder)
                .centerCrop())
            .into(imageView)
    }

    override fun loadGifThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView,
                               uri: Uri) {
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .apply(RequestOptions()
                .override(resize, resize)
                .placeholder(placeholder)
                .centerCrop())
            .into(imageView)
    }

    /**
     * Unlike loadGifImage, this lets Glide choose the decoder, so an animated source can still
     * animate.
     */
    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        Glide.with(context)
                .load(uri)
                .apply(RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView)
    }

    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
            Glide.with(context)
                    .asGif()
            .load(uri)
            .apply(RequestOptions()
                    .override(resizeX, resizeY)
                    .priority(Priority.HIGH)
                    .fitCenter())
            .into(imageView)
    }
}
