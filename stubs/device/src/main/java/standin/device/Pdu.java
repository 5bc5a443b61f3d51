// Stand-in of a power distribution unit (PDU), written for this project: the state of one device
// that its SNMP agent, its HTTP API and its GDP responder share (identity, settings, users, sensor
// readings).
package standin.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.util.Properties;
import java.util.Random;

/**
 * One PDU, taken from the settings ({@code <name>.*} keys of device.properties, see there). Its
 * settings are one JSON tree, the shape its HTTP API answers a get of its root with:
 * <pre>
 * auth.users[]      {username, password, admin, control, enabled}
 * conf.contact      {contactName, contactEmail, contactPhone, description, location}
 * conf.system       {hostname, label}
 * conf.email        {server, port, sender, username, password, targets.targets[] {restId, name}}
 * conf.http         {httpEnabled, httpPort, httpsPort}
 * conf.locale       {defaultLang, units}
 * conf.network.ethernet {macAddr, dhcpOn, ip4GW, ipv4Addresses[] {restId, address, prefix, mutable}, dnsAddress0, dnsAddress1}
 * conf.snmp         {v1v2cEnabled, v3Enabled, port, readCommunity, writeCommunity, trapCommunity,
 *                    v3Users {read, write, trap} {username, authType, authPassword, privType, privPassword},
 *                    targets {target0, target1} {ipAddress, trapVersion}}
 * conf.syslog       {enabled, target, port}
 * sys               {model, modelNumber, oem, serialNumber, version, locale, state {adminExists, alarm}}
 * </pre>
 * Changes through the HTTP API, GDP or SNMP SET change this tree, and all three read it back. The
 * sensor readings drift over time as a room's would.
 */
public class Pdu {

    static final ObjectMapper JSON = new ObjectMapper();

    private final String name;
    private final InetAddress address;
    private final long started = System.currentTimeMillis();
    private final Random random;
    private final double baseTemperature;
    private final String sysObjectId;
    private final ObjectNode state = JSON.createObjectNode();

    public Pdu(String name, InetAddress address, Properties settings) {
        this.name = name;
        this.address = address;
        this.random = new Random(name.hashCode());
        String p = name + ".";
        byte[] a = address.getAddress();
        String mac = settings.getProperty(p + "mac", String.format("00:19:85:%02X:%02X:%02X",
                a[a.length - 3] & 0xff, a[a.length - 2] & 0xff, a[a.length - 1] & 0xff));
        sysObjectId = settings.getProperty(p + "sysObjectId", "1.3.6.1.4.1.21239.42.1.53");
        baseTemperature = Double.parseDouble(settings.getProperty(p + "temperature", "22.0"));

        ObjectNode sys = state.putObject("sys");
        sys.put("model", settings.getProperty(p + "model", "I-03"));
        sys.put("modelNumber", settings.getProperty(p + "modelNumber", "IMD-03E-S"));
        sys.put("oem", settings.getProperty(p + "oem", "GEI"));
        sys.put("serialNumber", settings.getProperty(p + "serialNumber", "SN" + mac.replace(":", "")));
        sys.put("version", settings.getProperty(p + "firmwareVersion", "5.1.2"));
        sys.putObject("locale").put("defaultLang", "en").put("units", "C");
        sys.putObject("state").put("alarm", "normal");

        ArrayNode users = state.putObject("auth").putArray("users");
        String admin = setting(settings, p, "admin", "");
        if (admin.contains(":")) {
            users.addObject().put("username", admin.substring(0, admin.indexOf(':')))
                    .put("password", admin.substring(admin.indexOf(':') + 1))
                    .put("admin", true).put("control", true).put("enabled", true);
        }

        ObjectNode conf = state.putObject("conf");
        conf.putObject("contact").put("contactName", "").put("contactEmail", "").put("contactPhone", "")
                .put("description", "").put("location", settings.getProperty(p + "location", ""));
        conf.putObject("system").put("hostname", name).put("label", settings.getProperty(p + "label", name));
        ObjectNode email = conf.putObject("email").put("server", "").put("port", 25).put("sender", "")
                .put("username", "").put("password", "");
        email.putObject("targets").putArray("targets");
        conf.putObject("http").put("httpEnabled", true)
                .put("httpPort", Integer.parseInt(settings.getProperty("http.port", "80")))
                .put("httpsPort", Integer.parseInt(settings.getProperty("https.port", "443")));
        conf.with("locale").put("defaultLang", "en").put("units", "C");
        ObjectNode ethernet = conf.putObject("network").putObject("ethernet").put("macAddr", mac).put("dhcpOn", false)
                .put("ip4GW", "127.0.0.1").put("dnsAddress0", "127.0.0.1");
        ethernet.putArray("ipv4Addresses").addObject().put("restId", "0").put("address", address.getHostAddress())
                .put("prefix", 8).put("mutable", true);
        ethernet.putArray("ipv6Addresses");
        ObjectNode snmp = conf.putObject("snmp").put("v1v2cEnabled", true).put("v3Enabled", true)
                .put("port", Integer.parseInt(settings.getProperty("snmp.port", "161")))
                .put("readCommunity", setting(settings, p, "readCommunity", "public"))
                .put("writeCommunity", setting(settings, p, "writeCommunity", "private"))
                .put("trapCommunity", "public");
        ObjectNode v3Users = snmp.putObject("v3Users");
        for (String role : new String[] { "read", "write", "trap" }) {
            v3Users.putObject(role).put("username", setting(settings, p, "v3User", "")).put("authType", "SHA1")
                    .put("authPassword", setting(settings, p, "v3AuthPassword", "")).put("privType", "AES128")
                    .put("privPassword", setting(settings, p, "v3PrivPassword", ""));
        }
        snmp.putObject("targets");
        conf.putObject("syslog").put("enabled", false).put("target", "").put("port", 514);
    }

    private static String setting(Properties settings, String prefix, String key, String dflt) {
        return settings.getProperty(prefix + key, settings.getProperty(key, dflt));
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public String getSysObjectId() { return sysObjectId; }

    /**
     * The settings tree; hold the Pdu's lock while reading or changing it.
     */
    public ObjectNode state() {
        return state;
    }

    /**
     * The text at a path of the settings tree (e.g. "conf/system/label"), "" when there is none.
     */
    public synchronized String text(String path) {
        JsonNode node = state.at("/" + path);
        return node.isMissingNode() || node.isNull() ? "" : node.asText();
    }

    public synchronized void set(String path, String value) {
        int slash = path.lastIndexOf('/');
        ((ObjectNode) state.at("/" + path.substring(0, slash))).put(path.substring(slash + 1), value);
    }

    public synchronized String getMac() {
        return text("conf/network/ethernet/macAddr");
    }

    /**
     * True when the unit has an administrator account; until then anyone may set it up (it is
     * "configurable").
     */
    public synchronized boolean adminExists() {
        for (JsonNode user : state.at("/auth/users")) {
            if (user.path("admin").asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Time since the device started, in hundredths of a second (sysUpTime).
     */
    public long getUpTimeTicks() {
        return (System.currentTimeMillis() - started) / 10;
    }

    /**
     * The temperature in degrees Celsius now: the set value with a slow swing of a degree and a
     * little noise.
     */
    public synchronized double getTemperature() {
        double minutes = (System.currentTimeMillis() - started) / 60000.0;
        return Math.round((baseTemperature + Math.sin(minutes / 5) + random.nextGaussian() * 0.1) * 10) / 10.0;
    }

    /**
     * The relative humidity in percent now, falling as the temperature rises.
     */
    public synchronized double getHumidity() {
        return Math.round((45 - (getTemperature() - baseTemperature) * 2 + random.nextGaussian() * 0.3) * 10) / 10.0;
    }
}
