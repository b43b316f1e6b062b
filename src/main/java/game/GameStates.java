package game;

/**
 * STATE_B is what GameScreen2 passes to setProgress when sound is enabled.
 */
public final class GameStates {
    public static int STATE_A = 0;
    public static int STATE_B = 2;
    public static int STATE_C = 4;

}
