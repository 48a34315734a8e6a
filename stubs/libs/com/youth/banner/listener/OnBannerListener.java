// Stand-in for OnBannerListener (com.youth.banner.listener): a click on a Banner.
package com.youth.banner.listener;

public interface OnBannerListener {

    /** position is the index of the image shown. */
    void OnBannerClick(int position);
}
