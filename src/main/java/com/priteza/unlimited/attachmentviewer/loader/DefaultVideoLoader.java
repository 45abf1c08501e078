package com.priteza.unlimited.attachmentviewer.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentFragment;
import com.priteza.unlimited.attachmentviewer.ui.VideoPlayerActivity;

import java.util.HashMap;

/**
 * Shows a placeholder, then a frame taken from the video. Tapping the image or the play button
 * opens VideoPlayerActivity.
 */
public class DefaultVideoLoader extends MediaLoader {

    public DefaultVideoLoader(MediaAttachment attachment) {
        super(attachment);
    }

    @Override
    public void loadMedia(final AttachmentFragment fragment, ImageView imageView, View parentView, SuccessCallback callback) {

        // The frame grab runs in the background. onPostExecute runs later on the main thread, so
        // the placeholder set below shows first.
        BitmapOperation bitmapOperation = new BitmapOperation(imageView);
        bitmapOperation.execute(getAttachment().getUrl());

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read from the attachment on each tap.
                VideoPlayerActivity.startActivity(fragment.getContext(), getAttachment().getUrl());
            }
        };

        imageView.setImageResource(R.drawable.placeholder_video);
        imageView.setOnClickListener(onClickListener);
        parentView.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
        parentView.findViewById(R.id.playButton).setOnClickListener(onClickListener);
        // Success is reported right away, before the preview frame arrives.
        callback.onSuccess();
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        thumbnailView.setImageResource(R.drawable.ic_action_play);
        callback.onSuccess();
    }

    @Override
    public boolean isImage() {
        return false;
    }

    // Grabs a preview frame from the video URL in the background
    @SuppressWarnings("deprecation")
    private class BitmapOperation extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;

        public BitmapOperation(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            Bitmap bitmap = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                // The overload that takes a header map can open network URLs. The other branch
                // runs only below API 14.
                if (Build.VERSION.SDK_INT >= 14)
                    mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
                else
                    mediaMetadataRetriever.setDataSource(params[0]);
                // With no time argument, the retriever picks a frame itself. The result may be
                // null.
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released on every path so the retriever's native resources are freed.
                if (mediaMetadataRetriever != null) {
                    try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                }
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
