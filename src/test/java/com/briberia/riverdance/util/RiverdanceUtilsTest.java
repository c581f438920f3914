/*
 * Tests RiverdanceUtils on one frame shown by SwingFixture: converting points to and from the
 * screen, z-order among direct children, the first opaque ancestor, and finding the Riverdance
 * repaint manager. All checks run on the event dispatch thread.
 */
package com.briberia.riverdance.util;

import static com.briberia.riverdance.SwingFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.briberia.riverdance.SwingFixture;

import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

import org.junit.Test;

public class RiverdanceUtilsTest {

	@Test
	public void coordinatesOrderAncestorsAndManagerOfAShownFrame() throws Exception {
		final JPanel group = new JPanel(null);
		group.setOpaque(false);
		// inner at (5, 7) inside group at (20, 30) makes the screen offsets add up across two
		// levels.
		group.setBounds(20, 30, 100, 100);
		final JLabel inner = new JLabel();
		inner.setOpaque(true);
		inner.setBounds(5, 7, 50, 50);
		group.add(inner);
		final JLabel second = new JLabel();
		final SwingFixture fixture = new SwingFixture(group, second);
		try {
			run(() -> {
				Point p = new Point(1, 2);
				RiverdanceUtils.convertPointToScreen(p, inner);
				Point screen = inner.getLocationOnScreen();
				assertEquals(new Point(screen.x + 1, screen.y + 2), p);
				RiverdanceUtils.convertPointFromScreen(p, inner);
				assertEquals(new Point(1, 2), p);

				assertEquals(1, RiverdanceUtils.getComponentZOrder(fixture.content, second));
				// inner is not a direct child of the content pane, so it gets -1.
				assertEquals(-1, RiverdanceUtils.getComponentZOrder(fixture.content, inner));
				// the label itself is opaque, its group is not
				assertSame(fixture.content, RiverdanceUtils.getFirstOpaqueAncestor(inner));

				assertSame(fixture.manager, RiverdanceUtils.getRepaintManager(inner));
				// With a plain RepaintManager current, the lookup gives null; the fixture's
				// manager is put back before close.
				RepaintManager.setCurrentManager(new RepaintManager());
				assertNull(RiverdanceUtils.getRepaintManager(inner));
				RepaintManager.setCurrentManager(fixture.manager);
			});
		} finally {
			fixture.close();
		}
	}
}
