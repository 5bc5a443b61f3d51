/*
 * Registers the JAX-RS application under the rest path, leaving resource discovery to the
 * container.
 */
package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("rest")
public class EvoResourceConfig extends Application
{

}
