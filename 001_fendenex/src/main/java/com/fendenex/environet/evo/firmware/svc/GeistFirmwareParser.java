/*
 * Takes an uploaded zip and copies its manufacturer, models, version and firmware image onto a
 * Firmware object. parseFirmwareFile rejects anything isZipFile does not accept. parseZipFile then
 * walks every entry once. The first entry whose base name fits a known manufacturer prefix sets
 * manufacturers and models, readme.txt supplies the version from its "Version ... Built" line, and
 * a firmware-named entry is Base64-encoded as the upload bytes. Helpers read straight from the
 * open ZipInputStream, so each one consumes only the current entry. If any of the three pieces is
 * missing, the upload fails with InvalidParameterException.
 */
package com.fendenex.environet.evo.firmware.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;

public class GeistFirmwareParser  extends FirmwareParser {

    private static final String      UPGRADEABLE_V1_MIB               = "geist_imd_mib.mib";
    private static final String      R_SERIES_V3_MIB                  = "geist_mibv3.mib";
    private static final String      WATCHDOG_15_FIRMWARE             = "geist_firmware.bb015";
    /**
     * Used with String.matches, so it must cover the whole name; the optional 0 accepts both
     * "geist-bb15-x.firmware" and "geist-bb015-x.firmware".
     */
    private static final String      WATCHDOG_15_V3_3_FIRMWARE        = "geist-bb[0]?15.*firmware";
    private static final String      WATCHDOG_100_FIRMWARE            = "geist_firmware.bb100";
    private static final String      WATCHDOG_100_V3_3_FIRMWARE       = "geist-bb100.*firmware";
    private static final String      R_SERIES_V4_FIRMWARE             = "geist-r04.*firmware";
    private static final String      R_SERIES_V5_FIRMWARE             = "geist-r05.*firmware";
    private static final String      UPGRADEABLE_V1_FIRMWARE          = "geist-i02.*firmware";
    private static final String      UPGRADEABLE_V2_FIRMWARE          = "geist-i03.*firmware";

    /**
     * Manufacturers that are additionally assigned to a firmware whose file name contains "override".
     */
    private static final String[]    overrideManufacturers            = { DeviceManufacturer.GEIST.name(), DeviceManufacturer.VERTIV.name() };
    private static final String      FIRMWARE_FILE_PREFIX             = "geist_firmware";
    private static final String      FIRMWARE_FILE_SUFFIX             = ".firmware";
    /**
     * Group 1 captures the token between "Version" and "Built", e.g. "Version 5.2.1. Built" gives
     * "5.2.1." before parseVersionFromMatch trims it.
     */
    private static final String      VERSION_PATTERN                  = "Version\\s+(\\S+)\\s+Built";
    private static final String      README_FILE                      = "readme.txt";

    public GeistFirmwareParser() {
        super();
    }

    @Override
    public void parseFirmwareFile(Firmware firmware) {
        // Keeps only the base name of the upload; a later firmware entry overwrites it with that
        // entry's name.
        firmware.setFilename(new File(firmware.getFilename()).getName());

        try {
            if ( isZipFile(firmware) ) {
                parseZipFile(firmware);
            }
            else {
                throw new InvalidParameterException( "Invalid file type or no contents. Supported file type is Zip." );
            }
        }
        catch (IOException e) {
            // Read errors reach callers only as InvalidParameterException, with the file name in
            // the message.
            throw new InvalidParameterException( String.format("Error parsing %s", firmware.getFilename()), e );
        }
    }

    private void parseZipFile(Firmware firmware) throws IOException {
        ZipInputStream   zip = new ZipInputStream( getFirmwareInputStream( firmware ) );
        ZipEntry         zipEntry;
        String           zipFileName;
        boolean          hasModelAndManufacturer = false;
        boolean          hasVersion = false;
        boolean          hasFirmwareImage = false;

        try {
            zipEntry = zip.getNextEntry();
            while (zipEntry != null) {

                // Entries may sit in subfolders, so only the last path element is compared with
                // the known names.
                zipFileName = Paths.get( zipEntry.getName() ).getFileName().toString();

                // Only the first matching entry decides manufacturer and models; later matches are
                // ignored.
                if ( !hasModelAndManufacturer ) {
                    hasModelAndManufacturer = setModelAndManufacture(firmware, zipFileName);
                }

                // The comparison is exact and case-sensitive, so an entry named "README.txt" gives
                // no version and the upload fails.
                if (zipFileName.equals( README_FILE )) {
                    String version = getVersionFromReadme( zip );
                    if (version != null) {
                        firmware.setFirmwareVersion( version );
                        hasVersion = true;
                    }
                } else if (zipFileName.startsWith( FIRMWARE_FILE_PREFIX ) || zipFileName.endsWith( FIRMWARE_FILE_SUFFIX )) {
                    // Every entry with the prefix or the suffix counts as the image, so when
                    // several match, the last one sets both filename and bytes.
                    firmware.setFilename( zipFileName );
                    ByteArrayOutputStream os = getZipFileEntryOutputStream( zip );
                    firmware.setUploadBytes( new Base64().encodeToString( os.toByteArray() ) );
                    hasFirmwareImage = true;
                }

                // Skips any unread data of an entry that neither branch consumed before moving on.
                zip.closeEntry();
                zipEntry = zip.getNextEntry();
            }
        }
        finally {
            zip.close();
        }

        // The check runs after the loop, so entry order does not matter; a zip with a readme and
        // an image but no known model name still fails.
        if (!(hasModelAndManufacturer && hasVersion && hasFirmwareImage)) {
            throw new InvalidParameterException(String.format("Error parsing %s: could not determine firmware type: missing or corrupt entries", firmware.getFilename()));
        }
    }

    /**
     * Tries manufacturer names in enum order and stops at the first that yields models, returning
     * true only then. Sets are created lazily and only added to, so values already on firmware
     * stay.
     */
    private boolean setModelAndManufacture(Firmware firmware, String zipFileName) {
        Set<DeviceModel> models;
        boolean          found = false;

        outerloop:
        for (String manfacturer : StringUtils.enumNames( DeviceManufacturer.class )) {
            models = getDeviceModelsFromFileName(zipFileName, manfacturer);

            if (models != null && !models.isEmpty()) {
                if (firmware.getManufacturers() == null) {
                    firmware.setManufacturers(new HashSet<>());
                }
                firmware.getManufacturers().add( manfacturer );
                // A name containing "override" also adds every overrideManufacturers name on top
                // of the one that matched; duplicates collapse in the set.
                if (zipFileName.contains("override")) {
                    for (String overrideManufacturer : overrideManufacturers) {
                        firmware.getManufacturers().add(overrideManufacturer);
                    }
                }

                if (firmware.getModels() == null) {
                    firmware.setModels( new HashSet<>() );
                }
                for (DeviceModel model : models) {
                    firmware.getModels().add( model.getDisplayName() );
                }

                found = true;
                break outerloop;
            }
        }

        return found;
    }

    /**
     * Reads the rest of the current entry and returns the first captured version, or null when the
     * pattern is absent; os.toString decodes with the platform default charset.
     */
    private String getVersionFromReadme(ZipInputStream zip) throws IOException {
        String              version = null;
        ByteArrayOutputStream os = getZipFileEntryOutputStream( zip );

        Pattern p = Pattern.compile( VERSION_PATTERN );
        Matcher m = p.matcher( os.toString() );
        if (m.find()) {
            version = parseVersionFromMatch( m.toMatchResult() );
        }

        return version;
    }

    private ByteArrayOutputStream getZipFileEntryOutputStream(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at the end of the current entry, not the archive, so only one entry is
        // copied.
        for ( int len; (len = zip.read( buf )) > -1; ) {
            os.write( buf, 0, len );
        }
        os.flush();
        return os;
    }

    private String parseVersionFromMatch(MatchResult matchResult) {
        String    version = null;

        if ( matchResult != null && matchResult.groupCount() == 1 ) {
            version = matchResult.group( 1 ).trim();
            // One trailing dot is dropped when more than one character remains, e.g. "3.3.1."
            // becomes "3.3.1", while "." alone is kept.
            if ( version.length() > 1 && version.charAt( version.length()-1 ) == '.' ) {
                version = version.substring( 0, version.length()-1 );
            }
            if ( version.length() == 0 ) {
                version = null;
            }
        }

        return version;
    }

    /**
     * Returns an empty set, never null, when the name fits no manufacturer or no known name.
     */
    private Set<DeviceModel> getDeviceModelsFromFileName(String zipFileName, String manufacturer) {
        Set<DeviceModel>    models = EnumSet.noneOf( DeviceModel.class );

        if (zipFileName.startsWith( manufacturer.toLowerCase() )) {
            // Maps the manufacturer prefix to "geist" so every brand is checked against the same
            // names, e.g. for VERTIV "vertiv-r05-x.firmware" becomes "geist-r05-x.firmware" and
            // gives GEIST_R_SERIES_V5.
            String file = zipFileName.replaceAll( "^" + manufacturer.toLowerCase(), "geist" );

            if ( file.equals( UPGRADEABLE_V1_MIB)                          || file.matches( UPGRADEABLE_V1_FIRMWARE )) {
                models.add( DeviceModel.GEIST_UPGRADEABLE_SERIES_V1 );

            } else if ( file.equals( R_SERIES_V3_MIB)) {
                // This one MIB name maps to five models at once: the R-series v3 and four Watchdog
                // models.
                models.add( DeviceModel.GEIST_R_SERIES_V3 );
                models.add( DeviceModel.GEIST_WATCHDOG_1000 );
                models.add( DeviceModel.GEIST_WATCHDOG_1200 );
                models.add( DeviceModel.GEIST_WATCHDOG_1250 );
                models.add( DeviceModel.GEIST_WATCHDOG_1400 );

            } else if ( file.equals( WATCHDOG_15_FIRMWARE))                   {
                models.add( DeviceModel.GEIST_WATCHDOG_15 );

            } else if ( file.matches( WATCHDOG_15_V3_3_FIRMWARE )) {
                models.add( DeviceModel.GEIST_WATCHDOG_15 );

            } else if ( file.equals( WATCHDOG_100_FIRMWARE ))                {
                models.add( DeviceModel.GEIST_WATCHDOG_100 );

            } else if ( file.matches( WATCHDOG_100_V3_3_FIRMWARE )) {
                models.add( DeviceModel.GEIST_WATCHDOG_100 );

            } else if ( file.matches( R_SERIES_V4_FIRMWARE ))                 {
                models.add( DeviceModel.GEIST_R_SERIES_V4 );

            } else if ( file.matches( R_SERIES_V5_FIRMWARE ))                 {
                models.add( DeviceModel.GEIST_R_SERIES_V5 );

            } else if ( file.matches( UPGRADEABLE_V2_FIRMWARE ))               {
                models.add( DeviceModel.GEIST_UPGRADEABLE_SERIES_V2 );
            }
        }

        return models;
    }

}
