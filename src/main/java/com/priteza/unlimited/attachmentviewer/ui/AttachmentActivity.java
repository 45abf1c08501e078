/*
 * Turns a serialized list of MediaAttachment into one MediaLoader per item and pages through them
 * in a ViewPager. startActivity packs the list as an Intent extra. onCreate reads it back, picks a
 * loader by mime prefix in list order, and hands the loaders to ScreenSlidePagerAdapter. Page
 * positions therefore equal list indexes, which the title listener relies on to show each
 * attachment's description.
 */
package com.priteza.unlimited.attachmentviewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.ScreenSlidePagerAdapter;
import com.priteza.unlimited.attachmentviewer.loader.DefaultAudioLoader;
import com.priteza.unlimited.attachmentviewer.loader.DefaultFileLoader;
import com.priteza.unlimited.attachmentviewer.loader.DefaultVideoLoader;
import com.priteza.unlimited.attachmentviewer.loader.MediaLoader;
import com.priteza.unlimited.attachmentviewer.loader.PicassoImageLoader;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;

import java.util.ArrayList;

/**
 * Pages through a list of attachments, each shown by the loader that fits its mime type.
 */
public class AttachmentActivity extends AppCompatActivity {

    private static final String EXTRA_ATTACHMENTS = "attachments";

    public static void startActivity(Activity activity, ArrayList<MediaAttachment> attachments) {
        Intent intent = new Intent(activity, AttachmentActivity.class);
        intent.putExtra(EXTRA_ATTACHMENTS, attachments);
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast is unchecked because the extra comes back as a plain Serializable; it holds the
        // list that startActivity put there.
        final ArrayList<MediaAttachment> attachments = (ArrayList<MediaAttachment>) getIntent().getSerializableExtra(EXTRA_ATTACHMENTS);
        ArrayList<MediaLoader> loaders = new ArrayList<>();
        for (MediaAttachment attachment : attachments) {
            // A null mime becomes empty, which matches no prefix and falls through to the file
            // loader; e.g. "video/mp4" picks DefaultVideoLoader, while "application/pdf" or null
            // picks DefaultFileLoader.
            String mime = attachment.getMime() != null ? attachment.getMime() : "";
            if (mime.startsWith(MediaAttachment.MIME_PATTERN_IMAGE)) {
                loaders.add(new PicassoImageLoader(attachment));
            } else if (mime.startsWith(MediaAttachment.MIME_PATTERN_VIDEO)) {
                loaders.add(new DefaultVideoLoader(attachment));
            } else if (mime.startsWith(MediaAttachment.MIME_PATTERN_AUDIO)) {
                loaders.add(new DefaultAudioLoader(attachment));
            } else {
                loaders.add(new DefaultFileLoader(attachment));
            }
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager(), loaders, true));
        // The toolbar shows the description of the page in view.
        ViewPager.SimpleOnPageChangeListener titleUpdater = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Indexes the attachment list directly, which is valid because loaders were built
                // one per attachment in the same order.
                getSupportActionBar().setTitle(attachments.get(position).getDescription());
            }
        };
        viewPager.addOnPageChangeListener(titleUpdater);
        // Adding the listener does not fire it for the page already showing, so the first title is
        // set by hand; this is skipped for an empty list, where get would throw.
        if (!attachments.isEmpty()) {
            titleUpdater.onPageSelected(viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
