// Stand-in of a PDU's HTTP(S) API, written for this project from what the web application's
// HardwareHttpDao sends: JSON commands posted to paths under /api, answered with a return code and
// data, on the PDU's settings tree (see Pdu).
package standin.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API of one {@link Pdu} on its address, over HTTP and (with a port set) HTTPS with a
 * self-signed certificate made at start. A command is posted as {"cmd", "token", "data"} to a path;
 * the answer is {"retCode": 0 on success, "retMsg", "data"}:
 * <ul>
 * <li>login at api/auth/&lt;user&gt; with data {password}: data is the user with a session token,
 * or retCode 2 for an unknown user or a wrong password;</li>
 * <li>add at api/auth: a user; without a token only while the unit has no administrator (its first
 * set-up), else with an administrator's token; set and delete at api/auth/&lt;user&gt;;</li>
 * <li>get at api or any path below: that part of the settings (passwords left out, with
 * passwordSet flags instead; the unit's administrator state under sys/state);</li>
 * <li>set at a path: the data's fields are taken into that part; conf/snmp/user/0..2 are the SNMP v3
 * read, write and trap users, conf/snmp/target/0..1 the trap targets, conf/network/ethernet/dns/0..1
 * the DNS servers and conf/network/ethernet/address/&lt;restId&gt; an address;</li>
 * <li>add at conf/email/target, conf/snmp/target and conf/network/ethernet/dns; delete at
 * their .../&lt;id&gt;;</li>
 * <li>reboot and reset at api/sys (a reset with data {settings: true} clears users, e-mail and SNMP
 * targets; {network: true} also goes back to DHCP).</li>
 * </ul>
 * Every command but login (and the first add of a user) needs a token, and all but get need an
 * administrator's (retCode 1 otherwise). A plain GET of a path under api/sys answers that part
 * without a login. The servers keep their addresses and ports whatever the settings are changed to.
 */
public class HttpApi {

    private final Pdu pdu;
    private final int httpPort;
    private final int httpsPort;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public HttpApi(Pdu pdu, int httpPort, int httpsPort) {
        this.pdu = pdu;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public synchronized void start() throws Exception {
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress(pdu.getAddress(), httpPort), 0);
            http.createContext("/", this::handle);
            http.start();
        }
        if (httpsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(pdu.getAddress(), httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", this::handle);
            https.start();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    /**
     * A key and self-signed certificate for the PDU's address, made with the JDK's keytool.
     */
    private SSLContext sslContext() throws Exception {
        Path dir = Files.createTempDirectory("pdu-https");
        Path store = dir.resolve("pdu.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pdu", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + pdu.getAddress().getHostAddress(), "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool could not make the HTTPS key of " + pdu.getName());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        ObjectNode answer;
        try {
            if (!path.equals("api") && !path.startsWith("api/")) {
                send(exchange, 404, "{}");
                return;
            }
            path = path.equals("api") ? "" : path.substring(4);
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = path.equals("sys") || path.startsWith("sys/") ? ok(get(path)) : error(1, "login required");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JsonNode body = Pdu.JSON.readTree(exchange.getRequestBody());
                answer = command(path, body.path("cmd").asText(""), body.path("token").asText(null), body.path("data"));
            } else {
                send(exchange, 405, "{}");
                return;
            }
        } catch (RuntimeException e) {
            answer = error(1, "bad request: " + e.getMessage());
        }
        send(exchange, 200, answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ObjectNode ok(JsonNode data) {
        ObjectNode answer = Pdu.JSON.createObjectNode().put("retCode", 0).put("retMsg", "ok");
        if (data != null) {
            answer.set("data", data);
        }
        return answer;
    }

    private static ObjectNode error(int code, String message) {
        return Pdu.JSON.createObjectNode().put("retCode", code).put("retMsg", message);
    }

    private ObjectNode command(String path, String cmd, String token, JsonNode data) {
        synchronized (pdu) {
            if (cmd.equals("login") && path.startsWith("auth/")) {
                ObjectNode user = user(path.substring(5));
                if (user == null || !user.path("password").asText().equals(data.path("password").asText())) {
                    return error(2, "invalid user name or password");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user.path("username").asText());
                ObjectNode answer = user.deepCopy();
                answer.remove("password");
                return ok(answer.put("token", session));
            }
            boolean firstUser = cmd.equals("add") && path.equals("auth") && !pdu.adminExists();
            ObjectNode caller = token == null ? null : user(sessions.getOrDefault(token, ""));
            if (!firstUser && caller == null) {
                return error(1, "invalid or missing token");
            }
            if (!firstUser && !cmd.equals("get") && !caller.path("admin").asBoolean()) {
                return error(1, "administrator rights required");
            }
            switch (cmd) {
                case "get":
                    JsonNode part = get(path);
                    return part == null ? error(3, "no such path: " + path) : ok(part);
                case "set":
                    return set(path, data);
                case "add":
                    return add(path, data);
                case "delete":
                    return delete(path);
                case "reboot":
                    return path.equals("sys") ? ok(null) : error(3, "no such command here");
                case "reset":
                    return path.equals("sys") ? reset(data) : error(3, "no such command here");
                default:
                    return error(3, "unknown command: " + cmd);
            }
        }
    }

    private ObjectNode user(String name) {
        for (JsonNode user : pdu.state().at("/auth/users")) {
            if (user.path("username").asText().equals(name)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /**
     * A copy of a part of the settings as a get answers it: passwords become passwordSet flags.
     */
    private JsonNode get(String path) {
        synchronized (pdu) {
            ObjectNode view = pdu.state().deepCopy();
            ((ObjectNode) view.at("/sys/state")).put("adminExists", pdu.adminExists());
            hidePasswords(view);
            JsonNode part = path.isEmpty() ? view : view.at("/" + treePath(path));
            return part.isMissingNode() ? null : part;
        }
    }

    private static void hidePasswords(JsonNode node) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            for (String field : new String[] { "password", "authPassword", "privPassword" }) {
                if (object.has(field)) {
                    boolean set = !object.path(field).asText().isEmpty();
                    object.remove(field);
                    object.put(field.equals("password") ? "passwordSet" : field + "Set", set);
                }
            }
        }
        for (JsonNode child : node) {
            hidePasswords(child);
        }
    }

    /**
     * The path in the settings tree of an API path.
     */
    private String treePath(String path) {
        String[] p = path.split("/");
        if (path.matches("conf/snmp/user/[0-2]")) {
            return "conf/snmp/v3Users/" + new String[] { "read", "write", "trap" }[Integer.parseInt(p[3])];
        }
        if (path.matches("conf/snmp/target/[01]")) {
            return "conf/snmp/targets/target" + p[3];
        }
        if (path.matches("conf/network/ethernet/address/.+")) {
            return "conf/network/ethernet/ipv4Addresses/" + index(pdu.state().at("/conf/network/ethernet/ipv4Addresses"), p[4]);
        }
        if (path.matches("conf/email/target/.+")) {
            return "conf/email/targets/targets/" + index(pdu.state().at("/conf/email/targets/targets"), p[3]);
        }
        if (path.matches("auth/.+")) {
            ArrayNode users = (ArrayNode) pdu.state().at("/auth/users");
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).path("username").asText().equals(p[1])) {
                    return "auth/users/" + i;
                }
            }
            return "auth/users/-1";
        }
        return path;
    }

    private static int index(JsonNode list, String restId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path("restId").asText().equals(restId)) {
                return i;
            }
        }
        return -1;
    }

    private ObjectNode set(String path, JsonNode data) {
        if (!(data instanceof ObjectNode)) {
            return error(3, "no data to set");
        }
        if (path.matches("conf/network/ethernet/dns/[01]")) {
            String field = "dnsAddress" + path.substring(path.length() - 1);
            ObjectNode ethernet = (ObjectNode) pdu.state().at("/conf/network/ethernet");
            if (!ethernet.has(field)) {
                return error(3, "no such dns address");
            }
            ethernet.put(field, data.path("address").asText());
            return ok(null);
        }
        JsonNode target = pdu.state().at("/" + treePath(path));
        if (target.isMissingNode() && path.matches("conf/snmp/target/[01]")) {
            return error(3, "no such trap target");
        }
        if (!(target instanceof ObjectNode)) {
            return error(3, "no such path: " + path);
        }
        Iterator<Map.Entry<String, JsonNode>> fields = data.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (!field.getValue().isNull() && !field.getKey().endsWith("Set")) {
                ((ObjectNode) target).set(field.getKey(), field.getValue());
            }
        }
        return ok(null);
    }

    private ObjectNode add(String path, JsonNode data) {
        ObjectNode state = pdu.state();
        switch (path) {
            case "auth":
                if (data.path("username").asText().isEmpty() || user(data.path("username").asText()) != null) {
                    return error(3, "user name missing or taken");
                }
                ((ArrayNode) state.at("/auth/users")).add(data.deepCopy());
                return ok(null);
            case "conf/email/target":
                ArrayNode targets = (ArrayNode) state.at("/conf/email/targets/targets");
                int id = 0;
                for (JsonNode t : targets) {
                    id = Math.max(id, t.path("restId").asInt() + 1);
                }
                targets.add(((ObjectNode) data.deepCopy()).put("restId", String.valueOf(id)));
                return ok(null);
            case "conf/snmp/target":
                ObjectNode traps = (ObjectNode) state.at("/conf/snmp/targets");
                String slot = !traps.has("target0") ? "target0" : !traps.has("target1") ? "target1" : null;
                if (slot == null) {
                    return error(3, "both trap targets are set");
                }
                traps.set(slot, data.deepCopy());
                return ok(null);
            case "conf/network/ethernet/dns":
                ObjectNode ethernet = (ObjectNode) state.at("/conf/network/ethernet");
                String dns = !ethernet.has("dnsAddress0") ? "dnsAddress0" : !ethernet.has("dnsAddress1") ? "dnsAddress1" : null;
                if (dns == null) {
                    return error(3, "both dns addresses are set");
                }
                ethernet.put(dns, data.path("address").asText());
                return ok(null);
            default:
                return error(3, "nothing can be added at " + path);
        }
    }

    private ObjectNode delete(String path) {
        ObjectNode state = pdu.state();
        String[] p = path.split("/");
        if (path.matches("auth/.+") || path.matches("conf/email/target/.+")) {
            String tree = treePath(path);
            int i = Integer.parseInt(tree.substring(tree.lastIndexOf('/') + 1));
            if (i < 0) {
                return error(3, "no such entry: " + path);
            }
            ((ArrayNode) state.at("/" + tree.substring(0, tree.lastIndexOf('/')))).remove(i);
            return ok(null);
        }
        if (path.matches("conf/snmp/target/[01]")) {
            return ((ObjectNode) state.at("/conf/snmp/targets")).remove("target" + p[3]) == null
                    ? error(3, "no such trap target") : ok(null);
        }
        if (path.matches("conf/network/ethernet/dns/[01]")) {
            return ((ObjectNode) state.at("/conf/network/ethernet")).remove("dnsAddress" + p[4]) == null
                    ? error(3, "no such dns address") : ok(null);
        }
        return error(3, "nothing can be deleted at " + path);
    }

    private ObjectNode reset(JsonNode data) {
        ObjectNode state = pdu.state();
        if (data.path("settings").asBoolean()) {
            ((ArrayNode) state.at("/auth/users")).removeAll();
            ((ArrayNode) state.at("/conf/email/targets/targets")).removeAll();
            ((ObjectNode) state.at("/conf/snmp")).set("targets", JsonNodeFactory.instance.objectNode());
            sessions.clear();
        }
        if (data.path("network").asBoolean()) {
            ((ObjectNode) state.at("/conf/network/ethernet")).put("dhcpOn", true);
        }
        return ok(null);
    }
}
