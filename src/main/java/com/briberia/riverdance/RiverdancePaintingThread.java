/*
 * Wakes at a fixed interval and hands the painter to the Swing event thread, so dirty component
 * regions are always painted on that thread. The painter times each paintDirtyComponentRegions
 * call and records the duration in a tracker of 200 samples.
 */
package com.briberia.riverdance;

import com.briberia.commons.stats.SamplesTracker;
import com.briberia.commons.util.MicroTimer;
import com.briberia.riverdance.util.loop.MathConstants;

import javax.swing.SwingUtilities;

public class RiverdancePaintingThread extends Thread {
	
	private final RiverdanceRepaintManager repaintManager;

	private final long sleepTime;
	
	private final SamplesTracker paintingTime= new SamplesTracker(200);
	
	private final Runnable painter = new Runnable() {
		public void run() {
			double startTime = MicroTimer.queryTimer();
			repaintManager.paintDirtyComponentRegions();
			double endTime = MicroTimer.queryTimer();
			double took = endTime - startTime;
			paintingTime.addSample(took);
		}
	};

	public RiverdancePaintingThread(RiverdanceRepaintManager aRepaintManager) {
		this(aRepaintManager, 30);
	}

	public RiverdancePaintingThread(RiverdanceRepaintManager aRepaintManager, int aFrequency) {
		this.repaintManager = aRepaintManager;
		this.sleepTime = MathConstants.MILLISECONDS_PER_SECOND / aFrequency;
		setPriority(Thread.MIN_PRIORITY);
		// As a daemon, this thread does not keep the JVM alive once other threads end.
		setDaemon(true);
	}

	@Override
	public void run() {
		paintingTime.setMaxThreshold(10.0);
		while (true) {
			try {
				Thread.sleep(sleepTime);
				SwingUtilities.invokeLater(painter);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

}
