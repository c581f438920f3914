/*
 * Opens a frame whose three components overlap and paints it through Riverdance. A
 * RiverdanceRepaintManager is made Swing's current repaint manager before any component exists, so
 * every later repaint is queued in it. After the frame is shown, the code builds the region stack
 * of the layered pane and prints it. It then starts a painting thread on the manager and registers
 * a listener that reports each paint pass. A Swing timer bumps the widget's counter once a second.
 * All of the setup runs in one task on the event dispatch thread.
 */
import com.briberia.riverdance.ComponentRegionStack;
import com.briberia.riverdance.RiverdancePaintingThread;
import com.briberia.riverdance.RiverdanceRepaintManager;
import com.briberia.riverdance.RiverdanceRepaintManagerListener;
import com.briberia.riverdance.widget.Widget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows a window painted through Riverdance: a label, a button and a counter widget that overlap.
 */
public class RiverdanceExample {

	/** A small opaque widget that shows a counter; the library's caller implements Widget. */
	static class CounterWidget extends JComponent implements Widget {
		/**
		 * Changed only by the timer and read only while painting, both on the event dispatch
		 * thread.
		 */
		private int count;
		/**
		 * Starts as IGNORE until the library sets a mode through setTransparencyMode.
		 */
		private TransparencyMode mode = TransparencyMode.IGNORE;

		CounterWidget() {
			setOpaque(true);
		}

		public int getPaintingPriority() { return PRIORITY_NORMAL; }
		public void paintIncrementally(Graphics g) {
			g.setColor(Color.ORANGE);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.BLACK);
			// The baseline sits at half the height, for example at 40 for the 80 pixel high widget
			// below.
			g.drawString("count " + count, 10, getHeight() / 2);
		}
		public void paintNonClippableArea(Graphics g) { }
		public boolean hasNonClippableArea() { return false; }
		public boolean isNonClippableAreaUpdated() { return false; }
		/**
		 * The whole bounds count as opaque, which matches the full fill in paintIncrementally;
		 * getBounds is in the parent's coordinates.
		 */
		public Shape getOpaqueShape() { return getBounds(); }
		public boolean doesRequireTransparency() { return false; }
		public void setTransparencyMode(TransparencyMode aMode) { mode = aMode; }
		public TransparencyMode getTransparencyMode() { return mode; }

		@Override
		protected void paintComponent(Graphics g) {
			// Ordinary Swing paints draw the same way as incremental paints, so both give the same
			// picture.
			paintIncrementally(g);
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final RiverdanceRepaintManager manager = new RiverdanceRepaintManager();
				// Set before the frame is built, so repaints from the start are queued in this
				// manager.
				RepaintManager.setCurrentManager(manager);

				JFrame frame = new JFrame("Riverdance example");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// A null layout keeps the setBounds positions below.
				JPanel content = new JPanel(null);
				JLabel label = new JLabel("A label under the widget");
				label.setOpaque(true);
				label.setBackground(Color.CYAN);
				label.setBounds(20, 20, 220, 80);
				final CounterWidget widget = new CounterWidget();
				// At 150..270 by 60..140 the widget overlaps the label (20..240 by 20..100) in
				// 150..240 by 60..100, and the button (60..180 by 120..160) in 150..180 by
				// 120..140.
				widget.setBounds(150, 60, 120, 80);
				JButton button = new JButton("A button");
				button.setBounds(60, 120, 120, 40);
				// index 0 is painted on top
				content.add(widget);
				content.add(button);
				content.add(label);
				frame.setContentPane(content);
				frame.setSize(320, 240);
				frame.setVisible(true);

				// Built after setVisible, so the components are shown and have screen locations;
				// the layered pane is the root.
				ComponentRegionStack stack = manager.createComponentRegionStack(frame.getLayeredPane());
				System.out.print(stack.getRegionStack());

				new RiverdancePaintingThread(manager).start();
				manager.addRiverdanceRepaintManagerListener(new RiverdanceRepaintManagerListener() {
					// stillDirty tells whether regions were still queued when the pass ended.
					public void dirtyComponentsPainted(boolean stillDirty) {
						System.out.println("paint pass done, still dirty: " + stillDirty);
					}
				});
				// The Swing timer fires on the event dispatch thread every 1000 ms, so the counter
				// changes without locking; repaint queues the widget in the manager.
				new Timer(1000, e -> {
					widget.count++;
					widget.repaint();
				}).start();
			}
		});
	}
}
