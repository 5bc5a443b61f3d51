/*
 * Twelve phase labels of one to three letters. getPhaseCount returns the letter count: 1 for a
 * single phase, 2 for a pair, 3 for a triple, and 1 for null.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum Phase {
    A,
    B,
    C,
    AB,
    BA,
    BC,
    CB,
    CA,
    AC,
    ABC,
    BCA,
    CAB;

    public static int getPhaseCount (Phase phase) {
        if (phase == null) {
            return 1;
        }

        switch (phase) {
            case A:
            case B:
            case C:
                return 1;

            case AB:
            case BA:
            case BC:
            case CB:
            case CA:
            case AC:
                return 2;

            case ABC:
            case BCA:
            case CAB:
                return 3;

            default:
                return 1;
        }
    }

}
