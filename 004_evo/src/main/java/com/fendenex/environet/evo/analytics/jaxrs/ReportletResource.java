/*
 * Static helper that builds a reportlet's self link from the request's UriInfo; the private
 * constructor keeps the class from being instantiated.
 */
package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import javax.ws.rs.core.UriInfo;

/**
 * The reportlets' REST interface; here only the links that the reports give their reportlets
 * (v{n}/reportlets/{reportlet-id}).
 */
public class ReportletResource {

    /**
     * Gives a stored reportlet its self link; a reportlet without an id (a preview's) gets none.
     */
    public static void setReportletLinks(ReportletDto reportletDto, UriInfo uriInfo) {
        // A null id means the reportlet is not stored, so no link is added.
        if (reportletDto.getId() != null) {
            // The version comes from the current request's "v" path parameter, so a link built
            // while serving v2 points into v2. The link is the base URI followed by the version,
            // "reportlets" and the id.
            String version = uriInfo.getPathParameters().getFirst("v");
            reportletDto.addLink(new LinkDto(LinkDto.Relationship.self, uriInfo.getBaseUriBuilder()
                    .path(version).path("reportlets").path(reportletDto.getId()).build().toString()));
        }
    }

    private ReportletResource() {
    }
}
