// Stand-in for PictureMimeType (com.luck.picture.lib.config): the kind of media to pick.
package com.luck.picture.lib.config;

public class PictureMimeType {

    public static int ofImage() {
        return 1;
    }
}
