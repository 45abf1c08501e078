package com.priteza.unlimited.attachmentviewer.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;
import com.priteza.unlimited.attachmentviewer.ui.AudioPlayerActivity;

/**
 * Loads no content itself; it shows a play button instead. Tapping the button or the image opens
 * AudioPlayerActivity.
 */
public class DefaultAudioLoader extends MediaLoader {

    public DefaultAudioLoader(MediaAttachment attachment) {
        super(attachment);
    }

    @Override
    public void loadMedia(final AttachmentFragment fragment, ImageView imageView, View parentView, SuccessCallback callback) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String description = "";

                // A null description is passed on as an empty string.
                description = getAttachment().getDescription() != null ? getAttachment().getDescription() : "";
                playAudio(fragment.getContext(), getAttachment().getUrl(), description);
            }
        };
        imageView.setOnClickListener(onClickListener);
        parentView.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
        parentView.findViewById(R.id.playButton).setOnClickListener(onClickListener);
        // Reports success at once, because nothing is fetched here.
        callback.onSuccess();
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        // Sets no thumbnail image, so the view keeps what it already showed. Success is reported
        // immediately.
        callback.onSuccess();
    }

    @Override
    public boolean isImage() {
        return false;
    }

    private void playAudio(Context context, String url, String description) {
        AudioPlayerActivity.startActivity(context, url, description);
    }
}
