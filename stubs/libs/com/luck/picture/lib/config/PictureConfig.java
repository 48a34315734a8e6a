// Stand-in for PictureConfig (com.luck.picture.lib.config): PictureSelector's constants.
package com.luck.picture.lib.config;

public class PictureConfig {

    /** Selection mode: one picture. */
    public static final int SINGLE = 1;

    public static final int CHOOSE_REQUEST = 188;
}
