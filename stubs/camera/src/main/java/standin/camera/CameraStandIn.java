// Stand-in of an IP camera, written for this project: an HTTP server on localhost that serves a
// still image, the feed the web application's IP-camera proxy relays.
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Starts with {@code java standin.camera.CameraStandIn [settings file]}; the settings default to the
 * camera.properties beside this class. {@code GET <path>} answers the image as image/jpeg with its
 * length; with a user set, only to a request that logs in with it (HTTP Basic), else 401. Other
 * paths are 404, other methods 405.
 */
public class CameraStandIn {

    private final Properties settings;
    private byte[] image;
    private HttpServer server;

    public CameraStandIn(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = args.length > 0 ? Files.newInputStream(Path.of(args[0]))
                : CameraStandIn.class.getResourceAsStream("/camera.properties")) {
            settings.load(in);
        }
        System.setProperty("java.awt.headless", "true");
        CameraStandIn camera = new CameraStandIn(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        camera.start();
        System.out.println("IP camera serves " + camera.getUrl());
    }

    /**
     * The feed's URL, with the login in it when the camera asks for one.
     */
    public String getUrl() {
        String user = settings.getProperty("user", "");
        String login = user.isEmpty() ? "" : user + ":" + settings.getProperty("password", "") + "@";
        return "http://" + login + "localhost:" + server.getAddress().getPort() + settings.getProperty("path", "/");
    }

    public byte[] getImage() {
        return image.clone();
    }

    public void start() throws IOException {
        String file = settings.getProperty("image", "");
        image = file.isEmpty() ? takePicture() : Files.readAllBytes(Path.of(file));
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port", "0"))), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals(settings.getProperty("path", "/"))) {
                answer(exchange, 404, "text/plain", "No such feed.".getBytes(StandardCharsets.UTF_8));
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "text/plain", "GET only.".getBytes(StandardCharsets.UTF_8));
            } else if (!loggedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                answer(exchange, 401, "text/plain", "Log in.".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 200, "image/jpeg", image);
            }
        }
    }

    private boolean loggedIn(String authorization) {
        String user = settings.getProperty("user", "");
        if (user.isEmpty()) {
            return true;
        }
        String expected = user + ":" + settings.getProperty("password", "");
        return authorization != null && authorization.startsWith("Basic ")
                && expected.equals(new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A picture of colour bars, 640 by 480, with a camera's sensor noise on it (the same each
     * time), as JPEG.
     */
    private static byte[] takePicture() throws IOException {
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(1);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                Color bar = bars[x / 80];
                int n = noise.nextInt(49) - 24;
                picture.setRGB(x, y, new Color(clamp(bar.getRed() + n), clamp(bar.getGreen() + n), clamp(bar.getBlue() + n)).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
