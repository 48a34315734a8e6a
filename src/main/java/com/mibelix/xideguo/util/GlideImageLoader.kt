/*
 * Lets the banner library load each slide image with Glide, passing the path unchanged as the
 * source.
 */
package com.mibelix.xideguo.util

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        Glide.with(context).load(path).into(imageView)
    }
}
