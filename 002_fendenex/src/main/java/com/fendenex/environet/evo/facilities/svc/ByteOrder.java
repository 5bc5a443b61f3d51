package com.fendenex.environet.evo.facilities.svc;

/**
 * Order of the four bytes of a 32-bit float or long read from two Modbus registers, written as the
 * sequence in which the value's bytes arrive, A being the most significant. Stored by name.
 */
public enum ByteOrder {
    /** Big-endian: high word first, high byte first in each word. */
    ABCD,
    /** High word first, bytes swapped within each word. */
    BADC,
    /** Low word first, high byte first in each word. */
    CDAB,
    /** Little-endian: low word first, low byte first in each word. */
    DCBA
}
