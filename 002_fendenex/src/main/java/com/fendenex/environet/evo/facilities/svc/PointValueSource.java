package com.fendenex.environet.evo.facilities.svc;

/**
 * Seven value-source constants with no fields or methods.
 */
public enum PointValueSource {
	SNMP,
	MODBUS,
	BACNET,
	DERIVED,
	CONSTANT,
	PROXY,
	SNMP_GET_TABLE
}
