package ru.zenrenix.www.media;

import android.media.MediaPlayer;

import ru.zenrenix.www.Core;

/**
 * Plays the short sound of an event; each play has its own player, released when the sound ends.
 */
public class SoundWrapper {
    private static SoundWrapper instance;

    /**
     * Created on first use; synchronized so two threads cannot make two instances.
     */
    public static synchronized SoundWrapper getInstance() {
        if (instance == null) instance = new SoundWrapper();
        return instance;
    }

    public void playEvent(SoundEvents event) {
        MediaPlayer player = MediaPlayer.create(Core.getApplication(), event.sound);
        // null when the sound cannot be opened; the event then stays silent
        if (player == null) return;
        // Release on completion frees the player; no reference is kept, so nothing else can
        // release it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
