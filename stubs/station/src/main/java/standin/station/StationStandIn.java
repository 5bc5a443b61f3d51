// Stand-in of the building-automation station, written for this project: a program that builds
// and starts the station's component tree with the station module (003_environet) in it, and
// serves the web application's requests to the station over HTTP.
package standin.station;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.bacnet.BEnvironetBacnetMultiPoll;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.niagara.jaxrs.RequestRouter;
import com.fendenex.environet.point.BEnvironetNiagaraProxyExt;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tridium.bacnet.stack.network.BNetworkPort;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.platform.BSystemPlatformService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.baja.alarm.BAlarmService;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.util.PollList;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.email.BEmailService;
import javax.baja.history.BHistoryService;
import javax.baja.ldap.BLdapScheme;
import javax.baja.license.BLicenseService;
import javax.baja.log.AuditLog;
import javax.baja.log.ConsoleLog;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;

/**
 * Starts with {@code java standin.station.StationStandIn [settings file]}; the settings default to
 * the station.properties beside this class. The station's home folder is the system property
 * {@code niagara.home} (default {@code target/niagara}).
 */
public class StationStandIn {

    /** The user of the changes the web application makes without a user's session. */
    static final String WEB_APPLICATION_USER = "web application";

    private static final BPollFrequency[] POLL_FREQUENCIES = {BPollFrequency.fast, BPollFrequency.normal, BPollFrequency.slow};

    private final Properties settings;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private BStation station;
    private HttpServer server;

    public StationStandIn(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = args.length > 0 ? Files.newInputStream(Path.of(args[0]))
                : StationStandIn.class.getResourceAsStream("/station.properties")) {
            settings.load(in);
        }
        StationStandIn standIn = new StationStandIn(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.start();
        System.out.println("Station '" + settings.getProperty("stationName") + "' serves " + standIn.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + settings.getProperty("basePath", "");
    }

    public void start() throws IOException {
        File home = new File(System.getProperty("niagara.home", "target/niagara")).getAbsoluteFile();
        String stationName = settings.getProperty("stationName", "station");
        File stationHome = new File(home, "daemonhome/stations/" + stationName);
        Files.createDirectories(stationHome.toPath());
        installModule(home);
        ConsoleLog.install();
        Sys.setNiagaraHome(home);
        Sys.setStationHome(stationHome);

        station = new BStation();
        station.setStationName(stationName);
        Sys.setStation(station);
        BAlarmService alarmService = new BAlarmService();
        if (settings.getProperty("snmpRecipient.trapTarget") != null) {
            alarmService.add("SnmpRecipient", makeSnmpRecipient());
        }
        station.getServices().add("AlarmService", alarmService);
        BFolder platformServices = new BFolder();
        station.getServices().add("PlatformServices", platformServices);
        platformServices.add("SystemService", new BSystemPlatformService());
        station.getServices().add("FoxService", new BFoxService());
        station.getServices().add("EmailService", new BEmailService());
        station.getServices().add("HistoryService", new BHistoryService());
        station.getServices().add("UserService", makeUserService());
        station.getServices().add("LdapScheme", new BLdapScheme());
        station.getServices().add("LicenseService", new BLicenseService());
        station.getServices().add("EnvironetService", new BEnvironetService());
        BEnvironetSnmpNetwork snmpNetwork = new BEnvironetSnmpNetwork();
        // the agent the SNMP network made on an earlier start, as a station keeps it: the alarm
        // recipient finds its alarm table (and enterprise OID) when it starts
        snmpNetwork.add("EnvironetSnmpAgent", new BEnvironetSnmpAgent());
        station.getDrivers().add("EnvironetSnmpNetwork", snmpNetwork);
        addSnmpDevices(snmpNetwork);
        BBacnetNetwork bacnetNetwork = new BBacnetNetwork();
        Map<BEnvironetBacnetMultiPoll, String[]> pollListCounts = addBacnetPorts(bacnetNetwork);
        station.getDrivers().add("BacnetNetwork", bacnetNetwork);
        BNiagaraNetwork niagaraNetwork = new BNiagaraNetwork();
        addNiagaraPoints(niagaraNetwork);
        station.getDrivers().add("NiagaraNetwork", niagaraNetwork);
        station.start();
        // the polls have made their buckets; the poll lists go in as BACnet devices' points would put them
        pollListCounts.forEach((poll, counts) -> {
            for (int i = 0; i < POLL_FREQUENCIES.length; i++) {
                for (int n = 0; n < Integer.parseInt(counts[i + 1].trim()); n++) {
                    poll.addPollList(new PollList(), POLL_FREQUENCIES[i]);
                }
            }
        });

        int port = Integer.parseInt(settings.getProperty("port", "0"));
        String base = settings.getProperty("basePath", "");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(base + NiagaraClient.PING_PATH, exchange -> reply(exchange, 200, "pong"));
        server.createContext(base + NiagaraClient.LOGIN_PATH, this::login);
        server.createContext(base + NiagaraClient.LOGOUT_PATH, this::logout);
        server.createContext(base + NiagaraClient.REQUEST_PATH, this::request);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (station != null) {
            station.stop();
            station = null;
            ImdgServerManager.getInstance().shutdown();
        }
    }

    private BUserService makeUserService() {
        BUserService userService = new BUserService();
        namedSettings("user.").forEach((name, value) -> {
            String[] passwordAndPermission = value.split(",", 2);
            BUser user = new BUser();
            user.setPassword(passwordAndPermission[0].trim());
            user.setPermissions(passwordAndPermission.length > 1 ? passwordAndPermission[1].trim() : "READ_ONLY");
            userService.add(name, user);
        });
        return userService;
    }

    /**
     * The settings <prefix><name>=<value>, as values by name.
     */
    private Map<String, String> namedSettings(String prefix) {
        Map<String, String> named = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                named.put(key.substring(prefix.length()), settings.getProperty(key).trim());
            }
        }
        return named;
    }

    /**
     * The SNMP devices the station is configured with (settings snmpDevice.<name>=<address>): each
     * with its alarm summary, the DeviceData of the web application's devices (uuid and name
     * the device's name) and its traps raising alarms; disabled, so neither polled nor counted
     * against a licence.
     */
    private void addSnmpDevices(BEnvironetSnmpNetwork snmpNetwork) {
        namedSettings("snmpDevice.").forEach((name, address) -> {
            BEnvironetSnmpDevice device = new BEnvironetSnmpDevice();
            device.setEnabled(false);
            ((BEnvironetSnmpDeviceId) device.getDeviceId()).setIpAddress(address);
            device.getSnmpTraps().setEnabled(true);
            device.add("AlarmSum", new BAlarmSum());
            BDeviceData deviceData = new BDeviceData();
            deviceData.setUuid(name);
            deviceData.setDeviceName(name);
            device.add(Environet.DEVICE_DATA_KEY, deviceData);
            snmpNetwork.add(name, device);
        });
    }

    /**
     * The station's SNMP alarm recipient, which sends each alarm as a notification to the trap
     * target of the settings (snmpRecipient.trapTarget=<address>:<port>, snmpVersion, and
     * notificationType) and adds it to the alarm table of the station's SNMP agent.
     */
    private BEnvironetSnmpRecipient makeSnmpRecipient() {
        String[] addressAndPort = settings.getProperty("snmpRecipient.trapTarget").trim().split(":");
        BSnmpParameters trapTarget = BSnmpParameters.makeTrap(addressAndPort[0]);
        trapTarget.setPort(Integer.parseInt(addressAndPort[1]));
        trapTarget.setSnmpVersion(SnmpVersion.lookup(settings.getProperty("snmpRecipient.snmpVersion", "V2C").trim()).getVersion());
        BEnvironetSnmpRecipient recipient = new BEnvironetSnmpRecipient();
        recipient.setSendTrap(true);
        recipient.setAddToSnmpAlarmTable(true);
        recipient.setTrapRecipient(trapTarget);
        recipient.setNotificationType(BSnmpNotificationType.make(settings.getProperty("snmpRecipient.notificationType")));
        return recipient;
    }

    /**
     * The points read through the station's Niagara network (settings niagaraPoint.<name>=<slot
     * path of the point read>,<valid range min>,<valid range max>,<invalid value delay in ms>),
     * each through the Environet proxy extension with that valid range.
     */
    private void addNiagaraPoints(BNiagaraNetwork niagaraNetwork) {
        namedSettings("niagaraPoint.").forEach((name, value) -> {
            String[] values = value.split(",");
            BEnvironetNiagaraProxyExt proxyExt = new BEnvironetNiagaraProxyExt();
            proxyExt.setPointId(values[0].trim());
            proxyExt.setValidRangeMin(Double.parseDouble(values[1].trim()));
            proxyExt.setValidRangeMax(Double.parseDouble(values[2].trim()));
            proxyExt.setInvalidValueDelay(BRelTime.make(Long.parseLong(values[3].trim())));
            BNumericPoint point = new BNumericPoint();
            point.set(BControlPoint.proxyExt, proxyExt, null);
            niagaraNetwork.add(name, point);
        });
    }

    /**
     * The BACnet network ports of the settings (bacnetPort.<name>=<port id>,<poll lists of the
     * fast bucket>,<of the normal bucket>,<of the slow bucket>), each polled by the Environet
     * multi-poll; gives each poll with its settings.
     */
    private Map<BEnvironetBacnetMultiPoll, String[]> addBacnetPorts(BBacnetNetwork bacnetNetwork) {
        Map<BEnvironetBacnetMultiPoll, String[]> pollListCounts = new HashMap<>();
        namedSettings("bacnetPort.").forEach((name, value) -> {
            String[] values = value.split(",");
            BNetworkPort port = new BNetworkPort();
            port.setPortId(Integer.parseInt(values[0].trim()));
            BEnvironetBacnetMultiPoll poll = new BEnvironetBacnetMultiPoll();
            port.add("poll", poll);
            bacnetNetwork.add(name, port);
            pollListCounts.put(poll, values);
        });
        return pollListCounts;
    }

    /**
     * The station module's resource loader looks for the module jar under the home folder; when the
     * module's classes come from a folder (a build in progress), they are packed into one.
     */
    private static void installModule(File home) throws IOException {
        Path module = home.toPath().resolve("modules/environetCore.jar");
        Files.createDirectories(module.getParent());
        Path source;
        try {
            source = Path.of(BEnvironetService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IOException("The station module's classes were not found.", e);
        }
        if (Files.isRegularFile(source)) {
            Files.copy(source, module, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(module));
             Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get(NiagaraClient.USER_PARAM);
        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        if (!"POST".equals(exchange.getRequestMethod()) || !userService.authenticate(user, form.get(NiagaraClient.PASSWORD_PARAM))) {
            reply(exchange, 401, "");
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        reply(exchange, 200, sessionId);
    }

    private void logout(HttpExchange exchange) throws IOException {
        String sessionId = exchange.getRequestHeaders().getFirst(NiagaraClient.SESSION_HEADER);
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
        reply(exchange, 204, null);
    }

    /**
     * A request in an unknown session is refused; one without a session comes from the web
     * application's own work on this machine. The station module answers each request, but for
     * the optimized polling of a Modbus device, which the station's Modbus driver answers. Each
     * change made (a request other than GET that succeeds) goes into the audit log, with the
     * session's user.
     */
    private void request(HttpExchange exchange) throws IOException {
        String sessionId = exchange.getRequestHeaders().getFirst(NiagaraClient.SESSION_HEADER);
        if (sessionId != null && !sessionId.isEmpty() && !sessions.containsKey(sessionId)) {
            reply(exchange, 401, "");
            return;
        }
        try {
            NiagaraRequestDto request = JaxbXml.getInstance().unmarshalData(exchange.getRequestBody(), NiagaraRequestDto.class);
            NiagaraResponseDto response = ModbusDriver.optimizePolling(request);
            if (response == null) {
                response = RequestRouter.route(request);
            }
            if (!"GET".equalsIgnoreCase(request.getHttpMethod()) && response.getStatus() != null && response.getStatus() < 300) {
                String user = sessionId == null || sessionId.isEmpty() ? WEB_APPLICATION_USER : sessions.get(sessionId);
                AuditLog.audit(user, request.getHttpMethod(), request.getPath());
            }
            reply(exchange, 200, JaxbXml.getInstance().marshalData(response));
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
