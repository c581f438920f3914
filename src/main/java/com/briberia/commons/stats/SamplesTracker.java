package com.briberia.commons.stats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the last samples of a measure. A sample over the maximum threshold is logged as a warning
 * with the average of the kept samples.
 */
public class SamplesTracker {

	private static final Log logger = LogFactory.getLog(SamplesTracker.class);

	/** The kept samples, used as a ring */
	private final double[] samples;

	/** The number of samples kept so far, up to samples.length */
	private int count;

	/** The slot the next sample goes to */
	private int next;

	/** Samples over this value are logged; none is by default */
	private double maxThreshold = Double.POSITIVE_INFINITY;

	/**
	 * @param aSize how many of the last samples are kept
	 */
	public SamplesTracker(int aSize) {
		samples = new double[aSize];
	}

	public void setMaxThreshold(double aMaxThreshold) {
		maxThreshold = aMaxThreshold;
	}

	public void addSample(double aSample) {
		samples[next] = aSample;
		next = (next + 1) % samples.length;
		if (count < samples.length) {
			count++;
		}
		if (aSample > maxThreshold && logger.isWarnEnabled()) {
			double sum = 0;
			for (int i = 0; i < count; i++) {
				sum += samples[i];
			}
			logger.warn("Sample " + aSample + " is over the threshold " + maxThreshold + ", average of the last "
					+ count + " samples: " + (sum / count));
		}
	}
}
