/*
 * Tests the ShapeUtils helpers and the geometry pools: a shape's text form read back gives the
 * same text, insets shrink a rectangle and a general shape, and a trapezoid has set corners. A
 * pooled Rectangle or Polygon comes back as the same object, emptied.
 */
package com.briberia.riverdance.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import org.junit.Test;

public class GeomTest {

	@Test
	public void shapeTextGivesBackTheSamePath() {
		// The path uses every segment kind, and the coordinate 2.5 checks that fractions survive
		// the text form.
		GeneralPath path = new GeneralPath();
		path.moveTo(0, 0);
		path.lineTo(10, 0);
		path.quadTo(15, 5, 10, 10);
		path.curveTo(5, 15, 2.5f, 12, 0, 10);
		path.closePath();
		String text = ShapeUtils.toString(path);
		assertEquals(text, ShapeUtils.toString(ShapeUtils.getShape(text)));
	}

	@Test
	public void insetsOfARectangleAndOfAShape() {
		// Insets of 5 on each side turn (10, 10, 100, 50) into (15, 15, 90, 40).
		assertEquals(new Rectangle(15, 15, 90, 40), ShapeUtils.insets(new Rectangle(10, 10, 100, 50), 5, 5, 5, 5));
		// Here 10 and 5 move the left and top edges, and 20 and 15 take off the right and bottom:
		// 100 - 10 - 20 = 70 wide and 50 - 5 - 15 = 30 high.
		assertEquals(new Rectangle(10, 5, 70, 30),
				ShapeUtils.insets((Shape) new Rectangle(0, 0, 100, 50), 10, 5, 20, 15).getBounds());
	}

	@Test
	public void trapezoidCornersForAWideAndANarrowSide() {
		Polygon trapezoid = (Polygon) ShapeUtils.getTrapezoid(new Rectangle(0, 0, 100, 20), ShapeUtils.WIDE_ANGLE,
				ShapeUtils.NARROW_ANGLE);
		// The top edge runs from x 20 to 100 and the bottom edge from 0 to 80.
		assertArrayEquals(new int[] { 20, 100, 80, 0 }, trapezoid.xpoints);
		assertArrayEquals(new int[] { 0, 0, 20, 20 }, trapezoid.ypoints);
	}

	@Test
	public void pooledObjectsComeBackEmpty() throws Exception {
		RectanglePool rectangles = RectanglePool.getInstance();
		Rectangle rect = rectangles.borrowRectangle(1, 2, 3, 4);
		rectangles.returnRectangle(rect);
		// The rectangle returned earlier is handed out again, reset to all zeros.
		Rectangle again = rectangles.borrowRectangle();
		assertSame(rect, again);
		assertEquals(new Rectangle(), again);
		rectangles.returnRectangle(again);

		PolygonPool polygons = PolygonPool.getInstance();
		Polygon polygon = polygons.borrowPolygon();
		polygon.addPoint(1, 2);
		polygons.returnPolygon(polygon);
		Polygon emptied = polygons.borrowPolygon();
		assertSame(polygon, emptied);
		assertEquals(0, emptied.npoints);
		polygons.returnPolygon(emptied);
	}
}
