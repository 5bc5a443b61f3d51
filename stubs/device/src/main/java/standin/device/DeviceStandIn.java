// Stand-in of the power distribution units (PDUs) of a data centre, written for this project: a
// program that plays the PDUs of its settings on loopback addresses, each with its SNMP agent, its
// GDP responder and its HTTP API.
package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts with {@code java standin.device.DeviceStandIn [settings file]}; the settings default to the
 * device.properties beside this class (which describes them). Stops on a signal.
 */
public class DeviceStandIn {

    private final Properties settings;
    private final List<Pdu> pdus = new ArrayList<>();
    private final List<SnmpAgent> agents = new ArrayList<>();
    private final List<GdpResponder> gdpResponders = new ArrayList<>();
    private final List<HttpApi> apis = new ArrayList<>();

    public DeviceStandIn(Properties settings) {
        this.settings = settings;
    }

    public static Properties defaultSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = DeviceStandIn.class.getResourceAsStream("/device.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = defaultSettings();
        if (args.length > 0) {
            settings = new Properties();
            try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
                settings.load(in);
            }
        }
        DeviceStandIn standIn = new DeviceStandIn(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.start();
        for (Pdu pdu : standIn.getPdus()) {
            System.out.println("PDU " + pdu.getName() + " at " + pdu.getAddress().getHostAddress()
                    + ": SNMP on UDP port " + standIn.settings.getProperty("snmp.port", "161")
                    + ", GDP on UDP port " + standIn.settings.getProperty("gdp.port", "" + GdpResponder.PORT)
                    + ", HTTP API on port " + standIn.settings.getProperty("http.port", "80")
                    + ", HTTPS API on port " + standIn.settings.getProperty("https.port", "443"));
        }
        Thread.currentThread().join(); // the protocols' threads are daemons
    }

    public synchronized void start() throws Exception {
        int snmpPort = Integer.parseInt(settings.getProperty("snmp.port", "161"));
        for (String name : settings.getProperty("devices", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Pdu pdu = new Pdu(name, InetAddress.getByName(settings.getProperty(name + ".address")), settings);
            pdus.add(pdu);
            SnmpAgent agent = new SnmpAgent(pdu, snmpPort);
            agent.start();
            agents.add(agent);
            GdpResponder gdp = new GdpResponder(pdu, Integer.parseInt(settings.getProperty("gdp.port", "" + GdpResponder.PORT)));
            gdp.start();
            gdpResponders.add(gdp);
            HttpApi api = new HttpApi(pdu, Integer.parseInt(settings.getProperty("http.port", "80")),
                    Integer.parseInt(settings.getProperty("https.port", "443")));
            api.start();
            apis.add(api);
        }
    }

    public synchronized void stop() {
        agents.forEach(SnmpAgent::stop);
        agents.clear();
        gdpResponders.forEach(GdpResponder::stop);
        gdpResponders.clear();
        apis.forEach(HttpApi::stop);
        apis.clear();
        pdus.clear();
    }

    public synchronized List<Pdu> getPdus() {
        return new ArrayList<>(pdus);
    }
}
