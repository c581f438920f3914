/*
 * Shares one pool of reusable java.awt.Rectangle objects and passes 100 to GenericObjectPool as
 * its limit on rectangles out at once. Callers borrow with borrowRectangle, which can also set the
 * bounds in the same call, and give rectangles back with returnRectangle. When a rectangle is
 * returned, the factory zeroes its position and size. Debug logging marks the start and end of
 * each factory step and of the synchronized borrow and return.
 */
package com.briberia.riverdance.geom;

import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class RectanglePool extends GenericObjectPool
{
    private static final Log logger = LogFactory.getLog(RectanglePool.class);

    private static RectanglePool instance = new RectanglePool(new BasePoolableObjectFactory()
    {
        @Override
        public Object makeObject() throws Exception
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("makeObject() - start");
            }

            Object returnObject = new Rectangle();
            if (logger.isDebugEnabled())
            {
                logger.debug("makeObject() - end");
            }
            return returnObject;
        }

        @Override
        public void passivateObject(Object obj) throws Exception
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("passivateObject(Object) - start");
            }

            // Zeroing all four fields means a caller of the plain borrowRectangle() gets an empty
            // rectangle at the origin, the same as a newly made one.
            Rectangle rect = (Rectangle) obj;
            rect.height = 0;
            rect.width = 0;
            rect.y = 0;
            rect.x = 0;
            if (logger.isDebugEnabled())
            {
                logger.debug("passivateObject(Object) - end");
            }
        }
    }, 100);

    private RectanglePool()
    {
        super();
    }

    private RectanglePool(PoolableObjectFactory factory, int maxSize)
    {
        super(factory, maxSize);
    }

    public static RectanglePool getInstance()
    {
        return instance;
    }

    public Rectangle borrowRectangle() throws Exception
    {
        return (Rectangle) borrowObject();
    }

    /**
     * Borrows a rectangle and sets its bounds while holding this pool's lock; for example, (5, 10,
     * 20, 30) gives a 20x30 rectangle at (5, 10).
     */
    public synchronized Rectangle borrowRectangle(int x, int y, int w, int h)
            throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("borrowRectangle(int, int, int, int) - start");
        }

        Rectangle rect = (Rectangle) borrowObject();
        rect.setBounds(x, y, w, h);
        if (logger.isDebugEnabled())
        {
            logger.debug("borrowRectangle(int, int, int, int) - end");
        }
        return rect;
    }

    public synchronized void returnRectangle(Rectangle aRect) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("returnRectangle(Rectangle) - start");
        }

        returnObject(aRect);
        if (logger.isDebugEnabled())
        {
            logger.debug("returnRectangle(Rectangle) - end");
        }
    }
}
