// Stand-in for ImageLoader (com.youth.banner.loader): how a Banner puts one of its images into its ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
