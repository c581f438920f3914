package com.briberia.riverdance;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * Enum for Painting status
 */
public class PaintingStatus extends ValuedEnum {

	/**
	 * These are the values stored by ValuedEnum and looked up by getEnum(int), so they must stay
	 * distinct.
	 */
	public static final int INCREMENTAL_ID = 1;
	public static final int OVER_ID = 2;
	public static final int INC_AND_OVER_ID = 3;
	public static final int ALL_ID = 4;
	
	/**
	 * Status for incremental painting
	 */
	public static final PaintingStatus INCREMENTAL = new PaintingStatus("inc",INCREMENTAL_ID);

	/**
	 * Status for over painting
	 */
	public static final PaintingStatus OVER = new PaintingStatus("over",OVER_ID);

	/**
	 * Status for incremental and over painting
	 */
	public static final PaintingStatus INC_AND_OVER = new PaintingStatus("inc and over",INC_AND_OVER_ID);
	
	/**
	 * Status for a complete paint
	 */
	public static final PaintingStatus ALL = new PaintingStatus("all",ALL_ID);
	
	/**
	 * private constructor
	 * @param desc description of the enum
	 * @param value int value of the enum
	 */
    private PaintingStatus(String desc, int value) {
        // ValuedEnum registers each constant under this description, so getEnum(String) expects
        // "inc and over", not the field name.
        super(desc,value);
    }
    
    /**
     * Get the painting status enum by description
     * @param value The string describing the PaintingStatus enum
     * @return PaintingStatus The painting Satus or <code>null</code>
     * if the string provided cannot be converted
     */
    public static PaintingStatus getEnum(String value)	{
    	// Returns null for a description that matches no constant.
    	return (PaintingStatus) getEnum(PaintingStatus.class, value);
    }

    /**
     * Get the painting status enum by value
     * @param value The int value of the enum to retrieve
     * @return PaintingStatus The painting Satus or <code>null</code>
     * if the value provided cannot be converted
     */
    public static PaintingStatus getEnum(int value)	{
    	return (PaintingStatus) getEnum(PaintingStatus.class, value);
    }

}
