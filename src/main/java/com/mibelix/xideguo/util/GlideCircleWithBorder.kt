/*
 * Glide transformation that crops the centered square, paints it as a circle through a shader and
 * strokes a ring inside the edge. Border width and color feed the disk cache key, equals and
 * hashCode, so each combination is cached apart.
 */
package com.mibelix.xideguo.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Crops the image to a circle and draws a border of width dp in color around it.
 */
class GlideCircleWithBorder(width: Int, private val color: Int) : BitmapTransformation() {

    /**
     * dp to pixels once, with the system density; for example, width 2 at density 3 gives 6 px.
     */
    private val borderWidth = Resources.getSystem().displayMetrics.density * width

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The output is a square of the shorter side; outWidth and outHeight are not used.
        val size = minOf(toTransform.width, toTransform.height)
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val radius = size / 2f
        val shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(android.graphics.Matrix().apply {
            // Centers the source on the square; for example, a 300x200 image shifts 50 px left and
            // 0 up.
            setTranslate(-(toTransform.width - size) / 2f, -(toTransform.height - size) / 2f)
        })
        canvas.drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
            this.color = this@GlideCircleWithBorder.color
        }
        // A stroke is centered on its path, so the radius shrinks by half the width to keep the
        // ring inside the bitmap.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2, border)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("GlideCircleWithBorder$borderWidth,$color".toByteArray())
    }

    override fun equals(other: Any?) =
            other is GlideCircleWithBorder && other.borderWidth == borderWidth && other.color == color

    override fun hashCode() = "GlideCircleWithBorder$borderWidth,$color".hashCode()
}
