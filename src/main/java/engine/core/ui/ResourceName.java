/*
 * Each constructed name adds itself to a shared list, which Display2.loadSounds walks to preload
 * every sound.
 */
package engine.core.ui;

import java.util.Vector;

/**
 * 声音资源名，对应 /snd/名字.wav
 */
public final class ResourceName {
    /** 所有已建的声音名，loadSounds 依次预载 */
    static final Vector all = new Vector();
    final String name;

    public ResourceName(String name) {
        this.name = name;
        all.addElement(this);
    }
}
