package com.priteza.unlimited.attachmentviewer.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;

/**
 * Loads the full image and its thumbnail through Picasso. This is the only loader shown whose
 * isImage returns true.
 */
public class PicassoImageLoader extends MediaLoader {

    public PicassoImageLoader(MediaAttachment attachment) {
        super(attachment);
    }

    @Override
    public void loadMedia(final AttachmentFragment fragment, final ImageView imageView, View parentView, SuccessCallback callback) {
        final String url = getAttachment().getUrl();

        Picasso.get().load(url).into(imageView, new ImageCallback(callback));
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        String url = getAttachment().getThumbnailUrl();
        // Falls back to the full image URL when the attachment has no thumbnail URL.
        url = getAttachment().getThumbnailUrl() != null ? getAttachment().getThumbnailUrl() : getAttachment().getUrl();

        // Scaled to fit within 100 by 100 without cropping. The placeholder shows until loading
        // finishes.
        com.squareup.picasso.Picasso.get().load(url).resize(100, 100).placeholder(R.drawable.placeholder).centerInside().into(thumbnailView, new ImageCallback(callback));

    }

    @Override
    public boolean isImage() {
        return true;
    }

    /**
     * Adapts Picasso's callback to SuccessCallback. Only success is passed on.
     */
    private static class ImageCallback implements com.squareup.picasso.Callback {
        private final SuccessCallback callback;

        public ImageCallback(SuccessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            callback.onSuccess();
        }

        @Override
        public void onError(Exception e) {

        }
    }

}
