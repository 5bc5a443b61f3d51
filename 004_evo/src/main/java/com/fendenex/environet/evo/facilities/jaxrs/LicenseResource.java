/*
 * Serves license operations under a versioned licenses path: listing license data, requesting a
 * license, importing one, deleting one, and exporting one license file as a download. Export reads
 * the file through the station service from the security/licenses folder. It first checks that the
 * built file name stays inside that folder, then decodes the file's Base64 content. The other
 * operations delegate to the license service, and import adds a self link keyed by license ID.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseRequestDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.LicenseService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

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

/**
 * REST endpoint for managing licenses
 *
 */
@Controller
@Path("/{v: v\\d+}/licenses")
public class LicenseResource {
	private final LicenseService licenseService;
	private final StationService stationService;

	/**
	 * Built from this class and the exportLicense method name; importLicense uses it to attach a
	 * link keyed by the license ID.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "exportLicense");

	/**
	 * Returns the service's license data as is, with no links added.
	 */
	@GET
	@Produces("application/json")
	public LicensesDto getLicenseData(@Context UriInfo uriInfo) {
		return this.licenseService.getLicenses();

	}

	/**
	 * Exports a license file as a file attachment
	 *
	 * @param licenseId ID of the license to export, without the .license extension
	 * @return text file
	 */
	@GET
	@Path("/{license-id}")
	@Produces(MediaType.APPLICATION_XML)
	public Response exportLicense(@PathParam(value = "license-id") String licenseId, @Context UriInfo uriInfo) {

		// Relative folder that both the containment check and the station file lookup use, so they
		// must agree on it.
		String licensesPath = "security/licenses";
		// The extension is appended here, so callers pass the bare ID; for example, ID "site1"
		// reads "site1.license".
		String licenseFile = licenseId + ".license";

		// For example, ID "../x" gives "security/licenses/../x.license", which normalizes to
		// "security/x.license" and falls outside the base, so this branch throws. An out-of-folder
		// name gets the same error key as a missing file.
		if (!isInsideFolder(licensesPath, licenseFile)) {
			throw new InvalidParameterException(MessageKeys.CERTIFICATE_NULL_STATION_FILE, licensesPath, licenseFile);
		}

		StationFileDto stationFile = stationService.getStationFile(licensesPath, licenseFile);

		// A missing file and a file with no content are both reported with the same parameter
		// error.
		if (stationFile == null || stationFile.getBytesAsBase64() == null) {
			throw new InvalidParameterException(MessageKeys.CERTIFICATE_NULL_STATION_FILE, licensesPath, licenseFile);
		}

		// The decoded bytes become text using the platform default charset, since none is given.
		String certificate = new String(Base64.decodeBase64(stationFile.getBytesAsBase64()));

		// The attachment header makes clients save the body under the same name that was looked
		// up.
		return Response.ok(certificate)
				.header("Content-Disposition", "attachment; filename=" + licenseFile)
				.build();

	}

	/**
	 * Path.startsWith compares whole name elements, so a sibling such as "security/licenses2" does
	 * not count as inside "security/licenses".
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			java.nio.file.Path base = Paths.get(folder).normalize();
			return base.resolve(fileName).normalize().startsWith(base);
		} catch (InvalidPathException e) {
			// A name that cannot be parsed as a path is treated as outside the folder.
			return false;
		}
	}

	/**
	 * The request body goes to the service unchecked, and the response is 202 Accepted with no
	 * entity.
	 */
	@POST
	@Path("/request")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response requestLicense(LicenseRequestDto request, @Context UriInfo uriInfo) {
		this.licenseService.requestLicense(request);

		return Response.accepted().build();
	}

	/**
	 * Imports a single license file
	 *
	 * @return accepted response with the imported license
	 */
	@POST
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_JSON)
	public Response importLicense(String licenseXml, @Context UriInfo uriInfo) throws IOException {

		// The raw XML text goes to the service, which parses it and supplies the returned license
		// with its ID.
		LicenseDto licenseDto = this.licenseService.importLicense(licenseXml);
		licenseDto.addLink(this.restLinkBuilder.getLink(uriInfo, licenseDto.getLicenseId()));

		return Response.accepted(licenseDto).build();

	}

	/**
	 * Deletes the specified license file.
	 *
	 * @param licenseId ID of the license to delete
	 */
	@DELETE
	@Path("/{license-id}")
	public void deleteLicenseFile(@PathParam("license-id") String licenseId) throws IOException {
		// A void resource method yields 204 No Content when the service returns normally.
		this.licenseService.deleteLicenseFile(licenseId);
	}

	/**
	 * Sets up license resource
	 *
	 * @param licenseService service for managing licenses
	 * @param stationService service for accessing station files
	 */
	public LicenseResource(LicenseService licenseService, StationService stationService) {
		this.licenseService = licenseService;
		this.stationService = stationService;
	}

}
