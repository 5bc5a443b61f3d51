// Stand-in of the station API, written for this project.
package javax.baja.license;

import java.io.File;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's licences. The stand-in station has no licence, whatever files its licence folder
 * holds, and refuses every licence import, so what a licence would allow stays unlicensed.
 */
public class BLicenseService extends BComponent {

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLicenseService.class);

    /** The files of the licences the station holds: none. */
    public File[] getLicenseFiles() {
        return new File[0];
    }

    /**
     * Checks a licence to import.
     *
     * @return the file the accepted licence is to be kept in
     * @throws LicenseException always: the stand-in station accepts no licence
     */
    public File importLicense(String licenseText) throws LicenseException {
        throw new LicenseException("the stand-in station has no licence and accepts no licence import.");
    }
}
