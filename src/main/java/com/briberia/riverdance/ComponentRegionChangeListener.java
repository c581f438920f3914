package com.briberia.riverdance;

/**
 * Callback for region additions, removals and area changes. Each method gets the event describing
 * the region concerned.
 */
public interface ComponentRegionChangeListener
{
	/**
	 * @return the listener name.
	 */
	public String getName();
	
	/**
	 * called after a component region has been added.
	 * @param evt the fired component region event.
	 */
	public void regionAdded(ComponentRegionEvent evt);
	
	/**
	 * called after a component region has been removed.
	 * @param evt the fired component region event.
	 */
	public void regionRemoved(ComponentRegionEvent evt);
	
	/**
	 * called after a component area has changed.
	 * @param evt the fired component area change event.
	 */
	public void componentAreaChanged(ComponentAreaChangeEvent evt);
}
