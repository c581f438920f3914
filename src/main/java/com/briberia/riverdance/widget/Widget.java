/*
 * Declares what a paintable widget must provide: an integer painting priority, incremental
 * painting, an optional non-clippable area painted separately, an opaque shape and a settable
 * transparency mode.
 */
package com.briberia.riverdance.widget;

import java.awt.Graphics;
import java.awt.Shape;

public interface Widget {
    /**
     * The five priority constants span the whole int range, with HIGH and LOW roughly halfway
     * between zero (NORMAL) and each extreme.
     */
    public static final int PRIORITY_HIGHEST = Integer.MAX_VALUE;
    public static final int PRIORITY_HIGH = Integer.MAX_VALUE / 2;
    public static final int PRIORITY_NORMAL = 0x0;
    public static final int PRIORITY_LOW = Integer.MIN_VALUE / 2;
    public static final int PRIORITY_LOWEST = Integer.MIN_VALUE;

    public static enum TransparencyMode {
        IGNORE, HANDLE_FREE, HANDLE_OPAQUE
    }

    public int getPaintingPriority();

    public void paintIncrementally(Graphics g);

    public void paintNonClippableArea(Graphics g);

    public boolean hasNonClippableArea();

    public boolean isNonClippableAreaUpdated();

    public Shape getOpaqueShape();

    public boolean doesRequireTransparency();

    public void setTransparencyMode(TransparencyMode mode);

    public TransparencyMode getTransparencyMode();
}
