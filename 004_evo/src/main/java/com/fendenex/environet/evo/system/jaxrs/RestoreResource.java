/*
 * Accepts a POST to /v{n}/restore with a BackupDto body and hands it, together with the servlet
 * context, to RestoreService; the response has no body.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.system.svc.RestoreService;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/restore")
@RequiredArgsConstructor
public class RestoreResource {

    /**
     * Filled by JAX-RS field injection rather than by the constructor, which takes only the final
     * service.
     */
    @Context
    ServletContext servletContext;

    private final RestoreService restoreService;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void restore(BackupDto backupDto){
        restoreService.restore(servletContext, backupDto);
    }

}
