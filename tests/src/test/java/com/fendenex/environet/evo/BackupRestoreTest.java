/*
 * Runs backups and restores against the running program. backup logs the station admin into the
 * settings, starts the backup job and polls its batch until it is complete. The batch's name is
 * then turned into the zip's path under the run folder's backups. The restore test changes the
 * settings and adds an image after the backup, then checks that the restore undid both, ended the
 * session and dropped the backup's own batch. The last test sends a missing file and a zip with
 * only an empty dump.sql, and checks that both are refused while the session keeps working.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Backing the system up as a job and restoring a backup: the real MariaDB client tools
 * through the run folder's db/bin, the station stopped and started with its script.
 */
class BackupRestoreTest {

    /**
     * A small view image; posting it gives the backup an entry under filestore/view_images.
     */
    private static final String IMAGE = "{\"name\":\"plan\",\"fileExtension\":\"png\",\"fileBytes\":\"iVBORw0KGgo=\"}";

    @Test
    void backupJobWritesZip() throws Exception {
        Program.Client client = loggedIn();
        client.send("POST", "/view-images", "application/json", IMAGE);
        String batch = backup(client);
        assertTrue(batch.contains("\"status\":\"SUCCESSFUL\""), batch);

        String zipPath = backupFile(batch);
        assertTrue(client.get("/backup").body().contains("\"filePath\":\"" + zipPath + "\""), "listed");
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The database dump must contain the job_batch table's definition.
            assertTrue(new String(zip.getInputStream(zip.getEntry("dump.sql")).readAllBytes()).contains("CREATE TABLE `job_batch`"));
            assertNotNull(zip.getEntry("version"));
            // The station's own folder, environet, must be inside the zip too.
            assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("environet/")), "the station's folder");
            assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("filestore/view_images/")));
        }
    }

    @Test
    void restoreBringsBackTheData() throws Exception {
        Program.Client client = loggedIn();
        String batch = backup(client);
        String zipPath = backupFile(batch);
        String settings = client.get("/admin").body();
        // The system name is changed after the backup so the restore can be seen putting it back.
        client.send("PUT", "/admin", "application/json", settings.replace("\"systemName\":\"Environet\"", "\"systemName\":\"Changed\""));
        // The image is added after the backup, so it must be gone once the restore is done.
        String image = client.send("POST", "/view-images", "application/json", IMAGE).headers().firstValue("Location").orElseThrow();

        HttpResponse<String> restore = client.send("POST", "/restore", "application/json", "{\"filePath\":\"" + zipPath + "\"}");
        assertEquals(204, restore.statusCode(), restore.body());

        // The old session is refused with 403 once the restore has run, so a new login follows.
        assertEquals(403, client.get("/admin").statusCode(), "sessions end with a restore");
        client = loggedIn();
        assertTrue(client.get("/admin").body().contains("\"systemName\":\"Environet\""));
        assertEquals(404, client.getBytes(java.net.URI.create(image)).statusCode(), "the file store as backed up");
        assertEquals(404, client.get("/job-batch/" + field(batch, "id")).statusCode(), "the backup's own batch, running in the dump, is dropped");
    }

    @Test
    void restoreRefusesBadBackupsBeforeStoppingAnything() throws Exception {
        Program.Client client = loggedIn();
        assertEquals(409, client.send("POST", "/restore", "application/json", "{\"filePath\":\"/no/such.zip\"}").statusCode());
        // This zip holds only an empty dump.sql, with no station folder, and must be refused with
        // 409.
        Path noStation = Files.createTempFile("backup", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noStation.toFile()))) {
            zip.putNextEntry(new ZipEntry("dump.sql"));
            zip.closeEntry();
        }
        assertEquals(409, client.send("POST", "/restore", "application/json", "{\"filePath\":\"" + noStation + "\"}").statusCode());
        // The session still working shows that nothing was stopped for the refused restores.
        assertEquals(200, client.get("/admin").statusCode(), "the session still runs");
    }

    static Program.Client loggedIn() throws Exception {
        Program.Client client = Program.get().client();
        assertEquals(204, client.login("admin", "admin").statusCode());
        return client;
    }

    /**
     * Starts a backup job and follows its batch to the end; gives the batch.
     */
    static String backup(Program.Client client) throws Exception {
        return completed(client, startBackup(client));
    }

    /**
     * Starts a backup job, with the station's admin login in the settings (the job saves the
     * station with it); gives its batch's id.
     */
    static String startBackup(Program.Client client) throws Exception {
        nameTheStationAdmin(client);
        HttpResponse<String> created = client.send("POST", "/backup", "application/json", "{}");
        assertEquals(200, created.statusCode(), created.body());
        return field(created.body(), "id");
    }

    /**
     * Puts the station's admin login in the settings, with which the jobs log in to the station.
     */
    static void nameTheStationAdmin(Program.Client client) throws Exception {
        String settings = client.get("/admin").body();
        // The settings are changed only when the admin name is still null, and then the password
        // is filled in as well.
        if (settings.contains("\"niagaraAdminUserName\":null")) {
            client.send("PUT", "/admin", "application/json", settings.replace("\"niagaraAdminUserName\":null", "\"niagaraAdminUserName\":\"admin\"")
                    .replace("\"niagaraAdminPassword\":null", "\"niagaraAdminPassword\":\"admin\""));
        }
    }

    /**
     * The batch once it is complete.
     */
    static String completed(Program.Client client, String id) throws Exception {
        // Polls up to 60 times with 500 ms between polls, about thirty seconds, before failing.
        for (int i = 0; i < 60; i++) {
            String batch = client.get("/job-batch/" + id).body();
            if (batch.contains("\"status\":\"COMPLETE\"")) {
                return batch;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The batch did not complete.");
    }

    /**
     * The backup's zip, in the run folder's backups (two levels above the working directory).
     */
    private static String backupFile(String batch) {
        // The batch's name is used as the zip's file name, resolved to an absolute, normalized
        // path.
        return Path.of("../../backups", field(batch, "batchName")).toAbsolutePath().normalize().toString();
    }

    static String field(String json, String name) {
        // Only quoted string values match, so a numeric or null field fails the assertion.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }
}
