package com.android.amazingpicturesandroidlibrary.adapters;

/**
 * Declares no members, so it has no behaviour of its own.
 */
public class ThumbnailImageAdapter {
}
