package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.facilities.svc.StationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.license.BLicenseService;
import javax.baja.license.LicenseException;
import javax.baja.sys.Sys;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The licences the station holds, as its licence service gives them: the files
 * {@code <id>.license} in its security/licenses folder. A licence import goes to the licence
 * service, which checks it; the web application, on the same host, writes the file of an accepted
 * licence at the path given back.
 */
@Path("/licenses")
public class LicenseResource extends BaseResource
{
    static final String LICENSES_DIRECTORY = "security/licenses";
    static final String LICENSE_SUFFIX = ".license";

    private final StationService stationService = new StationService();

    @GET
    public LicensesDto getLicenses()
    {
        List<LicenseDto> licenses = new ArrayList<>();
        for (File file : getLicenseService().getLicenseFiles())
        {
            LicenseDto licenseDto = new LicenseDto();
            licenseDto.setLicenseId(getLicenseId(file));
            licenseDto.setPath(file.getAbsolutePath());
            licenses.add(licenseDto);
        }
        LicensesDto licensesDto = new LicensesDto();
        licensesDto.setLicenses(licenses);
        return licensesDto;
    }

    @GET
    @Path("/{id}")
    public StationFileDto getLicense(@PathParam("id") String id)
    {
        for (File file : getLicenseService().getLicenseFiles())
        {
            if (getLicenseId(file).equals(id))
            {
                return stationService.getStationFileDto(file.getName(), LICENSES_DIRECTORY, null);
            }
        }
        throw new EntityNotFoundException("A license with the id '" + id + "' was not found.");
    }

    /**
     * @throws InvalidParameterException if the licence service refuses the licence
     */
    @POST
    public LicenseDto importLicense(String licenseContents)
    {
        File file;
        try
        {
            file = getLicenseService().importLicense(licenseContents);
        }
        catch (LicenseException e)
        {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_IMPORT_REFUSED, e.getMessage());
        }
        LicenseDto licenseDto = new LicenseDto();
        licenseDto.setLicenseId(getLicenseId(file));
        licenseDto.setPath(file.getAbsolutePath());
        licenseDto.setBytesAsBase64(Base64.getEncoder().encodeToString(licenseContents.getBytes(StandardCharsets.UTF_8)));
        return licenseDto;
    }

    private static BLicenseService getLicenseService()
    {
        return (BLicenseService) Sys.getService(BLicenseService.TYPE);
    }

    private static String getLicenseId(File file)
    {
        String name = file.getName();
        return name.endsWith(LICENSE_SUFFIX) ? name.substring(0, name.length() - LICENSE_SUFFIX.length()) : name;
    }
}
