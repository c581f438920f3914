/*
 * Static helpers for AWT and Swing component trees. They convert a point between a component's
 * coordinates and the screen, return the repaint manager only when it is a
 * RiverdanceRepaintManager, find a child's index in its container, and find the nearest opaque
 * ancestor. Both point conversions walk up the parent links in the same way, adding or subtracting
 * each level's offset. They stop at the first window or applet and use its screen location when it
 * can be read.
 */
package com.briberia.riverdance.util;

import com.briberia.riverdance.RiverdanceRepaintManager;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public class RiverdanceUtils
{
    private RiverdanceUtils()
    {
    }

    /**
     * Changes aPoint in place; for example, (5, 5) in a component at (10, 20) inside a window on
     * screen at (100, 200) becomes (115, 225).
     */
    public static void convertPointToScreen(Point aPoint, Component c)
    {
        for (; c != null; c = c.getParent())
        {
            int x, y;
            if (c instanceof JComponent)
            {
                x = ((JComponent) c).getX();
                y = ((JComponent) c).getY();
            }
            else if (c instanceof Applet || c instanceof Window)
            {
                try
                {
                    Point pp = c.getLocationOnScreen();

                    x = pp.x;
                    y = pp.y;
                }
                catch (IllegalComponentStateException icse)
                {
                    x = c.getX();
                    y = c.getY();
                }
            }
            else
            {
                x = c.getX();
                y = c.getY();
            }

            aPoint.x += x;
            aPoint.y += y;

            // A window's screen location already includes every level above it, so the walk ends
            // here.
            if (c instanceof Window || c instanceof Applet)
                break;
        }
    }

    /**
     * Subtracts the same offsets that convertPointToScreen adds, so (115, 225) in that example
     * goes back to (5, 5).
     */
    public static void convertPointFromScreen(Point aPoint, Component c)
    {
        for (; c != null; c = c.getParent())
        {
            int x, y;
            if (c instanceof JComponent)
            {
                x = ((JComponent) c).getX();
                y = ((JComponent) c).getY();
            }
            else if (c instanceof Applet || c instanceof Window)
            {
                try
                {
                    Point pp = c.getLocationOnScreen();

                    x = pp.x;
                    y = pp.y;
                }
                catch (IllegalComponentStateException icse)
                {
                    x = c.getX();
                    y = c.getY();
                }
            }
            else
            {
                x = c.getX();
                y = c.getY();
            }

            aPoint.x -= x;
            aPoint.y -= y;

            if (c instanceof Window || c instanceof Applet)
                break;
        }
    }
    
    public static RiverdanceRepaintManager getRepaintManager(Component aComp)
    {
        RepaintManager rm = RepaintManager.currentManager(aComp);
        // Returns null for any other RepaintManager, so callers must check the result.
        return rm instanceof RiverdanceRepaintManager
            ? (RiverdanceRepaintManager) rm : null;
    }
    
    public static int getComponentZOrder(Container aContainer, Component aComponent)
    {
        assert aContainer != null;
        assert aComponent != null;
    
        int childCount = aContainer.getComponentCount();
        
        for (int i=0; i<childCount; i++)
        {
            if (aContainer.getComponent(i) == aComponent)
                return i;
        }
        // -1 means aComponent is not a direct child of aContainer.
        return -1;
    }
    
    /**
     * Will walk up the {@link Component} tree looking for an opaque
     * Component. If none is found, null will be returned.
     * 
     * @param aComp The Component to start from
     * @return the first opaque {@link Component} found moving up the tree
     */
    public static Component getFirstOpaqueAncestor(Component aComp)
    {
        Component result = aComp;
        
        do
        {
            // The search starts at the parent, so aComp itself is never returned even when it is
            // opaque.
            result = result.getParent();
        } while (result != null && ! result.isOpaque());
        
        return result;
    }
}
