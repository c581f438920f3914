package com.briberia.riverdance;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for substracting the space that
 * is used by the Popup from the HeavyWeight area 
 * 
 */
public class PopupMenuAWTEventListener implements AWTEventListener, PopupMenuListener, PropertyChangeListener {

	private static Log logger = LogFactory.getLog(PopupMenuAWTEventListener.class);
	
	/**
	 * Link to the regionStack 
	 */
	private final ComponentRegionStack regionStack;

	/**
	 * Constructor
	 * @param regionStack 
	 */
	public PopupMenuAWTEventListener(ComponentRegionStack regionStack)	{
		this.regionStack = regionStack;
	}
	
	/**
	 * Called when a component is added to or removed from a container.
	 * Attaches to or detaches from the popup menus involved.
	 * @param aEvent the event that occurred
	 */
	public void eventDispatched(AWTEvent aEvent) {
		// The cast assumes this listener receives only container events; any other event type
		// throws ClassCastException.
		ContainerEvent event = (ContainerEvent) aEvent;
		if (event.getID() == ContainerEvent.COMPONENT_ADDED) {
			Component comp = event.getChild();
			if (comp instanceof JPopupMenu) {
				JPopupMenu popupMenu =(JPopupMenu) comp;
				// Only popups invoked from a component of this stack are attached, but every
				// removed popup is detached; removing a listener that was never added has no
				// effect.
				if (regionStack.handlesComponent(popupMenu.getInvoker())) {
					if (logger.isDebugEnabled()) {
						logger.debug("The popupmenu (" + popupMenu.hashCode() + ") has been added!");
					}
					attach(popupMenu);
				}
			}
		} else if (event.getID() == ContainerEvent.COMPONENT_REMOVED) {
			Component comp = event.getChild();
			if (comp instanceof JPopupMenu) {
				JPopupMenu popupMenu = (JPopupMenu) comp;
				if (logger.isDebugEnabled()) {
					logger.debug("The popupmenu (" + popupMenu.hashCode() + ") has been removed!");
				}
				detach(popupMenu);
			}
		}

	}
	
	
	/**
	 * Attach the popupMenuListener to manage the heavyWeight substraction
	 * @param aPopupMenu The component to attach the popupMenuListener to
	 */
	public void attach(JPopupMenu aPopupMenu) {
		// add the popup menu listener only if not yet attached
		if (!ArrayUtils.contains(aPopupMenu.getPopupMenuListeners(), this)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Add PopupMenuListener on Popup " + aPopupMenu.hashCode());
			}
			aPopupMenu.addPopupMenuListener(this);
		}
		// add a property change listener on the popup
		if (!ArrayUtils.contains(aPopupMenu.getPropertyChangeListeners(), this)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Add PropertyChangeListener on Popup " + aPopupMenu.hashCode());
			}
			aPopupMenu.addPropertyChangeListener(this);
		}
	}

	public void detach(JPopupMenu aPopupMenu) {
		if (logger.isDebugEnabled()) {
			logger.debug("Remove listener on Popup " + aPopupMenu.hashCode());
		}
		aPopupMenu.removePopupMenuListener(this);
		aPopupMenu.removePropertyChangeListener(this);
	}

	/**
	 * Nothing to do here; popupMenuWillBecomeInvisible clears the area.
	 */
	public void popupMenuCanceled(PopupMenuEvent e) {
		logger.debug("popupMenuCanceled...");
	}

	/**
	 * The area is cleared here, while it is set from the "visible" property change, not from
	 * popupMenuWillBecomeVisible.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// Remove substract Shape from the region stack
		if (logger.isDebugEnabled()) {
			logger.debug("popupMenuWillBecomeInvisible... for popup " + e.getSource().hashCode());
		}
		clearSubstractArea((JComponent) e.getSource());
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		if (logger.isDebugEnabled()) {
			logger.debug("popupMenuWillBecomeVisible... for popup " + e.getSource().hashCode());
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		if("visible".equals(prop))	{
			if (logger.isDebugEnabled()) {
				logger.debug("Received 'visible' property change event to " + e.getNewValue() + " on " + e.getSource().hashCode());
			}
			// Only a change to visible adds the area; hiding is handled by
			// popupMenuWillBecomeInvisible.
			if(e.getNewValue()==Boolean.TRUE) {
				setSubstractArea((JComponent)e.getSource());
			}
		}
	}

	/**
	 * Empty bounds are skipped so no area is registered for a popup that has no size yet.
	 */
	private void setSubstractArea(JComponent component) {
		Rectangle substractRect = component.getBounds();
		if (substractRect.isEmpty()) {
			return;
		}
		Point topLeft = substractRect.getLocation();
		if (logger.isDebugEnabled()) {
			logger.debug("TopLeft location of component before conversion : " + topLeft);
		}
		// the bounds of the popup doesn't take into account
		// its location on screen so we must take it into account
		final Point screenLocation = component.getLocationOnScreen();
		if (logger.isDebugEnabled()) {
			logger.debug("Screen Location : " + screenLocation);
		}

		// Only the origin is replaced; the size is kept, e.g. bounds (0,0,120,80) shown at
		// (300,200) gives (300,200,120,80).
		substractRect.x = screenLocation.x;
		substractRect.y = screenLocation.y;

		if (logger.isDebugEnabled()) {
			logger.debug("Rectangle to substract : " + substractRect);
		}
		regionStack.addSubstractShape(component, substractRect);
	}

	private void clearSubstractArea(JComponent component) {
		if (logger.isDebugEnabled()) {
			logger.debug("clear substract component " + component);
		}
		regionStack.clearSubstractShape(component);
	}

}
