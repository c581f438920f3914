package com.briberia.riverdance;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

/**
 * This class represents a paint task that is to execute a dirtyRegion paint
 */
class PaintDirtyRegionTask {

	/**
	 * Weak reference to the ComponentRegion associated 
	 */
	private WeakReference<ComponentRegion> weakRegion;

	/**
	 * Area to be painted.
	 * @invariant : This is the bounds of the area and not the area itself 
	 * if the area is irregular. In this case, the bounds = the envelope of this area
	 */
	private Rectangle rect = new Rectangle(); 

	/**
	 * Indicates the status of the painting
	 * (incremental, over, etc)
	 */
	private PaintingStatus paintingStatus = PaintingStatus.INCREMENTAL;
	
	/**
	 * The priority for this paint task
	 */
	private int paintingPriority;

	/**
	 * Create a paint dirty region task for the whole component
	 */
	public PaintDirtyRegionTask(ComponentRegion aRegion) {
		// Priority is copied here; later changes on the region are not seen by this task.
		paintingPriority = aRegion.getPaintingPriority();
		// Weak, so a queued task does not keep its region alive; paint and getComponent do nothing
		// or return null once it is collected.
		weakRegion = new WeakReference<ComponentRegion>(aRegion);
	}

	/**
	 * Return the priority for this paint task
	 */
	public int getPaintingPriority() {
		return paintingPriority;
	}

	/**
	 * Constructor specifying the area to be painted 
	 * @param aRegion The ComponentRegion to paint
	 * @param x The x location of the invalid rectangle
	 * @param y The y location of the invalid rectangle
	 * @param w The width of the invalid rectangle
	 * @param h The height of the invalid rectangle
	 * @param paintingStatus the painting Status
	 */
	public PaintDirtyRegionTask(ComponentRegion aRegion, int x, int y, int w, int h, PaintingStatus paintingStatus) {
		this(aRegion);
		this.paintingStatus = paintingStatus;
		// With the whole-component constructor, rect stays 0,0,0,0 and the status stays
		// INCREMENTAL.
		rect.setBounds(x, y, w, h);
	}
	
	/**
	 * Get the dirty bounds associated with this paint task
	 */
	Rectangle getDirtyBounds() {
		// Returns the live rectangle, so changes by the caller change this task's area.
		return rect;
	}
	
	/**
	 * Get the painting status associated with this paint task
	 */
	PaintingStatus getPaintingStatus() {
		return paintingStatus;
	}
	
	/**
	 * Compute the union of its dirty area with the area passed as parameter
	 * @param x The x location of the invalid rectangle
	 * @param y The y location of the invalid rectangle
	 * @param w The width of the invalid rectangle
	 * @param h The height of the invalid rectangle
	 */
	public void computeUnion(int x, int y, int w, int h) {
		// Grows rect in place to the bounding box of both areas, e.g. (0,0,10,10) with (5,5,10,10)
		// gives (0,0,15,15).
		SwingUtilities.computeUnion(x, y, w, h, rect);
	}
	
	/**
	 * Merge the incoming painting status with its existing painting status
	 * @param paintingStatus the incoming painting status
	 */
	public void mergePaintingStatus(PaintingStatus paintingStatus) {
		// Equal statuses stay unchanged; ALL on either side wins; any other distinct pair, such as
		// INCREMENTAL with OVER or INC_AND_OVER with OVER, becomes INC_AND_OVER.
		if (this.paintingStatus != paintingStatus) {
			// if one of both is ALL
			if (this.paintingStatus == PaintingStatus.ALL || paintingStatus == PaintingStatus.ALL) {
				this.paintingStatus = PaintingStatus.ALL;
			} else {
				// we have a mix of inc and over
				this.paintingStatus = PaintingStatus.INC_AND_OVER;
			}
		}
	}
	
	/**
	 * The paint method that takes into account the dirty bounds and the painting status
	 */
	public void paint() {
		ComponentRegion region = weakRegion.get();
		if(region==null)	{
			return;
		}
		
		ComponentRegionStack regionStack = region.getComponentRegionStack();
		if(regionStack == null)	{
			// return immediately as there is nothing to paint
			return;
		}
		
		SubstractArea aSubstractShape=regionStack.getSubstractShape();
		region.paint(rect.x, rect.y, rect.width, rect.height, paintingStatus, aSubstractShape);
	}

	/**
	 * Get the component that is painted
	 */
	public Component getComponent() {
		ComponentRegion region = weakRegion.get();
		return region != null ? region.getComponent() : null;
	}

	@Override
	public String toString() {
		ComponentRegion region = weakRegion.get();
		return "Painting ("+paintingStatus.getName()+") "+(region != null ? region.getShortDesc() : null)+" size "+rect.width+"x"+rect.height+" at ("+rect.x+", "+rect.y+")";
	}
}
