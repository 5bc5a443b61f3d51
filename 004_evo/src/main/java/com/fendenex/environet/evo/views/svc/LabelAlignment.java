/*
 * Label placement choices: centred or toward one side.
 */
package com.fendenex.environet.evo.views.svc;

public enum LabelAlignment {
    CENTER,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
}
