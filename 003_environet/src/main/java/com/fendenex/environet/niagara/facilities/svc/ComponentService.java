/*
 * Mirrors the web application's component descriptions into the station tree and carries out the
 * device actions requested on them. saveComponent and saveComponents take TREE_LOCK, run save on
 * each description and then have FormulaService recompute the derived points once. save finds the
 * component by uuid, replaces it through makeComponent when it is missing or of the wrong kind,
 * and then writes every setting through updateComponent, which saves the child descriptions in
 * turn. Deletion takes the same lock, while ping, poll and the polling optimisation only look the
 * component up.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpReceiver;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpTransactionMgr;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.parameters.BSnmpTransport;
import com.fendenex.environet.snmp.parameters.BSnmpV3Parameters;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.util.BFolder;

/**
 * The station's side of the web application's components: each device, circuit, rack, tenant and
 * collection of the web application is a component of the station, found by the uuid of its
 * DeviceData (the collection id). A networked SNMP device is a device of the Environet SNMP
 * network, with its alarm summary; any other component is a folder, in the component named as its
 * parent or else in the Drivers folder's "Components" folder. A component keeps its DeviceData and,
 * in its points folder, its output points (see PointService).
 * <p>
 * Creating and updating both make the component as the web application describes it, whether or
 * not the station has it already, so that the station follows the web application also after it
 * lost a component. Deleting a component the station does not have does nothing.
 */
public class ComponentService {

    /**
     * Folder of the Drivers folder that holds the components that are not networked devices.
     */
    public static final String COMPONENTS_FOLDER = "Components";

    /**
     * The station's tree is changed by one request at a time.
     */
    static final Object TREE_LOCK = new Object();

    /**
     * Writes a component's output points from the description.
     */
    private final PointService pointService = new PointService();

    /**
     * Recomputes derived points after a save, while the lock is still held.
     */
    private final FormulaService formulaService = new FormulaService();

    public void saveComponent(NiagaraComponentDto niagaraComponentDto) {
        synchronized (TREE_LOCK) {
            // Derived points are recomputed after the tree has changed, so they see the saved
            // component and its points.
            save(niagaraComponentDto);
            formulaService.updateDerivedPoints();
        }
    }

    public void saveComponents(List<NiagaraComponentDto> niagaraComponentDtos) {
        // A null list does nothing, not even a derived-point pass. A failing description stops the
        // batch: the earlier ones stay saved and the derived points are not recomputed.
        if (niagaraComponentDtos != null) {
            synchronized (TREE_LOCK) {
                for (NiagaraComponentDto niagaraComponentDto : niagaraComponentDtos) {
                    save(niagaraComponentDto);
                }
                formulaService.updateDerivedPoints();
            }
        }
    }

    /**
     * Makes or updates the component and its child components; the caller holds the tree lock
     * and then works out the derived points once.
     */
    private void save(NiagaraComponentDto niagaraComponentDto) {
        // Every description, child descriptions included, needs a non-blank id, because that id
        // becomes the DeviceData uuid the component is found by.
        if (niagaraComponentDto == null || StringUtils.isNullOrBlank(niagaraComponentDto.getId())) {
            throw new InvalidParameterException(MessageKeys.NIAGARA_MISSING_COMPONENT_ID);
        }
        BComponent component = EnvironetUtils.findComponentByUuid(niagaraComponentDto.getId());
        boolean networked = isSnmpDevice(niagaraComponentDto);
        // A kind mismatch is handled like a missing component. A description with SNMP settings
        // over a station folder, or one without them over an SNMP device, makes a new component
        // that takes over from the old one.
        if (component == null || networked != component instanceof BEnvironetSnmpDevice) {
            component = makeComponent(niagaraComponentDto, component);
        }
        // The update always runs, so a newly made component gets its settings the same way an
        // existing one does.
        updateComponent(component, niagaraComponentDto);
    }

    public void deleteComponent(String id) {
        synchronized (TREE_LOCK) {
            BComponent component = EnvironetUtils.findComponentByUuid(id);
            if (component != null) {
                // The SNMP connection is closed before the device leaves the tree.
                if (component instanceof BEnvironetSnmpDevice) {
                    ((BEnvironetSnmpDevice) component).closeSnmpConnection();
                }
                // Removing the component takes its slot children with it, its points and child
                // components included.
                component.getParentComponent().remove(component.getName());
            }
        }
    }

    public void pingComponent(String id) throws Exception {
        // An unknown id gives a not-found error; a component that is not a BDevice gives an
        // invalid-parameter error.
        BComponent component = getComponent(id);
        if (!(component instanceof BDevice)) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_NOT_NETWORKED, id);
        }
        ((BDevice) component).doPing();
    }

    public void forcePollComponent(String id) {
        BComponent component = getComponent(id);
        // Forcing a poll needs the Environet SNMP device type, which is narrower than the BDevice
        // that ping accepts.
        if (!(component instanceof BEnvironetSnmpDevice)) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_NOT_NETWORKED, id);
        }
        ((BEnvironetSnmpDevice) component).pollDevice();
    }

    /**
     * Polling can only be optimized on a Modbus device, which is the work of the station's Modbus
     * driver: it answers for the Modbus devices before the station module does, so every
     * component that reaches this is refused.
     */
    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {
        // The component is looked up first, so an unknown id is reported as not found rather than
        // as a non-Modbus component.
        getComponent(id);
        throw new InvalidParameterException(MessageKeys.COMPONENT_OPTIMIZE_ONLY_ON_MODBUS);
    }

    private BComponent getComponent(String id) {
        BComponent component = EnvironetUtils.findComponentByUuid(id);
        if (component == null) {
            throw new EntityNotFoundException("A component with the id '" + id + "' was not found.");
        }
        return component;
    }

    private static boolean isSnmpDevice(NiagaraComponentDto niagaraComponentDto) {
        NetworkConfigDto networkConfig = niagaraComponentDto.getNetworkConfig();
        // Only a network config whose protocol is SNMP counts; without a network config the
        // component is a folder.
        return networkConfig != null && networkConfig.getNetworkProtocol() == NetworkProtocol.SNMP;
    }

    /**
     * Makes the component in its place. A component of the other kind that the station had under
     * the id hands its DeviceData over and is removed; its points are made again from the
     * description.
     */
    private BComponent makeComponent(NiagaraComponentDto niagaraComponentDto, BComponent previous) {
        BComponent component;
        BComponent parent;
        if (isSnmpDevice(niagaraComponentDto)) {
            component = new BEnvironetSnmpDevice();
            // SNMP devices always sit in the SNMP network, whatever parent id the description
            // gives.
            parent = getSnmpNetwork();
        } else {
            component = new BFolder();
            // A folder gets an empty points folder, because its output points are kept there.
            component.add(Environet.POINTS_LOWER, new BFolder());
            parent = getParent(niagaraComponentDto);
        }

        if (previous != null) {
            // The old DeviceData, and with it the uuid, moves to the new component so that the id
            // still finds it.
            DeviceDataUtils.moveDeviceDataToDifferentFolder(previous, component);
            // child components (a device's circuits) move along with their points
            for (BComponent child : previous.getChildren(BComponent.class)) {
                // Only children with DeviceData, the nested components, move; everything else is
                // removed along with the old component.
                if (DeviceDataUtils.getDeviceData(child) != null) {
                    previous.remove(child.getName());
                    // A moved child may take a numbered name when the new component already has a
                    // slot of that name.
                    component.add(getFreeSlotName(component, child.getName()), child);
                }
            }
            // The old component is removed only after its DeviceData and child components have
            // moved.
            previous.getParentComponent().remove(previous.getName());
        } else {
            BDeviceData deviceData = new BDeviceData();
            deviceData.setUuid(niagaraComponentDto.getId());
            component.add(Environet.DEVICE_DATA_KEY, deviceData);
        }
        // Every SNMP device made here gets an alarm summary, whether it is new or replaces a
        // folder.
        if (component instanceof BEnvironetSnmpDevice) {
            component.add(Environet.ALARMSUM_KEY, new BAlarmSum());
        }
        String name = niagaraComponentDto.getName();
        // The slot name is the escaped, trimmed description name, or "component" when the name is
        // blank, and is numbered when already taken.
        parent.add(getFreeSlotName(parent, SlotPath.escape(StringUtils.isNullOrBlank(name) ? "component" : name.trim())), component);
        return component;
    }

    private static BComponent getSnmpNetwork() {
        BComponent drivers = EnvironetUtils.getDriversFolder();
        // The first Environet SNMP network found under Drivers is used; one is added when none
        // exists, so the first SNMP device also creates its network.
        List<BEnvironetSnmpNetwork> networks = EnvironetUtils.findComponents(drivers, BEnvironetSnmpNetwork.class);
        if (!networks.isEmpty()) {
            return networks.get(0);
        }
        BEnvironetSnmpNetwork network = new BEnvironetSnmpNetwork();
        drivers.add(Environet.ENVIRONET_SNMP_NETWORK, network);
        return network;
    }

    private static BComponent getParent(NiagaraComponentDto niagaraComponentDto) {
        String parentId = niagaraComponentDto.getParentComponentId();
        if (!StringUtils.isNullOrBlank(parentId)) {
            BComponent parent = EnvironetUtils.findComponentByUuid(parentId);
            // A parent id that matches no component is an error rather than a fallback to the
            // Components folder.
            if (parent == null) {
                throw new EntityNotFoundException("A component with the id '" + parentId + "' was not found.");
            }
            return parent;
        }
        BComponent drivers = EnvironetUtils.getDriversFolder();
        // The Components folder is made on first use.
        if (!(drivers.get(COMPONENTS_FOLDER) instanceof BComponent)) {
            drivers.add(COMPONENTS_FOLDER, new BFolder());
        }
        return (BComponent) drivers.get(COMPONENTS_FOLDER);
    }

    /**
     * The slot name, numbered when the parent has a slot of that name already.
     */
    static String getFreeSlotName(BComponent parent, String slotName) {
        String freeName = slotName;
        // Tries the name, then the name with 1, 2 and so on: with "Rack" and "Rack1" taken, "Rack"
        // gives "Rack2".
        for (int i = 1; parent.get(freeName) != null; i++) {
            freeName = slotName + i;
        }
        return freeName;
    }

    /**
     * Writes the description into the component: its DeviceData, its network settings when it is
     * an SNMP device, its output points when the description lists them, and its child
     * components.
     */
    private void updateComponent(BComponent component, NiagaraComponentDto niagaraComponentDto) {
        BDeviceData deviceData = DeviceDataUtils.getDeviceData(component);
        // The uuid is written again from the description, the same id the component was found or
        // made by.
        deviceData.setUuid(niagaraComponentDto.getId());
        // A null enabled flag leaves both the DeviceData's flag and the device's flag as they are.
        if (niagaraComponentDto.getEnabled() != null) {
            deviceData.setEnabled(niagaraComponentDto.getEnabled());
        }
        // The template fields are copied after the uuid and enabled flag are set.
        DeviceDataUtils.UpdateDeviceDataFromTemplate(deviceData, niagaraComponentDto);

        if (component instanceof BEnvironetSnmpDevice) {
            updateSnmpDevice((BEnvironetSnmpDevice) component, niagaraComponentDto);
        }

        // Points are rewritten only when the description lists them, and an empty list still goes
        // to updatePoints. The alarm summary's subscriptions are then refreshed to cover the
        // points as they now are.
        if (niagaraComponentDto.getOutputPoints() != null) {
            pointService.updatePoints(component, niagaraComponentDto.getOutputPoints());
            AlarmUtils.refreshAlarmSumSubscriptions(component);
        }

        if (niagaraComponentDto.getChildComponents() != null) {
            for (NiagaraComponentDto child : niagaraComponentDto.getChildComponents()) {
                // A child without a parent id is placed under this component by the recursive
                // save; a child naming another parent goes under that one.
                if (StringUtils.isNullOrBlank(child.getParentComponentId())) {
                    child.setParentComponentId(niagaraComponentDto.getId());
                }
                save(child);
            }
        }
    }

    private static void updateSnmpDevice(BEnvironetSnmpDevice device, NiagaraComponentDto niagaraComponentDto) {
        if (niagaraComponentDto.getEnabled() != null) {
            device.setEnabled(niagaraComponentDto.getEnabled());
        }

        // Non-null here, because a component reaches this method as an SNMP device only when
        // isSnmpDevice found an SNMP network config.
        NetworkConfigDto networkConfig = niagaraComponentDto.getNetworkConfig();
        BEnvironetSnmpDeviceId deviceId = (BEnvironetSnmpDeviceId) device.getDeviceId();
        // A missing IP address is stored as an empty string.
        deviceId.setIpAddress(networkConfig.getIpAddress() == null ? "" : networkConfig.getIpAddress());
        // A missing, zero or negative port falls back to the SNMP default port.
        deviceId.setPort(networkConfig.getPort() != null && networkConfig.getPort() > 0
                ? networkConfig.getPort() : SnmpConfig.SNMP_DEFAULT_PORT);

        BPollScheduler scheduler = device.getPollScheduler();
        // Polling is switched through the scheduler's enable and disable actions, and only when
        // the requested flag differs from its current state.
        if (scheduler != null && networkConfig.getPollEnabled() != null && networkConfig.getPollEnabled() != scheduler.getPollEnabled()) {
            if (networkConfig.getPollEnabled()) {
                scheduler.doEnable();
            } else {
                scheduler.doDisable();
            }
        }

        // the poll frequency (ms) is the rate of the normal polls, which the device's points poll at
        if (scheduler != null && networkConfig.getPollFrequency() != null && networkConfig.getPollFrequency() > 0) {
            // E.g. a frequency of 60000 becomes a normal rate of one minute.
            scheduler.set(BPollScheduler.normalRate, BRelTime.make(networkConfig.getPollFrequency()), null);
        }
        BEnvironetSnmpCommunicator communicator = (BEnvironetSnmpCommunicator) device.getCommunicator();
        // The retry count and the response timeout (milliseconds, through BRelTime.make) are set
        // on the communicator's transaction manager and receiver only when they are given.
        if (networkConfig.getRetryCount() != null) {
            ((BEnvironetSnmpTransactionMgr) communicator.getTransactionManager()).setRetryCount(networkConfig.getRetryCount());
        }
        if (networkConfig.getResponseTimeout() != null) {
            ((BEnvironetSnmpReceiver) communicator.getReceiver()).setResponseTimeout(BRelTime.make(networkConfig.getResponseTimeout()));
        }

        SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig();
        // Without SNMP settings, the version, transport, community, v3 parameters, ping oids and
        // MIB file all stay as they were.
        if (snmpConfig == null) {
            return;
        }
        if (snmpConfig.getVersion() != null) {
            deviceId.setSnmpVersion(snmpConfig.getVersion().getVersion());
        }
        if (snmpConfig.getTransport() != null) {
            deviceId.setTransport(BSnmpTransport.make(snmpConfig.getTransport()));
        }
        if (snmpConfig.getCommunityString() != null) {
            deviceId.setCommunity(snmpConfig.getCommunityString());
        }
        // A non-blank user name replaces the whole v3 parameter set. A missing protocol keeps the
        // new set's own default, and a missing password becomes empty.
        if (!StringUtils.isNullOrBlank(snmpConfig.getV3UserName())) {
            BSnmpV3Parameters v3Params = new BSnmpV3Parameters();
            v3Params.setUserName(snmpConfig.getV3UserName());
            // The security level is derived from the whole config by SnmpV3SecurityLevel and
            // stored by its enum name.
            v3Params.setSecurityLevel(SnmpV3SecurityLevel.fromSnmpNetworkConfig(snmpConfig).name());
            if (snmpConfig.getV3AuthProtocol() != null) {
                v3Params.setAuthentication(snmpConfig.getV3AuthProtocol().name());
            }
            v3Params.setAuthPassword(snmpConfig.getV3AuthPassword() == null ? "" : snmpConfig.getV3AuthPassword());
            if (snmpConfig.getV3PrivacyProtocol() != null) {
                v3Params.setPrivacy(snmpConfig.getV3PrivacyProtocol().name());
            }
            v3Params.setPrivacyPassword(snmpConfig.getV3PrivacyPassword() == null ? "" : snmpConfig.getV3PrivacyPassword());
            deviceId.setV3Params(v3Params);
        }
        // Ping oids are set only when they are given and the device's ping parameters are of the
        // Environet SNMP type.
        if (!StringUtils.isNullOrBlank(snmpConfig.getPingOids()) && device.getPingParameters() instanceof BEnvironetSnmpPingParams) {
            ((BEnvironetSnmpPingParams) device.getPingParameters()).setPingOids(snmpConfig.getPingOids());
        }
        // A null MIB file keeps the device's current one.
        if (snmpConfig.getMibFile() != null) {
            device.setMibFile(snmpConfig.getMibFile());
        }
    }
}
