/*
 * Carries a ComponentRegion together with its clear area before and after a change, for
 * componentAreaChanged listeners; the fields can be set only through the constructors, and the
 * shorter forms leave the areas null.
 */
package com.briberia.riverdance;

import java.awt.geom.Area;
import java.io.Serializable;

public class ComponentAreaChangeEvent implements Serializable
{

    private ComponentRegion  source;

    private Area  oldClearArea;

    private Area  newClearArea;

 	public ComponentAreaChangeEvent()
	 {
		super();
	}

 	public ComponentAreaChangeEvent(final ComponentRegion aSource)
	 {
		super();
		this.source = aSource;
	}

 	public ComponentAreaChangeEvent(
			final ComponentRegion aSource,
			final Area aOldClearRegionArea,
			final Area aNewClearRegionArea)
	 {
		super();
		newClearArea = aNewClearRegionArea;
		oldClearArea = aOldClearRegionArea;
		this.source = aSource;
	}

	public ComponentRegion getSource()
	{
		return source;
	}

	public Area getNewClearArea()
	{
		return newClearArea;
	}

	public Area getOldClearArea()
	{
		return oldClearArea;
	}
}
