/*
 * Captures a Swing component's bounds in screen coordinates when it is built, and classifies how
 * it paints: its opaque area, whether it has an unclippable area, and whether it is totally
 * transparent. Callers then shape the screen-space visible area with resetVisibleArea,
 * addToVisible and substractFromVisible, and each of these drops the cached component-space
 * result. getVisibleArea rebuilds that cache lazily: it translates the visible area into component
 * coordinates and removes an optional extra shape. Two translations fixed in the constructor map
 * parent coordinates to screen coordinates and screen coordinates to component coordinates.
 */
package com.briberia.riverdance;

import com.briberia.riverdance.geom.ShapeUtils;
import com.briberia.riverdance.util.RiverdanceUtils;
import com.briberia.riverdance.widget.Widget;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentArea
 {

	private static Log						log						= LogFactory.getLog(ComponentArea.class);

	/**
	 * Holds the component's bounds in parent coordinates at first; the constructor translates this
	 * object in place to screen coordinates, and getComponentBounds hands out this same object.
	 */
	private Rectangle						componentBounds;

	/**
	 * Screen-space area of componentBounds, returned by getDrawableArea when the component has an
	 * unclippable area.
	 */
	private Area							componentBoundsArea;

	/**
	 * Screen-space region still visible; it starts equal to the bounds and is changed in place by
	 * the add and subtract methods.
	 */
	private Area							visibleAreaOnScreen;

	private Area							opaqueArea				= null;

	/**
	 * Translates by minus the parent's screen origin plus the component location; with the parent
	 * at screen (100,50) and the component at (10,20), the screen point (115,75) maps to (5,5).
	 */
	private AffineTransform					fromScreenToComponentTransform	= null;

	private AffineTransform					fromParentToScreenTransform		= null;

	/**
	 * Compared by identity in getVisibleArea to decide whether the cached result still matches the
	 * shape being asked for.
	 */
	private SubstractArea					prevSubstractShape;

	/**
	 * Cached component-space visible area; null means the next getVisibleArea call must recompute
	 * it.
	 */
	private Area							lastVisibleArea;

	private boolean							hasUnclippableArea				= false;

	private String							componentName;

	private boolean							unclippableContentCanChange	= false;

	private boolean							totallyTransparent				= false;

 	public ComponentArea(final JComponent component)
	 {

		if (StringUtils.isNotBlank(component.getName())) //$NON-NLS-1$
		 {
			componentName = component.getName();
		}
		else
		 {
			componentName = StringUtils.substringAfterLast(component
					.getClass().getName(), "."); //$NON-NLS-1$
		}

		this.componentBounds = component.getBounds();

		Point fromParentToScreenPoint = new Point(0, 0);

		// Converting the origin (0,0) of the parent gives the parent's screen offset, which both
		// transforms below are built from.
		RiverdanceUtils.convertPointToScreen(fromParentToScreenPoint, component.getParent());

		this.fromParentToScreenTransform = AffineTransform.getTranslateInstance(
				fromParentToScreenPoint.x,
				fromParentToScreenPoint.y);

		// Maps the component's own top-left corner on screen to (0,0).
		this.fromScreenToComponentTransform = AffineTransform.getTranslateInstance(
				-(fromParentToScreenPoint.x + componentBounds.x),
				-(fromParentToScreenPoint.y + componentBounds.y));

		// now, we can use componentBounds in the screen coordinate system
		componentBounds.translate(fromParentToScreenPoint.x,
				fromParentToScreenPoint.y);

		this.componentBoundsArea = new Area(componentBounds);

		// Create visible area with the componentBounds area.
		visibleAreaOnScreen = new Area(componentBounds);

		if (log.isDebugEnabled())
		 {
			log
					.debug(componentName
							+ " - initial visibleArea " + ShapeUtils.toString(visibleAreaOnScreen)); //$NON-NLS-1$
		}

		// Non-opaque components are classified as Widgets or as plain components; opaque ones take
		// the two branches at the end.
		if (component.isOpaque() == false)
		 {
			if (component instanceof Widget)
			 {
				Widget w = (Widget) component;

				hasUnclippableArea = w.hasNonClippableArea();
				unclippableContentCanChange = hasUnclippableArea ? w
						.isNonClippableAreaUpdated() : false;
				Shape opaqueShape = w.getOpaqueShape();
				if (opaqueShape != null)
				 {
					this.opaqueArea = new Area(opaqueShape);
					// component.getBounds() returns fresh parent-coordinate bounds, not the
					// translated componentBounds, so the opaque shape is clipped in parent
					// coordinates before the final transform moves it to screen.
					this.opaqueArea.intersect(new Area(component.getBounds()));

					// A widget counts as totally transparent only when it has no unclippable area
					// and its clipped opaque shape is empty.
					totallyTransparent = hasUnclippableArea == false
							&& opaqueArea.isEmpty();
				}
				else
				 {
					// a widget without an opaque shape is expected to have
					// a non clippable area; the whole bounds are used as such.
					assert hasUnclippableArea : "Widget with no opaque shape defined must have forceOverRepaint to true"; //$NON-NLS-1$
					// The flag is forced to true here so this branch behaves the same when
					// assertions are disabled.
					this.hasUnclippableArea = true;
					unclippableContentCanChange = w
							.isNonClippableAreaUpdated();
					this.opaqueArea = new Area();
					totallyTransparent = false;
				}
			}
			else
			 {
				// For a plain non-opaque component, the config manager decides: empty painting
				// makes it totally transparent, otherwise its whole bounds are treated as an
				// unclippable area whose content can change.
				if (JComponentConfigManager.getInstance().paintIsEmpty(component))
				 {
					this.opaqueArea = new Area();
					totallyTransparent = true;
				}
				else
				 {
					hasUnclippableArea = true;
					unclippableContentCanChange = true;
					totallyTransparent = false;
					this.opaqueArea = new Area();
				}
			}
		}
		else if (component.getBounds().isEmpty())
		 {
			// An opaque component with empty bounds paints nothing, so it is treated as totally
			// transparent.
			totallyTransparent = true;

			opaqueArea = new Area();
		}
		else
		 {
			opaqueArea = new Area(component.getBounds());
			totallyTransparent = false;
		}
		assert opaqueArea != null : "Opaque area is null for component " + component; //$NON-NLS-1$

		// Every branch leaves opaqueArea in parent coordinates, and this moves it into screen
		// coordinates.
		this.opaqueArea
				.transform(this.fromParentToScreenTransform);

		if (log.isDebugEnabled())
		 {
			log
					.debug("Component Area for " + componentName + " is " + this); //$NON-NLS-1$
		}

	}

	/**
	 * Returns the integer bounding box of the translated rectangle; with the transform above,
	 * screen (115,75,20,20) becomes (5,5,20,20).
	 */
	public Rectangle convertFromScreen(final Rectangle bounds)
	 {
		Shape newShape = this.fromScreenToComponentTransform
				.createTransformedShape(bounds);
		return newShape.getBounds();
	}

	public Point2D convertFromScreen(final Point2D point, Point2D destPoint)
	 {
		return this.fromScreenToComponentTransform.transform(point, destPoint);
	}

	/**
	 * Applies only the parent-to-screen offset, without the component's location.
	 */
	public Point2D convertFromParentToScreen(Point2D point, Point2D destPoint)
	 {
		return fromParentToScreenTransform.transform(point, destPoint);
	}

	public Rectangle convertFromParentToScreen(final Rectangle bounds)
	 {
		Shape newShape = this.fromParentToScreenTransform
				.createTransformedShape(bounds);
		return newShape.getBounds();
	}

	/** re-initialize visible area from the component bounds. */
	public void resetVisibleArea()
	 {
		// Rebuilt from the screen-space componentBounds, so any earlier additions and subtractions
		// are lost.
		visibleAreaOnScreen = new Area(getComponentBounds());
		if (log.isDebugEnabled())
		 {
			log
					.debug(componentName + " - reset   visibleArea " + ShapeUtils.toString(visibleAreaOnScreen)); //$NON-NLS-1$
		}
		resetLastVisibleArea();
		// With the cache also cleared, the next getVisibleArea call recomputes whatever shape it
		// is given.
		prevSubstractShape = null;
	}

	/**
	 * add region in screen coords, limited to the component bounds.
	 * 
	 */
	public void addToVisible(final Area aAreaToAdd)
	 {
		// Clips the addition to the bounds: with bounds (0,0,100,100), adding (80,80,50,50) adds
		// only (80,80,20,20).
		Area tmpRegionArea = new Area(componentBounds);
		tmpRegionArea.intersect(aAreaToAdd);
		visibleAreaOnScreen.add(tmpRegionArea);
		if (log.isDebugEnabled())
		 {
			log
					.debug(componentName
							+ " - add to  visibleArea " + ShapeUtils.toString(tmpRegionArea)); //$NON-NLS-1$
			log
					.debug(componentName
							+ " -         visibleArea " + ShapeUtils.toString(visibleAreaOnScreen)); //$NON-NLS-1$
		}
		resetLastVisibleArea();
	}

	/**
	 * The shape is expected in screen coordinates; any part outside the visible area has no
	 * effect.
	 */
	public void substractFromVisible(final Area aSubstractShape)
	 {

		if (log.isDebugEnabled())
		 {
			log
					.debug(componentName
							+ " - remove  visibleArea " + ShapeUtils.toString(aSubstractShape)); //$NON-NLS-1$
		}
		visibleAreaOnScreen.subtract(aSubstractShape);
		if (log.isDebugEnabled())
		 {
			log
					.debug(componentName
							+ " -         visibleArea " + ShapeUtils.toString(visibleAreaOnScreen)); //$NON-NLS-1$
		}
		resetLastVisibleArea();
	}

	/**
	 * Recomputes only when there is no cache, the shape differs by identity, or the same shape
	 * reports a change; otherwise it returns the cached Area object itself, which callers must
	 * copy before modifying.
	 */
	public synchronized Area getVisibleArea(final SubstractArea aSubstractShape)
	 {
		if (lastVisibleArea == null
				|| aSubstractShape != prevSubstractShape
				|| (aSubstractShape != null && aSubstractShape.hasChanged()))
		 {
			lastVisibleArea = visibleAreaOnScreen
					.createTransformedArea(this.fromScreenToComponentTransform);

			if (log.isDebugEnabled())
			 {
				log
						.debug("Computing visible area for " + componentName); //$NON-NLS-1$
				log
						.debug(" - visibleAreaOnScreen: " + ShapeUtils.toString(visibleAreaOnScreen)); //$NON-NLS-1$
				log
						.debug(" - fromScreenToComponentTransform: " + fromScreenToComponentTransform); //$NON-NLS-1$
				log
						.debug(" - visibleArea: " + ShapeUtils.toString(lastVisibleArea)); //$NON-NLS-1$
			}

			// A cheap bounds test against the screen-space visible area comes first; the shape is
			// then cloned so the caller's copy is not transformed, moved into component space and
			// cut from the result.
			if (aSubstractShape != null && !aSubstractShape.isEmpty()
					&& getVisibleAreaOnScreen() // TODO: check, visible area or
												// drawable area?
							.intersects(aSubstractShape.getBounds2D()))
			 {
				if (log.isDebugEnabled())
				 {
					log
							.debug("Substract Shape intersects clipping area..."); //$NON-NLS-1$
				}
				Area substractArea = (Area) aSubstractShape
						.clone();
				substractArea.transform(this.fromScreenToComponentTransform);
				substractArea.intersect(lastVisibleArea);
				lastVisibleArea.subtract(substractArea);
			}
			prevSubstractShape = aSubstractShape;
		}
		return lastVisibleArea;
	}

	public boolean isEmpty()
	 {
		// A region counts as empty when it has nothing drawable or nothing left visible.
		return getDrawableArea().isEmpty() || visibleAreaOnScreen.isEmpty();
	}

	public Rectangle getComponentBounds()
	 {
		return this.componentBounds;
	}

	private synchronized void resetLastVisibleArea()
	 {
		lastVisibleArea = null;
	}

	public Area getVisibleAreaOnScreen()
	 {
		return this.visibleAreaOnScreen;
	}

	public Area getOpaqueArea()
	 {
		return this.opaqueArea;
	}

	/**
	 * Both possible results are screen-space: the full bounds when the component is unclippable,
	 * otherwise the opaque area.
	 */
	public Area getDrawableArea()
	 {
		if (this.hasUnclippableArea)
		 {
			return componentBoundsArea;
		}
		else
		 {
			return this.opaqueArea;
		}
	}

	public boolean isTotallyTransparent()
	 {
		return this.totallyTransparent;
	}

	@Override
	public String toString()
	 {
		return "ComponentBounds: " //$NON-NLS-1$
				+ ShapeUtils.toString(componentBounds)
				+ ", has unclippable area: " //$NON-NLS-1$
				+ this.hasUnclippableArea
				+ (this.hasUnclippableArea ? " [can be updated: " + this.unclippableContentCanChange + "]" : "")
				+ ", opaque area: " //$NON-NLS-1$
				+ ShapeUtils.toString(this.opaqueArea)
				+ ", visible area: " //$NON-NLS-1$
				+ ShapeUtils.toString(this.visibleAreaOnScreen)
				+ ", drawable area: " //$NON-NLS-1$
				+ ShapeUtils.toString(getDrawableArea());
	}

	public boolean hasUnclippableArea()
	 {
		return this.hasUnclippableArea;
	}

	public boolean isUnclippableAreaUpdated()
	 {
		return this.unclippableContentCanChange;
	}

}
