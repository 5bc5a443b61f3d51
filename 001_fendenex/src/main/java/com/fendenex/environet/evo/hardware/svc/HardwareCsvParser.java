/*
 * Converts a list of hardware devices to and from a CSV in which each row holds one device's
 * network, HTTP, SNMP, email and system settings. Export flattens each device into a map keyed by
 * column name. It then writes the cells in one fixed column order, packing users, SNMPv3 accounts,
 * trap targets and email targets into single cells with ';' between fields and '&' between list
 * items. Import reads the header row once and creates only the settings sections whose columns
 * appear. It then dispatches each cell to a setter by header prefix, so headers with appended
 * format hints still match. Passwords are never exported: set ones are written as asterisks, and
 * an all-asterisk value on import leaves the password field unset. The first bad cell aborts the
 * whole import with an InvalidParameterException naming the column and row.
 */
package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.common.data.dto.BaseSystemConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig.DeviceEmailTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig.DeviceHttpUser;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceNetworkConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSystemConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpTrapTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpV3Config;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareCsvImport;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareList;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes rows through fromCsv, toCsv, getCsvValue and validateHeaderRow, which it
 * inherits from CommonCsvParser.
 */
public class HardwareCsvParser extends CommonCsvParser {

	/**
	 * Separates the fields inside one composite cell, such as a user's name, password and flags.
	 * Import splits on it with String.split and no escaping, so a value inside a composite cell
	 * must not contain ';' or every field after it shifts.
	 */
	public static final String INNER_FIELD_SEPARATOR = ";";
	/**
	 * Separates the items of a list cell, such as several HTTP users or email targets. Like the
	 * inner separator it is split without escaping, so list items must not contain '&'.
	 */
	public static final String LIST_FIELD_SEPARATOR = "&";
	/**
	 * Each column constant is both the key of the export maps and the header prefix that import
	 * matches with startsWith, so changing its text changes the file format in both directions.
	 */
	private static final String MAC_ADDRESS = "MAC Address";
	private static final String IP_ADDRESS = "IPv4 Address";
	private static final String IP_V6_ADDRESS = "IPv6 Address";
	private static final String IP_GATEWAY = "IPv4 Gateway";
	private static final String NETWORK_PREFIX = "IPv4 Prefix";
	private static final String DNS_ADDRESS_1 = "DNS Server 1";
	private static final String DNS_ADDRESS_2 = "DNS Server 2";
	private static final String DHCP_ON = "DHCP Enabled";
	
	/**
	 * Identity columns. Brand carries the manufacturer, and Chain and Location Detail are the only
	 * two of these seven that import writes back onto the hardware.
	 */
	private static final String SERIAL_NUMBER = "Serial Number";
	private static final String MODEL = "Model Name";
	private static final String MODEL_NUMBER = "Model Number";
	private static final String FIRMWARE_VERSION = "Firmware Version";
	private static final String BRAND = "Brand";
	private static final String CHAIN = "Chain";
	private static final String LOCATION_DETAIL = "Location Detail";

	/**
	 * HTTP columns. On import, any header starting with "HTTP", plus the User Accounts and
	 * Protocol To Use columns, causes an HTTP config to be created.
	 */
	private static final String HTTP_ENABLED = "HTTP Enabled";	
	private static final String HTTP_PORT = "HTTP Port";	
	private static final String HTTPS_PORT = "HTTPS Port";	
	private static final String PROTOCOL_TO_USE = "Protocol To Use";
	private static final String HTTP_USERS = "User Accounts";
	
	/**
	 * SNMP columns. The "SNMP", "v1v2c" and "v3" prefixes of these names are what import uses to
	 * decide that an SNMP config is needed.
	 */
	private static final String SNMP_V1V2C_ENABLED = "SNMP v1v2c Enabled";
	private static final String SNMP_V3_ENABLED = "SNMP v3 Enabled";	
	private static final String SNMP_VERSION = "SNMP Version";	
	private static final String SNMP_PORT = "SNMP Port";	
	private static final String SNMP_READ_COMMUNITY = "v1v2c Read Community";	
	private static final String SNMP_WRITE_COMMUNITY = "v1v2c Write Community";	
	private static final String SNMP_TRAP_COMMUNITY = "v1v2c Trap Community";	
	private static final String SNMP_V3_READ_USER = "v3 Read User";
	private static final String SNMP_V3_WRITE_USER = "v3 Write User";
	private static final String SNMP_V3_TRAP_USER = "v3 Trap User";
	private static final String SNMP_TRAP_TARGET_1 = "SNMP Trap Target 1";
	private static final String SNMP_TRAP_TARGET_2 = "SNMP Trap Target 2";
	
	/**
	 * Email columns, recognised on import by their "SMTP" or "Email" prefixes.
	 */
	private static final String EMAIL_SMTP_SERVER= "SMTP Server";	
	private static final String EMAIL_SMTP_PORT = "SMTP Port";	
	private static final String EMAIL_USERNAME = "SMTP Username";	
	private static final String EMAIL_PASSWORD = "SMTP Password";	
	private static final String EMAIL_FROM_ADDRESS = "Email From Address";	
	private static final String EMAIL_Targets = "Email Targets";
	
	/**
	 * System columns. Import creates a system config when any of these ten prefixes appears in the
	 * header row.
	 */
	private static final String SYSTEM_LABEL = "System Label";
	private static final String SYSTEM_DESCRIPTION = "Description";	
	private static final String ADMIN_NAME = "Admin Name";
	private static final String ADMIN_EMAIL = "Admin Email";
	private static final String ADMIN_PHONE = "Admin Phone";
	private static final String SYSTEM_LANGUAGE = "Language";
	private static final String TEMP_UNITS = "Temp Units";
	private static final String REMOTE_SYSLOG_ENABLED = "Remote Syslog Enabled";
	private static final String REMOTE_SYSLOG_IP_ADDRESS = "Remote Syslog IP Address";
	private static final String REMOTE_SYSLOG_PORT = "Remote Syslog Port";
	
	// Specifies this in password fields to signify the password is unchanged.
	private static final String PASSWORD_HIDDEN = "********";	
	
	/**
	 * Builds a CSV from the list in memory. 
	 */
	public String convertToCsv(HardwareList systems) throws IOException {
		// Rows in output order: the header row goes first and each device adds exactly one row.
		ArrayList<String[]> csvLines = new ArrayList<String[]>();
		
		// Keys are the column constants and values are the header text to print. A HashMap
		// suffices because addRowMapToCsv reads it by key in its own fixed order, never by
		// iteration.
		Map<String,String> headerMap = new HashMap<String,String>();
		// Add headers for all fields.
		headerMap.put(MAC_ADDRESS, MAC_ADDRESS);
		headerMap.put(IP_ADDRESS, IP_ADDRESS);
		headerMap.put(IP_V6_ADDRESS, IP_V6_ADDRESS);
		headerMap.put(IP_GATEWAY, IP_GATEWAY);		
		headerMap.put(NETWORK_PREFIX, NETWORK_PREFIX);
		headerMap.put(DNS_ADDRESS_1, DNS_ADDRESS_1);
		headerMap.put(DNS_ADDRESS_2, DNS_ADDRESS_2);
		headerMap.put(DHCP_ON, DHCP_ON);
		
		headerMap.put(SERIAL_NUMBER, SERIAL_NUMBER);
		headerMap.put(MODEL, MODEL);
		headerMap.put(MODEL_NUMBER, MODEL_NUMBER);
		headerMap.put(FIRMWARE_VERSION, FIRMWARE_VERSION);
		headerMap.put(BRAND, BRAND);
		headerMap.put(CHAIN, CHAIN);
		headerMap.put(LOCATION_DETAIL, LOCATION_DETAIL);
		
		headerMap.put(HTTP_ENABLED, HTTP_ENABLED);
		headerMap.put(HTTP_PORT, HTTP_PORT);
		headerMap.put(HTTPS_PORT, HTTPS_PORT);
		// The appended hint keeps the header prefixed by the constant, so a re-imported file still
		// matches through startsWith, e.g. "Protocol To Use (HTTP or HTTPS)".
		headerMap.put(PROTOCOL_TO_USE, PROTOCOL_TO_USE+" (HTTP or HTTPS)");
		// Each user becomes five ';'-joined fields and users are joined by '&', the same layout
		// setHttpUsers splits apart on import.
		headerMap.put(HTTP_USERS, HTTP_USERS+" (Username;Password;IsEnabled;IsAdmin;IsControl, users separated by &)");
		
		headerMap.put(SNMP_V1V2C_ENABLED, SNMP_V1V2C_ENABLED);
		headerMap.put(SNMP_V3_ENABLED, SNMP_V3_ENABLED);
		headerMap.put(SNMP_VERSION, SNMP_VERSION+" (V1, V2C, V3)");
		headerMap.put(SNMP_PORT, SNMP_PORT);
		headerMap.put(SNMP_READ_COMMUNITY, SNMP_READ_COMMUNITY);
		headerMap.put(SNMP_WRITE_COMMUNITY, SNMP_WRITE_COMMUNITY);
		headerMap.put(SNMP_TRAP_COMMUNITY, SNMP_TRAP_COMMUNITY);
		headerMap.put(SNMP_V3_READ_USER, SNMP_V3_READ_USER+" (Username;AuthProtocol (None, MD5, SHA1);AuthPassword;PrivacyProtocol (None, AES128, DES);PrivacyPassword)");
		headerMap.put(SNMP_V3_WRITE_USER, SNMP_V3_WRITE_USER+" (Username;AuthProtocol (None, MD5, SHA1);AuthPassword;PrivacyProtocol (None, AES128, DES);PrivacyPassword)");
		headerMap.put(SNMP_V3_TRAP_USER, SNMP_V3_TRAP_USER+" (Username;AuthProtocol (None, MD5, SHA1);AuthPassword;PrivacyProtocol (None, AES128, DES);PrivacyPassword)");
		headerMap.put(SNMP_TRAP_TARGET_1, SNMP_TRAP_TARGET_1+" (IpAddress;Version (V1, V2C, V3))");
		headerMap.put(SNMP_TRAP_TARGET_2, SNMP_TRAP_TARGET_2+" (IpAddress;Version (V1, V2C, V3))");
		
		headerMap.put(EMAIL_SMTP_SERVER, EMAIL_SMTP_SERVER);
		headerMap.put(EMAIL_SMTP_PORT, EMAIL_SMTP_PORT);
		headerMap.put(EMAIL_USERNAME, EMAIL_USERNAME);
		headerMap.put(EMAIL_PASSWORD, EMAIL_PASSWORD);
		headerMap.put(EMAIL_FROM_ADDRESS, EMAIL_FROM_ADDRESS);
		headerMap.put(EMAIL_Targets, EMAIL_Targets+" (EmailTargets separated by &)");
		
		headerMap.put(SYSTEM_LABEL, SYSTEM_LABEL);
		headerMap.put(SYSTEM_DESCRIPTION, SYSTEM_DESCRIPTION);
		headerMap.put(ADMIN_NAME, ADMIN_NAME);
		headerMap.put(ADMIN_EMAIL, ADMIN_EMAIL);
		headerMap.put(ADMIN_PHONE, ADMIN_PHONE);
		// Export lowercases the language, so the codes it writes match this hint list.
		headerMap.put(SYSTEM_LANGUAGE, SYSTEM_LANGUAGE+" (de, en, es, fr, ja, ko, pt, zh)");
		headerMap.put(TEMP_UNITS, TEMP_UNITS+" (Fahrenheit, Celsius)");
		headerMap.put(REMOTE_SYSLOG_ENABLED, REMOTE_SYSLOG_ENABLED);
		headerMap.put(REMOTE_SYSLOG_IP_ADDRESS, REMOTE_SYSLOG_IP_ADDRESS);
		headerMap.put(REMOTE_SYSLOG_PORT, REMOTE_SYSLOG_PORT);
		
		// Add header row to CSV lines.
		addRowMapToCsv(headerMap, csvLines);
		
		// A null or empty hardware list produces a CSV holding only the header row.
		List<Hardware> systemList = systems.getHardwareList();
		if (systemList != null && systemList.size()>0) {
			for (Hardware hardware : systemList) {
				
				// A fresh map per device means a missing settings section leaves its cells empty
				// instead of carrying over the previous device's values.
				Map<String,String> infoMap = new HashMap<String,String>();

				Device.DeviceNetworkConfig networkConfig = hardware.getNetworkConfig();
				// When a section is null its keys are never put, and addValueToRowCell then writes
				// an empty cell for each of them.
				if (networkConfig!= null) {
					infoMap.put(MAC_ADDRESS, networkConfig.getMacAddress());
					infoMap.put(IP_ADDRESS, networkConfig.getIpAddress());
					infoMap.put(IP_V6_ADDRESS, networkConfig.getIp6Address());
					infoMap.put(IP_GATEWAY, networkConfig.getIpGateway());
					infoMap.put(NETWORK_PREFIX, getCsvValue(networkConfig.getNetworkPrefix()));
					infoMap.put(DNS_ADDRESS_1, networkConfig.getDnsAddress1());
					infoMap.put(DNS_ADDRESS_2, networkConfig.getDnsAddress2());
					infoMap.put(DHCP_ON, getCsvValue(networkConfig.getDhcpOn()));
				}
				infoMap.put(SERIAL_NUMBER, hardware.getSerialNumber());
				infoMap.put(MODEL, hardware.getModel());
				infoMap.put(MODEL_NUMBER, hardware.getModelNumber());
				infoMap.put(FIRMWARE_VERSION, hardware.getFirmwareVersion());
				// The Brand column is filled from the manufacturer.
				infoMap.put(BRAND, hardware.getManufacturer());
				infoMap.put(CHAIN, hardware.getChain());
				infoMap.put(LOCATION_DETAIL, hardware.getLocationDetail());
				
				Device.DeviceHttpConfig httpConfig = hardware.getHttpConfig();
				if (httpConfig!= null) { 
					infoMap.put(HTTP_ENABLED, getCsvValue(httpConfig.getHttpEnabled()));
					infoMap.put(HTTP_PORT, getCsvValue(httpConfig.getHttpPort()));
					infoMap.put(HTTPS_PORT, getCsvValue(httpConfig.getHttpsPort()));
					infoMap.put(PROTOCOL_TO_USE, getCsvValue(httpConfig.getProtocolToUse()));
					infoMap.put(HTTP_USERS, getHttpUsersCsvValue(httpConfig.getHttpUsers()));
				}
				
				Device.DeviceSnmpConfig snmpConfig = hardware.getSnmpConfig();
				if (snmpConfig!= null) {
					infoMap.put(SNMP_V1V2C_ENABLED, getCsvValue(snmpConfig.getV1v2cEnabled()));
					infoMap.put(SNMP_V3_ENABLED, getCsvValue(snmpConfig.getV3Enabled()));
					infoMap.put(SNMP_VERSION, getCsvValue(snmpConfig.getSnmpVersion()));
					infoMap.put(SNMP_PORT, getCsvValue(snmpConfig.getPort()));
					infoMap.put(SNMP_READ_COMMUNITY, snmpConfig.getReadCommunity());
					infoMap.put(SNMP_WRITE_COMMUNITY, snmpConfig.getWriteCommunity());
					infoMap.put(SNMP_TRAP_COMMUNITY, snmpConfig.getTrapCommunity());
					infoMap.put(SNMP_V3_READ_USER, getSnmpV3UserCsvValue(snmpConfig.getSnmpV3ReadUser()));
					infoMap.put(SNMP_V3_WRITE_USER, getSnmpV3UserCsvValue(snmpConfig.getSnmpV3WriteUser()));
					infoMap.put(SNMP_V3_TRAP_USER, getSnmpV3UserCsvValue(snmpConfig.getSnmpV3TrapUser()));
					infoMap.put(SNMP_TRAP_TARGET_1, getSnmpTrapTargetCsvValue(snmpConfig.getTrapTarget1()));
					infoMap.put(SNMP_TRAP_TARGET_2, getSnmpTrapTargetCsvValue(snmpConfig.getTrapTarget2()));
				}
				
				Device.DeviceEmailConfig emailConfig = hardware.getEmailConfig();
				if (emailConfig!= null) {
					infoMap.put(EMAIL_SMTP_SERVER, emailConfig.getSmtpServer());
					infoMap.put(EMAIL_SMTP_PORT, getCsvValue(emailConfig.getSmtpPort()));
					infoMap.put(EMAIL_USERNAME, emailConfig.getUserName());
					// The password itself is never written. The mask appears only when
					// isPasswordSet is true, and null or false gives an empty cell. On import the
					// mask is skipped, but an empty cell is stored as an empty password.
					infoMap.put(EMAIL_PASSWORD, (emailConfig.getIsPasswordSet() != null && emailConfig.getIsPasswordSet())?PASSWORD_HIDDEN:"");
					infoMap.put(EMAIL_FROM_ADDRESS, emailConfig.getFromEmailAddress());	
					infoMap.put(EMAIL_Targets, getEmailTargetsCsvValue(emailConfig.getEmailTargets()));
				}
				
				Device.DeviceSystemConfig systemConfig = hardware.getSystemConfig();
				if (systemConfig!= null) {
					infoMap.put(SYSTEM_LABEL, systemConfig.getLabel());	
					infoMap.put(SYSTEM_DESCRIPTION, systemConfig.getDescription());	
					infoMap.put(ADMIN_NAME, systemConfig.getAdminName());	
					infoMap.put(ADMIN_EMAIL, systemConfig.getAdminEmail());	
					infoMap.put(ADMIN_PHONE, systemConfig.getAdminPhone());	
					// For example "EN" is written as "en"; a null language gives an empty cell.
					infoMap.put(SYSTEM_LANGUAGE, (systemConfig.getLanguage() != null)?systemConfig.getLanguage().toLowerCase():"");	
					infoMap.put(TEMP_UNITS, systemConfig.getTempUnits());	
					infoMap.put(REMOTE_SYSLOG_ENABLED, getCsvValue(systemConfig.getRemoteSyslogEnabled()));	
					infoMap.put(REMOTE_SYSLOG_IP_ADDRESS, systemConfig.getRemoteSyslogIpAddress());	
					infoMap.put(REMOTE_SYSLOG_PORT, getCsvValue(systemConfig.getRemoteSyslogPort()));	
				}
				
				// Data rows go through the same ordering method as the header row, which keeps
				// each value under its own column.
				addRowMapToCsv(infoMap, csvLines);
			}
		}
		return toCsv(csvLines);	
	}
	
	/**
	 * Builds the User Accounts cell: for each user, the name, masked password, and enabled, admin
	 * and control flags joined by ';', with '&' placed before every user but the first. A null or
	 * empty list gives an empty cell, which import turns into an empty user list.
	 */
	private String getHttpUsersCsvValue(List<DeviceHttpUser> users) {
		String usersValue = "";
		if (users != null) {
			StringBuilder usersString = new StringBuilder();
			for (DeviceHttpUser user: users) {
				if (usersString.length()>0) { 
					usersString.append(LIST_FIELD_SEPARATOR);
				}
				usersString.append(getCsvValue(user.getUserName()) + INNER_FIELD_SEPARATOR);
				usersString.append(getUserPasswordCsvValue(user) + INNER_FIELD_SEPARATOR);
				usersString.append(getCsvValue(user.getIsEnabled()) + INNER_FIELD_SEPARATOR);
				usersString.append(getCsvValue(user.getIsAdmin()) + INNER_FIELD_SEPARATOR);
				usersString.append(getCsvValue(user.getIsControl()));				
			}
			usersValue = usersString.toString();
		}
		return usersValue;
	}
	
	/**
	 * Never reads the actual password. Any user whose name does not look up as the GUEST account
	 * type gets the mask, and a guest gets an empty field. On import that empty field is not a
	 * mask, so the guest's password is set to "".
	 */
	private String getUserPasswordCsvValue(DeviceHttpUser user) {
		String passwordValue = "";
		boolean passwordSet = !BaseConnectionInfoDto.AccountType.GUEST.equals(BaseConnectionInfoDto.AccountType.lookup(user.getUserName()));
		if (passwordSet) {
			passwordValue = PASSWORD_HIDDEN;
		}
		return passwordValue;
	}
	
	/**
	 * Writes the same five fields that createSnmpV3User reads back, in the same order: name, auth
	 * protocol, auth password mask, privacy protocol, privacy password mask. A null user gives an
	 * empty cell, and reading that back yields a user whose name is empty and whose protocols are
	 * unset.
	 */
	private String getSnmpV3UserCsvValue(DeviceSnmpV3Config user) {
		String userValue = "";
		if (user != null) {
			StringBuilder userString = new StringBuilder();
			userString.append(getCsvValue(user.getUserName()) + INNER_FIELD_SEPARATOR);
			userString.append(getCsvValue(user.getAuthProtocol()) + INNER_FIELD_SEPARATOR);
			// The mask depends only on the isAuthPasswordSet flag, which createSnmpV3User sets to
			// true whenever it stores a new password.
			userString.append(((user.getIsAuthPasswordSet() != null && user.getIsAuthPasswordSet())?PASSWORD_HIDDEN:"") + INNER_FIELD_SEPARATOR);			
			userString.append(getCsvValue(user.getPrivacyProtocol()) + INNER_FIELD_SEPARATOR);
			userString.append(((user.getIsPrivacyPasswordSet() != null && user.getIsPrivacyPasswordSet())?PASSWORD_HIDDEN:""));			
			userValue = userString.toString();
		}
		return userValue;
	}
	
	/**
	 * Writes "address;version" only when the address has non-blank text. Otherwise the cell is
	 * empty, which createTrapTarget accepts without a version.
	 */
	private String getSnmpTrapTargetCsvValue(DeviceSnmpTrapTarget target) {
		String targetValue = "";
		if (target != null &&
				target.getIpAddress() != null &&
				!target.getIpAddress().trim().isEmpty()) {
			StringBuilder targetString = new StringBuilder();
			targetString.append(getCsvValue(target.getIpAddress()) + INNER_FIELD_SEPARATOR);				
			targetString.append(getCsvValue(target.getVersion()));
			targetValue = targetString.toString();
		}
		return targetValue;
	}

	/**
	 * Joins addresses with '&'. A target with a null address adds nothing but still gets a
	 * separator before any later target, so targets a, null, b give "a&&b"; setEmailTargets drops
	 * that blank item on import.
	 */
	private String getEmailTargetsCsvValue(List<DeviceEmailTarget> targets) {
		String targetsValue = "";
		if (targets != null) {
			StringBuilder targetsString = new StringBuilder();
			for (DeviceEmailTarget target: targets) {	
				if (targetsString.length()>0) { 
					targetsString.append(LIST_FIELD_SEPARATOR);
				}
				if (target.getEmailAddress() != null) {
					targetsString.append(target.getEmailAddress());
				}
			}
			targetsValue = targetsString.toString();
		}
		return targetsValue;
	}
	
	/**
	 * Adds a row based on the map of field values. This ensures that there is a column in the row 
	 * for every csv field and that the columns match the header row.
	 */
	private void addRowMapToCsv(Map<String,String> infoMap, ArrayList<String[]> csvLines) {
		// The 48 calls below name each of the 48 column constants once, so every row, header
		// included, has 48 cells. This call order, not the order of the put calls in convertToCsv,
		// defines the column order. Adding a column therefore needs a constant, a header entry and
		// a call here.
		List<String> csvLine = new ArrayList<String>();
		// Add each row column in the order expected by the header.
		addValueToRowCell(MAC_ADDRESS, infoMap, csvLine);
		addValueToRowCell(IP_ADDRESS, infoMap, csvLine);
		addValueToRowCell(DHCP_ON, infoMap, csvLine);
		addValueToRowCell(NETWORK_PREFIX, infoMap, csvLine);
		addValueToRowCell(IP_GATEWAY, infoMap, csvLine);
		addValueToRowCell(IP_V6_ADDRESS, infoMap, csvLine);
		addValueToRowCell(CHAIN, infoMap, csvLine);
		addValueToRowCell(HTTP_ENABLED, infoMap, csvLine);
		addValueToRowCell(HTTP_PORT, infoMap, csvLine);	
		addValueToRowCell(HTTPS_PORT, infoMap, csvLine);	
		addValueToRowCell(PROTOCOL_TO_USE, infoMap, csvLine);
		addValueToRowCell(DNS_ADDRESS_1, infoMap, csvLine);
		addValueToRowCell(DNS_ADDRESS_2, infoMap, csvLine);
		addValueToRowCell(HTTP_USERS, infoMap, csvLine);
		addValueToRowCell(SNMP_PORT, infoMap, csvLine);	
		addValueToRowCell(SNMP_VERSION, infoMap, csvLine);	
		addValueToRowCell(SNMP_V1V2C_ENABLED, infoMap, csvLine);
		addValueToRowCell(SNMP_READ_COMMUNITY, infoMap, csvLine);
		addValueToRowCell(SNMP_WRITE_COMMUNITY, infoMap, csvLine);
		addValueToRowCell(SNMP_TRAP_COMMUNITY, infoMap, csvLine);			
		addValueToRowCell(SNMP_V3_ENABLED, infoMap, csvLine);
		addValueToRowCell(SNMP_V3_READ_USER, infoMap, csvLine);
		addValueToRowCell(SNMP_V3_WRITE_USER, infoMap, csvLine);
		addValueToRowCell(SNMP_V3_TRAP_USER, infoMap, csvLine);
		addValueToRowCell(SNMP_TRAP_TARGET_1, infoMap, csvLine);
		addValueToRowCell(SNMP_TRAP_TARGET_2, infoMap, csvLine);
		addValueToRowCell(SYSTEM_LANGUAGE, infoMap, csvLine);
		addValueToRowCell(TEMP_UNITS, infoMap, csvLine);
		addValueToRowCell(EMAIL_SMTP_SERVER, infoMap, csvLine);
		addValueToRowCell(EMAIL_SMTP_PORT, infoMap, csvLine);
		addValueToRowCell(EMAIL_USERNAME, infoMap, csvLine);
		addValueToRowCell(EMAIL_PASSWORD, infoMap, csvLine);
		addValueToRowCell(EMAIL_FROM_ADDRESS, infoMap, csvLine);
		addValueToRowCell(EMAIL_Targets, infoMap, csvLine);
		addValueToRowCell(REMOTE_SYSLOG_ENABLED, infoMap, csvLine);
		addValueToRowCell(REMOTE_SYSLOG_IP_ADDRESS, infoMap, csvLine);
		addValueToRowCell(REMOTE_SYSLOG_PORT, infoMap, csvLine);	
		addValueToRowCell(FIRMWARE_VERSION, infoMap, csvLine);
		addValueToRowCell(BRAND, infoMap, csvLine);
		addValueToRowCell(SYSTEM_LABEL, infoMap, csvLine);
		addValueToRowCell(SYSTEM_DESCRIPTION, infoMap, csvLine);		
		addValueToRowCell(LOCATION_DETAIL, infoMap, csvLine);
		addValueToRowCell(ADMIN_NAME, infoMap, csvLine);
		addValueToRowCell(ADMIN_EMAIL, infoMap, csvLine);
		addValueToRowCell(ADMIN_PHONE, infoMap, csvLine);
		addValueToRowCell(MODEL, infoMap, csvLine);
		addValueToRowCell(MODEL_NUMBER, infoMap, csvLine);
		addValueToRowCell(SERIAL_NUMBER, infoMap, csvLine);	
		
		// Converts to an array sized exactly to the cell count.
		csvLines.add(csvLine.toArray(new String[csvLine.size()]));
	}
	
	/**
	 * Add the value to the row if it exists. Otherwise add an empty column. 
	 */
	private void addValueToRowCell(String key, Map<String,String> infoMap, List<String> csvLine) {
		// A null row list is ignored; addRowMapToCsv always passes a fresh non-null list.
		if (csvLine != null) {
			// An absent key, a key mapped to null and a null map all produce an empty cell, e.g.
			// every network column of a device with no network config.
			if (infoMap != null && infoMap.containsKey(key) && infoMap.get(key) != null) {
				csvLine.add(infoMap.get(key));
			} else {
				// Add an empty column. 
				csvLine.add("");
			}
        }	
	}
	
	/**
	 * Builds the list from a CSV string.
	 * 
	 * @throws InvalidParameterException if any part of the CSV is invalid.
	 */
	public List<HardwareCsvImport> convertFromCsv(String csvString) throws IOException {
		// Read the CSV from the string.
		List<String[]> csvLines = fromCsv(csvString); 
		// Validate the header row.
		String[] headerRow = csvLines.get(0);
		validateHeaderRow(headerRow, null);
		
		// One import entry per data row, kept in file order.
		List<HardwareCsvImport> hardware = new ArrayList<HardwareCsvImport>();
		// Row numbers count the header as row 0, so the first device is row 1 in both the stored
		// row number and the error messages.
		for (int lineNumber = 1 /* Always skip header row */; lineNumber < csvLines.size(); lineNumber++) {
			String[] csvLine = csvLines.get(lineNumber);
			String rawImport = "";
			for (int index = 0; index < headerRow.length; index++) {
				// With an empty header row nothing is appended and the record stays "".
				if (index == 0) { rawImport+="["; }
				if (index > 0) { rawImport+=", "; }
				String header = headerRow[index];
				String value = csvLine[index];
				rawImport+=header+"="+value;
				if ((index+1) == headerRow.length) { rawImport+="]"; }
			}
			// The first bad row ends the whole import by rethrowing, so callers never receive a
			// partial list.
			try {
				Hardware hardwareImport = convertCsvRowToHardwareObject(headerRow, csvLine, lineNumber);
				HardwareCsvImport hardwareCsvImport = new HardwareCsvImport();
				hardwareCsvImport.setHardware(hardwareImport);
				hardwareCsvImport.setRawImport(rawImport);
				hardwareCsvImport.setRowNumber(lineNumber);
				hardware.add(hardwareCsvImport);
			} catch (InvalidParameterException e) {
				// The raw row holds passwords and communities, so only the row number is logged.
				EvoLogger.warning("Error parsing Hardware from CSV row "+lineNumber, e);
				throw e;
			}			
		}
		
		return hardware;
	}
	
	/**
	 * Decides which settings sections exist from the header row alone, so all rows of one file get
	 * the same sections. A file without any SNMP column, for instance, leaves snmpConfig null
	 * rather than holding an empty config.
	 */
	private Hardware convertCsvRowToHardwareObject(String[] headerRow, String[] csvRow, int rowNumber) {
		Hardware hardware = new Hardware();
		// The network config is always created because the network branches of setHardwareField
		// use it without a null check.
		hardware.setNetworkConfig(new DeviceNetworkConfig());
		
		DeviceHttpConfig httpConfig = null;
		DeviceSnmpConfig snmpConfig = null;
		DeviceEmailConfig emailConfig = null;
		DeviceSystemConfig systemConfig = null;
		for (String header: headerRow) {
			// "HTTP" already covers HTTP Enabled, HTTP Port and HTTPS Port. The other two prefixes
			// add User Accounts and Protocol To Use, whose names do not start with it.
			if (header.startsWith("HTTP")||
					header.startsWith(HTTP_USERS) || 
					(header.startsWith(PROTOCOL_TO_USE) && httpConfig == null)){
				if (httpConfig == null) {
					httpConfig = new DeviceHttpConfig();
					hardware.setHttpConfig(httpConfig);
				}
			}
			// Catches the "SNMP ..." columns, the v1v2c community columns and the v3 user columns.
			if (header.startsWith("SNMP") || 
					header.startsWith("v1v2c")||
					header.startsWith("v3")){
				if (snmpConfig == null) {
					snmpConfig = new DeviceSnmpConfig();
					hardware.setSnmpConfig(snmpConfig);
				}
			}
			// "SMTP" covers server, port, username and password; "Email" covers the from address
			// and the targets.
			if (header.startsWith("Email") || 
					header.startsWith("SMTP")){
				if (emailConfig == null) {
					emailConfig = new DeviceEmailConfig();
					hardware.setEmailConfig(emailConfig);
				}
			}
			// System columns share no prefix, so each is listed. This list must stay in step with
			// the systemConfig branches of setHardwareField.
			if (header.startsWith(SYSTEM_LABEL)||
					header.startsWith(SYSTEM_DESCRIPTION)||
					header.startsWith(ADMIN_NAME) || 
					header.startsWith(ADMIN_EMAIL) || 
					header.startsWith(ADMIN_PHONE) || 
					header.startsWith(SYSTEM_LANGUAGE) || 
					header.startsWith(TEMP_UNITS) || 
					header.startsWith(REMOTE_SYSLOG_ENABLED) || 
					header.startsWith(REMOTE_SYSLOG_IP_ADDRESS) || 
					header.startsWith(REMOTE_SYSLOG_PORT)){
				if (systemConfig == null) {
					systemConfig = new DeviceSystemConfig();
					hardware.setSystemConfig(systemConfig);					
				}
			}
		}
		// Must run after the sections exist. setHardwareField calls setters on them without null
		// checks, so a header that reaches a missing section throws and is reported as "Error
		// parsing value".
		setHardwareFields(headerRow, csvRow, hardware, rowNumber);
		
		return hardware;
	}
	
	/**
	 * Walks the row's cells, pairing each with the header at the same index. Both are trimmed
	 * first, so a padded cell like " 80 " parses as 80.
	 */
	private void setHardwareFields(String[] headerRow, String[] csvRow, Hardware hardware, int rowNumber) {
		for (int index = 0; index < csvRow.length; index++) {
			String header = headerRow[index].trim();
			String value = csvRow[index].trim();
			// Every failure is rethrown as InvalidParameterException with the column and row, e.g.
			// "abc" under HTTP Port in row 2 gives "Invalid number for 'HTTP Port' in row 2". The
			// generic Exception catch must stay last, since Java rejects a catch clause that an
			// earlier one already covers.
			try {					
				setHardwareField(hardware, header, value);
			} catch (NumberFormatException e) {
				// Refine our error message by converting the more generic error from Integer.parseInt.
				throw new InvalidParameterException("Invalid number for '"+header+"' in row "+rowNumber, e);
			} catch (InvalidParameterException e) {
				// Refine our error message by adding the field name and row number.
				throw new InvalidParameterException(e.getMessage()+" for '"+header+"' in row "+rowNumber, e);
			} catch (Exception e) {
				// Wrap other unexpected exceptions with the field name and row number.
				throw new InvalidParameterException("Error parsing value for '"+header+"' in row "+rowNumber, e);
			}
		}		
	}
	
	/**
	 * An if-else chain in which the first matching prefix wins. Branches guarded by a non-blank
	 * check fall through on a blank cell, match nothing later and leave the field unset, while
	 * unguarded text branches store "". Headers that match no branch, such as Serial Number, Model
	 * Name or IPv6 Address, are ignored.
	 */
	private void setHardwareField(Hardware hardware, String header, String value) {
		DeviceNetworkConfig networkConfig = hardware.getNetworkConfig();
		DeviceHttpConfig httpConfig = hardware.getHttpConfig();			
		DeviceSnmpConfig snmpConfig = hardware.getSnmpConfig();
		DeviceEmailConfig emailConfig = hardware.getEmailConfig();
		DeviceSystemConfig systemConfig = hardware.getSystemConfig();
		
		if (header.startsWith(MAC_ADDRESS)) {
			// Stored uppercased, e.g. "00:1a:2b:3c:4d:5e" becomes "00:1A:2B:3C:4D:5E".
			networkConfig.setMacAddress(value.toUpperCase());
		} else if (header.startsWith(IP_ADDRESS)) {
			networkConfig.setIpAddress(value);
		} else if (header.startsWith(IP_GATEWAY)) {	
			networkConfig.setIpGateway(value);	
		} else if (header.startsWith(NETWORK_PREFIX) && !value.trim().isEmpty()) {	
			// For example "24" is stored as 24, while "/24" throws NumberFormatException and is
			// reported as an invalid number.
			networkConfig.setNetworkPrefix(Integer.parseInt(value.trim()));	
		} else if (header.startsWith(DNS_ADDRESS_1)) {	
			networkConfig.setDnsAddress1(value);	
		} else if (header.startsWith(DNS_ADDRESS_2)) {	
			networkConfig.setDnsAddress2(value);
		} else if (header.startsWith(DHCP_ON)&& !value.trim().isEmpty()) {
			// Boolean.parseBoolean turns anything but "true" into false. This explicit check is
			// what rejects values such as "yes" or "1" instead of silently storing false.
			if (!isBooleanValue(value)) {
				throw new InvalidParameterException("True or false required");	
			}
			networkConfig.setDhcpOn(Boolean.parseBoolean(value.trim()));	
		} else if (header.startsWith(CHAIN)) {
			hardware.setChain(value);
		} else if (header.startsWith(LOCATION_DETAIL)) {
			hardware.setLocationDetail(value);
		} else if (header.startsWith(HTTP_ENABLED)&& !value.trim().isEmpty()) {
			if (!isBooleanValue(value)) {
				throw new InvalidParameterException("True or false required");	
			}
			httpConfig.setHttpEnabled(Boolean.parseBoolean(value.trim()));	
		} else if (header.startsWith(HTTP_PORT)&& !value.trim().isEmpty()) {	
			// "HTTPS Port" does not start with "HTTP Port", so these two branches cannot capture
			// each other's column.
			httpConfig.setHttpPort(Integer.parseInt(value));	
		} else if (header.startsWith(HTTPS_PORT)&& !value.trim().isEmpty()) {
			httpConfig.setHttpsPort(Integer.parseInt(value));	
		} else if (header.startsWith(PROTOCOL_TO_USE)&& !value.trim().isEmpty()) {
			httpConfig.setProtocolToUse(value);
		} else if (header.startsWith(HTTP_USERS)) {
			// This branch has no blank guard, so an empty cell replaces the users with an empty
			// list.
			setHttpUsers(httpConfig, value);					
		} else if (header.startsWith(SNMP_V1V2C_ENABLED)&& !value.trim().isEmpty()) {
			if (!isBooleanValue(value)) {
				throw new InvalidParameterException("True or false required");	
			}
			snmpConfig.setV1v2cEnabled(Boolean.parseBoolean(value.trim()));	
		} else if (header.startsWith(SNMP_V3_ENABLED) && !value.trim().isEmpty()) {
			if (!isBooleanValue(value)) {
				throw new InvalidParameterException("True or false required");	
			}
			snmpConfig.setV3Enabled(Boolean.parseBoolean(value.trim()));	
		} else if (header.startsWith(SNMP_VERSION) && !value.trim().isEmpty()) {
			// The version is validated through SnmpVersion.lookup but stored as the trimmed text
			// from the cell.
			if (SnmpVersion.lookup(value.trim()) == null) {
				throw new InvalidParameterException("Invalid SNMP Version. Expected 'V1', 'V2C' or 'V3'");
			}
			snmpConfig.setSnmpVersion(value.trim());
		} else if (header.startsWith(SNMP_PORT) && !value.trim().isEmpty()) {
			snmpConfig.setPort(Integer.parseInt(value));	
		} else if (header.startsWith(SNMP_READ_COMMUNITY)) {
			snmpConfig.setReadCommunity(value);
		} else if (header.startsWith(SNMP_WRITE_COMMUNITY)) {
			snmpConfig.setWriteCommunity(value);
		} else if (header.startsWith(SNMP_TRAP_COMMUNITY)) {
			snmpConfig.setTrapCommunity(value);
		} else if (header.startsWith(SNMP_V3_READ_USER)) {
			setSnmpV3ReadUser(snmpConfig, value);
		} else if (header.startsWith(SNMP_V3_WRITE_USER)) {
			setSnmpV3WriteUser(snmpConfig, value);
		} else if (header.startsWith(SNMP_V3_TRAP_USER)) {
			setSnmpV3TrapUser(snmpConfig, value);	
		} else if (header.startsWith(SNMP_TRAP_TARGET_1)) {
			setSnmpTrapTarget1(snmpConfig, value);
		} else if (header.startsWith(SNMP_TRAP_TARGET_2)) {
			setSnmpTrapTarget2(snmpConfig, value);
		} else if (header.startsWith(EMAIL_SMTP_SERVER)) {
			emailConfig.setSmtpServer(value);
		} else if (header.startsWith(EMAIL_SMTP_PORT)&& !value.trim().isEmpty()) {
				emailConfig.setSmtpPort(Integer.parseInt(value));	
		} else if (header.startsWith(EMAIL_USERNAME)) {
			emailConfig.setUserName(value);
		} else if (header.startsWith(EMAIL_PASSWORD)) {
			// A mask copied from an export leaves the password field unset. An empty cell is not a
			// mask and is stored as "".
			if (!isIgnoredPassword(value.trim())) {
				emailConfig.setPassword(value.trim());
			}
		} else if (header.startsWith(EMAIL_FROM_ADDRESS)) {
			emailConfig.setFromEmailAddress(value);
		} else if (header.startsWith(EMAIL_Targets)) {
			setEmailTargets(emailConfig, value);
		} else if (header.startsWith(SYSTEM_LABEL)) {
			systemConfig.setLabel(value);
		} else if (header.startsWith(SYSTEM_DESCRIPTION)) {
			systemConfig.setDescription(value);
		} else if (header.startsWith(ADMIN_NAME)) {
			systemConfig.setAdminName(value);
		} else if (header.startsWith(ADMIN_EMAIL)) {
			systemConfig.setAdminEmail(value);
		} else if (header.startsWith(ADMIN_PHONE)) {
			systemConfig.setAdminPhone(value);
		} else if (header.startsWith(SYSTEM_LANGUAGE)&& !value.trim().isEmpty()) {
			// As with the other enumerated columns, the lookup only validates; the trimmed text is
			// what gets stored.
			if (BaseSystemConfigDto.Language.lookup(value.trim()) == null) {
				throw new InvalidParameterException("Invalid language. Expected 'de', 'en', 'es', 'fr', 'ja', 'ko', 'pt' or 'zh'");
			}
			systemConfig.setLanguage(value.trim());	
		} else if (header.startsWith(TEMP_UNITS)&& !value.trim().isEmpty()) {
			if (BaseSystemConfigDto.TempUnits.lookup(value.trim()) == null) {
				throw new InvalidParameterException("Invalid temp units. Expected 'Fahrenheit' or 'Celsius'");
			}
			systemConfig.setTempUnits(value.trim());
		} else if (header.startsWith(REMOTE_SYSLOG_ENABLED)&& !value.trim().isEmpty()) {
			if (!isBooleanValue(value)) {
				throw new InvalidParameterException("True or false required");	
			}
			systemConfig.setRemoteSyslogEnabled(Boolean.parseBoolean(value.trim()));
		} else if (header.startsWith(REMOTE_SYSLOG_IP_ADDRESS)) {	
			systemConfig.setRemoteSyslogIpAddress(value);
		} else if (header.startsWith(REMOTE_SYSLOG_PORT)&& !value.trim().isEmpty()) {
			systemConfig.setRemoteSyslogPort(Integer.parseInt(value));
		}
	}
	
	/**
	 * Parses the User Accounts cell, e.g. "admin;secret;true;true;false&guest;;true;false;false"
	 * gives two users, the guest with an empty password. String.split drops trailing empty fields,
	 * so "bob;********" yields just two fields: the name bob, a password left unset because it is
	 * a mask, and no flags set.
	 */
	private void setHttpUsers(DeviceHttpConfig httpConfig, String value) {
		if (value != null) {
			// A blank cell becomes zero users rather than the one user with an empty name that
			// splitting "" would give.
			String[] users = value.trim().isEmpty() ? new String[0] : value.split(LIST_FIELD_SEPARATOR);
			List<DeviceHttpUser> httpUsers = new ArrayList<DeviceHttpUser>();
			for (String userString: users) {
				
				DeviceHttpUser user = new DeviceHttpUser();
				String[] fields = userString.split(INNER_FIELD_SEPARATOR);
				// The name is stored untrimmed, unlike the flags, which are trimmed before
				// parsing.
				if (fields.length>0)user.setUserName(fields[0]);
				if (fields.length>1 && !isIgnoredPassword(fields[1])) {
					user.setPassword(fields[1]);
				}
				if (fields.length>2) {
					// Each flag present must be true or false in any letter case; a missing
					// trailing flag is simply not set.
					if (!isBooleanValue(fields[2])) {
						throw new InvalidParameterException("True or false required for IsEnabled");	
					}
					user.setIsEnabled(Boolean.parseBoolean(fields[2].trim()));
				}
				if (fields.length>3) {
					if (!isBooleanValue(fields[3])) {
						throw new InvalidParameterException("True or false required for IsAdmin");	
					}
					user.setIsAdmin(Boolean.parseBoolean(fields[3].trim()));
				}
				if (fields.length>4) {
					if (!isBooleanValue(fields[4])) {
						throw new InvalidParameterException("True or false required for IsControl");	
					}
					user.setIsControl(Boolean.parseBoolean(fields[4].trim()));
				}

				httpUsers.add(user);
			}
			// Sets the whole list at once, with users in cell order.
			httpConfig.setHttpUsers(httpUsers);
		}
	}
	
	/**
	 * The read, write and trap setters differ only in which slot of the SNMP config receives the
	 * parsed user.
	 */
	private void setSnmpV3ReadUser(DeviceSnmpConfig snmpConfig, String value) {
		if (value != null) {
			DeviceSnmpV3Config user = createSnmpV3User(value);
			snmpConfig.setSnmpV3ReadUser(user);
		}
	}
	
	private void setSnmpV3WriteUser(DeviceSnmpConfig snmpConfig, String value) {
		if (value != null) {
			DeviceSnmpV3Config user = createSnmpV3User(value);
			snmpConfig.setSnmpV3WriteUser(user);
		}
	}
	
	private void setSnmpV3TrapUser(DeviceSnmpConfig snmpConfig, String value) {
		if (value != null) {
			DeviceSnmpV3Config user = createSnmpV3User(value);
			snmpConfig.setSnmpV3TrapUser(user);
		}
	}
	
	/**
	 * Parses "name;auth;authPassword;privacy;privacyPassword". For example
	 * "reader;SHA1;secret;AES128;priv" sets both protocols and both passwords with their set
	 * flags, while "reader;NONE;;NONE" sets only the name and the two protocols. A missing
	 * protocol field leaves that protocol unset rather than failing.
	 */
	private DeviceSnmpV3Config createSnmpV3User(String value) {
		String[] fields = value.split(INNER_FIELD_SEPARATOR);
		DeviceSnmpV3Config user = new DeviceSnmpV3Config();
		if (fields.length>0)user.setUserName(fields[0]);
		if (fields.length>1) {
			SnmpV3Authentication type = SnmpV3Authentication.lookup(fields[1].trim());
			if (SnmpV3Authentication.lookup(fields[1].trim()) == null) {
				throw new InvalidParameterException("Invalid auth protocol. Expected 'NONE', 'MD5' or 'SHA1'");
			}
			user.setAuthProtocol(fields[1].trim());	
			// A password next to NONE is dropped, and a mask leaves the password and its set flag
			// unset, so exporting and then importing a masked account stores no new secret.
			if (!SnmpV3Authentication.NONE.equals(type) && fields.length>2 && !isIgnoredPassword(fields[2])) {
				user.setAuthPassword(fields[2].trim());	
				user.setIsAuthPasswordSet(true);
			}
		}
		if (fields.length>3) {
			SnmpV3Privacy type = SnmpV3Privacy.lookup(fields[3].trim());
			// lookup also resolves AES192, AES256 and triple DES, but this branch refuses them
			// along with unknown text, keeping to the header hint of NONE, AES128 and DES.
			if (type == null ||
					SnmpV3Privacy.AES192.equals(type) ||
					SnmpV3Privacy.AES256.equals(type) ||
					SnmpV3Privacy.TRIPLE_DES.equals(type)) {
				throw new InvalidParameterException("Invalid privacy protocol. Expected 'NONE', 'AES128' or 'DES'");
			}
			user.setPrivacyProtocol(fields[3].trim());		
			if (!SnmpV3Privacy.NONE.equals(type) && fields.length>4 && !isIgnoredPassword(fields[4])) {
				user.setPrivacyPassword(fields[4].trim());
				user.setIsPrivacyPasswordSet(true);
			}
		}
		return user;
	}
	
	/**
	 * The two trap target setters differ only in which slot of the SNMP config receives the parsed
	 * target.
	 */
	private void setSnmpTrapTarget1(DeviceSnmpConfig snmpConfig, String value) {
		if (value != null) {
			DeviceSnmpTrapTarget target = createTrapTarget(value);
			snmpConfig.setTrapTarget1(target);
		}
	}
	
	private void setSnmpTrapTarget2(DeviceSnmpConfig snmpConfig, String value) {
		if (value != null) {
			DeviceSnmpTrapTarget target = createTrapTarget(value);
			snmpConfig.setTrapTarget2(target);
		}
	}
	
	private DeviceSnmpTrapTarget createTrapTarget(String value) {
		String[] fields = value.split(INNER_FIELD_SEPARATOR);
		DeviceSnmpTrapTarget target = new DeviceSnmpTrapTarget();
		if (fields.length>0)target.setIpAddress(fields[0].trim());
		if (!fields[0].trim().isEmpty()) {
			if (fields.length>1 && !fields[1].trim().isEmpty()) {
				// Validate the version.
				if (SnmpVersion.lookup(fields[1].trim()) == null) {
					throw new InvalidParameterException("Invalid trap target version. Expected 'V1', 'V2C', or 'V3'");
				}
				target.setVersion(fields[1].trim());
			} else {
				// The IP Address is provided, but version is not present or is blank.
				throw new InvalidParameterException("Invalid trap target version. Expected 'V1', 'V2C', or 'V3'");
			}
		}
		return target;
	}
	
	/**
	 * Splits on '&' and drops blank items, so "a&&b" gives two targets, "a" and "b". A blank cell
	 * gives an empty list.
	 */
	private void setEmailTargets(DeviceEmailConfig emailConfig, String value) {
		if (value != null) {
			String[] emails = value.split(LIST_FIELD_SEPARATOR);
			List<DeviceEmailTarget> targets = new ArrayList<DeviceEmailTarget>();
			for (String targetString: emails) {
				if (!targetString.trim().isEmpty()) {		
					DeviceEmailTarget target = new DeviceEmailTarget();
					target.setEmailAddress(targetString.trim());
					targets.add(target);
				}
			}
			emailConfig.setEmailTargets(targets);
		}
	}
	
	/**
	 * Accepts only "true" or "false" in any letter case after trimming, so callers can then use
	 * Boolean.parseBoolean knowing the text is one of the two.
	 */
	private boolean isBooleanValue(String value) {
		return "TRUE".equalsIgnoreCase(value.trim()) || "FALSE".equalsIgnoreCase(value.trim());
	}
	
	/**
	 * Treats any run of one or more asterisks as a placeholder to skip, not just the
	 * eight-character mask that export writes, so "***" is also ignored. An empty value does not
	 * match.
	 */
	protected boolean isIgnoredPassword(String value) {
		return (value.trim().matches("^\\*+$"));
	}
	
	
}
