package com.priteza.unlimited.attachmentviewer.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;
import com.priteza.unlimited.util.Helper;

/**
 * Offers a download instead of a preview. The play button is shown with a download icon, and
 * tapping it starts the download.
 */
public class DefaultFileLoader extends MediaLoader {

    public DefaultFileLoader(MediaAttachment attachment) {
        super(attachment);
    }

    @Override
    public void loadMedia(final AttachmentFragment fragment, ImageView imageView, View parentView, SuccessCallback callback) {
        // The URL is read once when the page loads, and the click handler reuses that value.
        final String url = getAttachment().getUrl();
        parentView.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
        parentView.findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.download(fragment.getLifecycleActivity(), url);
            }
        });

        ((ImageView)parentView.findViewById(R.id.playButton)).setImageResource(R.drawable.ic_download);
        callback.onSuccess();
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        // The thumbnail shows the download icon instead of a preview.
        thumbnailView.setImageResource(R.drawable.ic_download);
        callback.onSuccess();
    }

    @Override
    public boolean isImage() {
        return false;
    }

}
