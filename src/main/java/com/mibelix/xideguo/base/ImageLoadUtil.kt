/*
 * Loads an image URL or resource id into an ImageView with Glide, showing glide_empty while
 * loading. It can also request a circle crop and a GlideCircleWithBorder transform.
 */
package com.mibelix.xideguo.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.mibelix.xideguo.R
import com.mibelix.xideguo.util.GlideCircleWithBorder

class ImageLoadUtil {
    companion object {

        fun display(context: Context, url: String, imageView: ImageView?, circle: Boolean = false, width: Int = 0, color:Int=-1) {
            // A null target is rejected with IllegalArgumentException rather than skipped.
            if (imageView == null) {
                throw IllegalArgumentException("argument error")
            }
            val mGlide = Glide.with(context)
            var requestBuilder: RequestBuilder<Drawable>
            // An empty URL falls back to the launcher icon instead of failing the load.
            if (url.isEmpty()) {
                requestBuilder = mGlide.load(R.drawable.ic_launcher)
            } else {
                requestBuilder = mGlide.load(url)
            }
            val options = RequestOptions().placeholder(R.drawable.glide_empty)
            if(circle){
                options.circleCrop()
            }
            // A width of 0, the default, adds no border transform; color is only passed through to
            // GlideCircleWithBorder.
            if(width!=0){
                options.transform(GlideCircleWithBorder(width, color))
            }
            requestBuilder.apply(options).into(imageView)
        }

        /**
         * Same as the URL version, but for a resource id and without the empty-value fallback.
         */
        fun display(context: Context, url: Int, imageView: ImageView?, circle: Boolean = false, width: Int = 0, color:Int=-1) {
            if (imageView == null) {
                throw IllegalArgumentException("argument error")
            }

            val options = RequestOptions().placeholder(R.drawable.glide_empty)
            if(circle){
                options.circleCrop()
            }
            if(width!=0){
                options.transform(GlideCircleWithBorder(width, color))
            }
            Glide.with(context).load(url).apply(options).into(imageView)
        }
    }
}
