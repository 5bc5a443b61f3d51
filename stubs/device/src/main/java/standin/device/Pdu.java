// Stand-in of a power distribution unit (PDU), written for this project: the state of one device
// that its SNMP agent, its HTTP API and its GDP responder share (identity, settings, sensor readings).
package standin.device;

import java.net.InetAddress;
import java.util.Properties;
import java.util.Random;

/**
 * One PDU: taken from the settings ({@code <name>.*} keys of device.properties, see there); its
 * settings change through the HTTP API and GDP and are read back by all three protocols. The sensor
 * readings drift over time as a room's would.
 */
public class Pdu {

    private final String name;
    private final InetAddress address;
    private final long started = System.currentTimeMillis();
    private final Random random;
    private final double baseTemperature;

    private String mac;
    private String serialNumber;
    private String model;
    private String firmwareVersion;
    private String sysObjectId;
    private String label;
    private String contact;
    private String location;
    private String readCommunity;
    private String writeCommunity;
    private String v3User;
    private String v3AuthPassword;
    private String v3PrivPassword;

    public Pdu(String name, InetAddress address, Properties settings) {
        this.name = name;
        this.address = address;
        this.random = new Random(name.hashCode());
        String p = name + ".";
        byte[] a = address.getAddress();
        mac = settings.getProperty(p + "mac",
                String.format("00:19:85:%02x:%02x:%02x", a[a.length - 3] & 0xff, a[a.length - 2] & 0xff, a[a.length - 1] & 0xff));
        serialNumber = settings.getProperty(p + "serialNumber", "SN" + mac.replace(":", "").toUpperCase());
        model = settings.getProperty(p + "model", "PDU-STANDIN");
        firmwareVersion = settings.getProperty(p + "firmwareVersion", "5.1.2");
        sysObjectId = settings.getProperty(p + "sysObjectId", "1.3.6.1.4.1.21239.42.1.15");
        label = settings.getProperty(p + "label", name);
        contact = settings.getProperty(p + "contact", "");
        location = settings.getProperty(p + "location", "");
        readCommunity = settings.getProperty(p + "readCommunity", settings.getProperty("readCommunity", "public"));
        writeCommunity = settings.getProperty(p + "writeCommunity", settings.getProperty("writeCommunity", "private"));
        v3User = settings.getProperty(p + "v3User", settings.getProperty("v3User", ""));
        v3AuthPassword = settings.getProperty(p + "v3AuthPassword", settings.getProperty("v3AuthPassword", ""));
        v3PrivPassword = settings.getProperty(p + "v3PrivPassword", settings.getProperty("v3PrivPassword", ""));
        baseTemperature = Double.parseDouble(settings.getProperty(p + "temperature", "22.0"));
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }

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

    public synchronized String getMac() { return mac; }
    public synchronized void setMac(String mac) { this.mac = mac; }
    public synchronized String getSerialNumber() { return serialNumber; }
    public synchronized String getModel() { return model; }
    public synchronized String getFirmwareVersion() { return firmwareVersion; }
    public synchronized void setFirmwareVersion(String v) { this.firmwareVersion = v; }
    public synchronized String getSysObjectId() { return sysObjectId; }
    public synchronized String getLabel() { return label; }
    public synchronized void setLabel(String label) { this.label = label; }
    public synchronized String getContact() { return contact; }
    public synchronized void setContact(String contact) { this.contact = contact; }
    public synchronized String getLocation() { return location; }
    public synchronized void setLocation(String location) { this.location = location; }
    public synchronized String getReadCommunity() { return readCommunity; }
    public synchronized void setReadCommunity(String c) { this.readCommunity = c; }
    public synchronized String getWriteCommunity() { return writeCommunity; }
    public synchronized void setWriteCommunity(String c) { this.writeCommunity = c; }
    public synchronized String getV3User() { return v3User; }
    public synchronized String getV3AuthPassword() { return v3AuthPassword; }
    public synchronized String getV3PrivPassword() { return v3PrivPassword; }
}
