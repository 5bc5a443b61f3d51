/*
 * Serves certificate files over REST under a version segment such as /v1/certificates. Listing,
 * import and delete go straight to CertificateService, while export reads the stored file through
 * StationService. Export turns the id into a file name, reads that file from security/certificates
 * and returns its Base64-decoded text as a download. Import answers 201 Created, and its Location
 * is the link restLinkBuilder builds for the new certificate's id.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.CertificateService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/certificates")
public class CertificateResource {

    private final CertificateService certificateService;
    private final StationService stationService;
    /**
     * Builds self links for the exportCertificate endpoint; importCertificate uses this link as
     * the Location of a newly imported certificate.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "exportCertificate");


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public CertificatesDto getCertificates(@Context UriInfo uriInfo) {
        return certificateService.getCertificates();
    }


    @GET
    @Path("/{certificate-id}")
    @Produces(MediaType.APPLICATION_XML)
    public Response exportCertificate(@PathParam("certificate-id") String certificateId, @Context UriInfo uriInfo) {
        String stationDir = "security/certificates";
        String fileName = certificateId + ".certificate";
        // The id only gets the .certificate suffix, so id abc reads
        // security/certificates/abc.certificate. An id containing a slash, backslash or NUL leaves
        // stationFileDto null without calling StationService, and the request ends in the
        // exception below.
        StationFileDto stationFileDto = isPlainFileName(fileName) ? stationService.getStationFile(stationDir, fileName) : null;
        if (stationFileDto != null && stationFileDto.getBytesAsBase64() != null) {
            // The stored bytes arrive Base64 encoded and are decoded before being sent as the body
            // with an attachment header.
            String entity = new String(Base64.decodeBase64(stationFileDto.getBytesAsBase64()));
            return Response.ok(entity)
                    .header("Content-Disposition", "attachment; filename=" + fileName)
                    .build();
        }
        else {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_NULL_STATION_FILE, new Object[] {stationDir, fileName});
        }
    }


    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCertificate(String certificateXml, @Context UriInfo uriInfo) throws IOException {
        CertificateDto cert = certificateService.importCertificate(certificateXml);

        // The link can only be built after the import, because the certificate id comes from the
        // DTO the service returns.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, cert.getCertificateId());
        cert.addLink(selfLinkDto);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(cert).build();
    }


    @DELETE
    @Path("/{certificate-id}")
    public void deleteCertificateFile(@PathParam("certificate-id") String certificateId) throws IOException {
        certificateService.deleteCertificate(certificateId);
    }


    public CertificateResource(CertificateService certificateService, StationService stationService) {
        this.certificateService = certificateService;
        this.stationService = stationService;
    }


    /**
     * Accepts a name only if it has no forward slash, backslash or NUL character, so the lookup in
     * exportCertificate stays a single entry name inside its fixed directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
}
