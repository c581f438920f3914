/*
 * Decides how a widget region handles transparency, using two areas built up from earlier
 * checkTransparencyMode calls: where transparency is required and where opaque content lies. A
 * widget whose bounds miss the required area is IGNORE, one lying fully inside the opaque zone is
 * HANDLE_OPAQUE, and any other is HANDLE_FREE. The region's drawable area then updates both areas,
 * so the call order matters, and reset starts a new pass.
 */
package com.briberia.riverdance;

import com.briberia.commons.ui.TransparencyHelper;
import com.briberia.riverdance.widget.Widget;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class TransparencyManager {

    private Area requireTransparencyArea;
    private Area opaqueZoneArea;

    public TransparencyManager() {
        reset();
    }

    public void reset() {
        requireTransparencyArea = new Area();
        opaqueZoneArea = new Area();
    }

    public void checkTransparencyMode( ComponentRegion reg ) {
        
        if( reg.isWidget() ) {
            Rectangle2D bounds = reg.getComponentArea().getDrawableArea().getBounds2D();
            if( requireTransparencyArea.intersects( bounds ) ) {
                if( opaqueZoneArea.contains( bounds ) ) {
                    reg.setTransparencyMode( Widget.TransparencyMode.HANDLE_OPAQUE );
                }
                else {
                    reg.setTransparencyMode( Widget.TransparencyMode.HANDLE_FREE );
                }
            }
            else {
                reg.setTransparencyMode( Widget.TransparencyMode.IGNORE );
            }
        }

        if( reg.requireTransparency() ) {
            requireTransparencyArea.add( reg.getComponentArea().getDrawableArea() );
            // A region that requires transparency cuts its area out of the opaque zone, so later
            // regions over it are not treated as opaque.
            opaqueZoneArea.subtract( reg.getComponentArea().getDrawableArea() );
        }
        else if( reg.isWidget() ) {
            if( reg.getTransparencyMode() == Widget.TransparencyMode.HANDLE_OPAQUE ) {
                opaqueZoneArea.add( reg.getComponentArea().getDrawableArea() );
            }
        }
        else if( reg.getComponent().isOpaque() &&
                 TransparencyHelper.decodeTransparency( reg.getComponent().getBackground() ) == 0 ) {
            opaqueZoneArea.add( reg.getComponentArea().getDrawableArea() );
        }
        
        
    }
    
    
}
