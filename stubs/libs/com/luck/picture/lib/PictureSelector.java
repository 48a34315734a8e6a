// Stand-in for PictureSelector (com.luck.picture.lib): Android's own image picker.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Camera, crop, compression and theme are the system picker's: their setters keep only the chain. */
public class PictureSelector {

    // What the last forResult asked for, read back by obtainMultipleResult.
    private static Context appContext;
    private static List<LocalMedia> lastSelection = new ArrayList<>();
    private static int lastMax;

    private final Activity activity;
    private int maxSelectNum = 9;
    private List<LocalMedia> selection = new ArrayList<>();

    private PictureSelector(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelector openGallery(int mimeType) {
        return this;
    }

    public PictureSelector selectionMode(int mode) {
        if (mode == PictureConfig.SINGLE) maxSelectNum = 1;
        return this;
    }

    public PictureSelector maxSelectNum(int max) {
        maxSelectNum = max;
        return this;
    }

    /** Pictures picked before; they come first in the result. */
    public PictureSelector selectionMedia(List<LocalMedia> media) {
        selection = new ArrayList<>(media);
        return this;
    }

    public PictureSelector isCamera(boolean enable) {
        return this;
    }

    public PictureSelector enableCrop(boolean enable) {
        return this;
    }

    public PictureSelector withAspectRatio(int x, int y) {
        return this;
    }

    public PictureSelector compress(boolean enable) {
        return this;
    }

    public PictureSelector freeStyleCropEnabled(boolean enable) {
        return this;
    }

    public PictureSelector circleDimmedLayer(boolean enable) {
        return this;
    }

    public PictureSelector showCropFrame(boolean show) {
        return this;
    }

    public PictureSelector showCropGrid(boolean show) {
        return this;
    }

    public PictureSelector themeStyle(int style) {
        return this;
    }

    public void forResult(int requestCode) {
        lastSelection = selection;
        lastMax = maxSelectNum;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (maxSelectNum > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens only the one picture at position in whatever app views images, and does nothing when
     * none is installed. The library instead shows its own preview screen, which pages through the
     * whole list.
     */
    public void openExternalPreview(int position, List<LocalMedia> media) {
        Uri uri = Uri.fromFile(new File(media.get(position).getCompressPath()));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*"));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** The earlier selection, then a copy of each picked picture, at most maxSelectNum in all. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        // The result is built from the static state left by the last forResult and from the picked
        // URIs, not from result extras as in the library. Starting another selector before this
        // result arrives therefore changes the earlier selection and the limit used here.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<LocalMedia> result = new ArrayList<>(lastSelection);
        for (Uri uri : uris) {
            if (result.size() >= lastMax) break;
            String path = copy(uri);
            if (path != null) result.add(new LocalMedia(path));
        }
        return result;
    }

    /** A copy in <cacheDir>/picture_selector; null when unreadable. */
    private static String copy(Uri uri) {
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        dir.mkdirs();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            File file = File.createTempFile("IMG_", ".jpg", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
