package com.briberia.commons.ui;

import java.awt.Color;

/**
 * Colour transparency helpers.
 */
public final class TransparencyHelper {

	private TransparencyHelper() {
	}

	/**
	 * @param aColor the colour to check
	 * @return how transparent the colour is, from 0 for a fully opaque colour to 255
	 */
	public static int decodeTransparency(Color aColor) {
		return 255 - aColor.getAlpha();
	}
}
