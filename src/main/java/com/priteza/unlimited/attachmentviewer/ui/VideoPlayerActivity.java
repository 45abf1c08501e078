/*
 * Plays one video url in an ExoPlayer attached to the layout's PlayerView. The url is the only
 * Intent extra. onCreate builds, prepares and starts the player; onStop pauses it so playback
 * halts when the screen is left; onDestroy releases it. One player instance therefore serves the
 * whole activity lifetime.
 */
package com.priteza.unlimited.attachmentviewer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.priteza.unlimited.R;

/**
 * Plays a video url full screen with ExoPlayer.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";

    private SimpleExoPlayer player;

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        PlayerView playerView = findViewById(R.id.playerView);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra(EXTRA_URL)));
        player.prepare();
        player.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pause without release: if the activity comes back, nothing here restarts playback, so it
        // resumes only when the user presses play.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
