// Stand-in for AutoSize (me.jessyan.autosize), a screen-density adapter: here the density stays Android's own.
package me.jessyan.autosize;

import android.content.Context;

public class AutoSize {

    public static void initCompatMultiProcess(Context context) {
    }
}
