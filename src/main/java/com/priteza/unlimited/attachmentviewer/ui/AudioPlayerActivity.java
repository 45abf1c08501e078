/*
 * Plays one audio url in an ExoPlayer bound to a PlayerView, with the description shown as text.
 * startActivity puts the url and description into the Intent, and onCreate builds the player and
 * starts playback at once. The same player lives from onCreate to onDestroy: onStop only pauses
 * it, and onDestroy releases it.
 */
package com.priteza.unlimited.attachmentviewer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.priteza.unlimited.R;

/**
 * Plays an audio url with ExoPlayer, its description above the controls.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DESCRIPTION = "description";

    private SimpleExoPlayer player;

    public static void startActivity(Context context, String url, String description) {
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        TextView tvDescription = findViewById(R.id.tvDescription);
        tvDescription.setText(getIntent().getStringExtra(EXTRA_DESCRIPTION));
        PlayerView playerView = findViewById(R.id.playerView);
        // The controls stay on screen: for audio they are all there is to see.
        playerView.setControllerShowTimeoutMs(0);
        playerView.setControllerHideOnTouch(false);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // prepare must follow setMediaItem for the player to load that item; play then starts
        // output once enough is buffered.
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra(EXTRA_URL)));
        player.prepare();
        player.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing rather than releasing keeps the position, so returning to the screen shows the
        // player paused where it stopped.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
