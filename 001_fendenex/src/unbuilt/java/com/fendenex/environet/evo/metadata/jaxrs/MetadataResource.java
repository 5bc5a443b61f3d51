/*
 * JAX-RS resource under /meta that serves JSON metadata. A plain GET returns system metadata and
 * GET /meta/devices returns device metadata, and both are handed off to the MetadataService the
 * constructor creates for each resource instance.
 */
package com.fendenex.environet.evo.metadata.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.metadata.jaxrs.entity.DevicesMetadata;
import com.fendenex.environet.evo.metadata.jaxrs.entity.SystemMetadata;
import com.fendenex.environet.evo.metadata.svc.MetadataService;
import com.fendenex.environet.evo.security.UserPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/meta")
public class MetadataResource {

    private MetadataService metadataService;
    private EvoContext context;

    public MetadataResource(@Context final HttpServletRequest request) {
        super();
        metadataService = new MetadataService();

        context = new EvoContext();

        // These checks let construction succeed with no request or no logged-in user, and they
        // leave the context's principal unset when the principal has some other type.
        if (null != request && null != request.getUserPrincipal()
                && request.getUserPrincipal() instanceof UserPrincipal) {
            context.setUserPrincipal((UserPrincipal) request.getUserPrincipal());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemMetadata getSystemMetadata() {
        return this.metadataService.getSystemMetadata();
    }

    @GET
    @Path("/devices")
    @Produces(MediaType.APPLICATION_JSON)
    public DevicesMetadata getDevicesMetadata() {
        return this.metadataService.getDevicesMetadata();
    }

}
