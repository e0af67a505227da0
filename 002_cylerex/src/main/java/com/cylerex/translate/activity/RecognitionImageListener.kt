/*
 * Makes the overlay visible once Glide has loaded the translated image into it, after
 * enterTranslateState had hidden it.
 */
package com.cylerex.translate.activity

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class RecognitionImageListener(private val imageView: ImageView) : RequestListener<Drawable> {
    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        imageView.visibility = View.VISIBLE
        // Both methods return false, so Glide itself sets the drawable or handles the failure; on
        // failure the overlay keeps its current visibility.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }
}
