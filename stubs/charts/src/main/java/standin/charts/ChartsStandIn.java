// Stand-in of the chart export server, written for this project from its caller (the web
// application's RendererImageHelper): an HTTP server on localhost that renders each chart it is
// sent as a blank PNG of the chart's size.
package standin.charts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Starts with {@code java standin.charts.ChartsStandIn [port]} (8687 by default). {@code POST /}
 * with the JSON {@code {"infile": <chart options>, "type": "png"}} answers a white PNG as wide and
 * high as the options' {@code chart.width} and {@code chart.height} (600 by 400 when absent) as
 * image/png; another type is 400, another method 405.
 */
public class ChartsStandIn {

    static final int DEFAULT_WIDTH = 600;
    static final int DEFAULT_HEIGHT = 400;
    private static final Pattern CHART = Pattern.compile("\"chart\"\\s*:\\s*\\{([^{}]*)\\}");
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"\\s*[,}]\\s*$");

    private final int port;
    private HttpServer server;

    public ChartsStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ChartsStandIn charts = new ChartsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8687);
        Runtime.getRuntime().addShutdownHook(new Thread(charts::stop));
        charts.start();
        System.out.println("Chart export server serves http://localhost:" + charts.server.getAddress().getPort() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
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
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "text/plain", "POST only.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher type = TYPE.matcher(request);
            // Only png is made here, while the chart export server it stands in for also makes
            // jpeg, svg and pdf.
            if (type.find() && !"png".equals(type.group(1))) {
                answer(exchange, 400, "text/plain", ("Type " + type.group(1) + " is not made here.").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher chart = CHART.matcher(request);
            String options = chart.find() ? chart.group(1) : "";
            // The chart options are read only for chart.width and chart.height. The answer is
            // always plain white, where the real export server draws the chart.
            answer(exchange, 200, "image/png", blankPng(number(options, "width", DEFAULT_WIDTH), number(options, "height", DEFAULT_HEIGHT)));
        }
    }

    /**
     * A white PNG of the size.
     */
    static byte[] blankPng(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] white = new int[width];
        Arrays.fill(white, 0xFFFFFF);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, white, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int number(String options, String name, int absent) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(options);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : absent;
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
