/*
 * Ties each column header text for a circuit to a constant and, for measurement columns, to the
 * ElectricalProperty whose value fills that column. Ten constants (the circuit, site, device,
 * type, direction, phase, enclosure position and rack columns) hold only header text. The others
 * also name an ElectricalProperty. getCircuitField turns a header back into its constant, and
 * isStringValue or isPointDataValue then tells a caller whether the column holds text or a point
 * reading.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto.svc;

import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;

public enum CircuitField {
	CIRCUIT_DISPLAY_NAME("Circuit Display Name"),
	SITE("Site"),
	DEVICE("Device"),
	CIRCUIT_TYPE("Circuit Type"),
	DIRECTION("Direction"),
	PHASE("Phase"),
	ENCLOSURE_POSITION("Enclosure Position"),
	AMPS("Amps", ElectricalProperty.AMPS),
	AMPS_A("Amps_A", ElectricalProperty.AMPS_A),
	AMPS_B("Amps_B", ElectricalProperty.AMPS_B),
	AMPS_C("Amps_C", ElectricalProperty.AMPS_C),
	AMPS_N("Amps_N", ElectricalProperty.AMPS_N),
	AMPS_EARTH("Amps_Earth", ElectricalProperty.AMPS_EARTH),
	AMPS_DEMAND("Amps_Demand", ElectricalProperty.AMPS_DEMAND),
	AMPS_DEMAND_MAX("Amps_DemandMax", ElectricalProperty.AMPS_DEMAND_MAX),
	AMPS_MAX("Amps_Max", ElectricalProperty.AMPS_MAX),
	AMPS_AVG("Amps_Avg", ElectricalProperty.AMPS_AVG),
	AMPS_UNBALANCE("Amps_Unbalance", ElectricalProperty.AMPS_UNBALANCE),
	BREAKER_SIZE("Breaker Size", ElectricalProperty.BREAKER_SIZE),
	LOAD_PERCENT("Load Percent", ElectricalProperty.LOAD_PERCENT),
	LOAD_PERCENT_A("Load Percent_A", ElectricalProperty.LOAD_PERCENT_A),
	LOAD_PERCENT_B("Load Percent_B", ElectricalProperty.LOAD_PERCENT_B),
	LOAD_PERCENT_C("Load Percent_C", ElectricalProperty.LOAD_PERCENT_C),
	/**
	 * The "Volts" header maps to the line-to-neutral property VOLTS_LN, so a plain Volts column
	 * reads line-to-neutral voltage.
	 */
	VOLTS("Volts", ElectricalProperty.VOLTS_LN),
	VOLTS_AN("Volts_AN", ElectricalProperty.VOLTS_AN),
	VOLTS_BN("Volts_BN", ElectricalProperty.VOLTS_BN),
	VOLTS_CN("Volts_CN", ElectricalProperty.VOLTS_CN),
	VOLTS_AB("Volts_AB", ElectricalProperty.VOLTS_AB),
	VOLTS_BC("Volts_BC", ElectricalProperty.VOLTS_BC),
	VOLTS_CA("Volts_CA", ElectricalProperty.VOLTS_CA),
	VOLTS_LN_AVG("Volts_LN Avg", ElectricalProperty.VOLTS_LN_AVG),
	VOLTS_LL_AVG("Volts_LL Avg", ElectricalProperty.VOLTS_LL_AVG),
	VOLTS_UNBALANCE("Volts Unbalance", ElectricalProperty.VOLTS_UNBALANCE),
	PF("Pf", ElectricalProperty.PF),
	PF_A("Pf_A", ElectricalProperty.PF_A),
	PF_B("Pf_B", ElectricalProperty.PF_B),
	PF_C("Pf_C", ElectricalProperty.PF_C),
	PHASE_ANGLE("Phase Angle", ElectricalProperty.PHASE_ANGLE),
	PHASE_ANGLE_A("Phase Angle_A", ElectricalProperty.PHASE_ANGLE_A),
	PHASE_ANGLE_B("Phase Angle_B", ElectricalProperty.PHASE_ANGLE_B),
	PHASE_ANGLE_C("Phase Angle_C", ElectricalProperty.PHASE_ANGLE_C),
	KW("KW", ElectricalProperty.KW),
	KW_A("KW_A", ElectricalProperty.KW_A),
	KW_B("KW_B", ElectricalProperty.KW_B),
	KW_C("KW_C", ElectricalProperty.KW_C),
	KW_DEMAND("KW_Demand", ElectricalProperty.KW_DEMAND),
	KW_DEMAND_MAX("KW_Demand_Max", ElectricalProperty.KW_DEMAND_MAX),
	KW_MAX("KW_Max", ElectricalProperty.KW_MAX),
	KWH("KWh", ElectricalProperty.KWH),
	KWH_A("KWh_A", ElectricalProperty.KWH_A),
	KWH_B("KWh_B", ElectricalProperty.KWH_B),
	KWH_C("KWh_C", ElectricalProperty.KWH_C),
	KVA("KVA", ElectricalProperty.KVA),
	KVA_A("KVA_A", ElectricalProperty.KVA_A),
	KVA_B("KVA_B", ElectricalProperty.KVA_B),
	KVA_C("KVA_C", ElectricalProperty.KVA_C),
	KVAR("KVAR", ElectricalProperty.KVAR),
	KVAR_A("KVAR_A", ElectricalProperty.KVAR_A),
	KVAR_B("KVAR_B", ElectricalProperty.KVAR_B),
	KVAR_C("KVAR_C", ElectricalProperty.KVAR_C),
	FREQUENCY("Frequency", ElectricalProperty.FREQUENCY),
	FREQUENCY_A("Frequency_A", ElectricalProperty.FREQUENCY_A),
	FREQUENCY_B("Frequency_B", ElectricalProperty.FREQUENCY_B),
	FREQUENCY_C("Frequency_C", ElectricalProperty.FREQUENCY_C),
	/**
	 * The three rack constants use the one-argument constructor, so getElectricalProperty returns
	 * null for them, as it does for the first seven constants.
	 */
	RACK("Rack"),
	RACK_SITE("Rack Site"),
	RACK_FEED("Rack Feed");
	
	private final String header;
	/**
	 * This field is not final because the one-argument constructor never sets it, which leaves it
	 * null for text-only constants.
	 */
	private ElectricalProperty electricalProperty;
	
	CircuitField(String header){
		this.header = header;
	}
	
	CircuitField(String header, ElectricalProperty electricalProperty){
		this.header = header;
		this.electricalProperty = electricalProperty;
	}
	
	public String getHeader() {
		return header;
	}
	
	public ElectricalProperty getElectricalProperty() {
		return electricalProperty;
	}
	
	/**
	 * The case list matches exactly the constants built without an ElectricalProperty. A new text
	 * column must be added here too, or the default branch will treat it as point data while its
	 * property stays null.
	 */
	public boolean isStringValue() {
    	
        boolean isStringValue = false;
        switch(this) {
            
            case CIRCUIT_DISPLAY_NAME:
            case SITE:
            case DEVICE:
            case CIRCUIT_TYPE:
            case DIRECTION:
            case PHASE:
            case ENCLOSURE_POSITION:
            case RACK:
            case RACK_SITE:
            case RACK_FEED:
            	isStringValue = true;
                break;
            default:
                isStringValue = false;
        }
        return isStringValue;
    }
	
	/**
	 * In the shown constants, this is true exactly for those with a non-null ElectricalProperty.
	 */
	public boolean isPointDataValue() {
		return !isStringValue();
	}
	
	/**
	 * Scans the constants in declaration order and compares headers with equalsIgnoreCase. For
	 * example, "amps_a" returns AMPS_A. An unknown header returns null, and so does a null header,
	 * because equalsIgnoreCase(null) is false. If two headers ever matched the same text, the
	 * earlier constant would win.
	 */
	public static CircuitField getCircuitField(String header) {
		
		CircuitField [] circuitFields = CircuitField.values();
		for (CircuitField circuitField : circuitFields) {
			if (circuitField.getHeader().equalsIgnoreCase(header)) {
				return circuitField;
			}
		}
		return null;
	}
}
