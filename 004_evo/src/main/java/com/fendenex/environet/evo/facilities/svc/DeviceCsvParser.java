/*
 * Converts device DTOs into CSV text for export and parses uploaded CSV back into device DTOs. On
 * export, convertToCsv writes the HEADERS row and then one row per device. Each section (general
 * network settings, SNMP, Modbus, BACnet) always adds the same number of cells, padding with empty
 * strings, so the cells stay aligned with the header row. On import, parseCsv passes the
 * column-matching work to the inherited parseCsv, which calls setDtoField for each cell.
 * setDtoField builds the nested location and network config objects on demand. The SNMP v3
 * credentials share one semicolon-separated cell: export masks the passwords, and setSnmpV3Config
 * splits the cell back into its parts on import.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.DeviceType;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring service built by constructor injection. It extends the generic CSV base class, which
 * supplies toCsv, getCsvValue, parseGroups, isIgnoredPassword and the reflective parseCsv used
 * here.
 */
@Service
public class DeviceCsvParser extends CommonCsvParser<DeviceDto> {
	
	@Lazy
	private final DeviceService deviceService;

	// String Constants for Column Headers
	private static final String SITE = "Site";
	/**
	 * Header names are matched case-insensitively in setDtoField. Most use equalsIgnoreCase; SNMP
	 * Version and SNMP v3 User are matched by prefix instead.
	 */
	private static final String DEVICE_NAME = "Device Name";
	/**
	 * Accepted on import but not listed in HEADERS, so exported files never contain this column
	 * while uploaded files may.
	 */
	private static final String DEVICE_TEMPLATE = "Device Template";
	private static final String IP_ADDRESS = "IPv4 Address";
	private static final String ENABLED = "Enabled";
	private static final String DEVICE_TYPE = "Device Type";
	private static final String DESCRIPTION = "Description";
	private static final String LOCATION_DETAIL = "Location Detail";
	private static final String MODEL_NUMBER = "Model Number";
	private static final String SERIAL_NUMBER = "Serial Number";
	private static final String DATE_OF_INSTALLATION = "Date of Installation";
	private static final String DATE_OF_MANUFACTURE = "Date of Manufacture";
	private static final String CONTACT_NAME = "Contact Name";
	private static final String POLL_ENABLED = "Poll Enabled";
	private static final String POLL_FREQUENCY = "Poll Frequency";
	private static final String RETRY_COUNT = "Retry Count";
	private static final String RESPONSE_TIMEOUT = "Response Timeout";
	private static final String PORT = "Port";
	/**
	 * Matched by prefix on import, so any header that begins with this text selects the SNMP
	 * version branch.
	 */
	private static final String SNMP_VERSION = "SNMP Version";
	private static final String SNMP_COMMUNITY = "SNMP v1v2c Community";
	/**
	 * The exported header adds SNMP_V3_USER_FIELD_DESC to this name, which is why import matches
	 * it by prefix rather than by equality.
	 */
	private static final String SNMP_V3_USER = "SNMP v3 User";
	private static final String SNMP_TRAP_ENABLED = "SNMP Traps Enabled";
	private static final String FORCE_SNMP_POLL = "Force SNMP Poll";
	private static final String TRAP_ALARM_CLASS = "Trap Alarm Class";
	private static final String KPI1 = "KPI 1";
	private static final String KPI2 = "KPI 2";
	private static final String KPI3 = "KPI 3";
	private static final String GROUPS = "Groups";
	private static final String NETWORK_PROTOCOL = "Network Protocol";
	private static final String MODBUS_DEVICE_ADDRESS = "Modbus Device Address";
	private static final String MODBUS_PING_ADDRESS = "Modbus Ping Address";
	private static final String MODBUS_PING_DATA_TYPE = "Modbus Ping Address Data Type";
	private static final String MODBUS_PING_REG_TYPE = "Modbus Ping Address Register Type";
	private static final String MODBUS_FLOAT_BYTE_ORDER = "Modbus Float Byte Order";
	private static final String MODBUS_LONG_BYTE_ORDER = "Modbus Long Byte Order";
	private static final String MODBUS_RX_PROCESS_MODE = "Modbus Process Mode";
	private static final String BACNET_NETWORK_NUMBER = "BACnet Network Number";
	private static final String BACNET_OBJECT_ID = "BACnet Object Id";
	
	// Descriptions to provide for more complex fields
	private static final String AUTH_PROTOCOLS = StringUtils.quotedChoices(SnmpV3Authentication.class, "'");
	private static final String PRIV_PROTOCOLS = StringUtils.quotedChoices(SnmpV3Privacy.class, "'");
	/**
	 * Written into the exported SNMP v3 User header so users can see the five semicolon-separated
	 * parts and the protocol names that are allowed for each part.
	 */
	private static final String SNMP_V3_USER_FIELD_DESC = String.format("(Username;AuthProtocol (%s);AuthPassword;PrivacyProtocol (%s);PrivacyPassword)",
			AUTH_PROTOCOLS, PRIV_PROTOCOLS);

	/**
	 * Column order for export. The row.add calls in convertToCsv must follow this exact order: 18
	 * general columns, then 6 SNMP, 7 Modbus, 2 BACnet, 3 KPI and 1 Groups, 37 in all. Adding or
	 * moving a header means changing the row-building code to match.
	 */
	private static final List<String> HEADERS = new ArrayList<>();

	static {
		HEADERS.add(SITE);
		HEADERS.add(DEVICE_NAME);
		HEADERS.add(IP_ADDRESS);
		HEADERS.add(ENABLED);
		HEADERS.add(DEVICE_TYPE);
		HEADERS.add(DESCRIPTION);
		HEADERS.add(LOCATION_DETAIL);
		HEADERS.add(MODEL_NUMBER);
		HEADERS.add(SERIAL_NUMBER);
		HEADERS.add(DATE_OF_INSTALLATION);
		HEADERS.add(DATE_OF_MANUFACTURE);
		HEADERS.add(CONTACT_NAME);
		HEADERS.add(POLL_ENABLED);
		HEADERS.add(POLL_FREQUENCY);
		HEADERS.add(RETRY_COUNT);
		HEADERS.add(RESPONSE_TIMEOUT);
		HEADERS.add(NETWORK_PROTOCOL);
		HEADERS.add(PORT);

		// The SNMP block's order here (traps enabled, trap alarm class, force poll) matches the
		// order of the cells written in convertToCsv.
		HEADERS.add(SNMP_VERSION);
		HEADERS.add(SNMP_COMMUNITY);
		HEADERS.add(SNMP_V3_USER + " " + SNMP_V3_USER_FIELD_DESC);
		HEADERS.add(SNMP_TRAP_ENABLED);
		HEADERS.add(TRAP_ALARM_CLASS);
		HEADERS.add(FORCE_SNMP_POLL);

		HEADERS.add(MODBUS_DEVICE_ADDRESS);
		HEADERS.add(MODBUS_PING_ADDRESS);
		HEADERS.add(MODBUS_PING_DATA_TYPE);
		HEADERS.add(MODBUS_PING_REG_TYPE);
		HEADERS.add(MODBUS_FLOAT_BYTE_ORDER);
		HEADERS.add(MODBUS_LONG_BYTE_ORDER);
		HEADERS.add(MODBUS_RX_PROCESS_MODE);

		HEADERS.add(BACNET_NETWORK_NUMBER);
		HEADERS.add(BACNET_OBJECT_ID);

		HEADERS.add(KPI1);
		HEADERS.add(KPI2);
		HEADERS.add(KPI3);

		HEADERS.add(GROUPS);
	}
	

	/**
	 * Returns the header row alone when the list is null or empty. deviceGroupPathMap is keyed by
	 * device id, and its lists are joined with semicolons into the Groups cell. The map is
	 * dereferenced for every device, so it must be non-null whenever there are devices to write.
	 */
	public String convertToCsv(List<DeviceDto> deviceDtoList, Map<String, List<String>> deviceGroupPathMap) throws IOException {
		List<String[]> csvRows = new ArrayList<>();
		csvRows.add(HEADERS.toArray(new String[] {}));

		if (deviceDtoList != null && deviceDtoList.size() > 0) {
			for (DeviceDto deviceDto : deviceDtoList) {
				
				List<String> row = new ArrayList<>();

				LocationDto locationDto = deviceDto.getLocation();
				NetworkConfigDto networkConfig = deviceDto.getNetworkConfig();

				// The Site column carries only the location name, the same key that setDtoField
				// reads back into a new LocationDto.
				row.add(locationDto == null ? "" : locationDto.getName());
				row.add(deviceDto.getName());
				row.add(networkConfig == null ? "" : networkConfig.getIpAddress());
				// A null enabled flag is written as False. Poll Enabled below writes an empty cell
				// for null instead.
				row.add(Boolean.TRUE.equals(deviceDto.getEnabled()) ? "True" : "False");
				row.add(deviceDto.getDeviceType() == null ? "" : deviceDto.getDeviceType().name());
				row.add(deviceDto.getDescription());
				row.add(deviceDto.getLocationDetail());
				row.add(deviceDto.getModelNumber());
				row.add(deviceDto.getSerialNumber());
				row.add(DateTimeUtils.getIso8601TimeStamp(deviceDto.getDateOfInstallation()));
				row.add(DateTimeUtils.getIso8601TimeStamp(deviceDto.getDateOfManufacture()));

				String contactName = "";
				if (deviceDto.getContact() != null) {
					contactName = deviceDto.getContact().getName();
				}

				row.add(contactName);

				if (networkConfig != null) {
					// Three states: null becomes an empty cell, otherwise True or False, matching
					// the literals that import accepts case-insensitively.
					row.add(networkConfig.getPollEnabled() == null ? "" : (networkConfig.getPollEnabled() ? "True" : "False"));
					// BACnet devices get blank poll frequency, retry count and response timeout
					// cells. The three cells are still added so the columns after them keep their
					// positions.
					if (networkConfig.getBacnetConfig() == null) { // add empty fields for Network Config settings that are not applicable for BACnet devices
						row.add(String.valueOf(networkConfig.getPollFrequency()));
						row.add(String.valueOf(networkConfig.getRetryCount()));
						row.add(String.valueOf(networkConfig.getResponseTimeout()));
					}
					else {
						row.addAll(Arrays.asList("", "", ""));
					}

					row.add(networkConfig.getNetworkProtocol() == null ? "" : networkConfig.getNetworkProtocol().name());
					row.add(getCsvValue(networkConfig.getPort()));
				}
				else {
					// Six blanks stand in for Poll Enabled, Poll Frequency, Retry Count, Response
					// Timeout, Network Protocol and Port.
					row.addAll(Arrays.asList("", "", "", "", "", ""));
				}

				if (networkConfig != null && networkConfig.getSnmpConfig() != null) {
					row.add(networkConfig.getSnmpConfig().getVersion() == null ? "" : networkConfig.getSnmpConfig().getVersion().name());
					row.add(networkConfig.getSnmpConfig().getCommunityString());
					// All five credential parts go into one cell, with the passwords masked.
					row.add(getSnmpV3UserCsvValue(networkConfig.getSnmpConfig()));

					row.add(networkConfig.getSnmpConfig().getTrapsEnabled() == null ? "" : (networkConfig.getSnmpConfig().getTrapsEnabled() ? "True" : "False"));
					// Exported as the alarm class id. Import puts the cell back into a new
					// AlarmClassDto's id, so the value round-trips.
					row.add(networkConfig.getSnmpConfig().getTrapAlarmClass() == null ? "" : networkConfig.getSnmpConfig().getTrapAlarmClass().getId());
					row.add(networkConfig.getSnmpConfig().getForcePollOnTrap() == null ? "" : (networkConfig.getSnmpConfig().getForcePollOnTrap() ? "True" : "False"));
				}
				else {
					// Six blanks for the six SNMP columns when the device has no SNMP config.
					row.addAll(Arrays.asList("", "", "", "", "", ""));
				}

				if (networkConfig != null && networkConfig.getModbusConfig() != null) {
					ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
					row.add(getCsvValue(modbusConfig.getDeviceAddress()));
					row.add(modbusConfig.getPingAddress() != null ? modbusConfig.getPingAddress() : "");
					row.add(modbusConfig.getPingAddressDataType() != null ? modbusConfig.getPingAddressDataType().name() : "");
					row.add(modbusConfig.getPingAddressRegType() != null ? modbusConfig.getPingAddressRegType().name() : "");
					row.add(modbusConfig.getFloatByteOrder() != null ? modbusConfig.getFloatByteOrder().name() : "");
					row.add(modbusConfig.getLongByteOrder() != null ? modbusConfig.getLongByteOrder().name() : "");
					row.add(modbusConfig.getRxProcessMode() != null ? modbusConfig.getRxProcessMode().name() : "");
				}
				else {
					// Seven blanks, one for each Modbus column.
					row.addAll(Arrays.asList("", "", "", "", "", "", ""));
				}

				if (networkConfig != null && networkConfig.getBacnetConfig() != null) {
					BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig();
					row.add(String.valueOf(bacnetConfig.getNetworkNumber()));
					row.add(String.valueOf(bacnetConfig.getObjectId()));
				}
				else {
					// Two blanks for BACnet Network Number and BACnet Object Id.
					row.addAll(Arrays.asList("", ""));
				}

				// The KPI text comes from deviceService. On import the same cell text becomes the
				// name of a new PointDto.
				row.add(deviceDto.getKpi1() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi1()) : "");
				row.add(deviceDto.getKpi2() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi2()) : "");
				row.add(deviceDto.getKpi3() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi3()) : "");

				if (deviceGroupPathMap.containsKey(deviceDto.getId())) {
					// For example, the paths "Plant/Floor1" and "Plant/Floor2" become
					// "Plant/Floor1;Plant/Floor2".
					String groups = String.join(";", deviceGroupPathMap.get(deviceDto.getId()));
					row.add(groups);
				}
				else {
					row.add("");
				}

				csvRows.add(row.toArray(new String[] {}));
			}
		}

		// The base class turns the header row and data rows into the final CSV text.
		return toCsv(csvRows);
	}

	/**
	 * Site and Device Name are passed as the required columns. The lambda captures groupPathMap so
	 * that setDtoField can turn Groups cells into group ids.
	 */
	public CsvParseResult<DeviceDto> parseCsv(String csv, Map<String, String> groupPathMap) throws IOException {
		return parseCsv(DeviceDto.class, csv, new String[] { SITE, DEVICE_NAME },
				(dto, fieldName, fieldValue) -> setDtoField(dto, fieldName, fieldValue, groupPathMap));
	}

	/**
	 * Builds the five-part cell user;authProtocol;authPassword;privacyProtocol;privacyPassword. A
	 * password that is set becomes eight asterisks, and a blank one stays empty. For example, a
	 * user "ops" with both passwords set gives "ops;<auth>;********;<priv>;********". The caller
	 * only calls this when an SNMP config exists.
	 */
	private String getSnmpV3UserCsvValue(SnmpNetworkConfigDto snmpNetworkConfigDto) {
		String csvValue = "";
		if (snmpNetworkConfigDto != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getCsvValue(snmpNetworkConfigDto.getV3UserName())).append(";");
			sb.append(getCsvValue(snmpNetworkConfigDto.getV3AuthProtocol())).append(";");
			sb.append(StringUtils.isNullOrBlank(snmpNetworkConfigDto.getV3AuthPassword()) ? "" : "********").append(";");
			sb.append(getCsvValue(snmpNetworkConfigDto.getV3PrivacyProtocol())).append(";");
			sb.append(StringUtils.isNullOrBlank(snmpNetworkConfigDto.getV3PrivacyPassword()) ? "" : "********");
			csvValue = sb.toString();
		}
		
		return csvValue;
	}

	/**
	 * Called once per cell. The first branch whose header matches wins, and headers that match
	 * nothing are ignored. The existing nested objects are reused, so cells of one section build
	 * up on the same objects in any column order. A newly created object is attached to the DTO
	 * only by a branch that sets something on it, so blank network cells leave the network config
	 * null. Site, Device Name, Device Type, Description, Location Detail, the number fields,
	 * Contact Name and the KPIs are set even when the cell is blank. Most other fields skip blank
	 * cells.
	 */
	private void setDtoField(DeviceDto deviceDto, String fieldName, String fieldValue, Map<String, String> groupPathMap) {
		// The LocationDto created here is attached to the device only in the Site branch.
		LocationDto locationDto = deviceDto.getLocation() != null ? deviceDto.getLocation() : new LocationDto();

		NetworkConfigDto networkConfig = deviceDto.getNetworkConfig() != null ? deviceDto.getNetworkConfig()
				: new NetworkConfigDto();
		SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig() != null ? networkConfig.getSnmpConfig()
				: new SnmpNetworkConfigDto();
		
		ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig() != null ? networkConfig.getModbusConfig()
				: new ModbusNetworkConfigDto();

		BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig() != null ? networkConfig.getBacnetConfig()
				: new BacnetNetworkConfigDto();

		if (fieldName.equalsIgnoreCase(SITE)) {
			locationDto.setName(fieldValue);
			deviceDto.setLocation(locationDto);
		}
		else if (fieldName.equalsIgnoreCase(DEVICE_NAME)) {
			deviceDto.setName(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(DEVICE_TEMPLATE) && !fieldValue.trim().isEmpty()) {
			DeviceTemplateDto deviceTemplateDto = new DeviceTemplateDto();
			deviceTemplateDto.setName(fieldValue);
			deviceDto.setDeviceTemplate(deviceTemplateDto);
		}
		else if (fieldName.equalsIgnoreCase(IP_ADDRESS) && !fieldValue.trim().isEmpty()) {
			// TODO: Should validate IP address pattern (or resolvable hostname) here?
			networkConfig.setIpAddress(fieldValue);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(ENABLED) && !fieldValue.trim().isEmpty()) {
			// Only the literals true and false are accepted, in any case. Values such as "yes" or
			// "1" throw, and Boolean.parseBoolean is reached only with one of those two.
			if (fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false")) {
				deviceDto.setEnabled(Boolean.parseBoolean(fieldValue));
			}
			else {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_BOOLEAN, fieldName);
			}
		}
		else if (fieldName.equalsIgnoreCase(DEVICE_TYPE)) {
			// Unlike the Network Protocol branch, the lookup result is stored without a null
			// check, and blank cells also reach the lookup.
			deviceDto.setDeviceType(CommonUtils.enumLookup(fieldValue, DeviceType.class));
		}
		else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
			deviceDto.setDescription(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(LOCATION_DETAIL)) {
			deviceDto.setLocationDetail(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(MODEL_NUMBER)) {
			deviceDto.setModelNumber(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(SERIAL_NUMBER)) {
			deviceDto.setSerialNumber(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(DATE_OF_INSTALLATION) && !fieldValue.trim().isEmpty()) {
			// A date that cannot be parsed comes back as null and is reported with both the bad
			// value and the column name.
			Date dateOfInstallation = DateTimeUtils.getDateFromIso8601String(fieldValue);
			if (dateOfInstallation == null) {
				throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
			}
			deviceDto.setDateOfInstallation(dateOfInstallation);
		}
		else if (fieldName.equalsIgnoreCase(DATE_OF_MANUFACTURE) && !fieldValue.trim().isEmpty()) {
			Date dateOfManufacture = DateTimeUtils.getDateFromIso8601String(fieldValue);
			if (dateOfManufacture == null) {
				throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
			}
			deviceDto.setDateOfManufacture(dateOfManufacture);
		}
		else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
			// Each call replaces the contact with a new ContactDto that holds only a name, even
			// when the cell is blank.
			deviceDto.setContact(new ContactDto());
			deviceDto.getContact().setName(fieldValue);
		}
		else if (fieldName.equalsIgnoreCase(POLL_ENABLED) && !fieldValue.trim().isEmpty()) {
			if (fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false")) {
				networkConfig.setPollEnabled(Boolean.parseBoolean(fieldValue));
				deviceDto.setNetworkConfig(networkConfig);
			}
			else {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_BOOLEAN, fieldName);
			}
		}
		else if (fieldName.equalsIgnoreCase(POLL_FREQUENCY) && !fieldValue.trim().isEmpty()) {
			// The cell is checked for blankness but not trimmed, so " 60" or "60s" makes
			// Long.parseLong throw NumberFormatException. The same applies to the other numeric
			// parses below.
			networkConfig.setPollFrequency(Long.parseLong(fieldValue));
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(RETRY_COUNT) && !fieldValue.trim().isEmpty()) {
			networkConfig.setRetryCount(Integer.parseInt(fieldValue));
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(RESPONSE_TIMEOUT) && !fieldValue.trim().isEmpty()) {
			networkConfig.setResponseTimeout(Long.parseLong(fieldValue));
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(PORT) && !fieldValue.trim().isEmpty()) {
			networkConfig.setPort(Integer.parseInt(fieldValue));
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(NETWORK_PROTOCOL) && !fieldValue.trim().isEmpty()) {
			// An unknown protocol name is rejected with the value quoted in the message.
			NetworkProtocol networkProtocol = CommonUtils.enumLookup(fieldValue, NetworkProtocol.class);
			if (networkProtocol == null) {
				throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_NETWORK_PROTOCOL, fieldValue);
			}

			networkConfig.setNetworkProtocol(networkProtocol);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(KPI1)) {
			PointDto pointDto = new PointDto();
			pointDto.setName(fieldValue);
			deviceDto.setKpi1(pointDto);
		}
		else if (fieldName.equalsIgnoreCase(KPI2)) {
			PointDto pointDto = new PointDto();
			pointDto.setName(fieldValue);
			deviceDto.setKpi2(pointDto);
		}
		else if (fieldName.equalsIgnoreCase(KPI3)) {
			PointDto pointDto = new PointDto();
			pointDto.setName(fieldValue);
			deviceDto.setKpi3(pointDto);
		}
		else if (fieldName.equalsIgnoreCase(GROUPS) && !StringUtils.isNullOrBlank(fieldValue)) {
			// Translates the semicolon-separated group paths through groupPathMap and replaces the
			// device's group id list.
			List<String> groupIdList = parseGroups(fieldValue, groupPathMap);
			deviceDto.setGroupIds(groupIdList);
		}
		else if (fieldName.toLowerCase().startsWith(SNMP_VERSION.toLowerCase()) && !fieldValue.trim().isEmpty()) {
			// The value is trimmed before the lookup. An unrecognised version throws.
			SnmpVersion snmpVersion = CommonUtils.enumLookup(fieldValue.trim(), SnmpVersion.class);
			if (snmpVersion == null) {
				throw new InvalidParameterException(MessageKeys.SNMP_INVALID_VERSION, fieldValue);
			}

			snmpConfig.setVersion(snmpVersion);
			networkConfig.setSnmpConfig(snmpConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(SNMP_COMMUNITY) && !fieldValue.trim().isEmpty()) {
			snmpConfig.setCommunityString(fieldValue);
			networkConfig.setSnmpConfig(snmpConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.toLowerCase().startsWith(SNMP_V3_USER.toLowerCase()) && !fieldValue.trim().isEmpty()) {
			// Assumes the cell is in the five-part layout written by getSnmpV3UserCsvValue.
			setSnmpV3Config(snmpConfig, fieldValue);
			networkConfig.setSnmpConfig(snmpConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(SNMP_TRAP_ENABLED) && !fieldValue.trim().isEmpty()) {
			if (fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false")) {
				snmpConfig.setTrapsEnabled(Boolean.parseBoolean(fieldValue));
				networkConfig.setSnmpConfig(snmpConfig);
				deviceDto.setNetworkConfig(networkConfig);
			}
			else {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_BOOLEAN, fieldName);
			}
		}
		else if (fieldName.equalsIgnoreCase(FORCE_SNMP_POLL) && !fieldValue.trim().isEmpty()) {
			if (fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false")) {
				snmpConfig.setForcePollOnTrap(Boolean.parseBoolean(fieldValue));
				networkConfig.setSnmpConfig(snmpConfig);
				deviceDto.setNetworkConfig(networkConfig);
			}
			else {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_BOOLEAN, fieldName);
			}
		}
		else if (fieldName.equalsIgnoreCase(TRAP_ALARM_CLASS) && !fieldValue.trim().isEmpty()) {
			AlarmClassDto alarmClassDto = new AlarmClassDto();
			// Only the id is set here. Any other alarm class details must come from elsewhere.
			alarmClassDto.setId(fieldValue);
			snmpConfig.setTrapAlarmClass(alarmClassDto);
			networkConfig.setSnmpConfig(snmpConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_DEVICE_ADDRESS) && !fieldValue.trim().isEmpty()) {
			// Integer.parseInt throws on non-numeric or padded text, the same as the other numeric
			// columns.
			modbusConfig.setDeviceAddress(Integer.parseInt(fieldValue));
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_PING_ADDRESS) && !fieldValue.trim().isEmpty()) {
			modbusConfig.setPingAddress(fieldValue);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_PING_DATA_TYPE) && !fieldValue.trim().isEmpty()) {
			// Each Modbus enum column reports an unknown value under its own message key.
			ModbusDataType dataType = CommonUtils.enumLookup(fieldValue, ModbusDataType.class);
			if (dataType == null) {
				throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PING_DATA_TYPE, fieldValue);
			}
			modbusConfig.setPingAddressDataType(dataType);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_PING_REG_TYPE) && !fieldValue.trim().isEmpty()) {
			ModbusRegType regType = CommonUtils.enumLookup(fieldValue, ModbusRegType.class);
			if (regType == null) {
				throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PING_REG_TYPE, fieldValue);
			}
			modbusConfig.setPingAddressRegType(regType);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_FLOAT_BYTE_ORDER) && !fieldValue.trim().isEmpty()) {
			// Float Byte Order and Long Byte Order use the same enum but report failures under
			// different message keys.
			ByteOrder byteOrder = CommonUtils.enumLookup(fieldValue, ByteOrder.class);
			if (byteOrder == null) {
				throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_FLOAT_BYTE_ORDER, fieldValue);
			}
			modbusConfig.setFloatByteOrder(byteOrder);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_LONG_BYTE_ORDER) && !fieldValue.trim().isEmpty()) {
			ByteOrder byteOrder = CommonUtils.enumLookup(fieldValue, ByteOrder.class);
			if (byteOrder == null) {
				throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_LONG_BYTE_ORDER, fieldValue);
			}
			modbusConfig.setLongByteOrder(byteOrder);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(MODBUS_RX_PROCESS_MODE) && !fieldValue.trim().isEmpty()) {
			ProcessMode processMode = CommonUtils.enumLookup(fieldValue, ProcessMode.class);
			if (processMode == null) {
				throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PROCESS_MODE, fieldValue);
			}
			modbusConfig.setRxProcessMode(processMode);
			networkConfig.setModbusConfig(modbusConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(BACNET_NETWORK_NUMBER) && !fieldValue.trim().isEmpty()) {
			// BACnet values are stored only when the cell is non-blank, so an absent BACnet block
			// leaves the config null and export writes blanks for it.
			bacnetConfig.setNetworkNumber(Integer.parseInt(fieldValue));
			networkConfig.setBacnetConfig(bacnetConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
		else if (fieldName.equalsIgnoreCase(BACNET_OBJECT_ID) && !fieldValue.trim().isEmpty()) {
			bacnetConfig.setObjectId(Integer.parseInt(fieldValue));
			networkConfig.setBacnetConfig(bacnetConfig);
			deviceDto.setNetworkConfig(networkConfig);
		}
	}
	
	/**
	 * Splits the cell on semicolons into parts 0 to 4: user name, auth protocol, auth password,
	 * privacy protocol and privacy password. String.split drops trailing empty strings, so "ops;;"
	 * gives one part and sets only the user name. The protocol and password parts are trimmed, but
	 * the user name is stored as it is.
	 */
	private void setSnmpV3Config(SnmpNetworkConfigDto snmpNetworkConfigDto, String fieldValue) {
		if (fieldValue == null) {
			return;
		}
		
		String[] userParts = fieldValue.split(";");
		if (userParts.length > 0) {
			// Even an empty first part, as in ";X", is stored as the user name.
			snmpNetworkConfigDto.setV3UserName(userParts[0]);
		}
		
		if (userParts.length > 1) {
			// A protocol name that is not recognised stops the whole import with an
			// invalid-authentication error.
			SnmpV3Authentication protocol = CommonUtils.enumLookup(userParts[1].trim(), SnmpV3Authentication.class);
			if (protocol == null) {
				throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTHENTICATION, userParts[1]);
			}
			snmpNetworkConfigDto.setV3AuthProtocol(protocol);
			
			// A password is stored only when the protocol is not NONE, a third part exists, and
			// isIgnoredPassword does not reject it. Otherwise any stored password stays as it was.
			// For example, "ops;NONE;pw" keeps no auth password.
			if (!SnmpV3Authentication.NONE.equals(protocol) && userParts.length > 2 && !isIgnoredPassword(userParts[2])) {
				snmpNetworkConfigDto.setV3AuthPassword(userParts[2].trim());
			}
		}
		
		// Privacy is read whenever a fourth part exists, whatever the auth part held.
		if (userParts.length > 3) {
			SnmpV3Privacy protocol = CommonUtils.enumLookup(userParts[3].trim(), SnmpV3Privacy.class);
			if (protocol == null) {
				throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY, userParts[3]);
			}
			snmpNetworkConfigDto.setV3PrivacyProtocol(protocol);
			// Follows the same rule as the auth password: it is skipped for NONE, when the fifth
			// part is missing, or when isIgnoredPassword rejects it.
			if (!SnmpV3Privacy.NONE.equals(protocol) && userParts.length > 4 && !isIgnoredPassword(userParts[4])) {
				snmpNetworkConfigDto.setV3PrivacyPassword(userParts[4].trim());
			}
		}
	}


	public DeviceCsvParser(@Lazy final DeviceService deviceService) {
		this.deviceService = deviceService;
	}
	
}
