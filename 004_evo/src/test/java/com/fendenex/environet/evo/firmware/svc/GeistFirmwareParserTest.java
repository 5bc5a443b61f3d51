/*
 * Checks the parser that reads an uploaded firmware zip. The zip is taken from the Firmware
 * object's Base64 upload bytes. The image entry, model, brands and version are read from the entry
 * names and the readme, and written back into that same Firmware object. Anything the parser
 * cannot read raises InvalidParameterException with a fixed message. The helpers build the zips in
 * memory from name and text pairs.
 */
package com.fendenex.environet.evo.firmware.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The rules by which an uploaded firmware zip is read: its image, the models and brands its entry
 * names stand for, and the version its readme gives.
 */
class GeistFirmwareParserTest {

    @Test
    void readsImageModelBrandAndVersion() throws IOException {
        // Entries may sit in a subfolder. The readme's "Version 5.3.0." before "Built" gives
        // 5.3.0, and the image entry's model part maps to one model name.
        Firmware firmware = parse("uploads/r05.zip", "fw/readme.txt", "Release notes\nVersion 5.3.0. Built 2024-01-02\n",
                "fw/geist-r05-5.3.0.firmware", "image");
        assertEquals(Set.of("R-Series v5"), firmware.getModels());
        assertEquals(Set.of("GEIST"), firmware.getManufacturers());
        assertEquals("5.3.0", firmware.getFirmwareVersion(), "the version's trailing dot is dropped");
        // The filename becomes the image entry's own name without its folder, and the upload bytes
        // become the image's content alone.
        assertEquals("geist-r05-5.3.0.firmware", firmware.getFilename());
        assertEquals("image", new String(Base64.getDecoder().decode(firmware.getUploadBytes()), StandardCharsets.UTF_8));

        // The entry order is reversed here and the readme sits at the top level, and neither
        // matters.
        Firmware override = parse("i03.zip", "vertiv-i03-override.firmware", "image", "readme.txt", "Version 1.2 Built");
        assertEquals(Set.of("Upgradeable v2"), override.getModels());
        assertEquals(Set.of("VERTIV", "GEIST"), override.getManufacturers(), "an override image serves both brands");
    }

    @Test
    void refusesUploadsItCannotRead() throws IOException {
        // Bytes that do not form a zip fail with the plain file-type message.
        Firmware notZip = firmware("notes.txt", "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals("Invalid file type or no contents. Supported file type is Zip.",
                assertThrows(InvalidParameterException.class, () -> new GeistFirmwareParser().parseFirmwareFile(notZip)).getMessage());

        // The message names the image entry when one was found, and otherwise the zip's name
        // without its folder, as "uploads/r05.zip" becomes "r05.zip".
        String missing = "Error parsing %s: could not determine firmware type: missing or corrupt entries";
        assertEquals(String.format(missing, "geist-r05.firmware"), refused("uploads/r05.zip", "geist-r05.firmware", "image"), "no readme");
        assertEquals(String.format(missing, "geist-r05.firmware"),
                refused("r05.zip", "geist-r05.firmware", "image", "readme.txt", "Version 5.3.0"), "no version in the readme");
        assertEquals(String.format(missing, "r05.zip"),
                refused("uploads/r05.zip", "geist_mibv3.mib", "mib", "readme.txt", "Version 5.3.0 Built"), "no image");
        assertEquals(String.format(missing, "acme-x1.firmware"),
                refused("x1.zip", "acme-x1.firmware", "image", "readme.txt", "Version 1.0 Built"), "no known model");
    }

    /**
     * Returns the refusal message, so the caller can compare it exactly.
     */
    private static String refused(String fileName, String... entries) throws IOException {
        Firmware firmware = firmware(fileName, zip(entries));
        return assertThrows(InvalidParameterException.class, () -> new GeistFirmwareParser().parseFirmwareFile(firmware)).getMessage();
    }

    /**
     * The parser fills in the given Firmware object itself, so the same object is returned for the
     * assertions.
     */
    private static Firmware parse(String fileName, String... entries) throws IOException {
        Firmware firmware = firmware(fileName, zip(entries));
        new GeistFirmwareParser().parseFirmwareFile(firmware);
        return firmware;
    }

    /**
     * The bytes are Base64-encoded, the form in which the parser receives uploads.
     */
    private static Firmware firmware(String fileName, byte[] bytes) {
        Firmware firmware = new Firmware();
        firmware.setFilename(fileName);
        firmware.setUploadBytes(Base64.getEncoder().encodeToString(bytes));
        return firmware;
    }

    /**
     * A zip of the given entries, as name and text pairs.
     */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which must happen before
        // toByteArray.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
