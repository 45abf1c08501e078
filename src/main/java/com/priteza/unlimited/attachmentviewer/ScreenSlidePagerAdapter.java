package com.priteza.unlimited.attachmentviewer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priteza.unlimited.attachmentviewer.loader.MediaLoader;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;

import java.util.List;

/**
 * Creates one AttachmentFragment per MediaLoader. FragmentStatePagerAdapter destroys off-screen
 * pages, so getItem runs again each time a page is rebuilt.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private List<MediaLoader> mListOfMedia;
    private boolean isZoomable = false;

    public ScreenSlidePagerAdapter(FragmentManager fragmentManager, List<MediaLoader> mListOfMedia, boolean zoomable) {
        super(fragmentManager);
        this.mListOfMedia = mListOfMedia;
        this.isZoomable = zoomable;
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the end of the list gets null instead of an exception.
        if (position < mListOfMedia.size()) {
            MediaLoader mediaLoader = mListOfMedia.get(position);
            return loadSingleAttachmentFragment(mediaLoader);
        }
        return null;
    }
    private Fragment loadSingleAttachmentFragment(MediaLoader mediaLoader) {
        final AttachmentFragment screenSlidePageFragment = new AttachmentFragment();
        screenSlidePageFragment.setMediaLoader(mediaLoader);
        Bundle bundle = new Bundle();
        // The flag is stored under the key "zoom". It must match the key AttachmentFragment reads
        // from its arguments.
        bundle.putBoolean("zoom", isZoomable);
        screenSlidePageFragment.setArguments(bundle);
        return screenSlidePageFragment;
    }

    @Override
    public int getCount() {
        return mListOfMedia.size();
    }
}
