/*
 * Lists the BACnet object types as constants, each carrying its camel-case type name, which tag()
 * returns. Declaration order fixes each constant's ordinal: ANALOG_INPUT is 0, ACCESS_DOOR is 30
 * and UNASSIGNED_31 is 31, and the rest follow in order up to LIGHTING_OUTPUT. Inserting, removing
 * or reordering a constant shifts the ordinal of every constant after it.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum BacnetObjectType {
		
	/**
	 * UNASSIGNED_31 fills ordinal 31 so that ACCESS_CREDENTIAL and every later constant keep their
	 * positions. Removing it would lower each later ordinal by one.
	 */
	ANALOG_INPUT("analogInput"), ANALOG_OUTPUT("analogOutput"), ANALOG_VALUE("analogValue"), BINARY_INPUT(
			"binaryInput"), BINARY_OUTPUT("binaryOutput"), BINARY_VALUE("binaryValue"), CALENDAR(
			"calendar"), COMMAND("command"), DEVICE("device"), EVENT_ENROLLMENT("eventEnrollment"), FILE(
			"file"), GROUP("group"), LOOP("loop"), MULTI_STATE_INPUT("multiStateInput"), MULTI_STATE_OUTPUT(
			"multiStateOutput"), NOTIFICATION_CLASS("notificationClass"), PROGRAM("program"), SCHEDULE(
			"schedule"), AVERAGING("averaging"), MULTI_STATE_VALUE("multiStateValue"), TREND_LOG(
			"trendLog"), LIFE_SAFETY_POINT("lifeSafetyPoint"), LIFE_SAFETY_ZONE("lifeSafetyZone"), ACCUMULATOR(
			"accumulator"), PULSE_CONVERTER("pulseConverter"), EVENT_LOG("eventLog"), GLOBAL_GROUP(
			"globalGroup"), TREND_LOG_MULTIPLE("trendLogMultiple"), LOAD_CONTROL("loadControl"), STRUCTURED_VIEW(
					"structuredView"), ACCESS_DOOR("accessDoor"), UNASSIGNED_31("unassigned31"), ACCESS_CREDENTIAL(
							"accessCredential"), ACCESS_POINT("accessPoint"), ACCESS_RIGHTS("accessRights"), ACCESS_USER(
									"accessUser"), ACCESS_ZONE("accessZone"), CREDENTIAL_DATA_INPUT(
											"credentialDataInput"), NETWORK_SECURITY("networkSecurity"), BITSTRING_VALUE(
													"bitstringValue"), CHARACTER_STRING_VALUE(
															"characterStringValue"), DATE_PATTERN_VALUE("datePatternValue"), DATE_VALUE(
																	"dateValue"), DATE_TIME_PATTERN_VALUE(
																			"dateTimePatternValue"), DATE_TIME_VALUE(
																					"dateTimeValue"), INTEGER_VALUE(
																							"integerValue"), LARGE_ANALOG_VALUE(
																									"largeAnalogValue"), OCTET_STRING_VALUE(
																											"octetStringValue"), POSITIVE_INTEGER_VALUE(
																													"positiveIntegerValue"), TIME_PATTERN_VALUE(
																															"timePatternValue"), TIME_VALUE(
																																	"timeValue"), NOTIFICATION_FORWARDER(
																																			"notificationForwarder"), ALERT_ENROLLMENT(
																																					"alertEnrollment"), CHANNEL(
																																							"channel"), LIGHTING_OUTPUT(
																																									"lightingOutput");
	
	/**
	 * Holds the camel-case name given in the declaration, for example "multiStateInput" for
	 * MULTI_STATE_INPUT. It is fixed when the constant is built.
	 */
	private final String tag;
	
	private BacnetObjectType(String tag) {
		this.tag = tag;
	}
	
	/**
	 * Returns the stored name as it is. No lookup from a name back to a constant exists in this
	 * enum, so any reverse mapping must compare against tag() itself.
	 */
	public String tag() {
		return tag;
	}
}
