package com.fendenex.environet.evo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import standin.charts.ChartsStandIn;
import standin.device.DeviceStandIn;

/**
 * The program as its start script runs it: the station stand-in on its usual port, started by the
 * project's station script, the device stand-in's PDUs and the web application's WAR in an embedded
 * Tomcat 9 in this JVM on a free port, on a fresh database (environet_test) of the local MariaDB, in
 * a fresh run folder laid out by the start script (target/run: this JVM works in its tomcat/bin, see
 * pom.xml), with the chart export server stand-in in this JVM on its usual port. Started once for all tests.
 */
final class Program {

    private static Program program;

    final String baseUrl;

    private Program(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static synchronized Program get() throws Exception {
        if (program == null) {
            program = start();
        }
        return program;
    }

    private static Program start() throws Exception {
        Path run = Path.of("../..").toAbsolutePath().normalize();
        Path repo = Path.of(System.getProperty("environet.repo", "../../../../..")).toAbsolutePath().normalize();
        clearRunFolder(run);
        System.setProperty("environet.locale.dir", repo.resolve("004_evo/src/main/locale").toString());
        System.setProperty("environet.run", run.toString());
        System.setProperty("environet.db", "environet_test");
        // GDP discovery takes the answers of the device stand-in's PDUs on loopback addresses
        System.setProperty("environet.gdp.loopback", "true");

        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "environet", "environet");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS environet_test");
            s.execute("CREATE DATABASE environet_test");
        }

        runScript(repo, run, "start.sh", "layout");
        try {
            new ChartsStandIn(8687).start();
        } catch (BindException e) {
            // the one the start script started answers there
        }
        runStationScript(repo, run, "start");
        // the PDUs of the device stand-in's settings, as the start script starts them
        new DeviceStandIn(DeviceStandIn.defaultSettings()).start();
        // stops the station and the front web server stand-in, which the HTTPS settings start
        Runtime.getRuntime().addShutdownHook(new Thread(() -> runScript(repo, run, "start.sh", "stop")));

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(run.resolve("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.enableNaming();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Files.createDirectories(run.resolve("tomcat/webapps"));
        Path war = repo.resolve("004_evo/target/ROOT.war");
        Context context = tomcat.addWebapp("", war.toString());
        context.setConfigFile(new URL("jar:" + war.toUri() + "!/META-INF/context.xml"));
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        if (!context.getState().isAvailable()) {
            throw new IllegalStateException("The web application did not start.");
        }
        return new Program("http://localhost:" + tomcat.getConnector().getLocalPort() + "/rest/v1");
    }

    /**
     * Empties the run folder but for the working directory.
     */
    private static void clearRunFolder(Path run) throws IOException {
        Path workingDirectory = Path.of("").toAbsolutePath();
        try (Stream<Path> paths = Files.walk(run)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                if (!workingDirectory.startsWith(path)) {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * Starts or stops the station stand-in with the project's script, in the run folder.
     */
    private static void runStationScript(Path repo, Path run, String command) {
        runScript(repo, run, "station.sh", command);
    }

    /**
     * Runs one of the project's scripts (station.sh, start.sh) in the run folder.
     */
    private static void runScript(Path repo, Path run, String script, String command) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("bash", repo.resolve("scripts/" + script).toString(), command)
                    .inheritIO();
            processBuilder.environment().put("ENVIRONET_RUN", run.toString());
            int exitCode = processBuilder.start().waitFor();
            if (exitCode != 0) {
                throw new IllegalStateException(script + " " + command + " exited with " + exitCode);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A user agent with its own cookies, so with its own session.
     */
    Client client() {
        return new Client();
    }

    final class Client {
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        HttpResponse<String> send(String method, String path, String contentType, String body) throws IOException, InterruptedException {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .header("Accept", "application/json, */*;q=0.5")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return send("GET", path, null, null);
        }

        /**
         * A GET of a whole URL, for content that is not text.
         */
        HttpResponse<byte[]> getBytes(URI uri) throws IOException, InterruptedException {
            return http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /**
         * A POST of JSON whose answer is not text.
         */
        HttpResponse<byte[]> postForBytes(String path, String json) throws IOException, InterruptedException {
            return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        HttpResponse<String> login(String user, String password) throws IOException, InterruptedException {
            return send("POST", "/authentication", "application/x-www-form-urlencoded",
                    "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        }
    }
}
