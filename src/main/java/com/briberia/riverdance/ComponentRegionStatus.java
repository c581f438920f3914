package com.briberia.riverdance;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * An enum object for the different status of a ComponentRegion
 */
@SuppressWarnings({ "serial" })
public class ComponentRegionStatus extends ValuedEnum {

	/**
	 * The id of the hidden status
	 */
	public static final int HIDDEN_ID = 1;

	/**
	 * The id of the covered status
	 */
	public static final int COVERED_ID = 2;

	/**
	 * The id of the cleared status
	 */
	public static final int CLEARED_ID = 3;

	/** The hidden status */
	public static final ComponentRegionStatus HIDDEN = new ComponentRegionStatus("hidden", HIDDEN_ID);

	/** The covered status */
	public static final ComponentRegionStatus COVERED = new ComponentRegionStatus("covered", COVERED_ID);

	/** The cleared status */
	public static final ComponentRegionStatus CLEARED = new ComponentRegionStatus("cleared", CLEARED_ID);

	/**
	 * private constructor
	 * 
	 * @param enumDesc
	 * @param enumId
	 */
	private ComponentRegionStatus(String enumDesc, int enumId) {
		// The ids 1 to 3 must stay distinct, because getEnum(int) looks the constant up by this
		// value.
		super(enumDesc, enumId);
	}

	/**
	 * Return the enum by name
	 * 
	 * @param enumDesc enum name
	 * @return the status
	 */
	public ComponentRegionStatus getEnum(String enumDesc) {
		// Returns null when no status has this name.
		return (ComponentRegionStatus) getEnum(ComponentRegionStatus.class, enumDesc);
	}

	/**
	 * Return the enum by id
	 * 
	 * @param enumId enum id
	 * @return the status
	 */
	public ComponentRegionStatus getEnum(int enumId) {
		// Instance methods, so a status object is needed to call them. An id outside 1 to 3
		// returns null.
		return (ComponentRegionStatus) getEnum(ComponentRegionStatus.class, enumId);
	}

}
