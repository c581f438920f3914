package com.briberia.riverdance;

import com.briberia.riverdance.geom.ShapeUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * An model of area modification in Widget environment.
 *  
 * <p>The purpose of this class is to keep this call in a foo method in a machinery
 * that needs to know whether there has been modification on the area.
 * <code><br>
 * area.subtract( other ); // Area class<br>
 * if( area.isEmpty() ) {...}<br>
 * </code>
 * can be turned into <br>
 * <code>
 * area.subtract( other );<br>
 * if( area.hasChanged() && area.isEmpty() ) {...}<br>
 * </code>
 */
public class SubstractArea extends Area {

    /**
     * Set by every mutating override and never cleared, so it stays true once set.
     */
    private boolean changed;
    
    public SubstractArea() {
        super();
    }

    /**
     * Building from a shape does not count as a change.
     */
    public SubstractArea( Shape s ) {
        super( s );
    }

    /**
     * {@inheritDoc}
     */
    public void add( Area rhs ) {
        super.add( rhs );
        changed = true;
    }

    /**
     * {@inheritDoc}
     */
    public void exclusiveOr( Area rhs ) {
        super.exclusiveOr( rhs );
        changed = true;
    }

    /**
     * {@inheritDoc}
     */
    public void intersect( Area rhs ) {
        super.intersect( rhs );
        changed = true;
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        super.reset();
        changed = true;
    }

    /**
     * {@inheritDoc}
     */
    public void subtract( Area rhs ) {
        super.subtract( rhs );
        changed = true;
    }

    /**
     * {@inheritDoc}
     */
    public void transform( AffineTransform t ) {
        super.transform( t );
        changed = true;
    }

    /**
     * True after any add, subtract, intersect, exclusiveOr, reset or transform since construction,
     * even one that left the geometry the same, such as subtracting a disjoint shape.
     */
    public boolean hasChanged() {
        return changed;
    }

    public String toString() {
        return ShapeUtils.toString( this );
    }
}
