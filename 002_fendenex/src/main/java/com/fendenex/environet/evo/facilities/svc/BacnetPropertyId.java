/*
 * Holds a single constant, so the property choice has only one value.
 */
package com.fendenex.environet.evo.facilities.svc;

/**
 * BACnet property read from a point's object. Stored by name; PRESENT_VALUE is the property a
 * point normally reads.
 */
public enum BacnetPropertyId {
    PRESENT_VALUE
}
