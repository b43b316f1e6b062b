package game;

/**
 * The sound levels of the settings. VOLUME_MEDIUM is what GameScreen2 passes to setVolumeLevel
 * when sound is enabled.
 */
public final class GameStates {
    public static int VOLUME_MUTE = 0;
    public static int VOLUME_MEDIUM = 2;
    public static int VOLUME_LOUD = 4;

}
