package com.briberia.riverdance;

import com.briberia.riverdance.geom.ShapeUtils;
import com.briberia.riverdance.widget.Widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pair a component with its clear area. Each ComponentRegion belongs to a
 * ComponentRegionStack. It keeps the hidden or covered state, the relation
 * with above/under regions among other siblings, etc. It also has the
 * responsibility to repaint the component using its clear area.
 */
public class ComponentRegion
 {

	private static final Log				logger						= LogFactory.getLog(ComponentRegion.class);
	private static final String				COMP_REGION_KEY				= "region"; //$NON-NLS-1$

	private ComponentArea					componentArea;

	private WeakReference<JComponent>		weakComponent;

	/**
	 * A WeakReference to the component region stack that is holding us.
	 */
	private WeakReference<ComponentRegionStack>		weakComponentRegionStack;

	/**
	 * The list of ComponentRegion that needs to fill in this cleared region
	 * after painting it with unclippeable area.
	 */
	private List<ComponentRegion>	unclippableAboveRegions					= new ArrayList<ComponentRegion>();

	/**
	 * The list of ComponentRegion that have to deal with unclippable areas
	 * this one has marked as covered.
	 */
	private List<ComponentRegion>	underRegions				= new ArrayList<ComponentRegion>();

	/**
	 * The list of sibling regions which are under this one.
	 */
	private List<ComponentRegion>	underSiblingRegions			= new ArrayList<ComponentRegion>();

	/**
	 * The list of sibling regions which are above this one. It lets us
	 * compute the total opaque area without a recursive scan of the Region
	 * hierarchy.
	 */
	private List<ComponentRegion>	aboveSiblingRegions			= new ArrayList<ComponentRegion>();

	/**
	 * The last computed total opaque area.
	 * 
	 * @see #getTotalOpaqueArea()
	 */
	private Area					lastTotalOpaqueArea			= null;

	/**
	 * Recomputed by resetStatus in the constructor, and changed by getTotalOpaqueArea and
	 * addUnclippableComponent.
	 */
	private ComponentRegionStatus	status						= ComponentRegionStatus.CLEARED;
	
	private boolean isWidget = false;
	
	/**
	 * Reused by every paint call to avoid an allocation, so paint on one region is not meant to
	 * run concurrently.
	 */
	private transient Rectangle		askedPaintingRectangle		= new Rectangle();

	/**
	 * Painting priority of a Widget implementer, 0 otherwise.
	 */
	private int paintingPriority = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param componentRegionStack
	 *            the stack holding this region.
	 * @param aComp
	 *            the component to pair with its clear area.
	 */
	ComponentRegion(final ComponentRegionStack componentRegionStack, final JComponent aComp)
	 {
		super();
		// Checked first because the ComponentArea constructor dereferences the component.
		if (aComp == null)
			throw new IllegalArgumentException("Trying to create a ComponentArea for a null component!"); //$NON-NLS-1$
		// Weak, so the region keeps neither the stack nor the component alive. The getters can
		// return null once they are collected.
		this.weakComponentRegionStack = new WeakReference<ComponentRegionStack>( componentRegionStack );
		// Must exist before resetStatus, which reads its drawable area.
		componentArea = new ComponentArea(aComp);

		resetStatus();

		setComponent(aComp);
	}

	/**
	 * Sets status depending of component drawable area.
	 * 
	 */
	private void resetStatus()
	 {
		// A region with nothing drawable starts HIDDEN, otherwise CLEARED.
		if (this.componentArea.getDrawableArea().isEmpty())
			{
			this.status = ComponentRegionStatus.HIDDEN;
			}
		else
			{
			this.status = ComponentRegionStatus.CLEARED;
			}
	}
	
	public void reset()
	 {
		// The cached total opaque area is dropped too, so the next getTotalOpaqueArea resets the
		// visible area and subtracts the covering areas again.
		resetStatus();
		// reset the cached total opaque area
		resetTotalOpaqueArea();
	}
	
	private void setComponent(final JComponent aComp)
	 {
		weakComponent = new WeakReference<JComponent>(aComp);
		// linking us with the component client property 'region'
		aComp.putClientProperty(COMP_REGION_KEY, this);
		
		if ( aComp instanceof Widget )
		 {
			paintingPriority = ((Widget) aComp).getPaintingPriority();
			isWidget = true;
		 }
	}

	/**
	 * Sets this region again in the client property of the Component.
	 * 
	 */
	public void resync()
	 {

		// Restores the client property if it was cleared. It does nothing once the component has
		// been collected.
		JComponent comp = getComponent();
		if (comp != null)
		 {
			setComponent(comp);
		}
	}
	
	/**
	 * @return Widget painting priority, or 0 if not a Widget.
	 */
	public int getPaintingPriority()
	 {
		 return paintingPriority;
	 }
	
	public boolean isWidget()
	 {
		 return isWidget;
	 }

	/**
	 * Sets the transparency mode of the widget, if the component is one.
	 * 
	 * @param handle
	 *            the transparency mode to set.
	 */
	public void setTransparencyMode(Widget.TransparencyMode handle)
	 {
		if (this.isWidget())
			((Widget) this.getComponent()).setTransparencyMode(handle);
	}

	public Widget.TransparencyMode getTransparencyMode()
	 {
		if (this.isWidget())
			return ((Widget) this.getComponent()).getTransparencyMode();
		else
			return null;
	}

	public boolean requireTransparency()
	 {
		if (this.isWidget())
			return ((Widget) this.getComponent()).doesRequireTransparency();
		else
			return false;
	}
	
	/**
	 * @return component clear area.
	 */
	public ComponentArea getComponentArea()
	 {
		return componentArea;
	}

	public void setComponentArea(ComponentArea newArea)
	 {
		this.componentArea = newArea;
	}
	
	/**
	 * @return component.
	 */
	public JComponent getComponent()
	 {
		return weakComponent != null ? weakComponent.get() : null;
	}

	/**
	 * @return Returns the componentRegionStack.
	 */
	public ComponentRegionStack getComponentRegionStack()
	 {
		return weakComponentRegionStack != null? weakComponentRegionStack.get() : null;
	}

	/**
	 * Returns null for null or non-JComponent input. A stale property pointing to a region of
	 * another component is removed and also yields null.
	 */
	public static ComponentRegion getRegion(final Component aComponent)
	 {
		ComponentRegion region = null;
		if (aComponent instanceof JComponent)
		 {
			region = (ComponentRegion) ((JComponent) aComponent)
					.getClientProperty(COMP_REGION_KEY);
			if (region != null && region.getComponent() != aComponent)
			 {
				logger
						.warn("ComponentRegion retrieved from client property of JComponent [" //$NON-NLS-1$
								+ aComponent
								+ "] do not have a reference to the same Component [" //$NON-NLS-1$
								+ region.getComponent()
								+ "]."); //$NON-NLS-1$
				((JComponent) aComponent)
						.putClientProperty(COMP_REGION_KEY, null);
				region = null;
			}
		}
		return region;
	}

 	public String getName()
	 {
		JComponent component = this.getComponent();
		if (component != null)
		 {
			if (StringUtils.isNotBlank(component.getName()))
				return component.getName();
			else
				return "null." + StringUtils.substringAfterLast(component.getClass().getName(), "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		 {
			return "null"; //$NON-NLS-1$
		}
	}

	/**
	 * @return the list of ComponentRegion that needs to be filled in after
	 *         painting its clear area as unclippable.
	 */
	public List<ComponentRegion> getUnclippableAboveRegions()
	 {
		return unclippableAboveRegions;
	}

	public boolean hasUnclippableAboveRegions()
	 {
		return unclippableAboveRegions.size() > 0;
	}

	/**
	 * @return the list of ComponentRegions that have to repaint part of their
	 *         clear area in this one.
	 */
	public List<ComponentRegion> getUnderRegions()
	 {
		return underRegions;
	}

	public boolean hasUnderRegions()
	 {
		return underRegions.size() > 0;
	}

	public List<ComponentRegion> getUnderSiblingRegions()
	 {
		return underSiblingRegions;
	}

	/**
	 * @param under
	 *            the underRegion to set
	 */
	public void addUnderSiblingRegion(final ComponentRegion under)
	 {

		// Only regions with the same parent are accepted, and others are just logged. Both
		// components must still be reachable. Duplicates are not checked.
		if ( this.getComponent().getParent() == under.getComponent().getParent() )
			underSiblingRegions.add(under);
		else
			logger.error("Trying to add an under ComponentRegion, but it is not one of our sibling.");
	}

	/**
	 * Removes from underSiblingRegions a given region.
	 * 
	 * @param under
	 */
	public void removeUnderSiblingRegion(final ComponentRegion under)
	 {
		underSiblingRegions.remove(under);
	}

	public List<ComponentRegion> getAboveSiblingRegions()
	 {
		return aboveSiblingRegions;
	}

	/**
	 * @param above
	 *            the aboveRegion to set
	 */
	public void addAboveSiblingRegion(final ComponentRegion above)
	 {

		if ( this.getComponent().getParent() == above.getComponent().getParent() )
			aboveSiblingRegions.add(above);
		else
			logger.error("Trying to add an above ComponentRegion, but it is not one of our sibling.");
	}

	/**
	 * Removes from aboveSiblingRegions a given region.
	 * 
	 * @param over
	 */
	public void removeAboveSiblingRegion(final ComponentRegion over)
	 {
		aboveSiblingRegions.remove(over);
	}

	public void resetSiblingState()
	 {
		aboveSiblingRegions.clear();
		underSiblingRegions.clear();
	}

	/**
	 * Calculate the RegionArea of all sibling regions that are over this one, and
	 * cut from the visible area all intersections of these over regions with us.
	 * 
	 * @return the overZone area the current region contribute to totalOpaqueArea of
	 *         parent RegionArea
	 */
	public Area getTotalOpaqueArea()
	 {

		if (lastTotalOpaqueArea == null)
		{
			Rectangle screenBounds = this.getComponentArea().getComponentBounds();
			// Before computing our totalOpaqueArea and substracting it to our visible area
			// we have to recalculate our visible area. 
			
			// Reset our clear area
			this.getComponentArea().resetVisibleArea();

			// Get RegionArea of all sibling that are over this Rectangle
			// add them to the overZone
			lastTotalOpaqueArea = new Area();
			for (ComponentRegion above : aboveSiblingRegions)
			 {
				lastTotalOpaqueArea.add(above.getTotalOpaqueArea());
			}
	
	
			// Get overZone of all children
			// add them to the overZone
			JComponent comp = getComponent();

			for ( int i = comp.getComponentCount() - 1 ; i >= 0 ; i-- )
				{
					ComponentRegion childRegion = getRegion( comp.getComponent(i) );
					if ( childRegion != null )
						lastTotalOpaqueArea.add( childRegion.getTotalOpaqueArea() ) ;
				}

			// add the opaque areas of the siblings above our ancestors
			ComponentRegion parentRegion = this;

			// Stops at the first ancestor without a region, such as a non-JComponent, a null
			// parent or an unregistered component.
			while ( ( parentRegion = getRegion( parentRegion.getComponent().getParent() ) ) != null )
				{
				for (ComponentRegion parentAboveSibling : parentRegion.getAboveSiblingRegions())
				 {
					Area tmpArea = parentAboveSibling.getTotalOpaqueArea();
					// Bounding-box test that skips ancestor siblings that cannot overlap this
					// region.
					if ( tmpArea.getBounds().intersects(screenBounds) )
					lastTotalOpaqueArea.add(tmpArea);
				}
			}

	
			// now, substract it from visible area
			if (!lastTotalOpaqueArea.isEmpty() && lastTotalOpaqueArea.intersects(this.getComponentArea().getComponentBounds()))
			 {
				this.getComponentArea().substractFromVisible(lastTotalOpaqueArea);
				if (this.getComponentArea().isEmpty())
					this.status = ComponentRegionStatus.HIDDEN;
				else
					this.status = ComponentRegionStatus.COVERED;
			}
	
			// Add current component opaque area to the visible zone area.
			if (status != ComponentRegionStatus.HIDDEN)
					lastTotalOpaqueArea.add(this.getComponentArea().getOpaqueArea());
	
			// Clipped to this region's bounds, so callers receive only the part lying over this
			// component.
			lastTotalOpaqueArea.intersect(new Area(this.getComponentArea().getComponentBounds()));
		}
		return lastTotalOpaqueArea;
	}

	/**
	 * reset totalOpaqueArea on this region.
	 */
	private void resetTotalOpaqueArea()
	 {
		lastTotalOpaqueArea = null;
	}

   /**called when this ComponentRegion is an underRegion of an unclippable one.
	* @param aboveUnclippableComponentRegion the component above this one.
	* @param remainingArea the remaining area to check in this underComponentRegion and add it to the lower ComponentRegions.
	*/
	public void addUnclippableComponent(
			final ComponentRegion aboveUnclippableComponentRegion,
			final Area remainingArea)
	 {

		// if aRemainingArea not forward, nothing to do
		if (!this.getComponentArea().isTotallyTransparent() && remainingArea != null && !remainingArea.isEmpty()) {
			
			// Cloned because the drawable area is the internal Area of ComponentArea and intersect
			// would change it.
			Area intersection = (Area)this.getComponentArea().getDrawableArea().clone();
			intersection.intersect(remainingArea);
			
			if ( !intersection.isEmpty() )
				{
				this.unclippableAboveRegions.add(0, aboveUnclippableComponentRegion);
				aboveUnclippableComponentRegion.underRegions.add(0, this);
				// TODO are we doing the substraction like it should be? I think we should harvest all opaque areas before substract them to the initial draw area
				remainingArea.subtract( this.getComponentArea().getOpaqueArea() );
				
				// set this as covered, if it is empty (uncleared) area it will not change
				if ( this.status.equals( ComponentRegionStatus.CLEARED ) )
					this.status = ComponentRegionStatus.COVERED;
				}
		}
	}

	/**
	 * Call paint or paint{Incrementally|NonClippableArea} for component region.
	 * 
	 * @param aG
	 * @param aPaintingStatus 
	 */
	private void paintComponent(Graphics aG, PaintingStatus aPaintingStatus)
	 {
		JComponent component = getComponent();
		assert component != null;
		// Non-Widget components always get a full paint, whatever the status.
		if (aPaintingStatus == PaintingStatus.ALL || !isWidget())
		 {
			if (logger.isDebugEnabled())
				logger.debug("paint " + this.getShortDesc() + " " + ShapeUtils.toString(component.getBounds()) + " clip " + ShapeUtils.toString(aG.getClip()));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			component.paint(aG);
		}
		else
		 {
			if (aPaintingStatus == PaintingStatus.INCREMENTAL || aPaintingStatus == PaintingStatus.INC_AND_OVER)
			 {
				if (logger.isDebugEnabled())
					logger.debug("paintIncrementally " + this.getShortDesc() + " Component bounds: " + ShapeUtils.toString(component.getBounds()) + " with clip " + ShapeUtils.toString(aG.getClip()));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				((Widget) component).paintIncrementally(aG);
			}
			if (aPaintingStatus == PaintingStatus.OVER || aPaintingStatus == PaintingStatus.INC_AND_OVER)
			 {
				if (logger.isDebugEnabled())
					logger.debug("paintTransparentZone " + this.getShortDesc() + " Component bounds: " + ShapeUtils.toString(component.getBounds()) + " with clip " + ShapeUtils.toString(aG.getClip()));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				((Widget) component).paintNonClippableArea(aG);
			}
		}
	}
	
	/**
	 * Set the component graphics component clip to our clip.
	 * 
	 * clip dirtyRegion and paint asked painting rectangle if needed
	 * 
	 * @param aX Left of the asked painting rectangle
	 * @param aY Top of the asked painting rectangle
	 * @param aWidth with of the asked painting rectangle
	 * @param aHeight height of the asked painting rectangle
	 * @param aPaintingStatus componentpainting procedure
	 * @param aSubstractShape the shape to remove from dirty area
	 */
	public void paint(
			final int aX,
			final int aY,
			final int aWidth,
			final int aHeight,
			final PaintingStatus aPaintingStatus,
			final SubstractArea aSubstractShape)
	 {

		Graphics2D g = null;

		try
		 {
		
			JComponent component = this.getComponent();
			
			// No component to compute for....
			if (component == null)
				return;

			// Swing returns null graphics for a component that is not displayable. A copy is made
			// and the original is disposed at once; the copy is disposed in finally.
			Graphics pcg = component.getGraphics();
			if (pcg == null)
			 {
				logger.debug("In ComponentRegion.paint null graphics"); //$NON-NLS-1$
				return;
			}
			else
			 {
				g = (Graphics2D)pcg.create();
				pcg.dispose();
			}
			
			// Create the visible area from componentRegionArea.
			Area cra = this.getComponentArea().getVisibleArea(aSubstractShape);

			askedPaintingRectangle.setBounds(aX, aY, aWidth, aHeight);
			// The intersection is skipped when the requested rectangle already covers the whole
			// component.
			if (!askedPaintingRectangle.contains(0, 0, component.getWidth(), component.getHeight()))
			 {
				cra = new Area(cra);
				cra.intersect(new Area(askedPaintingRectangle));
			}

			if (!cra.isEmpty())
			 {
				// A rectangular area is set as a plain rectangle clip.
				if (cra.isRectangular())
				 {
					// Clip the dirty area to the visible area
					g.setClip(cra.getBounds());
				}
				else
				 {
					g.setClip(cra);
				}
				
				// Repaint the component but only in the clipped area.
				paintComponent(g, aPaintingStatus);
			}
		}
		catch (Exception e)
		 {
			logger.error("Unable to paint dirty region...", e); //$NON-NLS-1$
		}
		finally
			{
				if ( g != null )
					g.dispose();
			}
	}
	
	/**
	 * @return true if it is opaque.
	 */
	public boolean isOpaque()
	 {
		JComponent component = getComponent();
		return component != null ? component.isOpaque() : false;
	}

	/**
	 * @return true if hidden.
	 */
	public boolean isHidden()
	 {
		JComponent component = getComponent();
		// Also hidden once the component is collected or has zero width or height.
		return (component == null || component.getWidth() <= 0 || component.getHeight() <= 0 || status.getValue() == ComponentRegionStatus.HIDDEN_ID);
	}

	/**
	 * @return true if covered.
	 */
	public boolean isCovered()
	 {
		return status.getValue() == ComponentRegionStatus.COVERED_ID;
	}

	public ComponentRegionStatus getStatus()
	 {
		return this.status;
	}

	/**
	 * @return string description.
	 */
	public String getShortDesc()
	 {
		StringBuffer buffer = new StringBuffer();
		JComponent component = this.getComponent();
		if (component != null)
		 {
			if (StringUtils.isNotBlank(component.getName()))
				buffer.append(component.getName());
			else
				buffer.append(StringUtils.substringAfterLast(component.getClass().getName(), "."));
			// The hash code tells apart unnamed components of the same class.
			buffer.append("@").append(component.hashCode());
		 }
		return buffer.toString();
	}

	/**
	 * @param aHeader
	 * @return component area in a String.
	 */
	public String toString(final String aHeader)
	 {
		StringBuffer buffer = new StringBuffer();

		buffer.append(aHeader);
		buffer.append(this.getShortDesc());

		buffer.append(", opaque: ").append(this.isOpaque()); //$NON-NLS-1$

		JComponent component = this.getComponent();
		Container parent = null;
		if (component != null)
		 {
			parent = component.getParent();
		}
		buffer.append(", parent: ").append(parent == null ? "null" : ""+parent.hashCode()); //$NON-NLS-1$

		buffer.append(", status:").append(this.status.getName()); //$NON-NLS-1$

		Widget.TransparencyMode mode = this.getTransparencyMode(); 
		if (mode!= null)
			buffer.append(", transparencyMode: ").append(mode); //$NON-NLS-1$

		buffer.append(", componentArea : {").append( this.getComponentArea()).append("}"); //$NON-NLS-1$
		int i;

		if (!unclippableAboveRegions.isEmpty())
		 {
			buffer.append("\n\tunclippeable above regions: {");
			for (i = 0; i < unclippableAboveRegions.size(); i++)
				buffer.append(unclippableAboveRegions.get(i).getName() + ", ");
			buffer.append("}");
		 }


		if (!underRegions.isEmpty())
		 {
			buffer.append("\n\tunder regions: {");
			for (i = 0; i < underRegions.size(); i++)
				buffer.append(underRegions.get(i).getName() + ", ");
			buffer.append("}");
		 }

		return buffer.toString();
	}

	@Override
	public String toString()
	 {
		return toString("region:"); //$NON-NLS-1$
	}
}
