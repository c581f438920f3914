/*
 * Widget for the tests that records every paint call as "name:kind" in PAINTS, a list that all
 * instances share. Incremental and full paints also keep their clip and fill the bounds with the
 * colour; non-clippable paints only record. Package-private fields let tests set the priority, the
 * non-clippable area and the need for transparency before showing it.
 */
package com.briberia.riverdance;

import com.briberia.riverdance.widget.Widget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * An opaque widget that fills itself with its colour and records each paint call, as
 * "name:inc", "name:over" or "name:all", in one list shared by all test widgets.
 */
public class TestWidget extends JComponent implements Widget {

	/**
	 * Synchronized because the test thread reads it while the painting thread adds to it.
	 */
	static final List<String> PAINTS = Collections.synchronizedList(new ArrayList<String>());

	Color color = Color.RED;
	int priority = PRIORITY_NORMAL;
	/**
	 * When true, hasNonClippableArea reports it and getOpaqueShape returns null.
	 */
	boolean unclippable;
	boolean requireTransparency;
	/** The clip of the last paint */
	Shape lastClip;
	/**
	 * Null until the library sets a mode.
	 */
	private TransparencyMode mode;

	TestWidget(String name, int x, int y, int width, int height) {
		setName(name);
		setBounds(x, y, width, height);
		setOpaque(true);
	}

	private void fill(Graphics g, String kind) {
		PAINTS.add(getName() + ":" + kind);
		// The clip is taken before the fill, in widget coordinates.
		lastClip = g.getClip();
		g.setColor(color);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		fill(g, "all");
	}

	public void paintIncrementally(Graphics g) {
		fill(g, "inc");
	}

	public void paintNonClippableArea(Graphics g) {
		PAINTS.add(getName() + ":over");
	}

	public int getPaintingPriority() {
		return priority;
	}

	public boolean hasNonClippableArea() {
		return unclippable;
	}

	public boolean isNonClippableAreaUpdated() {
		return false;
	}

	public Shape getOpaqueShape() {
		return unclippable ? null : getBounds();
	}

	public boolean doesRequireTransparency() {
		return requireTransparency;
	}

	public void setTransparencyMode(TransparencyMode aMode) {
		mode = aMode;
	}

	public TransparencyMode getTransparencyMode() {
		return mode;
	}
}
