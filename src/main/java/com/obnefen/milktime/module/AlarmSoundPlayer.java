/*
 * Plays a single bundled alarm sound through one MediaPlayer held in static fields and shared by
 * every caller. init must run before the first play, since play reads the asset through the stored
 * Context. stop keeps the player for reuse, while release frees it so that the next play builds a
 * new one.
 */
package com.obnefen.milktime.module;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class AlarmSoundPlayer {
    private static Context context;
    private static MediaPlayer player;

    public static void init(Context _context) {
        context = _context;

        if (player == null) {
            player = new MediaPlayer();
        }
    }

    public static void play() {
        if (player == null) {
            player = new MediaPlayer();
        }
        if (player.isPlaying()) {
            player.stop();
        }

        try {
            // Reset returns the player to its idle state, so a new data source can be set on every
            // call, whatever state the last sound left it in.
            player.reset();

            // The descriptor covers a slice of the packed asset file, so both the start offset and
            // the length are passed. The try-with-resources closes it once setDataSource has read
            // it.
            try (AssetFileDescriptor descriptor = context.getAssets().openFd("alarm1.mp3")) {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }

            // Preparation runs in the background, and the listener starts playback when it ends,
            // so play returns before any sound is heard.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            // The field is cleared so that a later play or init creates a new MediaPlayer instead
            // of using the released one.
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
    }
}
