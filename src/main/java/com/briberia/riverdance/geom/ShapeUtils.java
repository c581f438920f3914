package com.briberia.riverdance.geom;

import com.briberia.riverdance.widget.Widget;

import java.awt.Component;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

public class ShapeUtils
{
    public static final int VERTICAL_ANGLE = 90;

    public static final int NARROW_ANGLE = 45;

    public static final int WIDE_ANGLE = 135;

    /**
     * Writes the current segment into coordinates and formats it as a prefix ("m:", "l:", "q:",
     * "c:") with space-separated values, or "close". getShape(String) parses the same prefixes.
     */
    private static String getCurrentSegment(double[] coordinates,
            PathIterator pi)
    {
        String segment = null;

        int type = pi.currentSegment(coordinates);
        switch (type)
        {
        case PathIterator.SEG_MOVETO:
            segment = "m:" + coordinates[0] + " " + coordinates[1];
            break;

        case PathIterator.SEG_LINETO:

            segment = "l:" + coordinates[0] + " " + coordinates[1];
            break;

        case PathIterator.SEG_QUADTO:

            segment = "q:" + coordinates[0] + " " + coordinates[1] + " "
                    + coordinates[2] + " " + coordinates[3];
            break;

        case PathIterator.SEG_CUBICTO:

            segment = "c:" + coordinates[0] + " " + coordinates[1] + " "
                    + coordinates[2] + " " + coordinates[3] + " "
                    + coordinates[4] + " " + coordinates[5];
            break;

        case PathIterator.SEG_CLOSE:

            segment = "close";
        }

        return segment;
    }

    /**
     * A unit square yields "[m:0.0 0.0],[l:1.0 0.0],[l:1.0 1.0],[l:0.0 1.0],[close]". A null shape
     * gives "empty shape", which getShape(String) turns into an empty path.
     */
    public static String toString(Shape aShape)
    {
        String stringFromShape = null;

        if (aShape == null)
        { // guard clause
            stringFromShape = "empty shape";
        }
        else
        { // if has a shape to translate
            StringBuffer buffer = new StringBuffer();

            PathIterator pi = aShape.getPathIterator(null);

            // Six slots hold the largest segment, a cubic with three points.
            double[] coordinates = new double[6];
            while (!pi.isDone())
            {
                buffer.append("[");
                buffer.append(getCurrentSegment(coordinates, pi));
                buffer.append("]");

                pi.next();
                // The comma goes only between segments, never after the last.
                if (!pi.isDone())
                    buffer.append(",");
            }

            stringFromShape = buffer.toString();
        }

        return stringFromShape;
    }

    public static Shape getShape(String s)
    {
        GeneralPath shape = new GeneralPath();

        // Splitting on "[", "],[" and "]" turns "[m:0.0 0.0],[close]" into "", "m:0.0 0.0" and
        // "close". Blank pieces are skipped.
        String[] shapes = s.split("\\[|],\\[|]");

        for (String element : shapes)
        {
            if (element.trim().length() == 0)
                continue;
            // Commas inside one bracket pair also separate segments. Pieces with an unknown prefix
            // are ignored. Values are parsed as float, so doubles from toString can lose
            // precision.
            String[] parts = element.split(",");
            for (String part : parts)
            {
                if (part.startsWith("m:"))
                {
                    float[] coords = splitCoord(part.substring(2));
                    shape.moveTo(coords[0], coords[1]);
                }
                else if (part.startsWith("l:"))
                {
                    float[] coords = splitCoord(part.substring(2));
                    shape.lineTo(coords[0], coords[1]);
                }
                else if (part.startsWith("q:"))
                {
                    float[] coords = splitCoord(part.substring(2));
                    shape.quadTo(coords[0], coords[1], coords[2], coords[3]);
                }
                else if (part.startsWith("c:"))
                {
                    float[] coords = splitCoord(part.substring(2));
                    shape.curveTo(coords[0], coords[1], coords[2], coords[3],
                            coords[4], coords[5]);
                }
                else if (part.startsWith("close"))
                {
                    shape.closePath();
                }
            }
        }

        return shape;
    }

    /**
     * Expects values separated by single spaces. A doubled space produces an empty token, and
     * Float.parseFloat throws NumberFormatException.
     */
    public static float[] splitCoord(String coord)
    {
        String[] scoords = coord.split(" ");
        float[] coords = new float[scoords.length];

        for (int x = 0; x < scoords.length; x++)
        {
            coords[x] = Float.parseFloat(scoords[x]);
        }
        return coords;
    }

    /**
     * A null component reaches getBounds and throws NullPointerException.
     */
    public static Shape getShape(Component aComp)
    {
        Shape shape = null;

        if (aComp instanceof Widget)
            shape = ((Widget) aComp).getOpaqueShape();
        else
            shape = aComp.getBounds();

        return shape;
    }

    /**
     * Accepts a {@link Rectangle} as if it was created at the origin (0,0) and
     * returns a new {@link Rectangle} with insets applied on each side. Only
     * positive values should be used for the inset values.
     * <p>
     * If the insets applied produce an invalid bounds, no effort will be made
     * to filter that out here.
     * 
     * @param aRectangle
     * @param aLeft
     * @param aTop
     * @param aRight
     * @param aBottom
     * @return
     */
    public static Rectangle insets(Rectangle aRectangle, int aLeft, int aTop,
            int aRight, int aBottom)
    {
        // A 100x50 rectangle at (10,10) with all insets 5 gives 90x40 at (15,15).
        return new Rectangle(aRectangle.x + aLeft,
                aRectangle.y + aTop, aRectangle.width
                        - (aLeft + aRight), aRectangle.height
                        - (aTop + aBottom));
    }
    
    /**
     * Accepts a {@link Shape} as if it was created at the origin (0,0) and
     * returns an {@link Area} of the shape, scaled inward according to 
     * the given insets. Only positive values should be used for the inset values.
     * <p>
     * If the insets applied produce an invalid bounds, no effort will be made
     * to filter that out here.
     * 
     * @param aShape
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return
     */
    public static Shape insets (Shape aShape, int left, int top, int right, int bottom)
    {
        // The shape is scaled about the origin, then moved by the left and top insets. Width 100
        // with left 10 and right 10 gives sx 0.8 and a shape starting at x 10.
        Area result = new Area(aShape);
        Rectangle2D bounds = aShape.getBounds2D();
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        double newWidth = width - (left + right);
        double newHeight = height - (top + bottom);
        double sx = newWidth / width;
        double sy = newHeight / height;
        result.transform(AffineTransform.getScaleInstance(sx,sy));
        result.transform(AffineTransform.getTranslateInstance(left, top));
        
        return result;
    }
    
    /**
     * Corners run top-left, top-right, bottom-right, bottom-left. The slanted side's horizontal
     * offset equals the height, so it is 45 degrees. WIDE_ANGLE insets the top corner and
     * NARROW_ANGLE the bottom. Any other angle gives a vertical side. For bounds (0,0,100,20) with
     * left WIDE and right NARROW the points are (20,0), (100,0), (80,20), (0,20).
     */
    public static Shape getTrapezoid(Rectangle aBounds, int aLeftAngle,
            int aRightAngle)
    {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];

        int bottom = aBounds.height + aBounds.y;
        int right = aBounds.width + aBounds.x;

        int xAngle = aBounds.height;

        xPoints[0] = aBounds.x + (aLeftAngle == ShapeUtils.WIDE_ANGLE ? xAngle : 0);
        yPoints[0] = aBounds.y;

        xPoints[1] = aRightAngle == ShapeUtils.WIDE_ANGLE ? right - xAngle : right;
        yPoints[1] = aBounds.y;

        xPoints[2] = aRightAngle == ShapeUtils.NARROW_ANGLE ? right - xAngle : right;
        yPoints[2] = bottom;

        xPoints[3] = aBounds.x + (aLeftAngle == ShapeUtils.NARROW_ANGLE ? xAngle : 0);
        yPoints[3] = bottom;

        return new Polygon(xPoints, yPoints, xPoints.length);
    }

    /**
     * The format is "WxH at (x, y)", e.g. "100x50 at (10, 20)".
     */
    public static String toString(Rectangle r)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(r.width).append("x").append(r.height).append(" at (").append(
                r.x).append(", ").append(r.y).append(")");
        return buf.toString();
    }
}
