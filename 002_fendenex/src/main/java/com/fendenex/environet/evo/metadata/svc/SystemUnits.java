/*
 * Pairs each unit constant with its display symbol, fixed at construction; the degree units spell
 * the degree sign as a Unicode escape, so the source stays ASCII.
 */
package com.fendenex.environet.evo.metadata.svc;

/**
 * Units a point's value can be shown in. Stored by name; getSymbol() is the text shown after a
 * value. The station shows temperatures in the scale its unit conversion selects.
 */
public enum SystemUnits {
    AMPERE("A"),
    KILOVOLT_AMPERE("kVA"),
    KILOWATT("kW"),
    KILOWATT_HOUR("kWh"),
    PERCENT("%"),
    CELSIUS("\u00b0C"),
    FAHRENHEIT("\u00b0F");

    private final String symbol;

    SystemUnits(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
