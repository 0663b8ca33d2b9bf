package ru.zenrenix.www.media;

import ru.zenrenix.www.R;

/**
 * The events the app sounds, each with its sound from res/raw.
 */
public enum SoundEvents {
    Message(R.raw.sound_message),
    LoseLocation(R.raw.sound_lose_location),
    NewLocation(R.raw.sound_new_location);

    /**
     * A raw resource id, handed to MediaPlayer.create by SoundWrapper.
     */
    final int sound;

    SoundEvents(int sound) {
        this.sound = sound;
    }
}
