package com.briberia.riverdance;

import java.awt.Robot;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A shown frame joined to Riverdance as an application joins it: a fresh RiverdanceRepaintManager
 * set as the current one, and the region stack of the frame's layered pane. The children are added
 * to an opaque null-layout content pane, the first one on top.
 */
public class SwingFixture {

	public final RiverdanceRepaintManager manager = new RiverdanceRepaintManager();
	public JFrame frame;
	public JPanel content;
	public ComponentRegionStack stack;

	public SwingFixture(final JComponent... children) throws Exception {
		RepaintManager.setCurrentManager(manager);
		run(new Runnable() {
			public void run() {
				frame = new JFrame();
				content = new JPanel(null);
				for (JComponent child : children) {
					content.add(child);
				}
				frame.setContentPane(content);
				frame.setBounds(0, 0, 400, 300);
				frame.setVisible(true);
			}
		});
		new Robot().waitForIdle();
		stack = call(new Callable<ComponentRegionStack>() {
			public ComponentRegionStack call() {
				return manager.createComponentRegionStack(frame.getLayeredPane());
			}
		});
	}

	/** Runs the task on the event dispatch thread and returns its result. */
	public static <T> T call(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		SwingUtilities.invokeLater(future);
		try {
			return future.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	public static void run(Runnable task) throws Exception {
		call(Executors.callable(task));
	}

	/** Waits until the stack's bunched update (a 50 ms timer) has run. */
	public static void waitForStackUpdate() throws Exception {
		Thread.sleep(200);
		run(new Runnable() {
			public void run() {
			}
		});
	}

	public void close() throws Exception {
		run(new Runnable() {
			public void run() {
				manager.releaseComponentRegionStack(stack);
				frame.dispose();
			}
		});
	}
}
