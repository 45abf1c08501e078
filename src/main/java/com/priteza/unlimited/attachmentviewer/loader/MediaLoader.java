package com.priteza.unlimited.attachmentviewer.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;

import java.io.Serializable;

/**
 * Shows one attachment on a page of the viewer. Serializable so a page can keep its loader across
 * a configuration change.
 */
public abstract class MediaLoader implements Serializable {

    /**
     * Told when the media (or thumbnail) has been shown.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    private final MediaAttachment attachment;

    public MediaLoader(MediaAttachment attachment) {
        this.attachment = attachment;
    }

    public MediaAttachment getAttachment() {
        return attachment;
    }

    public abstract void loadMedia(AttachmentFragment fragment, ImageView imageView, View parentView, SuccessCallback callback);

    public abstract void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);

    public abstract boolean isImage();
}
