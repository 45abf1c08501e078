/*
 * One viewer page that gets its MediaLoader either from setMediaLoader before it is shown or,
 * after recreation, from the saved state bundle. It then lets the loader fill the inflated layout.
 * The fragment also serves as the loader's SuccessCallback, hiding the progress bar once media is
 * shown. Pinch zoom scales the ImageView itself, and only for image loaders when the zoom argument
 * is true.
 */
package com.priteza.unlimited.attachmentviewer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.loader.MediaLoader;

/**
 * One page of the attachment viewer. Its MediaLoader fills the page; images can be pinch-zoomed
 * when the "zoom" argument is true.
 */
public class AttachmentFragment extends BaseFragment implements MediaLoader.SuccessCallback {

    private static final String KEY_LOADER = "loader";

    private MediaLoader mediaLoader;
    private View progressBar;

    public void setMediaLoader(MediaLoader mediaLoader) {
        this.mediaLoader = mediaLoader;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A loader set through setMediaLoader wins; the saved copy is used only when the fragment
        // was recreated without one.
        if (mediaLoader == null && savedInstanceState != null) {
            mediaLoader = (MediaLoader) savedInstanceState.getSerializable(KEY_LOADER);
        }
        progressBar = view.findViewById(R.id.progressBar);
        final ImageView imageView = view.findViewById(R.id.imageView);
        // Without a loader the page stays as inflated, with the progress bar still showing.
        if (mediaLoader == null) {
            return;
        }
        if (getArguments() != null && getArguments().getBoolean("zoom", false) && mediaLoader.isImage()) {
            final ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // Clamps the running scale to the range 1 to 4: at 3.5 a factor of 1.2 gives
                    // 4.2, stored as 4; at 1 a pinch-in factor of 0.8 gives 0.8, stored as 1.
                    float scale = Math.max(1f, Math.min(imageView.getScaleX() * d.getScaleFactor(), 4f));
                    imageView.setScaleX(scale);
                    imageView.setScaleY(scale);
                    return true;
                }
            });
            imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        }
        mediaLoader.loadMedia(this, imageView, view, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_LOADER, mediaLoader);
    }

    @Override
    public void onSuccess() {
        // progressBar is assigned in onViewCreated; the check covers a callback that arrives
        // before that has run.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
