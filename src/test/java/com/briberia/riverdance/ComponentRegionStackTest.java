/*
 * Tests ComponentRegionStack on real frames shown by SwingFixture. The tests check the region
 * count and the status of each component, and how regions follow children that are added, removed
 * or moved. They also check the subtract shapes from popups and from explicit calls, the events
 * sent to change listeners, and the text dumps. Once a frame is shown, components are touched only
 * through run and call, which wait for a task on the event dispatch thread. After each test the
 * fixture, if one was made, is closed, which releases its stack and disposes of the frame.
 */
package com.briberia.riverdance;

import static com.briberia.riverdance.SwingFixture.call;
import static com.briberia.riverdance.SwingFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Test;

public class ComponentRegionStackTest {

	/**
	 * Stays null in tests that build no frame, and close then skips it.
	 */
	private SwingFixture fixture;

	@After
	public void close() throws Exception {
		if (fixture != null) {
			fixture.close();
		}
	}

	/**
	 * The name shows up in the region text, for example "region:top@", and the lines are matched
	 * on it.
	 */
	static JLabel label(String name, int x, int y, int width, int height) {
		JLabel label = new JLabel();
		label.setName(name);
		// Being opaque lets the label cover and hide whatever lies under it.
		label.setOpaque(true);
		label.setBackground(Color.BLUE);
		label.setBounds(x, y, width, height);
		return label;
	}

	/** A panel named "group" at (0, 0, 100, 100) holding the label "inner". */
	static JPanel group() {
		JPanel group = new JPanel(null);
		group.setName("group");
		group.setBounds(0, 0, 100, 100);
		group.add(label("inner", 10, 10, 50, 50));
		return group;
	}

	private List<String> regionLines() {
		// One entry per region, in stack order from the layered pane upward.
		return Arrays.asList(fixture.stack.getRegionStack().split("\n"));
	}

	private Point onScreen(final JComponent comp) throws Exception {
		// Read on the event dispatch thread, like every other access to a shown component.
		return call(() -> comp.getLocationOnScreen());
	}

	@Test
	public void regionStackOfAWindow() throws Exception {
		// top at 50..150 overlaps under (0..100) in the 50..100 corner; buried at 60..80 lies
		// wholly inside that corner; glass at 200..250 is a non-opaque panel.
		JLabel top = label("top", 50, 50, 100, 100);
		TestWidget under = new TestWidget("under", 0, 0, 100, 100);
		TestWidget buried = new TestWidget("buried", 60, 60, 20, 20);
		JPanel glass = new JPanel();
		glass.setOpaque(false);
		glass.setBounds(200, 0, 50, 50);
		fixture = new SwingFixture(top, under, buried, glass);
		ComponentRegionStack stack = fixture.stack;

		// the layered pane, the content pane and the four children
		assertEquals(6, stack.getRegionCount());
		// The layered pane lies wholly under the opaque content pane.
		assertTrue(stack.getRegion(fixture.frame.getLayeredPane()).isHidden());
		assertEquals(ComponentRegionStatus.CLEARED, stack.getRegion(top).getStatus());
		// Partly overlapped by top, so COVERED and not hidden.
		assertEquals(ComponentRegionStatus.COVERED, stack.getRegion(under).getStatus());
		// Its whole area is under the opaque top label.
		assertTrue(stack.getRegion(buried).isHidden());
		// A non-opaque JPanel counts as painting nothing, as paintEmptyClassesFromTheResourceFiles
		// shows.
		assertTrue(stack.getRegion(glass).isHidden());

		Point p = onScreen(under);
		Area visible = stack.getRegion(under).getComponentArea().getVisibleAreaOnScreen();
		// (10, 10) of under is outside top, while (70, 70) falls inside top's 50..150 area and is
		// left out.
		assertTrue(visible.contains(p.x + 10, p.y + 10));
		assertFalse(visible.contains(p.x + 70, p.y + 70));

		fixture.manager.releaseComponentRegionStack(stack);
		assertEquals(0, stack.getRegionCount());
	}

	@Test
	public void unparentedRootWithAScrollPaneKeepsItsScrollBars() throws Exception {
		// The root is never put in a window, so the stack is built from an unshown tree.
		final JPanel root = new JPanel(null);
		final JScrollPane scroll = new JScrollPane(new JLabel("view"));
		scroll.setBounds(0, 0, 100, 100);
		root.add(scroll);
		final RiverdanceRepaintManager manager = new RiverdanceRepaintManager();
		final ComponentRegionStack stack = call(() -> manager.createComponentRegionStack(root));

		// Building the stack must not take the scroll bars out of the scroll pane.
		assertSame(scroll, scroll.getVerticalScrollBar().getParent());
		assertSame(scroll, scroll.getHorizontalScrollBar().getParent());
		assertNotNull(stack.getRegion(scroll.getVerticalScrollBar()));
		run(() -> manager.releaseComponentRegionStack(stack));
	}

	@Test
	public void paintEmptyClassesFromTheResourceFiles() {
		JComponentConfigManager config = JComponentConfigManager.getInstance();
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// An anonymous JLayeredPane subclass still counts as paint-empty, while a plain JLabel
		// does not.
		assertTrue(config.paintIsEmpty(panel));
		assertTrue(config.paintIsEmpty(new JLayeredPane() {
		}));
		assertFalse(config.paintIsEmpty(new JLabel()));
	}

	@Test
	public void addedAndRemovedChildrenFollowPaintOrder() throws Exception {
		final JPanel group = group();
		// group comes first, so it is in front of bottom; the lines run layered pane, content,
		// bottom, group, inner.
		fixture = new SwingFixture(group, label("bottom", 150, 0, 100, 100));
		// layered pane, content, bottom, group, inner
		assertEquals(5, fixture.stack.getRegionCount());

		// Index 0 puts top in front of all; its line follows inner at 4, the last line of group's
		// subtree.
		run(() -> fixture.content.add(label("top", 300, 0, 50, 50), 0));
		// after the last region of the group, which is the front-most one of its subtree
		assertTrue(regionLines().get(5).startsWith("region 5: region:top@"));

		// Appended children are back-most, so lowest comes right after the content pane.
		run(() -> fixture.content.add(label("lowest", 300, 100, 50, 50)));
		assertTrue(regionLines().get(2).startsWith("region 2: region:lowest@"));

		// The count drops from 7 to 5, since group and inner leave together.
		run(() -> fixture.content.remove(group));
		assertEquals(5, fixture.stack.getRegionCount());
		assertFalse(fixture.stack.getRegionStack().contains("inner@"));
		assertFalse(fixture.stack.getRegionStack().contains("group@"));
	}

	@Test
	public void movedChildUpdatesBoundsOverlapsAndRepaintsOldAndNewAreas() throws Exception {
		// mover (0..50) moves from over old (0..60) to over new (200..260); apart at y 200..250
		// touches neither.
		final JLabel mover = label("mover", 0, 0, 50, 50);
		TestWidget oldPlace = new TestWidget("old", 0, 0, 60, 60);
		TestWidget newPlace = new TestWidget("new", 200, 0, 60, 60);
		TestWidget apart = new TestWidget("apart", 0, 200, 50, 50);
		fixture = new SwingFixture(mover, oldPlace, newPlace, apart);
		final ComponentRegionStack stack = fixture.stack;
		Point origin = onScreen(fixture.content);

		run(() -> {
			// Flushing first leaves only the paints that the move queues.
			fixture.manager.paintDirtyComponentRegions();
			mover.setLocation(200, 0);
		});
		// The stack bunches its updates and runs them later, so the test waits before it reads
		// them.
		SwingFixture.waitForStackUpdate();

		ComponentRegion region = stack.getRegion(mover);
		// Bounds are on screen: the content pane's origin plus (200, 0).
		assertEquals(new Rectangle(origin.x + 200, origin.y, 50, 50), region.getComponentArea().getComponentBounds());
		// Only new lies under the mover now; old no longer overlaps it.
		assertEquals(Arrays.asList(stack.getRegion(newPlace)), region.getUnderSiblingRegions());
		// the content pane, the mover, and the widgets under its old and new places
		assertEquals(4, fixture.manager.getDirtyRegionsCount());
	}

	@Test
	public void popupMenuIsTheSubtractShapeWhileShown() throws Exception {
		fixture = new SwingFixture(label("label", 0, 0, 100, 100));
		final JPopupMenu popup = new JPopupMenu();
		popup.add(new JMenuItem("item"));

		// While shown, the popup's screen rectangle is the subtract shape; once it is hidden the
		// shape is null.
		run(() -> popup.show(fixture.content, 10, 10));
		Rectangle shown = call(() -> new Rectangle(popup.getLocationOnScreen(), popup.getSize()));
		assertEquals(shown, call(() -> fixture.stack.getSubstractShape().getBounds()));

		run(() -> popup.setVisible(false));
		assertNull(call(() -> fixture.stack.getSubstractShape()));
	}

	@Test
	public void subtractShapesAddUpAndAreLeftOutWhilePainting() throws Exception {
		// a and b only key the shapes; at x 300 they stay clear of the widget.
		final JLabel a = label("a", 300, 0, 10, 10);
		final JLabel b = label("b", 300, 20, 10, 10);
		final TestWidget widget = new TestWidget("widget", 0, 0, 200, 100);
		fixture = new SwingFixture(a, b, widget);
		final ComponentRegionStack stack = fixture.stack;
		final Point p = onScreen(widget);

		run(() -> {
			// Squares at x 0..50 and 25..75 add up to bounds 75 wide; clearing b's shape leaves
			// a's 50 by 50 square.
			stack.addSubstractShape(a, new Rectangle(p.x, p.y, 50, 50));
			stack.addSubstractShape(b, new Rectangle(p.x + 25, p.y, 50, 50));
			assertEquals(new Rectangle(p.x, p.y, 75, 50), stack.getSubstractShape().getBounds());
			stack.clearSubstractShape(b);
			assertEquals(new Rectangle(p.x, p.y, 50, 50), stack.getSubstractShape().getBounds());

			// Flushing and then clearing the record keeps only the paint caused by widget.repaint.
			fixture.manager.paintDirtyComponentRegions();
			TestWidget.PAINTS.clear();
			widget.repaint();
			fixture.manager.paintDirtyComponentRegions();
		});
		assertEquals(Arrays.asList("widget:inc"), TestWidget.PAINTS);
		// The clip is in widget coordinates: (10, 10) lies in a's square and is left out, while
		// (60, 10) is outside it.
		assertFalse(widget.lastClip.contains(10, 10));
		assertTrue(widget.lastClip.contains(60, 10));
	}

	@Test
	public void regionChangeListenersAreTold() throws Exception {
		final TestWidget mover = new TestWidget("mover", 0, 0, 50, 50);
		fixture = new SwingFixture(mover);
		final ComponentRegionStack stack = fixture.stack;
		final List<Object> events = new ArrayList<Object>();
		final ComponentRegionChangeListener listener = new ComponentRegionChangeListener() {
			public String getName() {
				return "test";
			}

			public void regionAdded(ComponentRegionEvent evt) {
				events.add("added");
				events.add(evt);
			}

			public void regionRemoved(ComponentRegionEvent evt) {
				events.add("removed");
				events.add(evt);
			}

			public void componentAreaChanged(ComponentAreaChangeEvent evt) {
				events.add("changed");
				events.add(evt);
			}
		};
		final JLabel child = label("child", 100, 0, 30, 30);
		// The content pane's region is the source of add and remove events for its children.
		final ComponentRegion contentRegion = stack.getRegion(fixture.content);
		final Point p = onScreen(mover);

		run(() -> {
			stack.addComponentRegionChangeListener(listener);
			// The listener is added before the child, so the add is the first event.
			fixture.content.add(child);
		});
		final ComponentRegion childRegion = stack.getRegion(child);
		assertEquals("added", events.get(0));
		assertSame(contentRegion, ((ComponentRegionEvent) events.get(1)).getSource());
		assertSame(childRegion, ((ComponentRegionEvent) events.get(1)).getChildRegion());

		run(() -> fixture.content.remove(child));
		assertEquals("removed", events.get(2));
		assertSame(contentRegion, ((ComponentRegionEvent) events.get(3)).getSource());
		assertSame(childRegion, ((ComponentRegionEvent) events.get(3)).getChildRegion());

		run(() -> mover.setLocation(10, 0));
		// This empty task waits for the work that the move queued on the event dispatch thread
		// before the events are read.
		run(() -> {
		});
		assertEquals("changed", events.get(4));
		ComponentAreaChangeEvent changed = (ComponentAreaChangeEvent) events.get(5);
		assertSame(stack.getRegion(mover), changed.getSource());
		// The old clear area is the old bounds, 50 by 50 at the old place.
		assertEquals(new Rectangle(p.x, p.y, 50, 50), changed.getOldClearArea().getBounds());
		// the new place, less what was not visible before the move
		assertEquals(new Rectangle(p.x + 10, p.y, 40, 50), changed.getNewClearArea().getBounds());

		run(() -> {
			// Once removed, the listener hears nothing, so only the three event pairs remain.
			stack.removeComponentRegionChangeListener(listener);
			fixture.content.add(label("late", 100, 0, 30, 30));
		});
		assertEquals(6, events.size());
	}

	@Test
	public void diagnosticsListRegionsAndIndentTheTree() throws Exception {
		fixture = new SwingFixture(group());
		// The text has one line per region.
		assertEquals(fixture.stack.getRegionCount(), regionLines().size());

		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The dump goes through java.util.logging under the class name, so a handler on that
		// logger catches each line.
		Logger logger = Logger.getLogger(ComponentRegionStack.class.getName());
		logger.addHandler(handler);
		try {
			run(() -> fixture.stack.dumpComponentTree());
		} finally {
			// Removed in finally so that the handler does not outlive the test.
			logger.removeHandler(handler);
		}
		// Each level deeper adds a "| " before "+-": the layered pane, whose name is null, then
		// the content pane, group and inner.
		assertTrue(logged.get(1).startsWith("region:null.layeredPane@"));
		assertTrue(logged.get(2).startsWith("+-region:"));
		assertTrue(logged.get(3).startsWith("| +-region:group@"));
		assertTrue(logged.get(4).startsWith("| | +-region:inner@"));
	}
}
