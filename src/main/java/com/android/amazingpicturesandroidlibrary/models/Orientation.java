package com.android.amazingpicturesandroidlibrary.models;

import android.content.Intent;

import com.android.amazingpicturesandroidlibrary.home.BorderPreviewActivity;

/**
 * How the screen was held when the picture was taken. Travels in intents by its name, so
 * valueOf(toString()) gives it back.
 */
public enum Orientation {
    VERTICAL,
    HORIZONTAL;

    public void attachTo(Intent intent) {
        // name() and toString() agree for this enum, so the value can also travel as toString and
        // come back with valueOf.
        intent.putExtra(BorderPreviewActivity.EXTRA_ORIENTATION, name());
    }

    public static Orientation detachFrom(Intent intent) {
        // valueOf throws if the extra is missing or holds an unknown name.
        return valueOf(intent.getStringExtra(BorderPreviewActivity.EXTRA_ORIENTATION));
    }
}
