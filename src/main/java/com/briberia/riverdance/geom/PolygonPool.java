/*
 * Shares one pool of reusable java.awt.Polygon objects: callers take one with borrowPolygon and
 * hand it back with returnPolygon. The factory creates empty polygons and resets each one as it is
 * returned, so a polygon taken from the pool holds no points left by an earlier user.
 */
package com.briberia.riverdance.geom;

import java.awt.Polygon;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class PolygonPool extends GenericObjectPool 
{
	private static PolygonPool instance = new PolygonPool(
		new BasePoolableObjectFactory()
		{
			public Object makeObject() 
				throws Exception
			{
				return new Polygon();
			}
			
			
			public void passivateObject(Object obj) 
				throws Exception
			{
				((Polygon)obj).reset();
			}
		}
	);

	
	private PolygonPool(PoolableObjectFactory factory) 
	{
		super(factory);
	}


	public static PolygonPool getInstance() 
	{
		return instance;
	}
	
	
	public Polygon borrowPolygon() 
		throws Exception
	{
		return (Polygon) borrowObject();
	}

	
	public void returnPolygon(Polygon aPolygon) 
		throws Exception
	{
		returnObject(aPolygon);
	}
}
