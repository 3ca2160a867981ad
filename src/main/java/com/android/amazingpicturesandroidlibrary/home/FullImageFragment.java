/*
 * Builds one page of the full-image pager from an APItem. NewInstanceOf copies the item's fields
 * into a serializable AlbumItem kept in the fragment's arguments. onCreateView reads it back and
 * starts ViewPagerImageDownloader on the page's ViewSwitcher with the web size picture's address.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.adapters.ViewPagerImageDownloader;
import com.android.amazingpicturesandroidlibrary.models.APItem;
import com.android.amazingpicturesandroidlibrary.models.AlbumItem;

/**
 * One page of FullImageActivity: a spinner until ViewPagerImageDownloader has the web size picture.
 */
public class FullImageFragment extends Fragment {

    private static final String ARG_ITEM = "com.android.amazingpicturesandroidlibrary.Home.FullImageFragment.arg.ITEM";

    /**
     * Keeping the item in the arguments lets the system rebuild the fragment with the same item
     * after it is recreated.
     */
    public static FullImageFragment NewInstanceOf(APItem apItem) {
        AlbumItem item = new AlbumItem();
        item.setmDownloadLink(apItem.getmDownloadLink());
        item.setmDownloadable(apItem.getmDownloadable());
        item.setmShareable(apItem.getmShareable());
        item.setmPhotoID(apItem.getmPhotoID());
        item.setmShareLink(apItem.getmShareLink());
        item.setmTakenDate(apItem.getmTakenDate());
        item.setmThumbSize(apItem.getmThumbSize());
        item.setmWebSize(apItem.getmWebSize());

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        FullImageFragment fragment = new FullImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_image, container, false);
        AlbumItem item = (AlbumItem) getArguments().getSerializable(ARG_ITEM);
        ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        // The address is getmPreURL followed directly by the web size value, joined with no
        // separator.
        new ViewPagerImageDownloader(switcher, getActivity(), item).execute(item.getmPreURL() + item.getmWebSize());
        return view;
    }
}
