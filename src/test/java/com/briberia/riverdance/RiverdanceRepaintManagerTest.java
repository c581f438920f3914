/*
 * Tests how RiverdanceRepaintManager queues and paints dirty regions. The tests check incremental
 * paints of widgets against plain paints of other components, painting by the painting thread, the
 * time budget, priority order, and the dirty mark spreading to an unclippable widget above. They
 * also check how painting statuses merge and which transparency mode each widget gets. Every test
 * starts with the shared TestWidget.PAINTS record empty and checks the order of its entries. Tests
 * that use show get a frame whose setup paints are already flushed and a listener that records
 * each pass's still-dirty flag.
 */
package com.briberia.riverdance;

import static com.briberia.riverdance.SwingFixture.call;
import static com.briberia.riverdance.SwingFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.riverdance.widget.Widget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RiverdanceRepaintManagerTest {

	private SwingFixture fixture;

	/** What the listener of the fixture's manager was told, pass by pass */
	private final List<Boolean> stillDirty = new ArrayList<Boolean>();

	@Before
	public void clearPaints() {
		// PAINTS is static and shared by all widgets and tests, so it is emptied before each one.
		TestWidget.PAINTS.clear();
	}

	@After
	public void close() throws Exception {
		if (fixture != null) {
			fixture.close();
		}
	}

	/** Shows the children, paints what showing them queued, and starts listening. */
	private void show(JComponent... children) throws Exception {
		fixture = new SwingFixture(children);
		// Painting what showing queued, then clearing the record, leaves only the test's own
		// repaints; the listener comes after, so stillDirty counts only the test's passes.
		run(() -> fixture.manager.paintDirtyComponentRegions());
		TestWidget.PAINTS.clear();
		fixture.manager.addRiverdanceRepaintManagerListener(new RiverdanceRepaintManagerListener() {
			public void dirtyComponentsPainted(boolean aStillDirty) {
				stillDirty.add(aStillDirty);
			}
		});
	}

	@Test
	public void repaintPaintsThroughRegionsInsideTheVisibleArea() throws Exception {
		// cover at 70..170 overlaps widget (20..120) in 70..120; plain at 200..250 stands apart.
		JLabel cover = ComponentRegionStackTest.label("cover", 70, 70, 100, 100);
		final TestWidget widget = new TestWidget("widget", 20, 20, 100, 100);
		final int[] plainPaints = new int[1];
		final JComponent plain = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				plainPaints[0]++;
			}
		};
		plain.setOpaque(true);
		plain.setBounds(200, 20, 50, 50);
		show(cover, widget, plain);
		// Reset after show, so the setup paints are not counted.
		plainPaints[0] = 0;

		run(() -> {
			widget.color = Color.GREEN;
			widget.repaint();
			plain.repaint();
			// Each repainted component makes one dirty region.
			assertEquals(2, fixture.manager.getDirtyRegionsCount());
			fixture.manager.paintDirtyComponentRegions();
		});
		assertEquals(0, fixture.manager.getDirtyRegionsCount());
		// The widget is painted through paintIncrementally ("inc") and not paintComponent ("all").
		assertEquals(Arrays.asList("widget:inc"), TestWidget.PAINTS);
		assertEquals(1, plainPaints[0]);
		// One pass ran, and it left nothing queued.
		assertEquals(Arrays.asList(false), stillDirty);

		Point p = call(() -> widget.getLocationOnScreen());
		// sync flushes the drawing to the screen before the Robot reads pixels.
		Toolkit.getDefaultToolkit().sync();
		Robot robot = new Robot();
		// Widget point (10, 10) is outside the cover, so it shows green.
		assertEquals(Color.GREEN, robot.getPixelColor(p.x + 10, p.y + 10));
		// under the opaque cover the widget's old colour stays hidden
		assertEquals(Color.BLUE, robot.getPixelColor(p.x + 80, p.y + 80));
	}

	@Test
	public void paintingThreadPaintsDirtyWidgets() throws Exception {
		final TestWidget widget = new TestWidget("widget", 0, 0, 50, 50);
		show(widget);
		// The thread paints on its own, so the test polls every 20 ms for up to 5 seconds.
		new RiverdancePaintingThread(fixture.manager).start();

		run(() -> widget.repaint());
		long deadline = System.currentTimeMillis() + 5000;
		while (!TestWidget.PAINTS.contains("widget:inc") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(TestWidget.PAINTS.contains("widget:inc"));
	}

	@Test
	public void paintingTimeBudgetRequeuesTheRest() throws Exception {
		final TestWidget first = new TestWidget("first", 0, 0, 50, 50);
		final TestWidget second = new TestWidget("second", 100, 0, 50, 50);
		show(first, second);
		// With a zero budget a pass stops after the first paint and keeps the rest queued: one
		// region stays dirty, the listener hears true, and a second pass paints second.
		fixture.manager.setPaintingTimeBudget(0);

		run(() -> {
			first.repaint();
			second.repaint();
			fixture.manager.paintDirtyComponentRegions();
			assertEquals(Arrays.asList("first:inc"), TestWidget.PAINTS);
			assertEquals(1, fixture.manager.getDirtyRegionsCount());
			assertEquals(Arrays.asList(true), stillDirty);
			fixture.manager.paintDirtyComponentRegions();
		});
		assertEquals(Arrays.asList("first:inc", "second:inc"), TestWidget.PAINTS);
	}

	@Test
	public void higherPriorityPaintsFirst() throws Exception {
		final TestWidget lowest = new TestWidget("lowest", 0, 0, 50, 50);
		// highest is painted first even though it was repainted second.
		lowest.priority = Widget.PRIORITY_LOWEST;
		final TestWidget highest = new TestWidget("highest", 100, 0, 50, 50);
		highest.priority = Widget.PRIORITY_HIGHEST;
		show(lowest, highest);

		run(() -> {
			lowest.repaint();
			highest.repaint();
			fixture.manager.paintDirtyComponentRegions();
		});
		assertEquals(Arrays.asList("highest:inc", "lowest:inc"), TestWidget.PAINTS);
	}

	@Test
	public void dirtyMarkSpreadsToTheUnclippableWidgetAbove() throws Exception {
		// above at 20..60 lies wholly inside covered (0..100); as unclippable it has no opaque
		// shape, and it is not opaque.
		final TestWidget above = new TestWidget("above", 20, 20, 40, 40);
		above.setOpaque(false);
		above.unclippable = true;
		final TestWidget covered = new TestWidget("covered", 0, 0, 100, 100);
		show(above, covered);
		assertTrue(fixture.stack.getRegion(covered).isCovered());

		run(() -> {
			covered.repaint();
			// Two regions: covered, and above, which takes the dirty mark.
			assertEquals(2, fixture.manager.getDirtyRegionsCount());
			fixture.manager.paintDirtyComponentRegions();
		});
		// covered is painted incrementally, then only above's non-clippable area ("over").
		assertEquals(Arrays.asList("covered:inc", "above:over"), TestWidget.PAINTS);
	}

	@Test
	public void paintingStatusesMerge() {
		// The stack belongs to no window; the test exercises the task alone.
		ComponentRegion region = new ComponentRegion(new ComponentRegionStack(), new JLabel());
		PaintDirtyRegionTask task = new PaintDirtyRegionTask(region, 0, 0, 10, 10, PaintingStatus.INCREMENTAL);
		// INCREMENTAL with OVER gives INC_AND_OVER; ALL absorbs whatever is merged into it later.
		task.mergePaintingStatus(PaintingStatus.OVER);
		assertEquals(PaintingStatus.INC_AND_OVER, task.getPaintingStatus());
		task.mergePaintingStatus(PaintingStatus.ALL);
		assertEquals(PaintingStatus.ALL, task.getPaintingStatus());
		task.mergePaintingStatus(PaintingStatus.INCREMENTAL);
		assertEquals(PaintingStatus.ALL, task.getPaintingStatus());
	}

	@Test
	public void transparencyModesFollowTheRegionsBeneath() {
		ComponentRegionStack stack = new ComponentRegionStack();
		// The opaque label covers 0..100 and the translucent one (alpha 128) covers 100..200;
		// overOpaque at 30..70 and overTranslucent at 130..170 lie over them, and apart at
		// 300..310 lies over nothing.
		TestWidget needy = new TestWidget("needy", 40, 40, 20, 20);
		needy.requireTransparency = true;
		TestWidget needyToo = new TestWidget("needyToo", 140, 40, 20, 20);
		needyToo.requireTransparency = true;
		JLabel opaque = ComponentRegionStackTest.label("opaque", 0, 0, 100, 100);
		JLabel translucent = ComponentRegionStackTest.label("translucent", 100, 0, 100, 100);
		translucent.setBackground(new Color(0, 0, 255, 128));
		TestWidget overOpaque = new TestWidget("overOpaque", 30, 30, 40, 40);
		TestWidget overTranslucent = new TestWidget("overTranslucent", 130, 30, 40, 40);
		TestWidget apart = new TestWidget("apart", 300, 300, 10, 10);

		TransparencyManager manager = new TransparencyManager();
		// bottom first, as the stack checks them
		for (JComponent comp : new JComponent[] { needy, needyToo, opaque, translucent, overOpaque, overTranslucent,
				apart }) {
			manager.checkTransparencyMode(new ComponentRegion(stack, comp));
		}
		assertEquals(Widget.TransparencyMode.HANDLE_OPAQUE, overOpaque.getTransparencyMode());
		assertEquals(Widget.TransparencyMode.HANDLE_FREE, overTranslucent.getTransparencyMode());
		// apart's mode starts null, so IGNORE means the manager set it.
		assertEquals(Widget.TransparencyMode.IGNORE, apart.getTransparencyMode());
	}
}
