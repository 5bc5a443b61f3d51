/*
 * Converts a Hardware entity to a HardwareSnapshotDto and back, walking each nested configuration
 * section (network, HTTP, SNMP, email, system, connection info) with one helper per section. In
 * the DTO direction, each helper receives the DTO section already held by the target and fills it
 * in place, creating it only when absent, so existing ids and list element instances can survive a
 * conversion. The entity direction always builds fresh sub-objects and copies the DTO ids into
 * them. Enum-typed DTO fields are resolved from entity strings through lookup calls and written
 * back with name() or getDisplayName(). Password fields are Base64-encoded on the way to the DTO
 * and decoded on the way back, so a round trip restores the original text.
 */
package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.common.data.dto.BaseSystemConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.ConnectionInfo;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig.DeviceEmailTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig.DeviceHttpUser;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceNetworkConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpTrapTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpV3Config;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSystemConfig;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotConnectionInfoDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotEmailConfigDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotEmailConfigDto.HardwareSnapshotEmailTargetDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotHttpConfigDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotHttpConfigDto.HardwareSnapshotHttpUserDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotNetworkConfigDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotSnmpConfigDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotSnmpConfigDto.HardwareSnapshotSnmpTrapTargetDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotSnmpConfigDto.HardwareSnapshotSnmpV3ConfigDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto.HardwareSnapshotSystemConfigDto;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds no fields, so every conversion depends only on its arguments and on the current user read
 * from a new EvoContext.
 */
public class HardwareSnapshotService {

    /**
     * Returns null for null input; otherwise builds a brand new snapshot whose id is 0 and whose
     * audit fields name the current principal, then delegates each nested section to a helper that
     * may keep or replace the DTO's existing section.
     */
    public HardwareSnapshotDto convertToDto(Hardware hardware) {
        HardwareSnapshotDto result = null;
        // A fresh EvoContext is created on every call, and its user principal name fills both
        // createdBy and lastUpdatedBy, so a snapshot is always attributed to whoever triggers the
        // conversion.
        EvoContext context = new EvoContext();

        if (hardware != null) {
            result = new HardwareSnapshotDto();

            // Id 0 marks the snapshot as new, even when the source entity already has its own id.
            result.setId(0L);
            result.setLastUpdatedBy(context.getUserPrincipal().getName());
            // Both timestamps come from separate Date instances, so updated and created can differ
            // by a millisecond or so.
            result.setUpdatedDateTime(new Date().getTime());
            result.setCreatedBy(context.getUserPrincipal().getName());
            result.setCreatedDateTime(new Date().getTime());
            result.setName(hardware.getName());
            // Status, type, manufacturer and model are stored as strings on the entity and
            // resolved to their enum forms here; convertToEntity writes them back as name() or
            // display name.
            result.setHardwareStatus(HardwareStatus.lookup(hardware.getHardwareStatus()));
            result.setDeviceType(DeviceType.lookup(hardware.getDeviceType()));
            result.setManufacturer(DeviceManufacturer.lookup(hardware.getManufacturer()));
            result.setModel(DeviceModel.lookup(hardware.getModel()));
            result.setLocationDetail(hardware.getLocationDetail());
            result.setModelNumber(hardware.getModelNumber());
            result.setChain(hardware.getChain());
            result.setFirmwareVersion(hardware.getFirmwareVersion());
            result.setSerialNumber(hardware.getSerialNumber());
            result.setConfigurable(hardware.getConfigurable());
            result.setAdminExists(hardware.getAdminExists());
            result.setHardwareFound(hardware.getHardwareFound());

            // Each helper gets the section the new DTO currently holds; when that is null, the
            // helper creates one with id 0, and when the entity section is null, the helper
            // returns the DTO's section unchanged.
            result.setNetworkConfig(convertNetworkConfigToDto(hardware.getNetworkConfig(), result.getNetworkConfig()));
            result.setHttpConfig(convertHttpConfigToDto(hardware.getHttpConfig(), result.getHttpConfig()));
            result.setSnmpConfig(convertSnmpConfigToDto(hardware.getSnmpConfig(), result.getSnmpConfig()));
            result.setEmailConfig(convertEmailConfigToDto(hardware.getEmailConfig(), result.getEmailConfig()));
            result.setSystemConfig(convertSystemConfigToDto(hardware.getSystemConfig(), result.getSystemConfig()));
            result.setConnectionInfo(convertConnectionInfoToDto(hardware.getConnectionInfo(), result.getConnectionInfo()));
        }
        return result;
    }

    /**
     * Copies the network fields onto the given DTO, creating it with id 0 only when it is null; a
     * null source leaves the argument untouched and returns it as is.
     */
    private HardwareSnapshotNetworkConfigDto convertNetworkConfigToDto(Device.DeviceNetworkConfig networkConfig, HardwareSnapshotNetworkConfigDto result) {
        if (networkConfig != null) {
            // The empty branch is deliberate: an existing DTO keeps its id and any fields not
            // overwritten below.
            if (result != null) {
            } else {
                result = new HardwareSnapshotNetworkConfigDto();
                result.setId(0L);
            }
            result.setIpAddress(networkConfig.getIpAddress());
            result.setHostName(networkConfig.getHostName());
            result.setMacAddress(networkConfig.getMacAddress());
            result.setDhcpOn(networkConfig.getDhcpOn());
            result.setIpGateway(networkConfig.getIpGateway());
            result.setNetworkPrefix(networkConfig.getNetworkPrefix());
            result.setDnsAddress1(networkConfig.getDnsAddress1());
            result.setDnsAddress2(networkConfig.getDnsAddress2());
            result.setIp6Address(networkConfig.getIp6Address());
        }
        return result;
    }

    /**
     * Copies the HTTP settings and merges the user list by user name, so a DTO user whose name
     * still appears keeps its instance and id while the list order follows the entity.
     */
    private HardwareSnapshotHttpConfigDto convertHttpConfigToDto(Device.DeviceHttpConfig httpConfig, HardwareSnapshotHttpConfigDto result) {
        HardwareSnapshotHttpUserDto hardwareSnapshotHttpUserDto = null;
        if (httpConfig != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotHttpConfigDto();
                result.setId(0L);
            }
            result.setUrl(httpConfig.getUrl());
            result.setProtocolToUse(HttpProtocolToUse.lookup(httpConfig.getProtocolToUse()));
            result.setHttpPort(httpConfig.getHttpPort());
            result.setHttpsPort(httpConfig.getHttpsPort());
            result.setHttpEnabled(httpConfig.getHttpEnabled());

            // A null user list on the entity skips the merge entirely, leaving any DTO users as
            // they were; an empty list instead clears them.
            List<DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();
            if (httpUsers != null) {
                // The lookup map must be filled before the list is cleared below, otherwise no
                // existing user could be matched and every user would get a new id 0. Duplicate
                // names keep only the last DTO entry in the map.
                Map<String, HardwareSnapshotHttpUserDto> hardwareSnapshotHttpUserDtoMap = new HashMap<>();
                if (result.getHttpUsers() != null) {
                    for (HardwareSnapshotHttpUserDto hardwareSnapshotHttpUserDto1 : result.getHttpUsers()) {
                        hardwareSnapshotHttpUserDtoMap.put(hardwareSnapshotHttpUserDto1.getUserName(), hardwareSnapshotHttpUserDto1);
                    }
                }

                // The existing list object is cleared and refilled rather than replaced, so
                // anything holding a reference to it sees the new contents.
                List<HardwareSnapshotHttpUserDto> listHardwareSnapshotHttpUserDto = null;
                if (result.getHttpUsers() != null) {
                    listHardwareSnapshotHttpUserDto = result.getHttpUsers();
                    listHardwareSnapshotHttpUserDto.clear();
                } else {
                    listHardwareSnapshotHttpUserDto = new ArrayList<>();
                    result.setHttpUsers(listHardwareSnapshotHttpUserDto);
                }


                // Example: existing DTO users [alice id 7, bob id 9] and entity users [bob, carol]
                // give [bob id 9, carol id 0]; alice is dropped because she is not re-added.
                for (DeviceHttpUser httpUser : httpUsers) {
                    if (hardwareSnapshotHttpUserDtoMap.containsKey(httpUser.getUserName())) {
                        hardwareSnapshotHttpUserDto = hardwareSnapshotHttpUserDtoMap.get(httpUser.getUserName());
                    } else {
                        hardwareSnapshotHttpUserDto = new HardwareSnapshotHttpUserDto();
                        hardwareSnapshotHttpUserDto.setId(0L);
                    }
                    // The DTO is added before its fields are set; this works because the list
                    // holds the same object that the following setters modify.
                    listHardwareSnapshotHttpUserDto.add(hardwareSnapshotHttpUserDto);

                    hardwareSnapshotHttpUserDto.setUserName(httpUser.getUserName());
                    // Passwords are Base64-encoded from the platform-default bytes of the string,
                    // for example "abc" becomes "YWJj"; a null password stays null and overwrites
                    // any previous value.
                    String password = null;
                    if (httpUser.getPassword() != null) {
                        password = Base64.encodeBase64String(httpUser.getPassword().getBytes());
                    }
                    hardwareSnapshotHttpUserDto.setPassword(password);
                    hardwareSnapshotHttpUserDto.setIsPrimaryAdmin(httpUser.getIsPrimaryAdmin());
                    hardwareSnapshotHttpUserDto.setIsPasswordSet(httpUser.getIsPasswordSet());
                    hardwareSnapshotHttpUserDto.setIsAdmin(httpUser.getIsAdmin());
                    hardwareSnapshotHttpUserDto.setIsControl(httpUser.getIsControl());
                    hardwareSnapshotHttpUserDto.setIsDeletable(httpUser.getIsDeletable());
                    hardwareSnapshotHttpUserDto.setIsEnabled(httpUser.getIsEnabled());
                }
            }
        }
        return result;
    }

    /**
     * Copies the flat SNMP fields and then the three v3 user sections and two trap targets, each
     * through a helper that reuses the matching DTO sub-object when present.
     */
    private HardwareSnapshotSnmpConfigDto convertSnmpConfigToDto(Device.DeviceSnmpConfig snmpConfig, HardwareSnapshotSnmpConfigDto result) {
        if (snmpConfig != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotSnmpConfigDto();
                result.setId(0L);
            }
            result.setPort(snmpConfig.getPort());
            result.setTransport(SnmpTransport.lookup(snmpConfig.getTransport()));
            result.setReadCommunity(snmpConfig.getReadCommunity());
            result.setWriteCommunity(snmpConfig.getWriteCommunity());
            result.setTrapCommunity(snmpConfig.getTrapCommunity());
            // Transport and version strings are resolved to enums here; the reverse path writes
            // them back with name().
            result.setSnmpVersion(SnmpVersion.lookup(snmpConfig.getSnmpVersion()));
            result.setV1v2cEnabled(snmpConfig.getV1v2cEnabled());
            result.setV3Enabled(snmpConfig.getV3Enabled());
            result.setTimeout(snmpConfig.getTimeout());

            // Read, write and trap users are converted independently, so a null entity user leaves
            // the corresponding DTO user as it was.
            result.setSnmpV3ReadUser(convertSnmpV3ConfigToDto(snmpConfig.getSnmpV3ReadUser(), result.getSnmpV3ReadUser()));
            result.setSnmpV3WriteUser(convertSnmpV3ConfigToDto(snmpConfig.getSnmpV3WriteUser(), result.getSnmpV3WriteUser()));
            result.setSnmpV3TrapUser(convertSnmpV3ConfigToDto(snmpConfig.getSnmpV3TrapUser(), result.getSnmpV3TrapUser()));

            // Trap targets are fixed slots rather than a list, so no key-based matching is needed
            // here.
            result.setTrapTarget1(convertSnmpTrapTargetToDto(snmpConfig.getTrapTarget1(), result.getTrapTarget1()));
            result.setTrapTarget2(convertSnmpTrapTargetToDto(snmpConfig.getTrapTarget2(), result.getTrapTarget2()));
        }
        return result;
    }

    /**
     * Copies one SNMP v3 user, Base64-encoding both the authentication and privacy passwords, and
     * returns the given DTO unchanged when the source is null.
     */
    private HardwareSnapshotSnmpV3ConfigDto convertSnmpV3ConfigToDto(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config, HardwareSnapshotSnmpV3ConfigDto result) {
        if (snmpV3Config != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotSnmpV3ConfigDto();
                result.setId(0L);
            }
            result.setUserName(snmpV3Config.getUserName());
            result.setAuthProtocol(SnmpV3Authentication.lookup(snmpV3Config.getAuthProtocol()));
            // Null passwords are written as null, clearing any previous encoded value on a reused
            // DTO.
            String authPassword = null;
            if (snmpV3Config.getAuthPassword() != null) {
                authPassword = Base64.encodeBase64String(snmpV3Config.getAuthPassword().getBytes());
            }
            result.setAuthPassword(authPassword);

            result.setPrivacyProtocol(SnmpV3Privacy.lookup(snmpV3Config.getPrivacyProtocol()));
            String privacyPassword = null;
            if (snmpV3Config.getPrivacyPassword() != null) {
                privacyPassword = Base64.encodeBase64String(snmpV3Config.getPrivacyPassword().getBytes());
            }
            result.setPrivacyPassword(privacyPassword);
        }
        return result;
    }

    /**
     * Copies a trap target's address and resolves its version string to SnmpVersion, reusing the
     * given DTO or creating one with id 0.
     */
    private HardwareSnapshotSnmpTrapTargetDto convertSnmpTrapTargetToDto(Device.DeviceSnmpConfig.DeviceSnmpTrapTarget snmpTrapTarget, HardwareSnapshotSnmpTrapTargetDto result) {
        if (snmpTrapTarget != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotSnmpTrapTargetDto();
                result.setId(0L);
            }
            result.setIpAddress(snmpTrapTarget.getIpAddress());
            result.setVersion(SnmpVersion.lookup(snmpTrapTarget.getVersion()));
        }
        return result;
    }


    /**
     * Copies the SMTP settings, Base64-encodes the password and merges the target list by email
     * address, following the same clear-and-refill pattern as the HTTP users.
     */
    private HardwareSnapshotEmailConfigDto convertEmailConfigToDto(Device.DeviceEmailConfig emailConfig, HardwareSnapshotEmailConfigDto result) {
        if (emailConfig != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotEmailConfigDto();
                result.setId(0L);
            }
            result.setSmtpServer(emailConfig.getSmtpServer());
            result.setFromEmailAddress(emailConfig.getFromEmailAddress());
            result.setUserName(emailConfig.getUserName());
            // Same encoding as the HTTP user passwords; convertToEntity reverses it with
            // decodeBase64.
            String password = null;
            if (emailConfig.getPassword() != null) {
                password = Base64.encodeBase64String(emailConfig.getPassword().getBytes());
            }
            result.setPassword(password);
            result.setIsPasswordSet(emailConfig.getIsPasswordSet());
            result.setSmtpPort(emailConfig.getSmtpPort());

            // A null target list leaves the DTO's targets untouched; an empty one empties them.
            List<DeviceEmailTarget> emailTargets = emailConfig.getEmailTargets();
            if (emailTargets != null) {
                // Keyed by email address so that a target whose address is still present keeps its
                // DTO instance and id; this map must be built before the clear below.
                Map<String, HardwareSnapshotEmailTargetDto> hardwareSnapshotEmailTargetDtoMap = new HashMap<>();
                if (result.getEmailTargets() != null) {
                    for (HardwareSnapshotEmailTargetDto hardwareSnapshotEmailTargetDto1 : result.getEmailTargets()) {
                        hardwareSnapshotEmailTargetDtoMap.put(hardwareSnapshotEmailTargetDto1.getEmailAddress(), hardwareSnapshotEmailTargetDto1);
                    }
                }


                HardwareSnapshotEmailTargetDto hardwareSnapshotEmailTargetDto = null;
                List<HardwareSnapshotEmailTargetDto> listHardwareSnapshotEmailTargetDto = null;
                // Clearing the existing list, rather than swapping it, keeps the same list object
                // on the DTO.
                if (result.getEmailTargets() != null) {
                    listHardwareSnapshotEmailTargetDto = result.getEmailTargets();
                    listHardwareSnapshotEmailTargetDto.clear();
                } else {
                    listHardwareSnapshotEmailTargetDto = new ArrayList<>();
                    result.setEmailTargets(listHardwareSnapshotEmailTargetDto);
                }

                // Example: existing [a@x id 3] and entity targets [a@x, b@x] give [a@x id 3, b@x
                // id 0]. Duplicate addresses in the entity list add the same DTO object twice.
                for (DeviceEmailTarget emailTarget : emailTargets) {
                    if (hardwareSnapshotEmailTargetDtoMap.containsKey(emailTarget.getEmailAddress())) {
                        hardwareSnapshotEmailTargetDto = hardwareSnapshotEmailTargetDtoMap.get(emailTarget.getEmailAddress());
                    } else {
                        hardwareSnapshotEmailTargetDto = new HardwareSnapshotEmailTargetDto();
                        hardwareSnapshotEmailTargetDto.setId(0L);
                    }
                    listHardwareSnapshotEmailTargetDto.add(hardwareSnapshotEmailTargetDto);

                    hardwareSnapshotEmailTargetDto.setEmailAddress(emailTarget.getEmailAddress());
                }
            }
        }
        return result;
    }

    /**
     * Copies label, admin contact, locale and syslog fields, resolving language and temperature
     * units through the lookups nested in BaseSystemConfigDto.
     */
    private HardwareSnapshotSystemConfigDto convertSystemConfigToDto(Device.DeviceSystemConfig systemConfig, HardwareSnapshotSystemConfigDto result) {
        if (systemConfig != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotSystemConfigDto();
                result.setId(0L);
            }
            result.setLabel(systemConfig.getLabel());
            result.setDescription(systemConfig.getDescription());
            result.setAdminName(systemConfig.getAdminName());
            result.setAdminEmail(systemConfig.getAdminEmail());
            result.setAdminPhone(systemConfig.getAdminPhone());
            // Language and units go through lookup here and come back through name() in
            // convertToEntity.
            result.setLanguage(BaseSystemConfigDto.Language.lookup(systemConfig.getLanguage()));
            result.setTempUnits(BaseSystemConfigDto.TempUnits.lookup(systemConfig.getTempUnits()));
            result.setRemoteSyslogEnabled(systemConfig.getRemoteSyslogEnabled());
            result.setRemoteSyslogIpAddress(systemConfig.getRemoteSyslogIpAddress());
            result.setRemoteSyslogPort(systemConfig.getRemoteSyslogPort());

        }
        return result;
    }

    /**
     * Copies connection status onto the given DTO or a new one with id 0; unlike its sibling
     * helpers it is public and can be called on its own.
     */
    public HardwareSnapshotConnectionInfoDto convertConnectionInfoToDto(Device.ConnectionInfo connectionInfo, HardwareSnapshotConnectionInfoDto result) {
        if (connectionInfo != null) {
            if (result != null) {
            } else {
                result = new HardwareSnapshotConnectionInfoDto();
                result.setId(0L);
            }
            result.setAccountType(BaseConnectionInfoDto.AccountType.lookup(connectionInfo.getAccountType()));
            // The attempt time is turned into epoch milliseconds, and convertToEntity rebuilds it
            // with new Date(long); this line requires the entity to carry a non-null attempt time.
            result.setConnectionAttemptedDateTime(connectionInfo.getConnectionAttemptedDateTime().getTime());
            result.setConnectionSuccessful(connectionInfo.getConnectionSuccessful());
            result.setConnectionMessage(connectionInfo.getConnectionMessage());
            result.setConnectionType(BaseConnectionInfoDto.ConnectionType.lookup(connectionInfo.getConnectionType()));
        }
        return result;
    }

    /**
     * Returns null for null input; otherwise builds a new Hardware and new sub-objects for every
     * non-null DTO section, carrying each DTO id across. Nothing is merged here, so sections and
     * list elements are always fresh instances.
     */
    public Hardware convertToEntity(HardwareSnapshotDto hardwareSnapshotDto) {
        Hardware result = null;
        if (hardwareSnapshotDto != null) {
            result = new Hardware();
            // Enum fields become their name() strings; a null status stays null.
            result.setHardwareStatus(hardwareSnapshotDto.getHardwareStatus() != null ? hardwareSnapshotDto.getHardwareStatus().name() : null);
            // The numeric DTO id is stored as its decimal string, so a snapshot built by
            // convertToDto becomes the id "0".
            result.setId(String.valueOf(hardwareSnapshotDto.getId()));
            result.setCreatedBy(hardwareSnapshotDto.getCreatedBy());
            // Epoch milliseconds are converted back to Date, mirroring the getTime() calls in
            // convertToDto.
            result.setCreatedDateTime(new Date(hardwareSnapshotDto.getCreatedDateTime()));
            result.setLastUpdatedBy(hardwareSnapshotDto.getLastUpdatedBy());
            result.setUpdatedDateTime(new Date(hardwareSnapshotDto.getUpdatedDateTime()));
            result.setVersion(hardwareSnapshotDto.getVersion());
            result.setName(hardwareSnapshotDto.getName());
            // The null defaults differ by field: a missing device type becomes an empty string,
            // while a missing manufacturer or model falls back to the UNKNOWN display name.
            result.setDeviceType(hardwareSnapshotDto.getDeviceType() != null ? hardwareSnapshotDto.getDeviceType().name() : "");
            // Manufacturer and model are written as display names rather than enum names, unlike
            // the other enum fields in this method.
            result.setManufacturer(hardwareSnapshotDto.getManufacturer() != null ? hardwareSnapshotDto.getManufacturer().getDisplayName() : DeviceManufacturer.UNKNOWN.getDisplayName());
            result.setModel(hardwareSnapshotDto.getModel() != null ? hardwareSnapshotDto.getModel().getDisplayName() : DeviceModel.UNKNOWN.getDisplayName());
            result.setModelNumber(hardwareSnapshotDto.getModelNumber());
            result.setChain(hardwareSnapshotDto.getChain());
            result.setFirmwareVersion(hardwareSnapshotDto.getFirmwareVersion());
            result.setSerialNumber(hardwareSnapshotDto.getSerialNumber());
            result.setConfigurable(hardwareSnapshotDto.getConfigurable());
            result.setAdminExists(hardwareSnapshotDto.getAdminExists());
            result.setHardwareFound(hardwareSnapshotDto.getHardwareFound());
            result.setLocationDetail(hardwareSnapshotDto.getLocationDetail());

            // A null DTO section leaves the entity's section unset, and the same holds for every
            // block below.
            HardwareSnapshotNetworkConfigDto hardwareSnapshotNetworkConfigDto = hardwareSnapshotDto.getNetworkConfig();
            if (hardwareSnapshotNetworkConfigDto != null) {
                DeviceNetworkConfig deviceNetworkConfig = new DeviceNetworkConfig();
                result.setNetworkConfig(deviceNetworkConfig);
                deviceNetworkConfig.setId(hardwareSnapshotNetworkConfigDto.getId());
                deviceNetworkConfig.setHostName(hardwareSnapshotNetworkConfigDto.getHostName());
                deviceNetworkConfig.setMacAddress(hardwareSnapshotNetworkConfigDto.getMacAddress());
                deviceNetworkConfig.setIpAddress(hardwareSnapshotNetworkConfigDto.getIpAddress());
                deviceNetworkConfig.setDhcpOn(hardwareSnapshotNetworkConfigDto.getDhcpOn());
                deviceNetworkConfig.setIpGateway(hardwareSnapshotNetworkConfigDto.getIpGateway());
                deviceNetworkConfig.setNetworkPrefix(hardwareSnapshotNetworkConfigDto.getNetworkPrefix());
                deviceNetworkConfig.setDnsAddress1(hardwareSnapshotNetworkConfigDto.getDnsAddress1());
                deviceNetworkConfig.setDnsAddress2(hardwareSnapshotNetworkConfigDto.getDnsAddress2());
                deviceNetworkConfig.setIp6Address(hardwareSnapshotNetworkConfigDto.getIp6Address());
            }

            // The HTTP user list is rebuilt in DTO order. Each user keeps its DTO id, and its
            // password is decoded back to plain text.
            HardwareSnapshotHttpConfigDto hardwareSnapshotHttpConfigDto = hardwareSnapshotDto.getHttpConfig();
            DeviceHttpUser deviceHttpUser = null;
            if (hardwareSnapshotHttpConfigDto != null) {
                DeviceHttpConfig deviceHttpConfig = new DeviceHttpConfig();
                result.setHttpConfig(deviceHttpConfig);
                deviceHttpConfig.setId(hardwareSnapshotHttpConfigDto.getId());
                deviceHttpConfig.setUrl(hardwareSnapshotHttpConfigDto.getUrl());
                deviceHttpConfig.setProtocolToUse(hardwareSnapshotHttpConfigDto.getProtocolToUse() != null ? hardwareSnapshotHttpConfigDto.getProtocolToUse().name() : null);
                deviceHttpConfig.setHttpEnabled(hardwareSnapshotHttpConfigDto.getHttpEnabled());
                deviceHttpConfig.setHttpPort(hardwareSnapshotHttpConfigDto.getHttpPort());
                deviceHttpConfig.setHttpsPort(hardwareSnapshotHttpConfigDto.getHttpsPort());

                // A null DTO list leaves the entity list unset, while an empty one produces an
                // empty list.
                List<HardwareSnapshotHttpUserDto> httpUserDtoList = hardwareSnapshotHttpConfigDto.getHttpUsers();
                if (httpUserDtoList != null) {
                    // The list is attached to the config before it is filled; it is the same
                    // object, so the elements added below appear on the entity.
                    List<DeviceHttpUser> deviceHttpUserList = new ArrayList<>();
                    deviceHttpConfig.setHttpUsers(deviceHttpUserList);

                    for (HardwareSnapshotHttpUserDto hardwareSnapshotHttpUserDto : httpUserDtoList) {
                        deviceHttpUser = new DeviceHttpUser();
                        deviceHttpUserList.add(deviceHttpUser);

                        deviceHttpUser.setId(hardwareSnapshotHttpUserDto.getId());
                        deviceHttpUser.setUserName(hardwareSnapshotHttpUserDto.getUserName());
                        String password = null;
                        if (hardwareSnapshotHttpUserDto.getPassword() != null) {
                            // Decodes the stored Base64 text with the platform default charset, so
                            // "YWJj" becomes "abc" again; a null value stays null.
                            password = new String(Base64.decodeBase64(hardwareSnapshotHttpUserDto.getPassword()));
                        }
                        deviceHttpUser.setPassword(password);
                        deviceHttpUser.setIsPasswordSet(hardwareSnapshotHttpUserDto.getIsPasswordSet());
                        deviceHttpUser.setIsAdmin(hardwareSnapshotHttpUserDto.getIsAdmin());
                        deviceHttpUser.setIsControl(hardwareSnapshotHttpUserDto.getIsControl());
                        deviceHttpUser.setIsDeletable(hardwareSnapshotHttpUserDto.getIsDeletable());
                        deviceHttpUser.setIsPrimaryAdmin(hardwareSnapshotHttpUserDto.getIsPrimaryAdmin());
                        deviceHttpUser.setIsEnabled(hardwareSnapshotHttpUserDto.getIsEnabled());
                    }
                }
            }

            // Flat SNMP fields are copied here, while the v3 users and trap targets go through
            // their own helpers, which return null for null input.
            HardwareSnapshotSnmpConfigDto hardwareSnapshotSnmpConfigDto = hardwareSnapshotDto.getSnmpConfig();
            if (hardwareSnapshotSnmpConfigDto != null) {
                DeviceSnmpConfig deviceSnmpConfig = new DeviceSnmpConfig();
                result.setSnmpConfig(deviceSnmpConfig);
                deviceSnmpConfig.setId(hardwareSnapshotSnmpConfigDto.getId());
                deviceSnmpConfig.setPort(hardwareSnapshotSnmpConfigDto.getPort());
                deviceSnmpConfig.setTransport(hardwareSnapshotSnmpConfigDto.getTransport() != null ? hardwareSnapshotSnmpConfigDto.getTransport().name() : null);
                deviceSnmpConfig.setReadCommunity(hardwareSnapshotSnmpConfigDto.getReadCommunity());
                deviceSnmpConfig.setWriteCommunity(hardwareSnapshotSnmpConfigDto.getWriteCommunity());
                deviceSnmpConfig.setTrapCommunity(hardwareSnapshotSnmpConfigDto.getTrapCommunity());
                deviceSnmpConfig.setSnmpVersion(hardwareSnapshotSnmpConfigDto.getSnmpVersion() != null ? hardwareSnapshotSnmpConfigDto.getSnmpVersion().name() : null);
                deviceSnmpConfig.setV1v2cEnabled(hardwareSnapshotSnmpConfigDto.getV1v2cEnabled());
                deviceSnmpConfig.setV3Enabled(hardwareSnapshotSnmpConfigDto.getV3Enabled());
                deviceSnmpConfig.setTimeout(hardwareSnapshotSnmpConfigDto.getTimeout());

                // Each v3 user is converted independently, so one missing user does not affect the
                // others.
                deviceSnmpConfig.setSnmpV3ReadUser(convertSnmpV3ConfigToEntity(hardwareSnapshotSnmpConfigDto.getSnmpV3ReadUser()));
                deviceSnmpConfig.setSnmpV3WriteUser(convertSnmpV3ConfigToEntity(hardwareSnapshotSnmpConfigDto.getSnmpV3WriteUser()));
                deviceSnmpConfig.setSnmpV3TrapUser(convertSnmpV3ConfigToEntity(hardwareSnapshotSnmpConfigDto.getSnmpV3TrapUser()));

                deviceSnmpConfig.setTrapTarget1(convertSnmpTrapTargetToEntity(hardwareSnapshotSnmpConfigDto.getTrapTarget1()));
                deviceSnmpConfig.setTrapTarget2(convertSnmpTrapTargetToEntity(hardwareSnapshotSnmpConfigDto.getTrapTarget2()));
            }

            // The email password is decoded the same way as the HTTP passwords, and the targets
            // are rebuilt in DTO order carrying only their address.
            HardwareSnapshotEmailConfigDto hardwareSnapshotEmailConfigDto = hardwareSnapshotDto.getEmailConfig();
            DeviceEmailTarget deviceEmailTarget = null;
            if (hardwareSnapshotEmailConfigDto != null) {
                DeviceEmailConfig deviceEmailConfig = new DeviceEmailConfig();
                result.setEmailConfig(deviceEmailConfig);
                deviceEmailConfig.setId(hardwareSnapshotEmailConfigDto.getId());
                deviceEmailConfig.setSmtpServer(hardwareSnapshotEmailConfigDto.getSmtpServer());
                deviceEmailConfig.setFromEmailAddress(hardwareSnapshotEmailConfigDto.getFromEmailAddress());
                deviceEmailConfig.setUserName(hardwareSnapshotEmailConfigDto.getUserName());
                String password = null;
                if (hardwareSnapshotEmailConfigDto.getPassword() != null) {
                    password = new String(Base64.decodeBase64(hardwareSnapshotEmailConfigDto.getPassword()));
                }
                deviceEmailConfig.setPassword(password);
                deviceEmailConfig.setIsPasswordSet(hardwareSnapshotEmailConfigDto.getIsPasswordSet());

                deviceEmailConfig.setSmtpPort(hardwareSnapshotEmailConfigDto.getSmtpPort());

                // A null target list leaves the entity list unset; duplicate addresses produce
                // duplicate entity targets.
                List<HardwareSnapshotEmailTargetDto> hardwareSnapshotEmailTargetDtoList = hardwareSnapshotEmailConfigDto.getEmailTargets();
                if (hardwareSnapshotEmailTargetDtoList != null) {
                    List<DeviceEmailTarget> deviceEmailTargetList = new ArrayList<>();
                    deviceEmailConfig.setEmailTargets(deviceEmailTargetList);
                    for (HardwareSnapshotEmailTargetDto hardwareSnapshotEmailTargetDto : hardwareSnapshotEmailTargetDtoList) {
                        // Target DTO ids are not copied onto the new entity targets; only the
                        // address is set.
                        deviceEmailTarget = new DeviceEmailTarget();
                        deviceEmailTargetList.add(deviceEmailTarget);
                        deviceEmailTarget.setEmailAddress(hardwareSnapshotEmailTargetDto.getEmailAddress());
                    }
                }
            }
            // Language and temperature units are stored as enum names, or null when absent.
            HardwareSnapshotSystemConfigDto hardwareSnapshotSystemConfigDto = hardwareSnapshotDto.getSystemConfig();
            if (hardwareSnapshotSystemConfigDto != null) {
                DeviceSystemConfig deviceSystemConfig = new DeviceSystemConfig();
                result.setSystemConfig(deviceSystemConfig);
                deviceSystemConfig.setId(hardwareSnapshotSystemConfigDto.getId());
                deviceSystemConfig.setLabel(hardwareSnapshotSystemConfigDto.getLabel());
                deviceSystemConfig.setDescription(hardwareSnapshotSystemConfigDto.getDescription());
                deviceSystemConfig.setAdminEmail(hardwareSnapshotSystemConfigDto.getAdminEmail());
                deviceSystemConfig.setAdminName(hardwareSnapshotSystemConfigDto.getAdminName());
                deviceSystemConfig.setAdminPhone(hardwareSnapshotSystemConfigDto.getAdminPhone());
                deviceSystemConfig.setLanguage(hardwareSnapshotSystemConfigDto.getLanguage() != null ? hardwareSnapshotSystemConfigDto.getLanguage().name() : null);
                deviceSystemConfig.setTempUnits(hardwareSnapshotSystemConfigDto.getTempUnits() != null ? hardwareSnapshotSystemConfigDto.getTempUnits().name() : null);
                deviceSystemConfig.setRemoteSyslogEnabled(hardwareSnapshotSystemConfigDto.getRemoteSyslogEnabled());
                deviceSystemConfig.setRemoteSyslogIpAddress(hardwareSnapshotSystemConfigDto.getRemoteSyslogIpAddress());
                deviceSystemConfig.setRemoteSyslogPort(hardwareSnapshotSystemConfigDto.getRemoteSyslogPort());
            }

            // The attempt time is rebuilt with new Date(long) from the DTO's milliseconds, and the
            // account and connection types become enum names or null.
            HardwareSnapshotConnectionInfoDto hardwareSnapshotConnectionInfoDto = hardwareSnapshotDto.getConnectionInfo();
            if (hardwareSnapshotConnectionInfoDto != null) {
                ConnectionInfo connectionInfo = new ConnectionInfo();
                result.setConnectionInfo(connectionInfo);
                connectionInfo.setId(hardwareSnapshotConnectionInfoDto.getId());
                connectionInfo.setAccountType(hardwareSnapshotConnectionInfoDto.getAccountType() != null ? hardwareSnapshotConnectionInfoDto.getAccountType().name() : null);
                connectionInfo.setConnectionAttemptedDateTime(new Date(hardwareSnapshotConnectionInfoDto.getConnectionAttemptedDateTime()));
                connectionInfo.setConnectionSuccessful(hardwareSnapshotConnectionInfoDto.getConnectionSuccessful());
                connectionInfo.setConnectionMessage(hardwareSnapshotConnectionInfoDto.getConnectionMessage());
                connectionInfo.setConnectionType(hardwareSnapshotConnectionInfoDto.getConnectionType() != null ? hardwareSnapshotConnectionInfoDto.getConnectionType().name() : null);
            }

        }
        return result;
    }

    /**
     * Builds a new SNMP v3 entity user from the DTO, decoding both passwords, or returns null when
     * the DTO user is null.
     */
    private DeviceSnmpV3Config convertSnmpV3ConfigToEntity(HardwareSnapshotSnmpV3ConfigDto hardwareSnapshotSnmpV3ConfigDto) {
        DeviceSnmpV3Config deviceSnmpV3Config = null;
        if (hardwareSnapshotSnmpV3ConfigDto != null) {
            deviceSnmpV3Config = new DeviceSnmpV3Config();
            deviceSnmpV3Config.setId(hardwareSnapshotSnmpV3ConfigDto.getId());
            deviceSnmpV3Config.setUserName(hardwareSnapshotSnmpV3ConfigDto.getUserName());
            // Authentication and privacy protocols become their enum names, or null when not set.
            deviceSnmpV3Config.setAuthProtocol(hardwareSnapshotSnmpV3ConfigDto.getAuthProtocol() != null ? hardwareSnapshotSnmpV3ConfigDto.getAuthProtocol().name() : null);
            String authPassword = null;
            if (hardwareSnapshotSnmpV3ConfigDto.getAuthPassword() != null) {
                // This reverses the encoding done in convertSnmpV3ConfigToDto, so a round trip
                // restores the original password text.
                authPassword = new String(Base64.decodeBase64(hardwareSnapshotSnmpV3ConfigDto.getAuthPassword()));
            }
            deviceSnmpV3Config.setAuthPassword(authPassword);
            // The password-set flags are copied from the DTO here, but convertSnmpV3ConfigToDto
            // does not set them, so a DTO produced by that method carries whatever those flags
            // already held.
            deviceSnmpV3Config.setIsAuthPasswordSet(hardwareSnapshotSnmpV3ConfigDto.getIsAuthPasswordSet());

            deviceSnmpV3Config.setPrivacyProtocol(hardwareSnapshotSnmpV3ConfigDto.getPrivacyProtocol() != null ? hardwareSnapshotSnmpV3ConfigDto.getPrivacyProtocol().name() : null);
            String privacyPassword = null;
            if (hardwareSnapshotSnmpV3ConfigDto.getPrivacyPassword() != null) {
                privacyPassword = new String(Base64.decodeBase64(hardwareSnapshotSnmpV3ConfigDto.getPrivacyPassword()));
            }
            deviceSnmpV3Config.setPrivacyPassword(privacyPassword);
            deviceSnmpV3Config.setIsPrivacyPasswordSet(hardwareSnapshotSnmpV3ConfigDto.getIsPrivacyPasswordSet());
        }
        return deviceSnmpV3Config;
    }

    /**
     * Builds a new trap target entity with the DTO's id and address, or returns null when the DTO
     * target is null.
     */
    private DeviceSnmpTrapTarget convertSnmpTrapTargetToEntity(HardwareSnapshotSnmpTrapTargetDto hardwareSnapshotSnmpTrapTargetDto) {
        DeviceSnmpTrapTarget deviceSnmpTrapTarget = null;
        if (hardwareSnapshotSnmpTrapTargetDto != null) {
            deviceSnmpTrapTarget = new DeviceSnmpTrapTarget();
            deviceSnmpTrapTarget.setId(hardwareSnapshotSnmpTrapTargetDto.getId());
            deviceSnmpTrapTarget.setIpAddress(hardwareSnapshotSnmpTrapTargetDto.getIpAddress());
            // The version is stored as its enum name, which convertSnmpTrapTargetToDto resolves
            // again with SnmpVersion.lookup.
            deviceSnmpTrapTarget.setVersion(hardwareSnapshotSnmpTrapTargetDto.getVersion() != null ? hardwareSnapshotSnmpTrapTargetDto.getVersion().name() : null);
        }
        return deviceSnmpTrapTarget;
    }

}
