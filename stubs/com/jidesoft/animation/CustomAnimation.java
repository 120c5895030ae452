// Stand-in for JIDE Components' CustomAnimation (commercial, not served by Maven Central): the settings
// of a popup show/hide animation (type, effect, speed, smoothness, fade function, screen bounds).
// The callers only build these settings and never run an animation, so no animation engine is given.
package com.jidesoft.animation;

import java.awt.Rectangle;

public class CustomAnimation {

    /** Fade functions: progress raised to the power 1/2 (fast start) or 3 (slow start). */
    public static final int FUNC_POW_HALF = 1;
    public static final int FUNC_POW3 = 3;

    private final int type;
    private final int effect;
    private final int speed;
    private final int smoothness;
    private int functionFade = FUNC_POW_HALF;
    private Rectangle visibleBounds;

    public CustomAnimation(int type, int effect, int speed, int smoothness) {
        this.type = type;
        this.effect = effect;
        this.speed = speed;
        this.smoothness = smoothness;
    }

    public void setFunctionFade(int function) {
        functionFade = function;
    }

    /** The screen area the animated component stays in. */
    public void setVisibleBounds(Rectangle bounds) {
        visibleBounds = bounds == null ? null : new Rectangle(bounds);
    }

    @Override
    public String toString() {
        return "CustomAnimation[type=" + type + ", effect=" + effect + ", speed=" + speed + ", smoothness=" + smoothness
                + ", fade=" + functionFade + ", bounds=" + visibleBounds + "]";
    }
}
