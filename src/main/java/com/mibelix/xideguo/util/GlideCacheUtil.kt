package com.mibelix.xideguo.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File

/**
 * Size and clearing of Glide's image cache.
 */
class GlideCacheUtil {

    private fun cacheDir(context: Context) = File(context.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)

    /**
     * The disk cache's size as readable text, e.g. "1.50MB".
     */
    fun getCacheSize(context: Context): String {
        // Sums every file under Glide's default disk cache folder. An empty or absent folder sums
        // to 0 and reads "0B".
        val size = cacheDir(context).walkBottomUp().filter { it.isFile }.sumOf { it.length() }.toDouble()
        // Units step at 1024: exactly 1024 bytes reads "1.00KB", and 1572864 bytes reads "1.50MB".
        return when {
            size < 1024 -> String.format("%.0fB", size)
            size < 1024 * 1024 -> String.format("%.2fKB", size / 1024)
            else -> String.format("%.2fMB", size / 1024 / 1024)
        }
    }

    /**
     * Clears the memory cache, then the disk cache, which Glide only clears off the main thread.
     */
    fun clearImageAllCache(context: Context) {
        Glide.get(context).clearMemory()
        val thread = Thread { Glide.get(context).clearDiskCache() }
        thread.start()
        // join blocks the caller until the disk is cleared, so a size read afterwards is current.
        thread.join()
    }
}
