package com.fendenex.environet.evo.facilities.svc;

/**
 * Six point-type constants with no fields or methods.
 */
public enum PointType {
	NUMERIC,
	NUMERIC_BITS,
	BOOLEAN,
	ENUM,
	STRING,
	REGISTER_BIT
}
