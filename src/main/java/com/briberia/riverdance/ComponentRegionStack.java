package com.briberia.riverdance;

import com.briberia.commons.swing.SwingUtils;
import com.briberia.commons.util.MicroTimer;
import com.briberia.riverdance.geom.ShapeUtils;
import com.briberia.riverdance.util.RiverdanceUtils;
import com.briberia.riverdance.widget.Widget;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class managing the set of regions. This class initialize the set of regions for a given component.<br>
 * It also listen for event on this container and created new regions when a new component is added.
 * 
 * <p>
 * MERK: The root component should be a JComponent so that the shading works.
 * <p>
 * This class listens for changes in the root container
 * 
 * <ul>
 * <li>Component added
 * <li>Component removed
 * <li>Component moved or resized
 * </ul>
 * 
 * When a change is detected, the class updates the impacted regions and asks the repaint manager to repaint that
 * screen area
 * 
 * @see ComponentArea
 * @see ComponentRegion
 */
final public class ComponentRegionStack implements AWTEventListener, ActionListener {

	/** The logger */
	private static final Log logger = LogFactory.getLog(ComponentRegionStack.class);

	/** The logger for usage benchmark (performance) */
	private static final Log loadLayoutPerformanceLog = LogFactory.getLog("LoadLayoutPerformance");

	/** This is the separator character used in the dumpContainer */
	private static String PREFIX = "+-";

	/** This is the separator in empty space when in the dumpContainer */
	private static String EMPTY = "| ";

	/**
	 * The graphics configuration of the root container.
	 */
	private GraphicsConfiguration graphicsConfiguration;

	/** The list of all ComponentRegions */
	private List<ComponentRegion> orderedComponentRegions = new ArrayList<ComponentRegion>();

	/**
	 * If this is set, this means that we need to deal with a "POPUP" layer. The root container is positionned on the
	 * DEFAULT_LAYER
	 */
	private JLayeredPane rootLayeredPane = null;

	/** The time taken to initialize the region stack */
	private double initializationTime;

	/**
	 * Used to log information related to the substractShape
	 * @see RiverdanceRepaintManager#logger
	 * @see SubstractArea
	 */
	private static Log loggerSubstractShape = LogFactory.getLog(RiverdanceRepaintManager.class.getName()
			+ ".substractShape");

	/**
	 * A map to keep track of for each component the corresponding substract shape.
	 */
	private Map<JComponent, Area> substractComponents = new HashMap<JComponent, Area>();

	/**
	 * The union of all the substract shapes.
	 * @see SubstractArea
	 */
	private SubstractArea substractShape;

	/**
	 * A listener to intercept when a popup is displayed/hidden.
	 * @see PopupMenuAWTEventListener
	 */
	private PopupMenuAWTEventListener popupListener = new PopupMenuAWTEventListener(this);

	/**
	 * The list of rectangles we should update. Used to optimize updateArea
	 */
	private List<Rectangle> areaToUpdate;

	/**
	 * used to bunch update event. 
	 */
	private Timer updateAreaTimer;

	/**
	 * the transparency manager
	 */
	private TransparencyManager transparencyManager = new TransparencyManager();

	/**
	 * The listeners told when a region is added, removed or its area changes.
	 */
	private List<ComponentRegionChangeListener> listeners;

	/**
	 * package access constructor
	 */
	protected ComponentRegionStack() {

	}

	/**
	 * Add a listener that will be notified when a region is added, removed or its area changes.
	 * 
	 * @param listener The listener to add.
	 */
	public void addComponentRegionChangeListener(ComponentRegionChangeListener listener) {
		synchronized (this) {
			if (listeners == null) {
				listeners = new ArrayList<ComponentRegionChangeListener>();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Remove a region change listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeComponentRegionChangeListener(ComponentRegionChangeListener listener) {
		synchronized (this) {
			if (listeners != null) {
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					listeners = null;
				}
			}
		}
	}

	/**
	 * Tells the listeners that a region was added, or removed when added is false.
	 */
	private void fireRegionEvent(ComponentRegionEvent event, boolean added) {
		if (listeners != null) {
			synchronized (this) {
				if (listeners != null) {
					for (ComponentRegionChangeListener listener : listeners) {
						if (added) {
							listener.regionAdded(event);
						} else {
							listener.regionRemoved(event);
						}
					}
				}
			}
		}
	}

	/**
	 * initialize the component for a given root component
	 * 
	 * @param aRootContainer 
	 */
	public void initialize(Container aRootContainer) {
		// Runs on the event dispatch thread, holding the tree lock so the hierarchy cannot change
		// while the regions are built.
		assert SwingUtilities.isEventDispatchThread();

		synchronized (aRootContainer.getTreeLock()) {

			this.graphicsConfiguration = aRootContainer.getGraphicsConfiguration();
			// Clears any previous stack first. On an already populated stack this also unregisters
			// the AWT listeners, so the registration at the end does not add them twice.
			clean();
			// clean() dereferences the transparency manager
			if (transparencyManager == null) {
				transparencyManager = new TransparencyManager();
			}

			double startTime = MicroTimer.queryTimer();

			// Must be set before createRegion, which compares each parent with it to skip the
			// popup layer.
			if (aRootContainer instanceof JLayeredPane) {
				rootLayeredPane = (JLayeredPane) aRootContainer;
			} else {
				rootLayeredPane = null;
			}

			// Builds the list with each container ahead of its descendants and siblings from the
			// last index to the first. The list is therefore in Swing paint order, bottom first.
			createRegion(aRootContainer, 0);
			// Called only for what computing the root's total opaque area does; the returned value
			// is discarded.
			checkClippingArea();
			// Needs the whole ordered list, so it runs after every region exists.
			checkUnclippableComponents();

			double endTime = MicroTimer.queryTimer();
			initializationTime = endTime - startTime;

			if (loadLayoutPerformanceLog.isInfoEnabled()) {
				loadLayoutPerformanceLog
						.info("Time to initialize ComponentRegionStack@" + hashCode() + " : " + initializationTime);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(toString());
			}

			// Listeners are added last, so no add, remove or move event is handled against a
			// half-built stack.
			addAWTListeners();

		}
	}

	/**
	 * clear this manager. Dereference the component
	 */
	public void clean() {
		// On an empty stack this does nothing: listeners stay registered and the transparency
		// manager is kept.
		if (orderedComponentRegions.size() > 0) {

			synchronized (orderedComponentRegions.get(0).getComponent().getTreeLock()) {
				removeAWTListeners();
				if (logger.isDebugEnabled()) {
					logger.debug("AWTListener count is " + Toolkit.getDefaultToolkit().getAWTEventListeners().length);
				}

				orderedComponentRegions.clear();
				rootLayeredPane = null;
				// initialize recreates the transparency manager after this.
				transparencyManager = null;
			}
		}
	}

	/**
	 * resync the data to be sure that all cached data are on track with the actual stack. This only resync some vector.
	 * Does not call 'recomputeRegionStack'
	 */
	public void resync() {
		if (orderedComponentRegions.size() > 0) {
			for (ComponentRegion region : orderedComponentRegions) {
				region.resync();
			}
		}
	}

	public void addAWTListeners() {
		Toolkit.getDefaultToolkit().addAWTEventListener(popupListener, AWTEvent.CONTAINER_EVENT_MASK);
		// The same listener is registered under two masks. The single removeAWTEventListener(this)
		// call in removeAWTListeners drops it.
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.CONTAINER_EVENT_MASK);
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.COMPONENT_EVENT_MASK);
	}

	public void removeAWTListeners() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		Toolkit.getDefaultToolkit().removeAWTEventListener(popupListener);
	}

	private int createRegion(Container container, int orderIndex) {
		int nextIndex = orderIndex;
		if (rootLayeredPane != null && container.getParent() == rootLayeredPane
				&& rootLayeredPane.getLayer(container) == JLayeredPane.POPUP_LAYER.intValue()) {
			// We are a POPUP_LAYER ComponentRegion: it is not tracked.
			logger.warn("***** Tried to create a ComponentRegion that was in the POPUP_LAYER: Skip it!");
			return nextIndex;
		}

		// Only JComponents get a region. Other containers are still walked, but
		// checkSiblingIntersection on their parent will stop at them.
		if (container instanceof JComponent) {
			ComponentRegion region = new ComponentRegion(this, (JComponent) container);
			nextIndex = addComponentRegion(region, orderIndex);
			if (logger.isInfoEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("createRegion - created region - " + orderIndex + ": " + region);
				} else {
					logger.info("createRegion - created region - " + container);
				}
			}
		}
		// Walks from the last child to the first, so children painted underneath are inserted
		// earlier in the list.
		for (int i = container.getComponentCount() - 1; i >= 0; i--) {
			Component comp = container.getComponent(i);
			if (comp instanceof Container) {
				// Each subtree returns the slot after its last region, so the next sibling is
				// inserted right after it.
				nextIndex = createRegion((Container) container.getComponent(i), nextIndex);
			} else {
				logger
						.debug("createRegion - The component [" + comp
								+ "] is not a Container itself. We cannot create a ComponentRegion.");
			}
		}
		// Runs after all children have regions, because the intersection pass looks each one up.
		checkSiblingIntersection(container);
		return nextIndex;
	}

	private void checkSiblingIntersection(Container cont) {

		// Reset sibling state
		for (int i = 0; i < cont.getComponentCount(); i++) {
			// The second loop assumes every child has a region, so a single missing region aborts
			// the whole pass.
			ComponentRegion child = getRegion(cont.getComponent(i));
			if (child == null) {
				// cont has at least 1 child without ComponentRegion.
				logger
						.error("checkSiblingIntersection - Catched the bug #15794: The container (" + cont
								+ ") have a child (" + cont.getComponent(i)
								+ ") that has no ComponentRegion. Please attach the following log to the bug #15794.");
				return;
			}
			child.resetSiblingState();
		}

		// Detect intersection with siblings.
		for (int i = cont.getComponentCount() - 1; i > 0; i--) {
			ComponentRegion child = getRegion(cont.getComponent(i));

			for (int j = i - 1; j >= 0; j--) {
				ComponentRegion overChild = getRegion(cont.getComponent(j));
				if (overChild.getComponentArea().getComponentBounds().intersects(
						child.getComponentArea().getComponentBounds())) {
					child.addAboveSiblingRegion(overChild);
					overChild.addUnderSiblingRegion(child);
				}
			}
		}
	}

	private int addComponentRegion(ComponentRegion reg, int index) {
		// An index of -1 appends. The returned slot is where the next region should go.
		if (index == -1) {
			index = orderedComponentRegions.size();
		}

		orderedComponentRegions.add(index, reg);

		transparencyManager.checkTransparencyMode(reg);
		return index + 1;
	}

	private void checkClippingArea() {
		if (orderedComponentRegions.size() > 0) {
			orderedComponentRegions.get(0).getTotalOpaqueArea();
		}
	}

	private void checkUnclippableComponents() {

		Map<ComponentRegion, Area> unclippableMap = new LinkedHashMap<ComponentRegion, Area>();

		// Walks from the topmost region down, so each region only receives unclippable regions
		// painted above it.
		for (int i = orderedComponentRegions.size() - 1; i >= 0; i--) {
			ComponentRegion region = orderedComponentRegions.get(i);

			// Rebuilt on every call, so previous results are dropped first.
			region.getUnclippableAboveRegions().clear();

			if (unclippableMap.size() > 0) {
				Iterator<Map.Entry<ComponentRegion, Area>> itr = unclippableMap.entrySet().iterator();

				while (itr.hasNext()) {
					Map.Entry<ComponentRegion, Area> entry = itr.next();
					Area remainingArea = entry.getValue();

					region.addUnclippableComponent(entry.getKey(), remainingArea);

					// An entry whose remaining area has become empty can no longer affect lower
					// regions and is dropped.
					if (remainingArea.isEmpty()) {
						itr.remove();
					}
				}
			}

			if (region.getComponentArea().hasUnclippableArea()) {
				/**
				 * comp use a big rectangle that may cross several other components. We MUST always repaint this tap.
				 */
				region.getUnderRegions().clear();
				// A clone is stored so the remaining area passed down the stack is separate from
				// the component's own drawable area. The region is added after its own pass, so it
				// is never offered to itself.
				unclippableMap.put(region, (Area) (region.getComponentArea().getDrawableArea()).clone());
			}
		}
	}

	/**
	 * Returns the time taken to initialize the stack
	 * 
	 * @return the time taken to initialize the stack
	 */
	public double getInitializationTime() {
		return initializationTime;
	}

	/**
	 * Retrieve the number of regions in this ComponentRegionStack
	 * 
	 * @return The number of regions
	 */
	public long getRegionCount() {
		return orderedComponentRegions.size();
	}

	/**
	 * Returns a string description of the stack
	 * 
	 * @return The description of the stack
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ComponentRegionStack initialized in : ");
		buffer.append(initializationTime);
		buffer.append(", contains : ");
		buffer.append(getRegionCount());
		buffer.append(" regions\n");
		buffer.append("{");
		for (int i = 0; i < orderedComponentRegions.size(); i++) {
			buffer.append("     region ");
			buffer.append(i);
			buffer.append(": ");
			buffer.append(orderedComponentRegions.get(i));
			buffer.append("\n");
		}
		buffer.append("}");
		return buffer.toString();
	}

	public void eventDispatched(AWTEvent aEvent) {

		// A component has been added to a container.
		if (aEvent.getID() == ContainerEvent.COMPONENT_ADDED) {

			ContainerEvent event = (ContainerEvent) aEvent;

			Container cont = event.getContainer();

			if (cont instanceof JComponent) {
				JComponent container = (JComponent) cont;

				// Test that the container exists in riverdance.
				if (getRegion(container) != null) {
					// Children added to the popup layer of the root layered pane get no region.
					if (container == rootLayeredPane
							&& rootLayeredPane.getLayer(event.getChild()) == JLayeredPane.POPUP_LAYER.intValue()) {
						// The popup layer is not tracked.
						return;
					}

					Component[] children = container.getComponents();
					JComponent child = (JComponent) event.getChild();
					if (logger.isInfoEnabled()) {
						logger.info("eventDispatched - A child (" + child
								+ ") has been added to the riverdance container [" + container + "]");
					}

					// Determine the component over which this component will
					// be added.
					JComponent underComponent = null;
					// The child must be inserted right after the subtree of the sibling painted
					// just below it, and that subtree ends with its front-most descendant. When
					// the child is the last (bottom) child, it goes right after the container.
					for (int i = 0; i < children.length; i++) {
						if (children[i] == child) {
							if (i + 1 < children.length) {
								Component subChild = children[i + 1];

								assert (subChild instanceof Container) : "The Children [" + subChild
										+ "] of container " + container + " is not a Container.";

								Component frontMost = SwingUtils.getFrontMostChildren((Container) subChild);
								assert (frontMost instanceof JComponent) : "The front most children [" + frontMost
										+ "] of container " + container + " is not a JComponent.";

								underComponent = (JComponent) frontMost;
							} else {
								underComponent = container;
							}
							break;
						}
					}

					ComponentRegion underRegion = getRegion(underComponent);
					int underIndex = orderedComponentRegions.indexOf(underRegion);

					// If the region below is not in this stack, the addition is ignored.
					if (underIndex != -1) {
						createRegion(child, underIndex + 1);
						// createRegion only relinks the child's own children, so the child's new
						// siblings are relinked here.
						checkSiblingIntersection(cont);
						ComponentRegion addedRegion = getRegion(child);
						fireRegionEvent(new ComponentRegionEvent(getRegion(container), addedRegion), true);

						// Ask for the repaint of the the new content.
						Rectangle modifiedBounds = addedRegion.getComponentArea().getComponentBounds();
						addAreaToUpdate(modifiedBounds);
					}
					return;
				}
			}
		} // Removal of a component
		else if (aEvent.getID() == ContainerEvent.COMPONENT_REMOVED) {

			ContainerEvent event = (ContainerEvent) aEvent;

			Component removedChild = event.getChild();

			// getRegion returns null for components owned by another stack, so their removal is
			// ignored.
			ComponentRegion removedRegion = getRegion(removedChild);
			if (removedRegion != null) {
				if (logger.isInfoEnabled()) {
					logger.info("eventDispatched - A component (" + removedChild + ") has been removed.");
				}

				removeComponentRegion(removedRegion);
				fireRegionEvent(new ComponentRegionEvent(getRegion(event.getContainer()), removedRegion), false);

				checkSiblingIntersection(event.getContainer());

				// The removed region still holds its last bounds, which is the screen area to
				// repaint.
				addAreaToUpdate(removedRegion.getComponentArea().getComponentBounds());
			}
		}
		// The component has been moved or resized.
		else if (aEvent.getID() == ComponentEvent.COMPONENT_RESIZED | aEvent.getID() == ComponentEvent.COMPONENT_MOVED) {
			ComponentEvent event = (ComponentEvent) aEvent;

			Component comp = event.getComponent();

			updateComponent(comp);
		}
	}

	private void updateComponent(Component comp) {
		ComponentRegion region = getRegion(comp);
		if (region != null) {
			// the component is tracked by the component region. I can handle these event.

			ComponentArea oldArea = region.getComponentArea();

			Rectangle oldBounds = oldArea.getComponentBounds();
			JComponent movedComp = region.getComponent();

			Point p = new Point(0, 0);
			// Screen coordinates are compared, because a parent's move changes a child's screen
			// position without changing its own bounds.
			RiverdanceUtils.convertPointToScreen(p, movedComp);

			Rectangle newBounds = new Rectangle(p.x, p.y, movedComp.getWidth(), movedComp.getHeight());

			if (!oldBounds.equals(newBounds)) {

				if (logger.isInfoEnabled()) {
					logger.info("eventDispatched - A component (" + movedComp + ") has been moved or resized.");
				}

				// Read before setComponentArea replaces the area it belongs to.
				Area oldVisibleArea = region.getComponentArea().getVisibleAreaOnScreen();
				region.setComponentArea(new ComponentArea(movedComp));
				region.getComponentArea().getVisibleAreaOnScreen().intersect(oldVisibleArea);
				if (listeners != null) {
					synchronized (this) {
						if (listeners != null) {
							ComponentAreaChangeEvent areaEvent = new ComponentAreaChangeEvent(region, oldVisibleArea,
									region.getComponentArea().getVisibleAreaOnScreen());
							for (ComponentRegionChangeListener listener : listeners) {
								listener.componentAreaChanged(areaEvent);
							}
						}
					}
				}

				checkSiblingIntersection(movedComp.getParent());

				// Union of old and new bounds repaints both the vacated and the newly covered
				// parts. For example, old (0,0,100,50) and new (30,0,100,50) give (0,0,130,50).
				newBounds.add(oldBounds);
				addAreaToUpdate(newBounds);

				// Children do not get their own COMPONENT_MOVED when only their parent moves, so
				// they are checked here. The recursion stops at children whose screen bounds are
				// unchanged or that have no region in this stack.
				if (comp instanceof Container) {
					Container cont = (Container) comp;
					for (Component child : cont.getComponents()) {
						updateComponent(child);
					}
				}
			}
		}
	}

	private void addAreaToUpdate(Rectangle area) {
		if (areaToUpdate == null) {
			areaToUpdate = new LinkedList<Rectangle>();
		}
		if (updateAreaTimer == null) {
			// A single-shot 50 ms Swing timer. restart() on every call delays it again, so a burst
			// of events spaced under 50 ms apart gives one update on the event dispatch thread.
			updateAreaTimer = new Timer(50, this);
			updateAreaTimer.setRepeats(false);
		}

		areaToUpdate.add(area);
		updateAreaTimer.restart();
	}

	protected ComponentRegion getRegion(Component comp) {
		ComponentRegion region = ComponentRegion.getRegion(comp);

		// The static lookup can return a region owned by another stack, and that is treated as
		// untracked.
		if ((region != null) && (region.getComponentRegionStack() == this)) {
			return region;
		}

		return null;
	}

	/**
	 * A null modifiedBounds means every region is impacted.
	 */
	private void updateArea(Rectangle modifiedBounds) {
		if (orderedComponentRegions.size() > 0) {
			synchronized (orderedComponentRegions.get(0).getComponent().getTreeLock()) {
				double startTime = MicroTimer.queryTimer();
				List<ComponentRegion> impactedRegions = new ArrayList<ComponentRegion>();

				// Transparency is recomputed only for impacted regions, after a full reset.
				transparencyManager.reset();
				for (int i = 0; i < orderedComponentRegions.size(); i++) {
					ComponentRegion region = orderedComponentRegions.get(i);
					Rectangle compBounds = region.getComponentArea().getComponentBounds();

					if (modifiedBounds == null || compBounds.intersects(modifiedBounds)) {
						transparencyManager.checkTransparencyMode(region);
						impactedRegions.add(region);
						region.reset();
					}
				}

				// These run over the whole stack even when nothing was impacted and the method
				// returns below.
				checkClippingArea();
				checkUnclippableComponents();

				// If the area is not impacted by any of our region, let the default behaviour works.
				if (impactedRegions.size() == 0) {
					return;
				}
				if (logger.isDebugEnabled()) {
					logger.debug(toString());
					logger.debug("Will repaint area: " + modifiedBounds);
				}
				repaintArea(modifiedBounds, impactedRegions);

				double endTime = MicroTimer.queryTimer();
				if (logger.isInfoEnabled()) {
					logger
							.info("Time to updateArea [" + modifiedBounds + "] from ComponentRegionStack@" + hashCode()
									+ " = " + (endTime - startTime));
				}
			}
		}
	}

	private void repaintArea(Rectangle modifiedBounds, List<ComponentRegion> regionList) {
		// A null list is rebuilt here with the same intersection rule updateArea uses.
		if (regionList == null) {
			regionList = new ArrayList<ComponentRegion>();
			for (int i = 0; i < orderedComponentRegions.size(); i++) {
				ComponentRegion region = orderedComponentRegions.get(i);
				Rectangle compBounds = region.getComponentArea().getComponentBounds();

				if (modifiedBounds == null || compBounds.intersects(modifiedBounds)) {
					regionList.add(region);
				}
			}
		}

		for (int i = 0; i < regionList.size(); i++) {
			ComponentRegion region = regionList.get(i);

			if (logger.isDebugEnabled()) {
				logger.debug("Impacted Region to repaint: " + region);
			}

			JComponent comp = region.getComponent();

			Rectangle dirtyBounds;
			if (modifiedBounds != null) {
				// Converts the screen rectangle into the region's component coordinates.
				dirtyBounds = region.getComponentArea().convertFromScreen(modifiedBounds);
			} else {
				dirtyBounds = comp.getBounds();
			}

			if (comp instanceof Widget) {
				// Assumes the current repaint manager for a Widget is a RiverdanceRepaintManager.
				RiverdanceRepaintManager mgr = (RiverdanceRepaintManager) RepaintManager.currentManager(comp);
				mgr.markCompletelyDirty(comp, dirtyBounds.x, dirtyBounds.y, dirtyBounds.width, dirtyBounds.height);
			} else {
				RepaintManager.currentManager(comp).addDirtyRegion(comp, dirtyBounds.x, dirtyBounds.y,
						dirtyBounds.width, dirtyBounds.height);
			}
		}
	}

	/**
	 * Remove the regions associated with this component, within the self and sub components
	 */
	private void removeComponentRegion(ComponentRegion reg) {
		// The whole subtree is removed, found through the component's current children.
		orderedComponentRegions.remove(reg);

		JComponent comp = reg.getComponent();
		for (int i = 0; i < comp.getComponentCount(); i++) {
			Component child = comp.getComponent(i);
			ComponentRegion childRegion = getRegion(child);

			if (childRegion != null) {
				removeComponentRegion(childRegion);
			}
		}
	}

	public void dumpComponentTree() {
		if (orderedComponentRegions.size() > 0) {
			Container root = orderedComponentRegions.get(0).getComponent();
			logger.fatal("Dump ComponentTree (in display order):");
			dumpContainer(root, "");
		}
	}

	private void dumpContainer(Component c, String prefix) {
		ComponentRegion reg = ComponentRegion.getRegion(c);
		logger.fatal(prefix + (reg != null ? reg : c));
		if (c instanceof Container) {
			Container cont = (Container) c;

			// Depth is shown by indentation. Top-level children get "+-", their children "| +-",
			// and the next level "| | +-".
			if (prefix.endsWith(PREFIX)) {
				prefix = EMPTY + prefix;
			} else {
				prefix = PREFIX;
			}

			for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
				dumpContainer(cont.getComponent(i), prefix);
			}
		}
	}

	/**
	 * dump the current stack to fatal.
	 * @see #getRegionStack()
	 * @see #logger
	 */
	public void dumpRegionStack() {
		logger.fatal(toString());
	}

	/**
	 * retrieve a string snapshot of the current stack
	 * @return one line per region, in the form "region i: region"
	 */
	public String getRegionStack() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < orderedComponentRegions.size(); i++) {
			buffer.append("region ");
			buffer.append(i);
			buffer.append(": ");
			buffer.append(orderedComponentRegions.get(i));
			buffer.append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Set the substract shape of the given component. Any previous substract shape of this component is cleared first.
	 * 
	 * <p>
	 * If other components have a substract shape (set by calling this method), this
	 * substract shape is also applied in terms of (ShapeA - ShapeB).
	 * 
	 * @param aComponent
	 * <br>The component for which we want to define the substract area. The shape is relative to the aComponent coordinate system.
	 * 
	 * @param aSubstractShape
	 * <br>The shape <b>MUST</b> not be modified. Its content is copied as an Area in order to be quickly computed.
	 * 
	 * @see SubstractArea
	 * @see ShapeUtils
	 */
	public void addSubstractShape(JComponent aComponent, Shape aSubstractShape) {
		assert SwingUtilities.isEventDispatchThread();
		assert aComponent != null;
		assert aSubstractShape != null;

		if (loggerSubstractShape.isDebugEnabled()) {
			loggerSubstractShape.debug("addSubstractShape " + ShapeUtils.toString(aSubstractShape) + " for "
					+ aComponent);
		}

		// Each component keeps at most one stored area.
		clearSubstractShape(aComponent);

		Area substractArea = new Area(aSubstractShape);

		// This is a trick so that intersection of substract area is subtracted
		if (substractShape != null) {
			// The stored area excludes what other components already cover, so stored areas are
			// disjoint and their union is the shared shape. For example, A on x 0–10 and B on x
			// 5–15 store B as 10–15, with the union 0–15. An area fully inside the union is stored
			// empty.
			substractArea.subtract(substractShape);
			substractShape.add(substractArea);
		} else {
			substractShape = new SubstractArea(substractArea);
		}

		substractComponents.put(aComponent, substractArea);

		if (loggerSubstractShape.isDebugEnabled()) {
			loggerSubstractShape.debug("substractShape : " + ShapeUtils.toString(substractShape));
		}
	}

	/**
	 * Retrieve the substract shape
	 * @return the union of all substract shapes, or null if there is none.<br>
	 * 	      <b>MUST</b> not be modified.
	 * @see #addSubstractShape(JComponent, Shape)
	 * @see SubstractArea
	 */
	protected SubstractArea getSubstractShape() {
		assert SwingUtilities.isEventDispatchThread();
		return substractShape;
	}

	/**
	 * Remove the substract shape of the given component and repaint the area it covered.
	 * 
	 * @param aComponent
	 * <br>The component for which we wants to remove the substract area.
	 * @see #addSubstractShape(JComponent, Shape)
	 * @see SubstractArea
	 * @see ShapeUtils
	 */
	public void clearSubstractShape(JComponent aComponent) {
		assert SwingUtilities.isEventDispatchThread();
		assert aComponent != null;

		if (substractShape != null) { // nothing to clear - at least for this component.
			Area substractArea = substractComponents.get(aComponent);

			if ((substractArea != null)) {
				if (loggerSubstractShape.isDebugEnabled()) {
					loggerSubstractShape.debug("clearSubstractShape : " + ShapeUtils.toString(substractArea));
				}

				substractShape.subtract(substractArea);
				if (loggerSubstractShape.isDebugEnabled()) {
					loggerSubstractShape.debug("substractShape : " + ShapeUtils.toString(substractShape));
				}

				if (substractShape.isEmpty()) {
					// Null, not an empty area, is what getSubstractShape returns when there is
					// none.
					substractShape = null;
				}

				substractComponents.remove(aComponent);

				// Repaints are only requested when the root is a layered pane.
				if (rootLayeredPane != null) {

					// An empty stored area covered no screen region of its own, so nothing beneath
					// needs repainting.
					if (!substractArea.isEmpty()) {
						// Go to the deeper layers and repaint the area.
						Rectangle areaToRepaint = substractArea.getBounds();
						repaintArea(areaToRepaint, null);
					}

					Component[] children = rootLayeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER);
					Rectangle dirtyBounds = aComponent.getBounds();
					dirtyBounds.setLocation(aComponent.getLocationOnScreen());

					// Force the repaint for the Z ordered popups
					for (Component element : children) {
						JComponent c = (JComponent) element;
						Point pos = c.getLocationOnScreen();

						// Converts the component's screen bounds into each popup's coordinates.
						int x = dirtyBounds.x - pos.x;
						int y = dirtyBounds.y - pos.y;

						RepaintManager.currentManager(c).addDirtyRegion(c, x, y, dirtyBounds.width, dirtyBounds.height);
					}
				}
			}
		}
	}

	public GraphicsConfiguration getGraphicsConfiguration() {
		return graphicsConfiguration;
	}

	/**
	 * This method verify that this component is handled by this stack.
	 * @param comp 
	 * @return true if comp is the root component or one of its descendants
	 */
	public boolean handlesComponent(Component comp) {
		// Requires a non-empty stack. Walks the parent chain up to the root region's component.
		Component rootComponent = orderedComponentRegions.get(0).getComponent();

		do {
			if (comp == rootComponent) {
				return true;
			}
		} while (comp != null && ((comp = comp.getParent()) != null));

		return false;
	}

	public void actionPerformed(ActionEvent e) {
		// Merges all pending rectangles into their bounding box. For example, (0,0,10,10) and
		// (20,5,10,10) give (0,0,30,15). An empty list would leave null, which updateArea treats
		// as every region.
		Rectangle updatedArea = null;
		for (Rectangle rect : areaToUpdate) {
			if (updatedArea == null) {
				updatedArea = new Rectangle(rect);
			} else {
				updatedArea.add(rect);
			}
		}
		// Cleared before updateArea, so rectangles added while it runs wait for the next timer
		// tick.
		areaToUpdate.clear();

		updateArea(updatedArea);
	}

}
