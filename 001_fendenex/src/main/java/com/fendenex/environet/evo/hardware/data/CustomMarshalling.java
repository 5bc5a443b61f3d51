/*
 * Declares a single method that receives a configuration XML string.
 */
package com.fendenex.environet.evo.hardware.data;

public interface CustomMarshalling {
    void ummarshal(String configXml);
}
