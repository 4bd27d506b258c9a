package unnamed;

/** Interface to allow control over media playback. */
public interface PlayerControls {
    /**
     * Returns <code>true</code> if the media is currently paused.
     */
    boolean isPaused();

    /**
     * Returns <code>true</code> if the media is currently playing.
     */
    boolean isPlaying();

    /**
     * Returns <code>true</code> if the media has reached its end.
     */
    boolean isCompleted();

    /** Plays the media content. */
    void play();

    /**
     * Stops the media.
     */
    void stop();

    /**
     * Returns the player's current volume.
     */
    float getVolume();

    /**
     * Sets the player volume.
     */
    void setVolume(float volume);

    /**
     * Fades the player volume to the specified volume over the specified duration.
     */
    void fadeTo(float volume, long duration);

    /**
     * Mutes or unmutes playback.
     */
    void setMuted(boolean muted);

    /**
     * Returns the current position of the media.
     */
    float getPosition();

    /**
     * Returns the duration of the media.
     */
    float getDuration();
}
