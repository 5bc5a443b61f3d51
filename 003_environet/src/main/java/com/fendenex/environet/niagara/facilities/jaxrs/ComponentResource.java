package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.niagara.facilities.svc.ComponentService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's components of the web application's devices, circuits, racks, tenants and
 * collections: made, changed and removed as the web application's own change, and the networked
 * devices among them pinged and polled.
 */
@Path("/components")
public class ComponentResource extends BaseResource
{
    private final ComponentService componentService = new ComponentService();

    @POST
    public void createComponent(NiagaraComponentDto niagaraComponentDto)
    {
        componentService.saveComponent(niagaraComponentDto);
    }

    @PUT
    @Path("/{id}")
    public void updateComponent(@PathParam("id") String id, NiagaraComponentDto niagaraComponentDto)
    {
        if (niagaraComponentDto != null)
        {
            niagaraComponentDto.setId(id);
        }
        componentService.saveComponent(niagaraComponentDto);
    }

    @PATCH
    public void patchComponents(NiagaraComponentDtos niagaraComponentDtos)
    {
        componentService.saveComponents(niagaraComponentDtos == null ? null : niagaraComponentDtos.getNiagaraComponentDtos());
    }

    @DELETE
    @Path("/{id}")
    public void deleteComponent(@PathParam("id") String id)
    {
        componentService.deleteComponent(id);
    }

    @GET
    @Path("/{id}/ping")
    public void pingComponent(@PathParam("id") String id) throws Exception
    {
        componentService.pingComponent(id);
    }

    @GET
    @Path("/{id}/force-poll")
    public void forcePollComponent(@PathParam("id") String id)
    {
        componentService.forcePollComponent(id);
    }

    @POST
    @Path("/{id}/optimize-polling")
    public NiagaraComponentDto optimizePolling(@PathParam("id") String id, NiagaraComponentDto niagaraComponentDto)
    {
        return componentService.optimizePolling(id, niagaraComponentDto);
    }
}
