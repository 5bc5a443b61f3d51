/*
 * Passes point requests from the web application to PointService: create and update both go to
 * savePoint, and delete goes by id.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.niagara.facilities.svc.PointService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's points of the web application's points, in the components of their collections.
 */
@Path("/points")
public class PointResource extends BaseResource
{
    private final PointService pointService = new PointService();

    @POST
    public void createPoint(PointDto pointDto)
    {
        pointService.savePoint(pointDto);
    }

    @PUT
    @Path("/{id}")
    public void updatePoint(@PathParam("id") String id, PointDto pointDto)
    {
        // The id in the path replaces any id in the body; a null body reaches savePoint unchanged.
        if (pointDto != null)
        {
            pointDto.setId(id);
        }
        pointService.savePoint(pointDto);
    }

    @DELETE
    @Path("/{id}")
    public void deletePoint(@PathParam("id") String id)
    {
        // The path id is passed straight through; what an unknown id does is up to PointService.
        pointService.deletePoint(id);
    }
}
