/*
 * Runs the H2 update command against an install tree built in a fresh temporary folder.
 * installTree writes ROOT.xml with a relative JDBC URL, creates the H2 file database with its
 * admin version row, and returns the scripts folder, where each test adds its scripts. main gets
 * the target version and the base folder. The test then reads the database back over JDBC with the
 * same credentials. The folder names come from the command's private constants through reflection,
 * so the layout follows the command.
 */
package com.fendenex.devicedirector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command on an install tree laid out in a temporary folder: the ROOT.xml that holds the
 * database settings, an H2 file database with an admin table, and update scripts.
 */
class H2UpdaterTest {

    /**
     * Written into ROOT.xml and used for the test's own connections. Both must match, so the
     * command and the test open the same database.
     */
    private static final String USER = "sa";
    private static final String PASSWORD = "pw";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so no database or script
     * carries over between tests.
     */
    @TempDir
    Path base;

    /**
     * Set by installTree and read by column, so column works only after installTree has run.
     */
    private String dbUrl;

    @Test
    void runsNewerScriptsInVersionOrderAndRaisesVersion() throws Exception {
        // The stored version is 1.0.0, so only scripts above it should run.
        Path scripts = installTree("1.0.0");
        // 1.0.0 is not above the stored version, so it must not run. 1.10.0 must run after 1.9.0
        // (it needs the table that 1.9.0 makes), although it sorts first as text.
        Files.writeString(scripts.resolve("h2updates-1.0.0.sql"), "insert into log(v) values('1.0.0');");
        Files.writeString(scripts.resolve("h2updates-1.9.0.sql"),
                "create table log(n int auto_increment primary key, v varchar(20));\n"
                        + "insert into log(v) values('1.9.0');");
        Files.writeString(scripts.resolve("h2updates-1.10.0.sql"), "insert into log(v) values('1.10.0');");

        // The arguments are the target version and then the base folder that the install tree sits
        // in.
        H2Updater.main(new String[] {"2.0.0", base.toString()});

        // Rows are ordered by the auto-increment key, which shows the order the scripts ran in.
        // 1.9.0 before 1.10.0 proves the order is by version number, and 1.0.0 is absent.
        assertEquals(List.of("1.9.0", "1.10.0"), column("select v from log order by n"));
        // The stored version becomes the target given to main, not the highest script that ran.
        assertEquals(List.of("2.0.0"), column("select schemaVersion from admin"));
    }

    @Test
    void missingRootXmlIsReportedOnStderrAndMainReturns() throws Exception {
        // Standard error is captured in memory with autoflush, so the message is in the buffer
        // when main returns.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            H2Updater.main(new String[] {"2.0.0", base.toString()});
        }
        finally {
            // Restored in finally, so a failure in main does not leave later tests writing into
            // the buffer.
            System.setErr(oldErr);
        }
        // The constant starts with a slash, so plain concatenation gives the absolute path that
        // the message has to name.
        String missing = base + constant("CONNECTION_PROPERTIES_PATH");
        assertTrue(err.toString().contains(missing), err.toString());
    }

    /**
     * Lays out ROOT.xml, the database with its admin row, and an empty scripts folder.
     * @return The scripts folder.
     */
    private Path installTree(String storedVersion) throws Exception {
        // The folder names are the command's own constants, "/<install folder>/...".
        Path rootXml = base.resolve(constant("CONNECTION_PROPERTIES_PATH").substring(1));
        // As for rootXml, the leading slash is cut off, because resolve returns an absolute path
        // as it is and would drop base.
        Path scripts = base.resolve(constant("DB_SCRIPTS_PATH").substring(1));
        // The install folder is taken as the scripts folder's parent, which is where the database
        // must sit for the relative URL to reach it.
        Path install = scripts.getParent();
        Files.createDirectories(rootXml.getParent());
        Files.createDirectories(scripts);
        // The settings are c3p0 attributes, one to a line; "./../.." stands for the install path.
        Files.writeString(rootXml, String.join("\n",
                "<Context>",
                "    <Resource name=\"jdbc/db\" auth=\"Container\"",
                "        jdbcUrl=\"jdbc:h2:./../../" + install.getFileName() + "/db/dd\"",
                "        user=\"" + USER + "\"",
                "        password=\"" + PASSWORD + "\"",
                "    />",
                "</Context>"));
        // The test opens the same database file by its absolute path, while the command reaches it
        // through the relative URL in ROOT.xml.
        dbUrl = "jdbc:h2:" + install.resolve("db/dd");
        try (Connection c = DriverManager.getConnection(dbUrl, USER, PASSWORD);
             Statement s = c.createStatement()) {
            // A single-column admin table with one row is all the version check reads here.
            s.execute("create table admin(schemaVersion varchar(20))");
            try (var insert = c.prepareStatement("insert into admin values(?)")) {
                insert.setString(1, storedVersion);
                insert.executeUpdate();
            }
        }
        return scripts;
    }

    /**
     * Reads a private static String field of H2Updater. A rename throws NoSuchFieldException,
     * which fails the test instead of building the wrong layout.
     */
    private static String constant(String name) throws Exception {
        Field field = H2Updater.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * Opens a fresh connection for each query and returns the first column as strings, in result
     * order.
     */
    private List<String> column(String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(dbUrl, USER, PASSWORD);
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
