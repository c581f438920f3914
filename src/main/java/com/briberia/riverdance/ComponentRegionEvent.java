/*
 * Pairs a source ComponentRegion with a child region for the regionAdded and regionRemoved
 * callbacks; both fields are public and stay null with the no-argument constructor.
 */
package com.briberia.riverdance;

import java.io.Serializable;

public class ComponentRegionEvent implements Serializable
{

    public ComponentRegion  source;
    
    public ComponentRegion  childRegion;

    public ComponentRegionEvent ()
	 {
		super();
	}

    public ComponentRegionEvent(
			final ComponentRegion source,
			final ComponentRegion childRegion)
	 {
		super();
		this.source = source;
		this.childRegion = childRegion;
	}

    public ComponentRegion getSource()
	 {
		return this.source;
	}

    public ComponentRegion getChildRegion()
	 {
		return this.childRegion;
	}
}
