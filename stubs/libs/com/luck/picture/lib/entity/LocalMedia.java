// Stand-in for LocalMedia (com.luck.picture.lib.entity): one picked picture, as a file of the picker's cache folder.
package com.luck.picture.lib.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    /** Nothing is cropped: the picked file itself. */
    public String getCutPath() {
        return path;
    }

    /** Nothing is compressed: the picked file itself. */
    public String getCompressPath() {
        return path;
    }
}
