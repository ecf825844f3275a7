package com.velraria;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Intents that open a file in a viewer for its type.
 */
public class MyIntent {

    /**
     * @param isUri true when path is already a URI string, false for a file path
     */
    public static Intent getTextFileIntent(String path, boolean isUri) {
        return viewIntent(isUri ? Uri.parse(path) : Uri.fromFile(new File(path)), "text/plain");
    }

    public static Intent getVideoFileIntent(String path) {
        return viewIntent(Uri.fromFile(new File(path)), "video/*");
    }

    public static Intent getImageFileIntent(String path) {
        return viewIntent(Uri.fromFile(new File(path)), "image/*");
    }

    private static Intent viewIntent(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }
}
