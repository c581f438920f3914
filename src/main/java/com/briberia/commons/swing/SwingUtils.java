package com.briberia.commons.swing;

import java.awt.Component;
import java.awt.Container;

/**
 * Swing helpers.
 */
public final class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * Follows the front-most (index 0) child down the tree until a component with no children.
	 * 
	 * @param aContainer the container to start from
	 * @return the front-most descendant, or the container itself when it has no children
	 */
	public static Component getFrontMostChildren(Container aContainer) {
		Component result = aContainer;
		while (result instanceof Container && ((Container) result).getComponentCount() > 0) {
			result = ((Container) result).getComponent(0);
		}
		return result;
	}
}
