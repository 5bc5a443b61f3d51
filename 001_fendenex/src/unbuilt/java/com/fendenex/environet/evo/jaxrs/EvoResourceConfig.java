/*
 * Configures the Jersey application under the "rest" path by scanning the listed packages for
 * resources and providers, such as this package's exception mappers, and adds a charset response
 * filter.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.CharsetResponseFilter;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("rest")
public class EvoResourceConfig extends ResourceConfig {

    public EvoResourceConfig() {

        final String packages[] = { "com.fendenex.environet.evo.jaxrs", //
                "com.fendenex.environet.evo.admin.jaxrs", //
                "com.fendenex.environet.evo.facilities.jaxrs", //
                "com.fendenex.environet.evo.immediatejobbatch.jaxrs", //
                "com.fendenex.environet.evo.jobbatch.jaxrs", //
                "com.fendenex.environet.evo.metadata.jaxrs", //
                "com.fendenex.environet.evo.firmware.jaxrs", //
                "com.fendenex.environet.evo.hardware.jaxrs" };

        // Builds one comma-separated list, e.g. two entries give "a,b"; the separator starts empty
        // so no comma leads.
        StringBuilder packageList = new StringBuilder();
        String comma = "";
        for (String s : packages) {
            packageList.append(comma).append(s);
            comma = ",";
        }

        packages(packageList.toString());

        register(CharsetResponseFilter.class);
    }
}
