package com.fendenex.environet.evo.facilities.svc;

/**
 * Two processing-mode constants, BYTE and PACKET, with no further behavior.
 */
public enum ProcessMode
{
    BYTE,
    PACKET
}
