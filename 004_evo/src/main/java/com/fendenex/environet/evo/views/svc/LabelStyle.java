/*
 * Two label styles, one text-based, one fill-based.
 */
package com.fendenex.environet.evo.views.svc;

public enum LabelStyle {
    TEXT_STYLE_1,
    FILL_STYLE_1,
}
