/*
 * Replaces Swing's repaint handling for components that have a ComponentRegion, while components
 * without one fall through to the standard RepaintManager. Each dirty request is recorded per
 * region as a PaintDirtyRegionTask in a map guarded by `lock`, and repeated marks merge into one
 * task. When a region's area has unclippable parts, the regions under it are marked too, through
 * screen coordinates. When a covered region has unclippable regions above it, those are marked
 * with the OVER status. paintDirtyComponentRegions swaps the pending map out, sorts the tasks by
 * priority, paints until the time budget is spent, re-queues the rest and notifies listeners.
 */
package com.briberia.riverdance;

import com.briberia.commons.util.MicroTimer;
import com.briberia.riverdance.geom.ShapeUtils;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RepaintManager specifically required by Riverdance and Widget architectures.
 * <p>This manager does not handle dirty regions the way usual RepaintManager does.
 * It is responsible for clipping regions according to their layout in the full UI structure.
 */
public class RiverdanceRepaintManager extends RepaintManager {
    
    
    /** This class's logger */
    private static Log logger = LogFactory.getLog( RiverdanceRepaintManager.class );

    /**
     * Separate log category, used only to report a pass that stopped on the painting time budget.
     */
    private static Log paintinglogger = LogFactory.getLog( "RepaintBudget" );
    
    /** Max time can be spent to repaint the whole UI at once (in ms) */
    private double paintingTimeBudget = 20; // ms.

    /**
     * Maps that will keep track of the dirty regions to paint.
     * <p>Once <code>paintDirtyComponentRegions()</code> is called, these structures are swapped
     * and the new pending one is cleared to prevent concurrent modification.
     */
    private Map<ComponentRegion,PaintDirtyRegionTask> dirtyRegions = new LinkedHashMap<ComponentRegion,PaintDirtyRegionTask>();
    /**
     * Holds the tasks of the pass being painted while new marks go into dirtyRegions; it is read
     * outside the lock and left empty after each pass.
     */
    private Map<ComponentRegion,PaintDirtyRegionTask> tmpDirtyRegions = new LinkedHashMap<ComponentRegion,PaintDirtyRegionTask>();
    
    /** Comparator used to sort the paint dirty region tasks before painting */
    private final PaintDirtyRegionTaskComparator paintDirtyRegionTaskComparator = new PaintDirtyRegionTaskComparator();
    /**
     * Reused scratch points for addDirtyRegion(ComponentRegion, ...), whose public caller holds
     * the component tree lock; the recursive markCompletelyDirty allocates its own points because
     * the recursion would overwrite these in the middle of its loop.
     */
    private final Point screenClipPoint = new Point();
    private final Point newClipPoint = new Point();
    /**
     * Guards the map swap and every map update in _addDirtyRegion; the listener list is guarded by
     * `this` instead.
     */
    private final Object lock = new Object();

    /**
     * Any listener interested in this event ?
     */
    private List<RiverdanceRepaintManagerListener> listeners;
        
    /**
     * Default constructor
     */
    public RiverdanceRepaintManager() {
        // Turns off double buffering for everything this manager paints.
        setDoubleBufferingEnabled( false );
    }
    
    
    /**
     * Add a machinery related listener that will be notified of state change.
     * 
     * @param listener The listener to add.
     */
    public void addRiverdanceRepaintManagerListener( RiverdanceRepaintManagerListener listener ) {
        synchronized( this ) {
            // The list is created on the first add and set back to null when it empties.
            if( listeners == null ) {
                listeners = new ArrayList<RiverdanceRepaintManagerListener>();
            }
            listeners.add( listener );
        }
    }

    /**
     * Remove a machinery related listener.
     * 
     * @param listener The listener to remove.
     */
    public void removeRiverdanceRepaintManagerListener( RiverdanceRepaintManagerListener listener ) {
        synchronized( this ) {
            if( listeners != null ) {
                listeners.remove( listener );
                if( listeners.isEmpty() ) {
                    // Going back to null lets paintDirtyComponentRegions skip the synchronized
                    // block with a plain null check.
                    listeners = null;
                }
            }
        }
    }

    /**
     * Builds a stack initialized from rootContainer; pair each call with
     * releaseComponentRegionStack, which cleans it.
     */
    public ComponentRegionStack createComponentRegionStack( Container rootContainer ) {
        ComponentRegionStack stack = new ComponentRegionStack();
        stack.initialize( rootContainer );
        return stack;
    }

    public void releaseComponentRegionStack( ComponentRegionStack stack ) {
        stack.clean();
    }

    /**
     * Removing and re-putting the entry moves a re-marked region to the end of the map's insertion
     * order. The returned bounds are the merged union, not just the requested rectangle.
     * The lock is held from the removal to the put, so two threads marking the same region merge
     * into one task instead of one overwriting the other.
     */
    private Rectangle _addDirtyRegion( ComponentRegion aRegion, int x, int y, int w, int h, PaintingStatus paintingStatus ) {
        PaintDirtyRegionTask dirtyRegion = null;
        synchronized( lock ) {
            dirtyRegion = dirtyRegions.remove( aRegion );
            if( logger.isDebugEnabled() ) {
                logger.debug( "Add dirty (" + paintingStatus.getName() + ") " + aRegion.getShortDesc() + " " + ShapeUtils.toString( new Rectangle( x, y, w, h ) ) + " status: " + aRegion.getStatus().getName() );
            }
            if( dirtyRegion == null ) {
                // The first mark of a region keeps the requested rectangle and status unchanged.
                dirtyRegion = new PaintDirtyRegionTask( aRegion, x, y, w, h, paintingStatus );
            }
            else {
                // Merging, for example, an entry at (0,0,10,10) re-marked with (5,5,10,10) returns
                // bounds (0,0,15,15).
                dirtyRegion.mergePaintingStatus( paintingStatus );
                dirtyRegion.computeUnion( x, y, w, h );
            }
            try {
                dirtyRegions.put( aRegion, dirtyRegion );
            }
            catch( Exception e ) {
                logger.error( "Unable to set dirty region", e );
            }
        }
        // The bounds are read after the lock is released.
        return dirtyRegion.getDirtyBounds();
    }
        
    /**
     * Coordinates are relative to the region's component; null and hidden regions are ignored.
     */
    private void markCompletelyDirty( ComponentRegion aRegion, int x, int y, int width, int height ) {

        if( aRegion == null ) {
            return;
        }
        
        if( aRegion.isHidden() ) {
            return;
        }

        // What shows through an unclippable area must be fully redrawn, so every under region is
        // marked recursively with the same size before this region itself.
        if( aRegion.getComponentArea().hasUnclippableArea() ) {
            JComponent comp = aRegion.getComponent();
            // The origin moves into parent coordinates by the component's position (x=5 with the
            // component at (10,20) gives (15,25)), is converted to screen, and each under region
            // converts it back into its own coordinates.
            Point screenClipPoint = new Point( x + comp.getX(), y + comp.getY() );
            aRegion.getComponentArea().convertFromParentToScreen( screenClipPoint, screenClipPoint );
            Iterator<ComponentRegion> it = aRegion.getUnderRegions().iterator();
            ComponentRegion underRegion = null;
            Point newClipPoint = new Point();
            while( it.hasNext() ) {
                underRegion = it.next();
                underRegion.getComponentArea().convertFromScreen( screenClipPoint, newClipPoint );
                markCompletelyDirty( underRegion, newClipPoint.x, newClipPoint.y, width, height );
            }
        }

        Rectangle clipBound = _addDirtyRegion( aRegion, x, y, width, height, PaintingStatus.ALL );
        
        // Above regions get the merged bounds returned by _addDirtyRegion rather than the request,
        // so they cover everything now pending for this region; here they are marked without an
        // intersection test and without recursion.
        if( aRegion.isCovered() && aRegion.hasUnclippableAboveRegions() ) {
            JComponent comp = aRegion.getComponent();
            Point screenClipPoint = new Point( clipBound.x + comp.getX(), clipBound.y + comp.getY() );
            aRegion.getComponentArea().convertFromParentToScreen( screenClipPoint, screenClipPoint );
            Iterator<ComponentRegion> it = aRegion.getUnclippableAboveRegions().iterator();
            ComponentRegion aboveRegion = null;
            Point newClipPoint = new Point();
            while( it.hasNext() ) {
                aboveRegion = it.next();
                aboveRegion.getComponentArea().convertFromScreen( screenClipPoint, newClipPoint );
                _addDirtyRegion( aboveRegion, newClipPoint.x, newClipPoint.y, clipBound.width, clipBound.height, PaintingStatus.OVER );
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public void markCompletelyDirty( JComponent aComponent ) {
        ComponentRegion region = ComponentRegion.getRegion( aComponent );
        if( region != null ) {
            synchronized( aComponent.getTreeLock() ) {
                // The whole component, from (0,0) to its width and height, is marked under the
                // tree lock, which keeps the region layout steady during the walk.
                markCompletelyDirty( region, 0, 0, aComponent.getWidth(), aComponent.getHeight() );    
            }
        }
        else {
            super.markCompletelyDirty( aComponent );
        }
    }
    
    /**
     * Variant for a sub-rectangle; without a region, the superclass marks the whole component and
     * x, y, width and height are not used.
     */
    void markCompletelyDirty( JComponent aComponent, int x, int y, int width, int height ) {
        ComponentRegion region = ComponentRegion.getRegion( aComponent );
        if( region != null ) {
            synchronized( aComponent.getTreeLock() ) {
                markCompletelyDirty( region, x, y, width, height );
            }
        }
        else {
            super.markCompletelyDirty( aComponent );
        }
    }
    

    /**
     * Incremental variant: it tests isUnclippableAreaUpdated rather than hasUnclippableArea, marks
     * the under regions with ALL without recursing, marks this region with INCREMENTAL, and marks
     * an above region only when its drawable area intersects the rectangle on screen. The region
     * must be non-null.
     */
    private void addDirtyRegion( ComponentRegion aRegion, int x, int y, int w, int h ) {
        
        if( aRegion.isHidden() ) {
            return;
        }
        
        if( aRegion.getComponentArea().isUnclippableAreaUpdated() ) {
            JComponent comp = aRegion.getComponent();
            // Writes the shared scratch points, which relies on the caller holding the tree lock.
            screenClipPoint.setLocation( x + comp.getX(), y + comp.getY() );
            aRegion.getComponentArea().convertFromParentToScreen( screenClipPoint, screenClipPoint );
            List<ComponentRegion>regions = aRegion.getUnderRegions();
            for( int i = 0; i < regions.size(); i++ ) {
                ComponentRegion underRegion = regions.get( i );
                underRegion.getComponentArea().convertFromScreen( screenClipPoint, newClipPoint );
                _addDirtyRegion( underRegion, newClipPoint.x, newClipPoint.y, w, h, PaintingStatus.ALL );
            }
        }
        
        Rectangle clip = _addDirtyRegion( aRegion, x, y, w, h, PaintingStatus.INCREMENTAL );

        if( aRegion.isCovered() && aRegion.hasUnclippableAboveRegions() ) {
            JComponent comp = aRegion.getComponent();
            screenClipPoint.setLocation( clip.x + comp.getX(), clip.y + comp.getY() );
            aRegion.getComponentArea().convertFromParentToScreen( screenClipPoint, screenClipPoint );
            List<ComponentRegion> regions = aRegion.getUnclippableAboveRegions();
            for( int i = 0; i < regions.size(); i++ ){
                ComponentRegion aboveRegion = regions.get( i );
                aboveRegion.getComponentArea().convertFromScreen( screenClipPoint, newClipPoint );
                // The intersection test uses the screen origin with the merged clip size.
                if( aboveRegion.getComponentArea().getDrawableArea().intersects( screenClipPoint.x, screenClipPoint.y, clip.width, clip.height ) ) {
                    _addDirtyRegion(
                            aboveRegion,
                            newClipPoint.x, newClipPoint.y,
                            clip.width, clip.height,
                            PaintingStatus.OVER
                    );
                }
            }
        }

    }
    
    /**
     * {@inheritDoc}
     */
    public void addDirtyRegion( JComponent c, int x, int y, int w, int h ) {
        // Empty or negative sizes and a null component are dropped before the region lookup.
        if( w <= 0 || h <= 0 || c == null ) {
            return;
        }
        ComponentRegion region = ComponentRegion.getRegion( c );
        if( region != null ) {
            synchronized( c.getTreeLock() ) {
                addDirtyRegion( region, x, y, w, h );    
            }
        }
        else {
            super.addDirtyRegion( c, x, y, w, h );
        }
    }
    

    /** @return The max time can be spent to paint the whole UI (in ms) */
    public double getPaintingTimeBudget() {
        return paintingTimeBudget;
    }
    
    /** @param budget The max time can be spent to paint the whole UI (in ms) */
    public void setPaintingTimeBudget( double budget ) {
        // There is no range check: with a budget of 0 or less, each pass paints one task and
        // re-queues the rest.
        paintingTimeBudget = budget;
    }



    
    /**
     * The swap under the lock sends marks made during painting, including re-queued leftovers,
     * into the fresh map for the next pass.
     */
    public void paintDirtyComponentRegions() {
        synchronized( lock ) {
            Map<ComponentRegion,PaintDirtyRegionTask> tmp = tmpDirtyRegions;
            tmpDirtyRegions = dirtyRegions;
            dirtyRegions = tmp;

            dirtyRegions.clear();
        }

        if( tmpDirtyRegions.isEmpty() ) {
            return;
        }
        
        final boolean DEBUG = logger.isDebugEnabled();
        // Entries are copied to an array so sorting leaves the map alone; Arrays.sort is stable
        // for objects, so equal entries keep the map's insertion order, where re-marked regions
        // come last.
        Map.Entry<ComponentRegion,PaintDirtyRegionTask>[] tasks = tmpDirtyRegions.entrySet().toArray( new Map.Entry[tmpDirtyRegions.size()] );
        Arrays.sort( tasks, paintDirtyRegionTaskComparator );
        double start = MicroTimer.queryTimer();
        
        PaintDirtyRegionTask task = null;
        boolean reached = false;
        for( int i = 0; i < tasks.length; i++ ) {
            task = tasks[i].getValue();
            if( DEBUG ) {
                logger.debug( task );
            }
            task.paint();
            // The budget is checked after each paint, so at least one task is painted and the last
            // one may run past the budget.
            if( MicroTimer.queryTimer() - start >= paintingTimeBudget ) {
                reached = true;
                if( paintinglogger.isDebugEnabled() ) {
                    paintinglogger.debug( "Over painting time budget. Painted " + (i+1) + "/" + tasks.length + " in about " + (MicroTimer.queryTimer()-start) + "ms" );
                }
                // Let's finish the job in a later pass.
                tmpDirtyRegions.clear();
                for( int j = i+1; j < tasks.length; j++ ) {
                    task = tasks[j].getValue();
                    _addDirtyRegion(
                            tasks[j].getKey(),
                            task.getDirtyBounds().x,
                            task.getDirtyBounds().y,
                            task.getDirtyBounds().width,
                            task.getDirtyBounds().height,
                            task.getPaintingStatus()
                    );
                }
                break;
            }
        }
        
        // The null check is repeated inside the block because removal can null the list in
        // between; `reached` tells listeners the pass stopped on the budget.
        if( listeners != null ) {
            synchronized( this ) {
                if( listeners != null ) {
                    for( RiverdanceRepaintManagerListener listener : listeners ) {
                        listener.dirtyComponentsPainted( reached );
                    }
                }
            }
        }
        
        // Clearing leaves this map empty for the next swap.
        tmpDirtyRegions.clear();

    }
    
    /**
     * Sorts by painting priority, highest first. A pair where one region has unclippable above
     * regions and the other has under regions compares equal, so the stable sort keeps their
     * insertion order.
     */
    private static class PaintDirtyRegionTaskComparator implements Comparator<Map.Entry<ComponentRegion, PaintDirtyRegionTask>> {

        public int compare( Map.Entry<ComponentRegion, PaintDirtyRegionTask> o1, Map.Entry<ComponentRegion, PaintDirtyRegionTask> o2 ) {
            ComponentRegion o1Key = o1.getKey();
            ComponentRegion o2Key = o2.getKey();
            if( ( o1Key.hasUnclippableAboveRegions() && o2Key.hasUnderRegions() ) ||
                ( o1Key.hasUnderRegions() && o2Key.hasUnclippableAboveRegions() ) ) {
                return 0;
            }
            return Integer.compare( o2.getValue().getPaintingPriority(), o1.getValue().getPaintingPriority() );  // reverse order
        }

    }

    /**
     * Counts pending regions in the live map, read without the lock.
     */
    public int getDirtyRegionsCount() {
        return dirtyRegions.size();
    }
    

}
