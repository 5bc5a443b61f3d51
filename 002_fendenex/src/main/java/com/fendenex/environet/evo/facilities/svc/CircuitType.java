/*
 * Pairs each circuit wiring type with a fixed pole count of one, two or three.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum CircuitType {

    LN(1), LL(2), LLN(2), LLL(3), LLLN(3);

    private int poles;

    CircuitType(int poles) {
        this.poles = poles;
    }

    public int getPoles() {
        return poles;
    }
}
