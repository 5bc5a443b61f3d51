package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.niagara.facilities.svc.FormulaService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * The formula test of a component's collection: the formula evaluated once over the station's
 * point values. The other component routes have their own resource.
 */
@Path("/components")
public class ComponentFormulaResource extends BaseResource
{
    private final FormulaService formulaService = new FormulaService();

    @GET
    @Path("/{id}/formula-test")
    public FormulaTestResultDto testFormula(@PathParam("id") String id, @QueryParam("testFormula") String testFormula,
            @QueryParam("formulaType") String formulaType, @QueryParam("precision") Integer precision)
    {
        return formulaService.testFormula(id, testFormula, formulaType, precision == null ? 0 : precision);
    }
}
