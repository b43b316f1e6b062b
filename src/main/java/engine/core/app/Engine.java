package engine.core.app;

import engine.core.res.SoundPlayer;

/**
 * 引擎共用资源
 */
public final class Engine {
    /** "rp" 资源包 */
    public static SoundPlayer rpRes;
}
