/*
 * Extensions createViewImage accepts; any other extension is rejected.
 */
package com.fendenex.environet.evo.views.svc;

public enum ViewImageFileExtension {
    BMP,
    GIF,
    JPG,
    JPEG,
    PNG,
    SVG,
}
