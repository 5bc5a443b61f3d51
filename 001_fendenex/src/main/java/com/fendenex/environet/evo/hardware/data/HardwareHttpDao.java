/*
 * Drives one network device described by a Hardware record: reads its configuration, changes
 * settings, manages users, tests connectivity and installs firmware. Newer models are reached
 * through a JSON command API, where each call is a POST to a path under api/ (or a plain GET
 * fallback) over HTTP or HTTPS as protocolToUse dictates. Older r3-style models are read over SNMP
 * and authenticated against a config page with basic auth. A session token is obtained lazily by
 * login and cached, and mutable flags (isAdminLogin, loginFailed, doingAnUpdatePost,
 * useIPv6ForRequest) steer later requests. Every SNMP or HTTP attempt overwrites connectionInfo,
 * and write commands pass through a retry loop that waits for the device to answer after an
 * update.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.common.DeviceModel;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.protocol.snmp.svc.SnmpConfigService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiBaseResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiCmdBaseBody;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.AuthResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.EthernetResponseNoLists;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareConnectionResults;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareResetData;
import com.fendenex.environet.evo.hardware.jaxrs.entity.IntegerResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.StringResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.SysResponse;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.hardware.svc.HardwareLoginException;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

public class HardwareHttpDao {
	/**
	 * Pause after each network or DNS change and after adding the first admin; updateHardware
	 * waits a tenth of it, 200 ms, after every successful SET.
	 */
	private static final long HARDWARE_UPDATE_WAIT = 2000; // millis
	/**
	 * Deadline for the retry loop in postJsonToUrl: once the first attempt has gone unanswered,
	 * retries stop when the clock passes that moment plus 300000 ms, even if the device has still
	 * not replied.
	 */
	private static final long HARDWARE_UPDATE_MAX_RETRY_DURATION = TimeUnit.MINUTES.toMillis(5); // Wait up to 5 mins for
																									// hardware to
																									// finish updating.
	private static final long HARDWARE_UPDATE_MIN_RETRY_DURATION = TimeUnit.SECONDS.toMillis(5); // Retry every 5 secs.
	/**
	 * Socket read timeout for the multipart firmware upload; connecting and leasing a connection
	 * are limited separately to 30 s in the RequestConfig built by postFirmware.
	 */
	private static final int FIRMWARE_UPLOAD_TIMEOUT = 600000; // upload can take up to 10 min.

	/**
	 * Used both as the timeout of the SNMP vendor check and as the reachability timeout of the
	 * ping in testConnection.
	 */
	private static final int GEIST_OID_PING_TIMEOUT = 5000; // snmp oid ping timeout 5 sec
	/**
	 * Device-specific OIDs read with SnmpClient.getOidValue: the MAC address and firmware version
	 * of the SNMP-managed r3-style models, and a product title that separates two models sharing
	 * one sysObjectID.
	 */
	private static final String GEIST_SERIES_R3_MAC_ADDRESS_OID = "1.3.6.1.4.1.21239.2.1.4.0";
	private static final String GEIST_SERIES_R3_VERSION_OID = "1.3.6.1.4.1.21239.2.1.2.0";
	private static final String GEIST_WATCHDOG_PRODUCT_TITLE_OID = "1.3.6.1.4.1.21239.5.1.1.1";

	/**
	 * sysObjectID values compared with equals, so a reply must match one exactly, with no prefix
	 * matching; each ALT_ string is an alternative textual reply accepted in place of the numeric
	 * form beside it. The r3 pair decides between the SNMP-only path and the REST path in
	 * discovery and in testConnection.
	 */
	private static final String GEIST_SERIES_R3_SYS_OBJ_ID = "1.3.6.1.4.1.21239.2";
	private static final String ALT_R3_SYS_OBJ_ID = "geistV3";
	private static final String GEIST_SERIES_R4_SYS_OBJ_ID = "1.3.6.1.4.1.8072.3.2.10";
	private static final String GEIST_SERIES_R5_SYS_OBJ_ID = "1.3.6.1.4.1.21239.6";
	private static final String ALT_R5_SYS_OBJ_ID = "quetzal";
	private static final String GEIST_SERIES_R5_1_SYS_OBJ_ID = "1.3.6.1.4.1.21239.42.1.15";
	private static final String GEIST_UPGRADABLE_V1_FW3_3_SYS_OBJ_ID = "1.3.6.1.4.1.21239.5.2";
	private static final String ALT_UPGRADABLE_V1_FW3_3_SYS_OBJ_ID = "imd";
	private static final String GEIST_UPGRADABLE_V1_FW3_4_SYS_OBJ_ID = "1.3.6.1.4.1.21239.42.1.52";
	private static final String GEIST_UPGRADABLE_V2_SYS_OBJ_ID = "1.3.6.1.4.1.21239.42.1.53";
	private static final String GEIST_WATCHDOG_FW3_3_SYS_OBJ_ID = "1.3.6.1.4.1.21239.5.1";
	private static final String GEIST_WATCHDOG15_FW3_4_SYS_OBJ_ID = "1.3.6.1.4.1.21239.42.1.31";
	private static final String GEIST_WATCHDOG100_FW3_4_SYS_OBJ_ID = "1.3.6.1.4.1.21239.42.1.32";
	/**
	 * Compared exactly against the product-title OID value when the older firmware sysObjectID
	 * cannot tell the two models apart.
	 */
	private static final String GEIST_WATCHDOG_15_PRODUCT_TITLE = "Watchdog 15";
	private static final String GEIST_WATCHDOG_100_PRODUCT_TITLE = "Watchdog 100";

	/**
	 * Page fetched with a basic auth header to verify r3-style credentials; it is also the Referer
	 * of r3-style firmware uploads.
	 */
	private static final String GEIST_R3_CONFIG_PAGE = "/dyn_config_admin.htm";
	/**
	 * REST paths appended to the base URL from getDeviceHttpUrl; posting the GET command to bare
	 * api returns the whole configuration tree that validateGetResponse checks.
	 */
	private static final String API_PATH = "api";
	private static final String AUTH_API_PATH = "api/auth";
	private static final String FWTCP_API_PATH = "api/fwtcp";
	private static final String SYS_API_PATH = "api/sys";

	/**
	 * Cached session token: null until getSessionToken first logs in, replaced by updateUser after
	 * the primary user's password changes and by the login test in testConnection. Nothing in this
	 * class sets it back to null.
	 */
	private String token = null;
	/**
	 * True after a login whose reply carries admin=true or after a successful r3-style credential
	 * check; a later login reply without the admin flag resets it to false. Discovery and
	 * isAdminExists treat it as proof that an admin account exists.
	 */
	private boolean isAdminLogin = false;
	/**
	 * Becomes true on any failed login or failed r3-style credential check and is never reset
	 * here, so every later getSelectedHardwareValuesHttp call goes straight to the unauthenticated
	 * GET, and discovery may then report the GUEST account type.
	 */
	private boolean loginFailed = false;
	/**
	 * Fixed at construction: when useHttp() is true every request uses plain HTTP; otherwise HTTPS
	 * is used, with one delayed retry on an SSL error.
	 */
	private HttpProtocolToUse protocolToUse;
	/**
	 * Once true, retryPost retries every POST that yields no ApiBaseResponse, reads included, for
	 * up to five minutes. It is set after any update command has been posted and by the public
	 * updateEthernet, and nothing here resets it.
	 */
	private boolean doingAnUpdatePost = false;
	private Hardware hardware = null;
	private String hardwareName = null;
	private String ipAddress = null;
	/**
	 * One object overwritten by every setConnectionInfo call, so it describes the latest SNMP or
	 * HTTP attempt, not the first or the best one.
	 */
	private Device.ConnectionInfo connectionInfo;
	/**
	 * When true, getDeviceHttpUrl swaps an IPv4 address for the device's configured or MAC-derived
	 * IPv6 address; the DHCP methods set it around their requests and reset it in finally blocks.
	 */
	private boolean useIPv6ForRequest = false;

	/**
	 * Connects through the IPv4 address from the network config.
	 */
	public HardwareHttpDao(Hardware hardware) {
		this(hardware, false);
	}

	/**
	 * validateAndSetIpAddress runs first and rejects a null hardware or network config, so
	 * hardware.getName() below never sees null hardware. getProtocolToUse reads the field, so it
	 * must come after the assignment. A null ipv6Enabled counts as false.
	 */
	public HardwareHttpDao(Hardware hardware, Boolean ipv6Enabled) {
		validateAndSetIpAddress(hardware, ipv6Enabled);
		this.hardware = hardware;
		this.hardwareName = hardware.getName() != null ? hardware.getName() : "unknown";
		protocolToUse = getProtocolToUse();
		connectionInfo = new Device.ConnectionInfo();
	}

	/**
	 * Logs in at most once per instance and caches the token, but only for models HardwareService
	 * reports as REST-capable; for the rest it returns null and request bodies go out without a
	 * token. HardwareLoginException and HardwareException from login propagate, which
	 * getSelectedHardwareValuesHttp relies on to fall back to an unauthenticated GET.
	 */
	public String getSessionToken() {
		if (token == null && HardwareService.hardwareSupportsRest(DeviceModel.lookup(hardware.getModel()))) {
			token = login();
		}
		return token;
	}

	public Device.ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * Stamps the attempt time and result. A null connectionType clears the stored type, while a
	 * null accountType leaves the previous account type in place, so an SNMP read after an HTTP
	 * login keeps ADMIN or USER.
	 */
	private void setConnectionInfo(final boolean connectionSuccessful,
			final BaseConnectionInfoDto.ConnectionType connectionType,
			final BaseConnectionInfoDto.AccountType accountType) {

		connectionInfo.setConnectionAttemptedDateTime(new Date());
		connectionInfo.setConnectionSuccessful(connectionSuccessful);
		connectionInfo.setConnectionType(connectionType != null ? connectionType.name() : null);
		if (accountType != null)
			connectionInfo.setAccountType(accountType.name());

	}

	public boolean isUseIPv6ForRequest() {
		return useIPv6ForRequest;
	}

	/**
	 * This flag override the check of URL host from IPv4 to IPv6.
	 * 
	 * @param useIPv6ForRequest
	 */
	public void setUseIPv6ForRequest(boolean useIPv6ForRequest) {
		this.useIPv6ForRequest = useIPv6ForRequest;
	}

	/**
	 * Identifies a device whose model may be unknown: an SNMP vendor check runs first, then
	 * sysObjectID chooses the REST path or the SNMP-only r3-style path. Devices failing the vendor
	 * check come back with model UNKNOWN, and vendor devices whose sys section still has no model
	 * get OTHER. A failed SNMP check throws HardwareException after recording the failed
	 * connection.
	 */
	public ApiGetResponse getHardwareValuesDiscovery() {
		ApiGetResponse response = null;
		// A rejected SNMP config throws here, before any connection info is recorded.
		SnmpConfig config = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(hardware.getSnmpConfig());
		SnmpServiceManager.validateSnmpConfig(config);
		boolean isGeist = false;
		try {
			isGeist = SnmpClient.isGeistHardware(ipAddress, config, GEIST_OID_PING_TIMEOUT);
			// Success only means the check ran; a false result skips every device query and yields
			// UNKNOWN below.
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, null);
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			throw new HardwareException("Error while retrieving device info", e);
		}
		if (isGeist) {
			String sysObjectId = null;
			try {
				// Standard MIB-II sysObjectID; a failure here throws without updating
				// connectionInfo.
				sysObjectId = SnmpClient.getOidValue(ipAddress, config, "1.3.6.1.2.1.1.2.0");
			} catch (Exception e) {
				throw new HardwareException(String.format("Could not retrieve sysObjectID OID from %s: %s", ipAddress,
						e.getMessage()), e);
			}
			// Any sysObjectID other than the two r3 values, including one that matches no known
			// model, is taken as REST-capable.
			if (!GEIST_SERIES_R3_SYS_OBJ_ID.equals(sysObjectId) && !ALT_R3_SYS_OBJ_ID.equals(sysObjectId)) {
				try {
					// device responded to SNMP, try REST
					response = new ApiGetResponse();
					boolean hasAdmin = false;
					// Probes the short version path first. A non-blank version means the fields
					// can be fetched one path at a time; otherwise the else branch reads the whole
					// sys tree. Each read goes through getSelectedHardwareValuesHttp, which tries
					// a token login and falls back to an unauthenticated GET when login is
					// refused.
					StringResponse versionResponse = getSelectedHardwareValuesHttp("api/sys/version",
							StringResponse.class, String.class);
					if (versionResponse.getData() != null && !versionResponse.getData().trim().isEmpty()) {
						StringResponse serialNumberResponse = getSelectedHardwareValuesHttp("api/sys/serialNumber",
								StringResponse.class, String.class);
						StringResponse modelResponse = getSelectedHardwareValuesHttp("api/sys/model",
								StringResponse.class, String.class);
						response.getData().setSys(new ApiGetResponse.Sys());
						response.getData().getSys().setSerialNumber(serialNumberResponse.getData());
						response.getData().getSys().setModel(modelResponse.getData());
						response.getData().getSys().setVersion(versionResponse.getData());
						// May cost another sys request when no admin login has succeeded.
						hasAdmin = isAdminExists();
						response.getData().getSys().setState(new ApiGetResponse.State());
						response.getData().getSys().getState().setAdminExists(hasAdmin);
						// The MAC address is only requested when an admin account exists on the
						// device.
						if (hasAdmin) {
							StringResponse macResponse = getSelectedHardwareValuesHttp(
									"api/conf/network/ethernet/macAddr", StringResponse.class, String.class);
							response.getData().setConf(new ApiGetResponse.Conf());
							response.getData().getConf().setNetwork(new ApiGetResponse.Network());
							response.getData().getConf().getNetwork().setEthernet(new ApiGetResponse.Ethernet());
							response.getData().getConf().getNetwork().getEthernet().setMacAddr(macResponse.getData());
						}
					} else {
						// NOTE: admin exists is always true if a successful login was done.
						SysResponse sysResponse = getSelectedHardwareValuesHttp(SYS_API_PATH, SysResponse.class,
								ApiGetResponse.Sys.class);
						if (isAdminLogin) {
							hasAdmin = true;
						} else if (sysResponse != null && sysResponse.getData() != null
								&& sysResponse.getData().getState() != null) {
							// A null adminExists flag counts as no admin.
							Boolean adminExists = sysResponse.getData().getState().getAdminExists();
							if (adminExists != null && adminExists) {
								hasAdmin = true;
							}
						}
						// Without a sys reply the response has no sys section, so neither
						// updateModel nor the OTHER fallback below assigns a model.
						if (sysResponse != null)
							response.getData().setSys(sysResponse.getData());
						if (hasAdmin) {
							EthernetResponseNoLists ethernetResponse = getSelectedHardwareValuesHttp(
									"api/conf/network/ethernet", EthernetResponseNoLists.class,
									ApiGetResponse.Ethernet.class);
							response.getData().setConf(new ApiGetResponse.Conf());
							response.getData().getConf().setNetwork(new ApiGetResponse.Network());
							// Ethernet data is stored as returned, possibly null.
							response.getData().getConf().getNetwork().setEthernet(ethernetResponse.getData());
						}
					}

					// ADMIN when logged in as admin or when the device has no admin yet; USER when
					// a token login succeeded without admin rights; GUEST when login failed and
					// values came from unauthenticated GETs. Example: loginFailed true, hasAdmin
					// true and isAdminLogin false give GUEST.
					BaseConnectionInfoDto.AccountType accountType;
					if (isAdminLogin || !hasAdmin) {
						accountType = BaseConnectionInfoDto.AccountType.ADMIN;
					} else if (!loginFailed) {
						accountType = BaseConnectionInfoDto.AccountType.USER;
					} else {
						accountType = BaseConnectionInfoDto.AccountType.GUEST;
					}

					setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.HTTP, accountType);
					// Fills a missing model over SNMP; its failures are caught below like the HTTP
					// ones.
					updateModel(response);
				} catch (Exception e) {
					String message = String.format(
							"Error while retrieving device info from %s via HTTP: %s", ipAddress, e.getMessage());
					EvoLogger.warning(message, e);
					throw new HardwareException(message);
				}
			} else {
				// geist v3 device
				String sysDescr = getHardwareSysDescr(config);
				// For r3 sysObjectIDs, sysDescr rather than sysObjectID tells a PDU from a
				// watchdog; anything else gets OTHER.
				if (hardwareIsRSeriesV3Pdu(sysDescr) || hardwareIsWatchdog(sysDescr, null)) {
					// ignoreAuthFailure is true, so discovery succeeds even without valid
					// credentials.
					response = getHardwareValuesRSeriesV3OrWatchdog(config, sysDescr, true);
				} else {
					response = makeApiGetResponse(DeviceModel.OTHER);
				}
			}
		}
		// Reached when the vendor check failed.
		if (response == null) {
			response = makeApiGetResponse(DeviceModel.UNKNOWN);
		}
		// Vendor devices whose model could not be mapped, for example a sysObjectID matching no
		// branch of getHardwareModelFromSysObjId, are labelled OTHER rather than left without a
		// model.
		if (isGeist) {
			if (response.getData() != null && response.getData().getSys() != null
					&& response.getData().getSys().getModel() == null) {
				response.getData().getSys().setModel(DeviceModel.OTHER.name());
			}
		}
		return response;
	}

	/**
	 * Needs no login of its own: a completed admin login settles it. Otherwise the api/sys state
	 * is read through getSelectedHardwareValuesHttp, so the request may log in or use an
	 * unauthenticated GET. Request failures propagate.
	 */
	public boolean isAdminExists() {
		boolean adminExists = false;
		// NOTE: admin exists is always true if a successful login was done.
		if (isAdminLogin) {
			adminExists = true;
		} else {
			SysResponse sysResponse = getSelectedHardwareValuesHttp(SYS_API_PATH, SysResponse.class,
					ApiGetResponse.Sys.class);
			if (sysResponse != null && sysResponse.getData() != null && sysResponse.getData().getState() != null) {
				Boolean stateAdminExists = sysResponse.getData().getState().getAdminExists();
				if (stateAdminExists != null && stateAdminExists) {
					adminExists = true;
				}
			}
		}
		return adminExists;
	}

	/**
	 * Matches the stored model against three models through isDeviceModel; these models use the
	 * single SNMP enabled field below firmware 3.2 and delete SNMP targets by update below 3.3.
	 */
	public boolean isBlackbird() {
		return isDeviceModel(DeviceModel.GEIST_UPGRADEABLE_SERIES_V1) || isDeviceModel(DeviceModel.GEIST_WATCHDOG_15)
				|| isDeviceModel(DeviceModel.GEIST_WATCHDOG_100);
	}

	/**
	 * Models without REST support get the MAC from the full scan of
	 * getAllHardwareValuesKnownModel, which uses SNMP for r3-style models; REST models read the
	 * ethernet section with a token. Returns null when any level of the reply is missing.
	 */
	public String getMacAddress() {
		String macAddress = null;
		if (!HardwareService.hardwareSupportsRest(DeviceModel.lookup(hardware.getModel()))) {
			ApiGetResponse allHardwareValues = getAllHardwareValuesKnownModel();
			if (allHardwareValues != null && allHardwareValues.getData() != null
					&& allHardwareValues.getData().getConf() != null
					&& allHardwareValues.getData().getConf().getNetwork() != null) {
				ApiGetResponse.Ethernet ethernet = allHardwareValues.getData().getConf().getNetwork().getEthernet();
				if (ethernet != null)
					macAddress = ethernet.getMacAddr();
			}
		} else {
			EthernetResponseNoLists ethernetResponse = getSelectedHardwareValuesHttpUsingAdmin(
					"api/conf/network/ethernet", EthernetResponseNoLists.class, ApiGetResponse.Ethernet.class);
			if (ethernetResponse != null && ethernetResponse.getData() != null)
				macAddress = ethernetResponse.getData().getMacAddr();
		}
		return macAddress;
	}

	/**
	 * Returns hardware values for a device using the device model.
	 * 
	 * @return ApiGetResponse
	 * @throws HardwareException if model is missing or not supported
	 */
	public ApiGetResponse getAllHardwareValuesKnownModel() throws HardwareException {
		String model = hardware.getModel();
		if (model == null || model.trim().isEmpty()) {
			throw new HardwareException(
					String.format("scan of %s (%s) failed: hardware model not provided", hardwareName, ipAddress));
		}
		// Returns null for a model string it does not recognise, handled just below.
		DeviceModel deviceModel = DeviceModel.lookup(model);
		if (deviceModel == null) {
			throw new HardwareException(String.format("scan of %s (%s) failed: unknown hardware model '%s'",
					hardwareName, ipAddress, model));
		}
		ApiGetResponse response = null;
		// SNMP-only models: credentials are checked strictly (ignoreAuthFailure false), so a bad
		// password fails the scan, unlike discovery.
		switch (deviceModel) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			SnmpConfig config = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(hardware.getSnmpConfig());
			SnmpServiceManager.validateSnmpConfig(config);
			response = getHardwareValuesRSeriesV3OrWatchdog(config, getHardwareSysDescr(config), false);
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// REST models: the full tree is fetched with an admin token and every section is
			// checked by validateGetResponse.
			response = getAllHardwareValuesHttpUsingAdmin();
			break;
		// A model constant listed in none of these cases leaves response null, and updateModel
		// ignores null, so null is returned.
		case UNKNOWN:
		case OTHER:
			throw new HardwareException(String.format("scan of %s (%s) failed: unsupported hardware model '%s'",
					hardwareName, ipAddress, model));
		}
		updateModel(response);
		return response;
	}

	/**
	 * Read through getSelectedHardwareValuesHttp, so it works with a token or, after a refused
	 * login, by an unauthenticated GET.
	 */
	public List<ApiGetResponse.User> getUsers() {
		return getSelectedHardwareValuesHttp(AUTH_API_PATH, AuthResponse.class, ApiGetResponse.Auth.class).getData()
				.getUsers();
	}

	/**
	 * Adding a user through this entry point sends the session token.
	 */
	public void addUser(ApiGetResponse.User user) {
		addUser(user, true);
	}

	/**
	 * add an admin, some hardware requires a token to be present when adding an
	 * admin.
	 * 
	 * @param user
	 * @param useToken
	 * @throws HardwareException
	 */
	private void addUser(ApiGetResponse.User user, boolean useToken) {
		// ADD goes to api/auth itself, with the username left in the body.
		ApiBaseResponse response = executeUserCmd(useToken, GeistHardwareApiCommand.ADD, user);
		if (!response.isSuccess()) {
			throw new HardwareException(
					String.format("Error adding user credentials to %s: %s", ipAddress, response.getErrorMessage()));
		}
	}

	/**
	 * Creates an enabled admin with control rights without a session token. The 2 s pause gives
	 * the device time to store the account before a following request such as a login.
	 */
	public void initAdminUser(String username, String password) {
		ApiGetResponse.User user = new ApiGetResponse.User();
		user.setUsername(username);
		user.setPassword(password);
		user.setAdmin(true);
		user.setControl(true);
		user.setEnabled(true);
		addUser(user, false); // no token available
		waitForUpdateCompletion("waiting after adding admin user.", HARDWARE_UPDATE_WAIT);
	}

	/**
	 * deleteUserPrepare may first enable the account; the DELETE then goes to api/auth/<username>
	 * with a token.
	 */
	public void deleteUser(ApiGetResponse.User user) {
		boolean useToken = true; // token required
		deleteUserPrepare(user);
		ApiBaseResponse response = executeUserCmd(useToken, GeistHardwareApiCommand.DELETE, user);
		if (!response.isSuccess()) {
			throw new HardwareException(String.format("Error deleting user '%s' from %s: %s", user.getUsername(),
					ipAddress, response.getErrorMessage()));
		}
	}

	/**
	 * Only for models isBlackbird() matches: an account is enabled before deletion when its admin
	 * flag is unknown, or when it is an admin that is disabled or has no enabled flag. Example:
	 * admin=true, enabled=false sends a SET of enabled=true first; admin=false never triggers it.
	 */
	private void deleteUserPrepare(ApiGetResponse.User user) {
		boolean needsEnable = false;
		if (isBlackbird()) {
			// enable admin account if disable for blackbird units
			if (user.getAdmin() == null) {
				needsEnable = true;
			} else if (user.getAdmin()) {
				if (user.getEnabled() == null || !user.getEnabled()) {
					needsEnable = true;
				}
			}
		}
		if (needsEnable) {
			// Carries only the name and the enabled flag, so the SET leaves other account fields
			// untouched; executeUserCmd moves the name into the path.
			ApiGetResponse.User enableUser = new ApiGetResponse.User();
			enableUser.setUsername(user.getUsername());
			enableUser.setEnabled(true);
			ApiBaseResponse response = executeUserCmd(true, GeistHardwareApiCommand.SET, enableUser);
			if (!response.isSuccess()) {
				throw new HardwareException(String.format(
						"Error deleting user '%s' from %s, enabling account failed: %s",
						user.getUsername(), ipAddress, response.getErrorMessage()));
			}
		}
	}

	/**
	 * After the SET succeeds, a new password for the primary HTTP user is also written into the
	 * Hardware record and a fresh login replaces the cached token, which was obtained with the old
	 * credentials.
	 */
	public void updateUser(ApiGetResponse.User user) {
		ApiBaseResponse response = executeUserCmd(true, GeistHardwareApiCommand.SET, user); // token required
		if (!response.isSuccess()) {
			throw new HardwareException(String.format("Error updating user '%s' on %s: %s", user.getUsername(),
					ipAddress, response.getErrorMessage()));
		}
		// username/password used for token
		Device.DeviceHttpConfig.DeviceHttpUser primaryDeviceHttpUser = Hardware.getPrimaryDeviceHttpUser(hardware);
		if (user.getPassword() != null && primaryDeviceHttpUser.getUserName().equals(user.getUsername())) {
			try {
				// Stored before login(), which reads the credentials from the Hardware record.
				primaryDeviceHttpUser.setPassword(user.getPassword());
				token = login();
			} catch (HardwareException | HardwareLoginException e) {
				throw new HardwareException(String
						.format("Error logging into %s after admin user password change: %s", ipAddress, e.getMessage()),
						e);
			}
		}
	}

	/**
	 * Fetches the full configuration with an admin token and compares names exactly and
	 * case-sensitively. A blank or missing name throws before any request.
	 */
	public boolean hasEmailTarget(ApiGetResponse.EmailTarget target) {
		if (target == null || target.getName() == null || target.getName().trim().isEmpty()) {
			throw new HardwareException(
					String.format("Error deleting email target from %s: email target not specified", ipAddress));
		}
		ApiGetResponse allHardwareValues = getAllHardwareValuesHttpUsingAdmin();
		boolean found = false;
		// validateGetResponse has already required conf and email, so only the targets level can
		// be absent here.
		ApiGetResponse.EmailTargets targets = allHardwareValues.getData().getConf().getEmail().getTargets();
		if (targets != null) {
			List<ApiGetResponse.EmailTarget> targetList = targets.getTargets();
			if (targetList != null && targetList.size() > 0) {
				for (ApiGetResponse.EmailTarget tmpTarget : targetList) {
					if (target.getName().equals(tmpTarget.getName())) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Posts ADD with the target to api/conf/email/target. A device-reported failure is thrown
	 * inside the try and caught by its own catch, so the final message nests the inner one.
	 */
	public void addEmailTarget(ApiGetResponse.EmailTarget target) {
		if (target == null || target.getName() == null || target.getName().trim().isEmpty()) {
			throw new HardwareException(
					String.format("Error adding email target to %s: email target not specified", ipAddress));
		}
		ApiCmdBaseBody<ApiGetResponse.EmailTarget> body = new ApiCmdBaseBody<ApiGetResponse.EmailTarget>();
		body.setData(target);
		body.setCmd(GeistHardwareApiCommand.ADD);
		body.setToken(getSessionToken());
		String path = "api/conf/email/target";
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error adding email target '%s' to %s: hardware returned error %s",
								target.getName(), ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException(
					String.format("Error adding email target '%s' to %s: %s", target.getName(), ipAddress, e.getMessage()), e);
		}
	}

	/**
	 * Finds targets by exact name in a full scan and deletes each by its rest id; throws when no
	 * target matches.
	 */
	public void deleteEmailTarget(ApiGetResponse.EmailTarget target) {
		if (target == null || target.getName() == null || target.getName().trim().isEmpty()) {
			throw new HardwareException(
					String.format("Error deleting email target from %s: email target not specified", ipAddress));
		}
		ApiGetResponse allHardwareValues = getAllHardwareValuesHttpUsingAdmin();
		boolean found = false;
		ApiGetResponse.EmailTargets targets = allHardwareValues.getData().getConf().getEmail().getTargets();
		if (targets != null) {
			List<ApiGetResponse.EmailTarget> targetList = targets.getTargets();
			if (targetList != null && targetList.size() > 0) {
				for (ApiGetResponse.EmailTarget tmpTarget : targetList) {
					if (target.getName().equals(tmpTarget.getName())) {
						found = true;
						// The loop does not stop at the first match, so every target sharing the
						// name is deleted.
						execDeleteEmailTarget(target, tmpTarget.getRestId());
					}
				}
			}
		}
		if (!found) {
			throw new HardwareException(String.format(
					"Error deleting email target '%s' from %s: target not found during hardware scan",
					target.getName(), ipAddress));
		}
	}

	/**
	 * The DELETE carries no data; the rest id in the path picks the target.
	 */
	private void execDeleteEmailTarget(ApiGetResponse.EmailTarget target, String restId) {
		ApiCmdBaseBody<ApiGetResponse.EmailTarget> body = new ApiCmdBaseBody<ApiGetResponse.EmailTarget>();
		body.setCmd(GeistHardwareApiCommand.DELETE);
		body.setToken(getSessionToken());
		String path = "api/conf/email/target/" + restId;
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error deleting email target '%s' from %s: hardware returned error %s",
								target.getName(), ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException(
					String.format("Error deleting email target '%s' from %s: %s", target.getName(), ipAddress, e.getMessage()), e);
		}
	}

	/**
	 * ADD without an index; the caller decides when a new DNS entry is needed.
	 */
	private void execAddDnsAddress(ApiGetResponse.Address address) {
		if (address == null || address.getAddress() == null || address.getAddress().trim().isEmpty()) {
			throw new HardwareException(
					String.format("Error adding dns address to %s: dns address not specified", ipAddress));
		}
		ApiCmdBaseBody<ApiGetResponse.Address> body = new ApiCmdBaseBody<ApiGetResponse.Address>();
		body.setData(address);
		body.setCmd(GeistHardwareApiCommand.ADD);
		body.setToken(getSessionToken());
		String path = "api/conf/network/ethernet/dns";
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error adding dns address '%s' to %s: hardware returned error %s",
								address, ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException(
					String.format("Error adding dns address '%s' to %s: %s", address, ipAddress, e.getMessage()), e);
		}
	}

	/**
	 * Index 0 or 1 selects the DNS slot in the path.
	 */
	private void execDeleteDnsAddress(int index) {
		ApiCmdBaseBody<ApiGetResponse.Address> body = new ApiCmdBaseBody<ApiGetResponse.Address>();
		body.setCmd(GeistHardwareApiCommand.DELETE);
		body.setToken(getSessionToken());
		String path = "api/conf/network/ethernet/dns/" + index;
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error deleting dns address %d from %s: hardware returned error %s",
								index, ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException | HardwareLoginException e) {
			throw new HardwareException(
					String.format("Error deleting dns address %d from %s: %s", index, ipAddress, e.getMessage()), e);
		}
	}

	/**
	 * Pushes each present conf section in a fixed order: contact, system, email, SNMP, syslog,
	 * locale. Once one section has been sent, failures of later ones are wrapped as "rescan
	 * needed" because the device has already been partly changed; a failure of the first section
	 * is thrown as it is.
	 */
	public void updateHardware(ApiGetResponse response) {
		boolean updatedBefore = false;
		if (response.getData() != null) {
			ApiGetResponse.Conf conf = response.getData().getConf();
			if (conf != null) {
				ApiGetResponse.Contact contact = conf.getContact();
				if (contact != null) {
					updateHardware("conf/contact", contact, updatedBefore);
					updatedBefore = true;
				}
				ApiGetResponse.System system = conf.getSystem();
				if (system != null) {
					updateHardware("conf/system", system, updatedBefore);
					updatedBefore = true;
				}
				ApiGetResponse.Email email = conf.getEmail();
				if (email != null) {
					// don't send the passwordSet flag
					Boolean passwordSet = email.getPasswordSet();
					// passwordSet is a status flag from the device; it is removed only for the
					// post and, after a successful post, restored so the caller's object looks
					// unchanged.
					email.setPasswordSet(null);
					updateHardware("conf/email", email, updatedBefore);
					email.setPasswordSet(passwordSet);
					updatedBefore = true;
				}
				ApiGetResponse.Snmp snmp = conf.getSnmp();
				if (snmp != null) {
					updateSnmp(snmp, updatedBefore);
					updatedBefore = true;
				}
				ApiGetResponse.Syslog syslog = conf.getSyslog();
				if (syslog != null) {
					updateHardware("conf/syslog", syslog, updatedBefore);
					updatedBefore = true;
				}

				ApiGetResponse.Locale locale = conf.getLocale();
				// Last section, so updatedBefore need not be advanced.
				if (locale != null) {
					updateHardware("conf/locale", locale, updatedBefore);
				}
				// Http will be updated in separate update call.
			}
		}
	}

	/**
	 * Update ethernet (network) settings.
	 * 
	 * @param ethernet
	 * @throws HardwareException wraps multiple updates, don't pass in dhcp field
	 */
	public void updateEthernet(ApiGetResponse.Ethernet ethernet) {
		// dhcpOn is always dropped, so DHCP can only change through turnOnDhcp and turnOffDhcp.
		// doingAnUpdatePost is raised before the first request, so even the scans inside the
		// update keep retrying for up to five minutes if the device does not answer.
		ethernet.setDhcpOn(null);
		doingAnUpdatePost = true;
		updateEthernet(ethernet, false);
	}

	/**
	 * Two phases, each sent to the IPv6 address so the device stays reachable while its IPv4
	 * settings change: DHCP off (updatedBefore true, so failures read "rescan needed"), then the
	 * static address and gateway, verified by rereading the IPv4 list. The flag is reset to false
	 * in finally, not to its previous value.
	 */
	public void turnOffDhcp(String staticAddress, String gateway, Integer prefix) {
		// set dhcpOn to false
		ApiGetResponse.Ethernet dhcpOffEthernet = new ApiGetResponse.Ethernet();
		try {
			this.useIPv6ForRequest = true;
			dhcpOffEthernet.setDhcpOn(false);
			updateEthernet(dhcpOffEthernet, true);
		} finally {
			this.useIPv6ForRequest = false;
		}

		// set gw and static address
		ApiGetResponse.Ethernet staticEthernet = new ApiGetResponse.Ethernet();
		// One address only; updateEthernet rejects a list of more than one.
		staticEthernet.setIpv4Addresses(new ArrayList<ApiGetResponse.Address>());
		ApiGetResponse.Address address = new ApiGetResponse.Address();
		address.setAddress(staticAddress);
		address.setPrefix(prefix);
		staticEthernet.getIpv4Addresses().add(address);
		staticEthernet.setIp4GW(gateway);
		try {
			this.useIPv6ForRequest = true;
			// The gateway goes first as a network field, then the address replaces the device
			// entry found by rest id: the only entry, or the one equal to this instance's
			// ipAddress.
			updateEthernet(staticEthernet, false);

			// verify change
			List<ApiGetResponse.Address> ipv4Addresses = getAllHardwareValuesHttpUsingAdmin().getData().getConf()
					.getNetwork().getEthernet().getIpv4Addresses();
			boolean found = false;
			// Exact string comparison, so the device must report the address in the same text form
			// it was given.
			for (ApiGetResponse.Address tmpAddress : ipv4Addresses) {
				if (staticAddress.equals(tmpAddress.getAddress())) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new HardwareException(String.format(
						"static address %s not set on hardware after dhcp turned off (%s)",
						staticAddress, ipAddress));
			}
		} finally {
			this.useIPv6ForRequest = false;
		}
	}

	/**
	 * Turn on DHCP.
	 * 
	 * @return Ethernet returned from hardware, contains new IPv4 settings
	 * @throws HardwareException
	 */
	public ApiGetResponse.Ethernet turnOnDhcp() {
		// turn on dhcp from IPv6 address
		ApiGetResponse.Ethernet ethernet = new ApiGetResponse.Ethernet();
		// Unlike turnOffDhcp, this restores the caller's useIPv6ForRequest. The new settings are
		// read back over IPv6 because DHCP may change the IPv4 address this instance was built
		// with.
		ApiGetResponse.Ethernet returnedEthernet;
		boolean useIPv6ForRequest = this.useIPv6ForRequest;
		try {
			this.useIPv6ForRequest = true;
			ethernet.setDhcpOn(true);
			updateEthernet(ethernet, true);
		} finally {
			this.useIPv6ForRequest = useIPv6ForRequest;
		}

		// get network values using IPv6
		try {
			this.useIPv6ForRequest = true;
			returnedEthernet = getAllHardwareValuesHttpUsingAdmin().getData().getConf().getNetwork().getEthernet();
		} finally {
			this.useIPv6ForRequest = useIPv6ForRequest;
		}

		// Throws unless the device reports dhcpOn as true.
		if (returnedEthernet == null) {
			throw new HardwareException(
					String.format("Error getting Ethernet setting from %s after DHCP turned on", ipAddress));
		} else if (returnedEthernet.getDhcpOn() == null || !returnedEthernet.getDhcpOn()) {
			throw new HardwareException(
					String.format("DHCP still reported on after setting DHCP off (%s)", ipAddress));
		}
		return returnedEthernet;
	}

	/**
	 * Sent on its own with updatedBefore false, so an error is not labelled "rescan needed".
	 */
	public void updateHttp(ApiGetResponse.Http http) {
		updateHardware("conf/http", http, false);
	}

	/**
	 * If model info is not contained in data, it will be retrieved via snmp.
	 * 
	 * @param response
	 */
	public void updateModel(ApiGetResponse response) {
		// Only a null or blank model is replaced; the SNMP lookup may still give null when the
		// sysObjectID matches nothing. SNMP errors propagate as HardwareException.
		if (response == null || response.getData() == null || response.getData().getSys() == null) {
			return;
		}
		String model = response.getData().getSys().getModel();
		if (model == null || model.trim().isEmpty()) {
			// model name not provided, so we get it via snmp
			SnmpConfig config = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(hardware.getSnmpConfig());
			SnmpServiceManager.validateSnmpConfig(config);
			String hardwareModel = getHardwareModel(config);
			response.getData().getSys().setModel(hardwareModel);
		}
	}

	/**
	 * A full admin scan on each call; validateGetResponse guarantees that snmp and targets are
	 * present.
	 */
	private ApiGetResponse.SnmpTargets getCurrentTargets() {
		return getAllHardwareValuesHttpUsingAdmin().getData().getConf().getSnmp().getTargets();
	}

	/**
	 * Order: enabled flags normalised for the firmware, then single-value fields, then v3 users at
	 * fixed slots (read 0, write 1, trap 2), then trap targets 0 and 1. rescanNeeded tells every
	 * step whether to wrap its failure as "rescan needed".
	 */
	private void updateSnmp(ApiGetResponse.Snmp snmp, boolean rescanNeeded) {
		// handle versions supported
		setEnabledFields(snmp);

		// basic fields
		if (snmp.hasFieldUpdate()) {
			// Only sent when hasFieldUpdate reports a change; users and targets go through their
			// own paths below.
			updateHardware("conf/snmp", snmp.singleValueFieldsCopy(), rescanNeeded);
		}

		// user fields
		if (snmp.getV3Users() != null) {
			if (snmp.getV3Users().getRead() != null) {
				updateHardware("conf/snmp/user/0", nullOutPasswordSet(snmp.getV3Users().getRead()),
						rescanNeeded);
			}
			if (snmp.getV3Users().getWrite() != null) {
				updateHardware("conf/snmp/user/1", nullOutPasswordSet(snmp.getV3Users().getWrite()),
						rescanNeeded);
			}
			if (snmp.getV3Users().getTrap() != null) {
				updateHardware("conf/snmp/user/2", nullOutPasswordSet(snmp.getV3Users().getTrap()),
						rescanNeeded);
			}
		}

		// targets
		if (snmp.getTargets() != null) {
			// A target with a non-blank IP is added or updated; one with a null or blank IP clears
			// the slot if the device currently holds an address there.
			if (snmp.getTargets().getTarget0() != null) {
				String targetIp = snmp.getTargets().getTarget0().getIpAddress();
				if (targetIp != null && !targetIp.trim().isEmpty()) {
					// add or update target
					addOrUpdateSnmpTarget(snmp.getTargets().getTarget0(), 0, rescanNeeded);
				} else {
					// null or blank target0; should delete or be ignored
					deleteSnmpTarget(snmp.getTargets().getTarget0(), 0, rescanNeeded);
				}
			}
			if (snmp.getTargets().getTarget1() != null) {
				String targetIp = snmp.getTargets().getTarget1().getIpAddress();
				if (targetIp != null && !targetIp.trim().isEmpty()) {
					// add or update target
					addOrUpdateSnmpTarget(snmp.getTargets().getTarget1(), 1, rescanNeeded);
				} else {
					// null or blank target; should delete or be ignored
					deleteSnmpTarget(snmp.getTargets().getTarget1(), 1, rescanNeeded);
				}
			}
		}
	}

	/**
	 * Clears the read-only password-set flags on the caller's own object; they are not restored
	 * afterwards.
	 */
	private ApiGetResponse.SnmpV3User nullOutPasswordSet(ApiGetResponse.SnmpV3User user) {
		if (user != null) {
			user.setAuthPasswordSet(null);
			user.setPrivPasswordSet(null);
		}
		return user;
	}

	/**
	 * Chooses between ADD and SET from the device's current targets, where "defined" means a
	 * non-null object even with a blank IP. Example: a device with only target0 and index 1 gives
	 * an ADD; a device with none and index 1 throws, because slot 1 cannot be filled first.
	 */
	private void addOrUpdateSnmpTarget(ApiGetResponse.SnmpTarget target, int index, boolean rescanNeeded) {
		ApiGetResponse.SnmpTargets currentTargets = getCurrentTargets();
		if (currentTargets == null || (currentTargets.getTarget0() == null && currentTargets.getTarget1() == null)) {
			if (index == 1) {
				throw new HardwareException("Cannot set snmp trap #2, trap #1 is not defined.");
			} else {
				addSnmpTarget(target);
			}
		} else {
			// has at least one target
			boolean target0Defined = currentTargets.getTarget0() != null;
			boolean target1Defined = currentTargets.getTarget1() != null;
			if (index == 0 && target0Defined) {
				// update first defined - uri for target0
				updateHardware("conf/snmp/target/0", target, rescanNeeded);
			} else if (index == 0) {
				// setting target0 - add it
				addSnmpTarget(target);
			} else if (index == 1 && target1Defined) {
				// update second defined - uri for target1
				updateHardware("conf/snmp/target/1", target, rescanNeeded);
			} else if (index == 1) {
				// setting target1 and target0 is defined - add target1
				addSnmpTarget(target);
			}
		}
	}

	/**
	 * Needs an IP and a trap version; ADD goes to the collection path and the device chooses the
	 * slot.
	 */
	private void addSnmpTarget(ApiGetResponse.SnmpTarget target) {
		if (target == null || target.getIpAddress() == null) {
			throw new HardwareException(
					String.format("Error adding snmp target to %s: target ip address not specified", ipAddress));
		}
		if (target.getTrapVersion() == null || target.getTrapVersion().trim().isEmpty()) {
			throw new HardwareException(
					String.format("Error adding snmp target to %s: snmp trap version not specified", ipAddress));
		}
		ApiCmdBaseBody<ApiGetResponse.SnmpTarget> body = new ApiCmdBaseBody<ApiGetResponse.SnmpTarget>();
		body.setData(target);
		body.setCmd(GeistHardwareApiCommand.ADD);
		body.setToken(getSessionToken());
		String path = "api/conf/snmp/target";
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error adding snmp target '%s' to %s: hardware returned error %s",
								target.getIpAddress(), ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException(
					String.format("Error adding snmp target '%s' to %s: %s", target.getIpAddress(), ipAddress,
							e.getMessage()),
					e);
		}
	}

	/**
	 * Acts only when the device's current slot holds a non-blank IP. The r4 model and
	 * isBlackbird() models below firmware 3.3 clear the slot with a SET of the blank target;
	 * others send DELETE. A null version comparison counts as not older.
	 */
	private void deleteSnmpTarget(ApiGetResponse.SnmpTarget target, int index, boolean rescanNeeded) {
		if (index != 0 && index != 1) {
			throw new HardwareException(String.format(
					"Error deleting snmp target from %s: unknown rest Id %d specified", ipAddress, index));
		}
		boolean useUpdate = false;
		if (isDeviceModel(DeviceModel.GEIST_R_SERIES_V4)) {
			useUpdate = true;
		} else if (isBlackbird()) {
			Integer comparison = HardwareService.compareFirmwareVersion(hardware.getFirmwareVersion(), "3.3");
			if (comparison != null && comparison < 0) {
				// blackbird below v3.3.0, use update url to delete target
				useUpdate = true;
			}
		}
		ApiGetResponse.SnmpTargets currentTargets = getCurrentTargets();
		String ip0 = currentTargets.getTarget0() == null ? null : currentTargets.getTarget0().getIpAddress();
		String ip1 = currentTargets.getTarget1() == null ? null : currentTargets.getTarget1().getIpAddress();
		boolean target0Present = index == 0 && ip0 != null && !ip0.trim().isEmpty();
		boolean target1Present = index == 1 && ip1 != null && !ip1.trim().isEmpty();
		if (target0Present || target1Present) {
			if (useUpdate) {
				// use update, set index to null or blank
				updateHardware("conf/snmp/target/" + index, target, rescanNeeded);
			} else {
				executeDeleteSnmpTarget(index);
			}
		}
	}

	/**
	 * The index is checked again because it is inserted into the path.
	 */
	private void executeDeleteSnmpTarget(int index) {
		if (index != 0 && index != 1) {
			throw new HardwareException(String.format(
					"Error deleting snmp target from %s: unknown rest Id %d specified", ipAddress, index));
		}
		ApiCmdBaseBody<ApiGetResponse.Address> body = new ApiCmdBaseBody<ApiGetResponse.Address>();
		body.setCmd(GeistHardwareApiCommand.DELETE);
		body.setToken(getSessionToken());
		String path = "api/conf/snmp/target/" + index;
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error deleting snmp target #%d from %s: hardware returned error %s",
								index, ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException(
					String.format("Error deleting snmp target #%d from %s: %s", index, ipAddress, e.getMessage()), e);
		}
	}

	/**
	 * On firmware with the single enabled field, the v1/v2c and v3 flags must agree: both true
	 * becomes enabled=true with the separate flags cleared, both null sends nothing, differing
	 * values throw. Newer firmware keeps the separate flags and drops the single one.
	 */
	private void setEnabledFields(ApiGetResponse.Snmp snmp) {
		Boolean v1v2cEnabled = snmp.getV1v2cEnabled();
		Boolean v3Enabled = snmp.getV3Enabled();
		boolean areEqual = CommonUtils.areEqual(v1v2cEnabled, v3Enabled);
		if (hasEnabledField()) {
			if (v1v2cEnabled == null && v3Enabled == null) {
				// nothing to set
				snmp.setEnabled(null);
			} else if (!areEqual) {
				// only allowed if values are equal
				throw new HardwareException(String.format(
						"Firmware version %s does not support seperate enabling of snmp versions, please upgrade",
						hardware.getFirmwareVersion()));
			} else {
				// set old enabled field with same value
				snmp.setEnabled(v1v2cEnabled);
				snmp.setV1v2cEnabled(null);
				snmp.setV3Enabled(null);
			}
		} else {
			// field not supported, clear it
			snmp.setEnabled(null);
		}
	}

	/**
	 * Only blackbird firmware below 3.2 uses the single snmp enabled field.
	 * 
	 * @return true if the single enabled field is used
	 */
	private boolean hasEnabledField() {
		// Below 3.2 means compareFirmwareVersion returns a negative number; a null comparison
		// counts as supporting separate flags.
		boolean hasField = false;
		if (isBlackbird()) {
			Integer comparison = HardwareService.compareFirmwareVersion(hardware.getFirmwareVersion(), "3.2");
			hasField = comparison != null && comparison < 0;
		}
		return hasField;
	}

	/**
	 * A stored model equal to the enum name in any letter case, or exactly equal to the display
	 * name, matches. hardware.getModel() must not be null.
	 */
	private boolean isDeviceModel(DeviceModel model) {
		boolean matches = false;
		String upperModel = hardware.getModel().toUpperCase();
		String rawModel = hardware.getModel();
		if (model.name().equals(upperModel) || model.getDisplayName().equals(rawModel)) {
			matches = true;
		}
		return matches;
	}

	/**
	 * Steps in order: DNS 0, DNS 1, gateway and DHCP flag, then the IPv4 address, each followed by
	 * a 2 s pause. updatedBefore becomes true after each DNS step so that later failures are
	 * marked "rescan needed".
	 */
	private void updateEthernet(ApiGetResponse.Ethernet ethernet, boolean updatedBefore) {
		// update dns addresses
		if (ethernet.getDnsAddress0() != null) {
			// add, update or delete dns address 0
			ApiGetResponse.Address address = new ApiGetResponse.Address();
			address.setAddress(ethernet.getDnsAddress0());
			addUpdateOrDeleteDns(address, 0, updatedBefore);
			updatedBefore = true;
			waitForUpdateCompletion("waiting after changing hardware dns address0", HARDWARE_UPDATE_WAIT);
		}
		if (ethernet.getDnsAddress1() != null) {
			// add, update or delete dns address 1
			ApiGetResponse.Address address = new ApiGetResponse.Address();
			address.setAddress(ethernet.getDnsAddress1());
			addUpdateOrDeleteDns(address, 1, updatedBefore);
			updatedBefore = true;
			waitForUpdateCompletion("waiting after changing hardware dns address1.", HARDWARE_UPDATE_WAIT);
		}

		// update network fields
		if (ethernet.getDhcpOn() != null || ethernet.getIp4GW() != null) {
			// A fresh object, so only dhcpOn and the gateway are sent, never the DNS or address
			// fields.
			ApiGetResponse.Ethernet networkUpdate = new ApiGetResponse.Ethernet();
			if (ethernet.getDhcpOn() != null) {
				networkUpdate.setDhcpOn(ethernet.getDhcpOn());
			}
			if (ethernet.getIp4GW() != null) {
				networkUpdate.setIp4GW(ethernet.getIp4GW());
			}
			updateHardware("conf/network/ethernet", networkUpdate, updatedBefore);
			waitForUpdateCompletion("waiting after changing hardware network settings.", HARDWARE_UPDATE_WAIT);
		}

		// update ip address
		if (ethernet.getIpv4Addresses() != null && !ethernet.getIpv4Addresses().isEmpty()) {
			if (ethernet.getIpv4Addresses().size() > 1) {
				throw new HardwareException(String.format(
						"Error updating ip address settings on %s: multiple ip addresses specified",
						ipAddress));
			}
			String address = ethernet.getIpv4Addresses().get(0).getAddress();
			if (address == null) {
				throw new HardwareException(
						String.format("Error updating ip address settings on %s: ip address not specified",
								ipAddress));
			} else if (!NetworkUtils.ipAddressIsValid(address)) {
				throw new HardwareException(String.format(
						"Error updating ip address settings on %s: invalid ip address '%s' specified",
						ipAddress,
						address));
			}

			// A fresh scan finds the rest id of the address to replace.
			ApiGetResponse allHardwareValues;
			try {
				allHardwareValues = getAllHardwareValuesHttpUsingAdmin();
			} catch (HardwareException e) {
				if (updatedBefore) {
					throw new HardwareException(
							"Errors encountered during ip address settings update, rescan needed", e);
				} else {
					throw new HardwareException(
							String.format("Error updating ip address settings on %s: %s", ipAddress, e.getMessage()),
							e);
				}
			}
			String restId = null;
			List<ApiGetResponse.Address> ipv4Addresses = allHardwareValues.getData().getConf().getNetwork()
					.getEthernet().getIpv4Addresses();
			if (ipv4Addresses == null || ipv4Addresses.isEmpty()) {
				throw new HardwareException(
						String.format(
								"Error updating ip address settings on %s: no ip addresses found during hardware scan",
								ipAddress));
			} else if (ipv4Addresses.size() == 1) {
				restId = ipv4Addresses.get(0).getRestId();
			} else {
				for (ApiGetResponse.Address ipv4Address : ipv4Addresses) {
					// ipAddress is the address given at construction, so this match does not use
					// the IPv6 address substituted for requests.
					if (ipAddress.equals(ipv4Address.getAddress())) {
						restId = ipv4Address.getRestId();
						break;
					}
				}
			}
			if (restId == null || restId.trim().isEmpty()) {
				throw new HardwareException(
						String.format(
								"Error updating ip address settings on %s: ip address not found during hardware scan",
								ipAddress));
			}

			// update with rest id
			updateHardware("conf/network/ethernet/address/" + restId, ethernet.getIpv4Addresses().get(0), updatedBefore);
			waitForUpdateCompletion("waiting after changing hardware network settings.", HARDWARE_UPDATE_WAIT);
		}
	}

	private void addUpdateOrDeleteDns(ApiGetResponse.Address address, int index, boolean rescanNeeded) {
		ApiGetResponse allHardwareValues = getAllHardwareValuesHttpUsingAdmin();
		ApiGetResponse.Ethernet ethernet = allHardwareValues.getData().getConf().getNetwork().getEthernet();
		boolean hasDns0 = ethernet.getDnsAddress0() != null;
		boolean hasDns1 = ethernet.getDnsAddress1() != null;
		boolean dns0NotBlank = hasDns0 && !ethernet.getDnsAddress0().trim().isEmpty();
		boolean dns1NotBlank = hasDns1 && !ethernet.getDnsAddress1().trim().isEmpty();
		boolean addDns0 = index == 0 && !hasDns0 && address.getAddress() != null
				&& !address.getAddress().trim().isEmpty();
		boolean addDns1 = index == 1 && !hasDns1 && address.getAddress() != null
				&& !address.getAddress().trim().isEmpty();
		boolean deleteDns0 = index == 0 && dns0NotBlank && address.getAddress() != null
				&& address.getAddress().trim().isEmpty();
		boolean deleteDns1 = index == 1 && dns1NotBlank && address.getAddress() != null
				&& address.getAddress().trim().isEmpty();
		boolean updateDns0 = index == 0 && hasDns0 && address.getAddress() != null
				&& !address.getAddress().trim().isEmpty();
		boolean updateDns1 = index == 1 && hasDns1 && address.getAddress() != null
				&& !address.getAddress().trim().isEmpty();
		// Checked first, so the error wins over any other action; delete is tried before update,
		// and update before add.
		if (addDns1 && !hasDns0 && !addDns0) {
			throw new HardwareException("Cannot set dns address 2, without dns address 1 being defined.");
		} else if (deleteDns0 || deleteDns1) {
			execDeleteDnsAddress(index);
		} else if (updateDns0 || updateDns1) {
			updateHardware("conf/network/ethernet/dns/" + index, address, rescanNeeded);
		} else if (addDns0 || addDns1) {
			execAddDnsAddress(address);
		}
	}

	/**
	 * An interrupt becomes a RuntimeException rather than a HardwareException, so the catch blocks
	 * for HardwareException in this class do not see it.
	 */
	private void waitForUpdateCompletion(final String reason, long millis) {
		try {
			java.lang.Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while " + reason, e);
		}
	}

	/**
	 * Every settings write passes through here: a SET command with the session token posted to
	 * api/<path>, so conf/snmp/user/0 becomes api/conf/snmp/user/0. A device error or transport
	 * failure is rethrown as it is, or wrapped as "rescan needed" when rescanNeeded is true;
	 * success is followed by a 200 ms pause.
	 */
	private <T> void updateHardware(String path, final T data, boolean rescanNeeded) {
		ApiCmdBaseBody<T> body = new ApiCmdBaseBody<T>();
		body.setData(data);
		body.setCmd(GeistHardwareApiCommand.SET);
		body.setToken(getSessionToken());
		path = API_PATH + "/" + path;
		try {
			ApiBaseResponse response = executeApiCmdWithPost(path, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(
						String.format("Error updating hardware settings on %s: hardware returned error %s",
								ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			if (rescanNeeded) {
				throw new HardwareException("Errors encountered during hardware update, rescan needed", e);
			} else {
				throw e;
			}
		}
		waitForUpdateCompletion("updating", HARDWARE_UPDATE_WAIT / 10);
	}

	/**
	 * Reboot device.
	 * 
	 * @throws HardwareException
	 */
	public void reboot() {
		// REBOOT is posted to api/sys with the token, and any failure is wrapped with a reboot
		// message.
		ApiCmdBaseBody<?> body = new ApiCmdBaseBody<Object>();
		body.setCmd(GeistHardwareApiCommand.REBOOT);
		body.setToken(getSessionToken());
		try {
			ApiBaseResponse response = executeApiCmdWithPost(SYS_API_PATH, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(String.format("Error rebooting %s: hardware returned error %s", ipAddress,
						response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException("Errors encountered during hardware reboot: " + e.getMessage(), e);
		}
	}

	/**
	 * Reset all setting except device address.
	 * 
	 * @return void
	 * @throws HardwareException
	 */
	public void partialHardwareReset() {
		HardwareResetData resetData = new HardwareResetData();
		resetData.setForPartialReset();
		executeHardwareReset(resetData);
	}

	/**
	 * Reset all settings.
	 * 
	 * @return void
	 * @throws HardwareException
	 */
	public void fullHardwareReset() {
		HardwareResetData resetData = new HardwareResetData();
		resetData.setForFullReset();
		executeHardwareReset(resetData);
	}

	/**
	 * RESET with the reset data is posted to api/sys; HardwareResetData decides which settings the
	 * request covers.
	 */
	private void executeHardwareReset(HardwareResetData data) {
		ApiCmdBaseBody<HardwareResetData> body = new ApiCmdBaseBody<HardwareResetData>();
		body.setCmd(GeistHardwareApiCommand.RESET);
		body.setToken(getSessionToken());
		body.setData(data);
		try {
			ApiBaseResponse response = executeApiCmdWithPost(SYS_API_PATH, body, ApiBaseResponse.class, null);
			if (!response.isSuccess()) {
				throw new HardwareException(String.format("Error reseting settings on %s: hardware returned error %s",
						ipAddress, response.getErrorMessage()));
			}
		} catch (HardwareException e) {
			throw new HardwareException("Errors encountered during hardware settings reset: " + e.getMessage(),
					e);
		}
	}

	/**
	 * SNMP models answer from the version OID, REST models from a full admin scan; a blank version
	 * throws.
	 */
	public String getHardwareFirmwareVersion() {
		DeviceModel model = DeviceModel.lookup(hardware.getModel());
		if (model == null) {
			throw new HardwareException("Unsupported device model: " + hardware.getModel());
		}
		String firmwareVersion;
		switch (model) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			firmwareVersion = getHardwareValueSnmp(GEIST_SERIES_R3_VERSION_OID);
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			firmwareVersion = getAllHardwareValuesHttpUsingAdmin().getData().getSys().getVersion();
			break;
		default:
			throw new HardwareException("Unsupported device model: " + hardware.getModel());
		}
		if (firmwareVersion == null || firmwareVersion.trim().isEmpty()) {
			throw new HardwareException("Could not find firmware version");
		}
		return firmwareVersion;
	}

	/**
	 * Three upload routes by model: r3-style models check credentials and post multipart with
	 * basic auth, r5-style models post multipart with the token in the URL, and the r4 model
	 * streams raw bytes to a TCP port returned by the device.
	 */
	public void installFirmware(Firmware firmware) {
		switch (DeviceModel.lookup(hardware.getModel())) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// r3
			authenticateR3Credentials(); // logs in to GEIST_R3_CONFIG_PAGE with login credentials
			// no token for post, use basic auth
			postFirmware(firmware, null, true);
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// r5
			postFirmware(firmware, getSessionToken(), false);
			break;
		case GEIST_R_SERIES_V4:
			// r4
			streamFirmware(firmware, getSessionToken());
			break;
		default:
			throw new HardwareException("Unsupported device model: " + hardware.getModel());
		}
	}

	/**
	 * Does not perform a hardware scan, simply attempts to read data from the device
	 * and determine if data is valid for synching.
	 * 
	 * @return HardwareConnectionResults, contains results of test
	 * @throws HardwareException
	 */
	public HardwareConnectionResults testConnection() {
		// Probes each layer in turn (reachability, SNMP, HTTP or HTTPS, login, MAC address) and
		// records a status for each in the results; network failures in the ping, SNMP and HTTP
		// stages are recorded rather than thrown. A later stage can overwrite the ping status, for
		// example an HTTP success marks the ping successful when the echo ping failed.
		HardwareConnectionResults results = new HardwareConnectionResults();
		boolean pingOk;
		String sysObjectId = null;
		String sysDescr = null;
		SnmpConfig config = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(hardware.getSnmpConfig());
		String macAddress = hardware.getNetworkConfig() != null ? hardware.getNetworkConfig().getMacAddress() : null;
		Device.DeviceHttpConfig.DeviceHttpUser primaryDeviceHttpUser = Hardware.getPrimaryDeviceHttpUser(hardware);
		boolean hasCredentials = primaryDeviceHttpUser != null
				&& primaryDeviceHttpUser.getUserName() != null
				&& primaryDeviceHttpUser.getPassword() != null;
		boolean snmpGeist = false;
		boolean snmpGeistV3Oid = false;
		boolean httpOk = false;
		boolean httpsOk = false;
		pingOk = false;
		// A port counts as supplied only when it is non-null and non-zero.
		boolean httpPortSet = hardware.getHttpConfig() != null && hardware.getHttpConfig().getHttpPort() != null
				&& hardware.getHttpConfig().getHttpPort() != 0;
		boolean httpsPortSet = hardware.getHttpConfig() != null && hardware.getHttpConfig().getHttpsPort() != null
				&& hardware.getHttpConfig().getHttpsPort() != 0;
		boolean snmpPortSet = hardware.getSnmpConfig() != null && hardware.getSnmpConfig().getPort() != null
				&& hardware.getSnmpConfig().getPort() != 0;

		try {
			// Reachability uses InetAddress.isReachable, which can fail where echo requests are
			// blocked; the SNMP and HTTP stages can still mark the host as found.
			if (InetAddress.getByName(ipAddress).isReachable(GEIST_OID_PING_TIMEOUT)) {
				results.getPing().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
						"IP address successfully pinged.");
				pingOk = true;
			} else {
				results.getPing().setStatus(HardwareConnectionResults.Result.Status.FAILED,
						"No response from IP address.");
			}
		} catch (Exception e) {
			EvoLogger.warning("Error while pinging " + ipAddress, e);
			results.getPing().setStatus(HardwareConnectionResults.Result.Status.FAILED,
					"Error while pinging IP address.");
		}

		if (!snmpPortSet) {
			results.getSnmpResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
					"SNMP port not supplied.");
		} else {
			try {
				SnmpServiceManager.validateSnmpConfig(config);
				snmpGeist = SnmpClient.isGeistHardware(ipAddress, config, GEIST_OID_PING_TIMEOUT);
				// sysObjectID is read even when the vendor check fails, so a non-vendor device
				// that answers is reported as unsupported rather than absent.
				sysObjectId = SnmpClient.getOidValue(ipAddress, config, "1.3.6.1.2.1.1.2.0");
				if (snmpGeist) {
					results.getPing().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
							"Hardware found at IP address.");
					pingOk = true;
				} else if (sysObjectId != null) {
					results.getPing().setStatus(HardwareConnectionResults.Result.Status.FAILED,
							"Unsupported hardware found at IP address.");
					pingOk = true;
				}
				if (sysObjectId != null) {
					results.getSnmpResponse().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
							"SNMP ping successful.");
				} else {
					results.getSnmpResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
							"SNMP ping failed.");
				}
			} catch (InvalidParameterException e) {
				// A config rejected by validateSnmpConfig counts as not tested, with the
				// validator's message.
				results.getSnmpResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						e.getMessage());
			} catch (Exception e) {
				EvoLogger.warning("Error while connecting to " + ipAddress + " SNMP port: "
						+ hardware.getSnmpConfig().getPort(), e);
				results.getSnmpResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
						"Error while testing SNMP connection.");
			}
		}
		CloseableHttpResponse response = null;
		// Only the protocol this instance uses is tested; the other is marked not tested.
		if (protocolToUse.useHttp()) {
			results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED, "Not tested.");
			if (!httpPortSet) {
				results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						"HTTP port not supplied.");
			} else {
				try {
					response = HttpClientFactory
							.executeHttpRequest(new HttpGet("http://" + ipAddress + ":" + hardware.getHttpConfig().getHttpPort()));
					int statusCode = response.getStatusLine().getStatusCode();
					// Any 2xx or 3xx answer counts, so a redirect to a login page is a success.
					if (statusCode >= 200 && statusCode <= 399) {
						httpOk = true;
						if (!pingOk) {
							results.getPing().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
									"IP address successfully pinged.");
							pingOk = true;
						}
						results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
								"HTTP connection successful.");
					} else {
						results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"HTTP connection failed.");
					}
				} catch (Exception e) {
					EvoLogger.warning("Error while connecting to " + ipAddress + " HTTP port: "
							+ hardware.getHttpConfig().getHttpPort(), e);
					// A timeout reads as a plain connection failure; other exceptions as an error
					// while testing.
					if (e instanceof SocketTimeoutException) {
						results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"HTTP connection failed.");
					} else {
						results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"Error while testing HTTP connection.");
					}
				} finally {
					if (response != null) {
						try {
							response.close();
						} catch (IOException e) {
							EvoLogger.warning("Could not close response.", e);
						}
					}
				}
			}
		} else {
			results.getHttpResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED, "Not tested.");
			if (!httpsPortSet) {
				results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						"HTTPS port not supplied.");
			} else {
				try {
					response = HttpClientFactory.executeHttpRequest(
							new HttpGet("https://" + ipAddress + ":" + hardware.getHttpConfig().getHttpsPort()));
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 200 && statusCode <= 399) {
						httpsOk = true;
						if (!pingOk) {
							results.getPing().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
									"IP address successfully pinged.");
							pingOk = true;
						}
						results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
								"HTTPS connection successful.");
					} else {
						results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"HTTPS connection failed.");
					}
				} catch (Exception e) {
					EvoLogger.warning("Error while connecting to " + ipAddress + " HTTPS port: "
							+ hardware.getHttpConfig().getHttpsPort(), e);
					if (e instanceof SocketTimeoutException) {
						results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"HTTPS connection failed.");
					} else {
						results.getHttpsResponse().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"Error while testing HTTPS connection.");
					}
				} finally {
					if (response != null) {
						try {
							response.close();
						} catch (IOException e) {
							EvoLogger.warning("Could not close response.", e);
						}
					}
				}
			}
		}

		// Login is tested only for vendor devices that returned a sysObjectID; the checks stop at
		// the first missing prerequisite: credentials, a port, a working HTTP or HTTPS connection.
		if (snmpGeist && sysObjectId != null) {
			snmpGeistV3Oid = GEIST_SERIES_R3_SYS_OBJ_ID.equals(sysObjectId)
					|| ALT_R3_SYS_OBJ_ID.equals(sysObjectId);
			if (snmpGeistV3Oid) {
				sysDescr = getHardwareSysDescr(config);
			}
			if (!hasCredentials) {
				results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						"Admin credentials not supplied.");
			} else if (!httpPortSet && !httpsPortSet) {
				results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						"HTTP or HTTPS port required to test login.");
			} else if (!httpOk && !httpsOk) {
				results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
						"HTTP or HTTPS connection required to test login.");
			} else if (snmpGeistV3Oid) {
				// r3-style devices log in by basic auth on the config page, which requires a
				// recognised sysDescr.
				if (sysDescr != null && (hardwareIsWatchdog(sysDescr, null) || hardwareIsRSeriesV3Pdu(sysDescr))) {
					try {
						authenticateR3Credentials();
						results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
								"Login successful, admin permissions verified.");
					} catch (HardwareLoginException e) {
						EvoLogger.warning("Error while logging in to " + ipAddress, e);
						results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"Login failed.");
					} catch (Exception e) {
						EvoLogger.warning("Error while logging in to " + ipAddress, e);
						results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"Error while testing login.");
					}
				} else {
					results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
							"Undetermined hardware model. Model required to test login.");
				}
			} else {
				try {
					// The token is kept on this instance; a login without admin rights is reported
					// as failed.
					token = login();
					if (isAdminLogin) {
						results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.SUCCESS,
								"Login successful, admin permissions verified.");
					} else {
						results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.FAILED,
								"Login successful, but no admin permissions.");
					}
				} catch (HardwareLoginException e) {
					EvoLogger.warning("Error while logging in to " + ipAddress, e);
					results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.FAILED,
							"Login failed.");
				} catch (Exception e) {
					EvoLogger.warning("Error while logging in to " + ipAddress, e);
					results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.FAILED,
							"Error while testing login.");
				}
			}

			// verify mac address; a failure to read it leaves the status unchanged
			if (pingOk && macAddress != null) {
				if (snmpGeistV3Oid) {
					if (sysDescr != null && (hardwareIsRSeriesV3Pdu(sysDescr) || hardwareIsWatchdog(sysDescr, null))) {
						try {
							String oidValue = SnmpClient.getOidValue(ipAddress, config,
									GEIST_SERIES_R3_MAC_ADDRESS_OID);
							// Compared ignoring letter case.
							if (!macAddress.equalsIgnoreCase(oidValue)) {
								results.getPing().setStatus(HardwareConnectionResults.Result.Status.FAILED,
										"Unexpected MAC address '" + oidValue.toUpperCase() + "' found at IP address.");
							}
						} catch (Exception e) {
							EvoLogger.warning("Error while retrieving hardware MAC address via SNMP: "
									+ ipAddress, e);
						}
					}
				} else if ((httpPortSet || httpsPortSet) && (httpOk || httpsOk) && isAdminLogin) {
					try {
						StringResponse macResponse = getSelectedHardwareValuesHttp(
								"api/conf/network/ethernet/macAddr", StringResponse.class, String.class);
						if (!macAddress.equalsIgnoreCase(macResponse.getData())) {
							results.getPing().setStatus(HardwareConnectionResults.Result.Status.FAILED,
									"Unexpected MAC address '" + macResponse.getData().toUpperCase()
											+ "' found at IP address.");
						}
					} catch (Exception e) {
						EvoLogger.warning("Error while retrieving hardware MAC address via HTTP: "
								+ ipAddress, e);
					}
				}
			}
		} else if (!hasCredentials) {
			results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
					"Admin credentials not supplied.");
		} else if (!snmpPortSet) {
			results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
					"SNMP port required to test login.");
		} else {
			results.getAccountAccess().setStatus(HardwareConnectionResults.Result.Status.NOT_TESTED,
					"Undetermined hardware model. Model required to test login.");
		}
		return results;
	}

	/**
	 * Builds user commands for api/auth: ADD posts to the collection, every other command to
	 * api/auth/<username>. SET sends a clone without the name; LOGIN sends only the password and
	 * expects a User in the reply, which validateResponse enforces. Example: LOGIN for user admin
	 * posts a body holding only the password to api/auth/admin.
	 */
	private ApiBaseResponse<ApiGetResponse.User> executeUserCmd(boolean useToken, GeistHardwareApiCommand command,
			ApiGetResponse.User user) {
		String path = AUTH_API_PATH;
		if (!GeistHardwareApiCommand.ADD.equals(command)) {
			path += "/" + user.getUsername();
		}
		if (GeistHardwareApiCommand.SET.equals(command)) {
			try {
				// The clone keeps the caller's object intact while the name is removed from the
				// body.
				user = (ApiGetResponse.User) user.clone();
				user.setUsername(null); // after URI set and adding to copy of user, don't want to pass user name in body
			} catch (CloneNotSupportedException e) {
				throw new HardwareException("Error execute user update, error copying user config: " + e.getMessage(),
						e);
			}
		}
		if (GeistHardwareApiCommand.LOGIN.equals(command)) {
			// set data to only contain password
			String password = user.getPassword();
			user = new ApiGetResponse.User();
			user.setPassword(password);
		}
		ApiCmdBaseBody<ApiGetResponse.User> body = new ApiCmdBaseBody<ApiGetResponse.User>();
		body.setData(user);
		body.setCmd(command);
		// LOGIN calls pass false, which keeps getSessionToken from calling login again.
		if (useToken) {
			body.setToken(getSessionToken());
		}
		Class<ApiGetResponse.User> dataClass = null;
		if (GeistHardwareApiCommand.LOGIN.equals(command)) {
			dataClass = ApiGetResponse.User.class; // response data should contain a user with a valid token
		}
		return executeApiCmdWithPost(path, body, ApiBaseResponse.class, dataClass);
	}

	/**
	 * Logs into the hardware with the primary device http user.
	 * 
	 * @return token returned from login response
	 * @throws HardwareException, HardwareLoginException
	 */
	private String login() throws HardwareException, HardwareLoginException {
		// Validates the primary credentials, posts LOGIN without a token and requires a successful
		// reply with a non-blank token. On success it records the admin flag and the HTTP
		// connection info; on any failure it sets loginFailed, records GUEST and rethrows.
		ApiBaseResponse<ApiGetResponse.User> response;
		boolean loginAttempted = false;
		try {
			Device.DeviceHttpConfig.DeviceHttpUser primaryDeviceHttpUser = Hardware.getPrimaryDeviceHttpUser(hardware);
			if (primaryDeviceHttpUser == null) {
				throw new HardwareLoginException("No user name or password provided");
			}
			if (primaryDeviceHttpUser.getUserName() == null) {
				throw new HardwareLoginException("No user name provided");
			}
			if (primaryDeviceHttpUser.getPassword() == null) {
				throw new HardwareLoginException("No password provided");
			}
			ApiGetResponse.User user = new ApiGetResponse.User();
			user.setUsername(primaryDeviceHttpUser.getUserName());
			user.setPassword(primaryDeviceHttpUser.getPassword());

			try {
				response = executeUserCmd(false, GeistHardwareApiCommand.LOGIN, user); // return data should contain token
			} catch (Exception e) {
				// Transport and parsing failures become HardwareException, kept apart from the
				// HardwareLoginException used for refused credentials, since
				// getSelectedHardwareValuesHttp only falls back on the latter.
				throw new HardwareException("Error while logging into device: " + e.getMessage(), e);
			}
			// Marks that the device answered, so a rejected login is still recorded as a
			// successful HTTP connection with GUEST access.
			loginAttempted = true;

			// check for errors
			if (!response.isSuccess()) {
				throw new HardwareLoginException("Invalid response from login: " + response.getErrorMessage());
			}
			if (response.getData() == null) {
				throw new HardwareLoginException("Login response contained no data: " + response.getErrorMessage());
			}
			// make sure we got a token
			if (((ApiGetResponse.User) response.getData()).getToken() == null
					|| ((ApiGetResponse.User) response.getData()).getToken().trim().isEmpty()) {
				throw new HardwareLoginException("Token not set in Login response data");
			}
			isAdminLogin = ((ApiGetResponse.User) response.getData()).getAdmin() != null
					? ((ApiGetResponse.User) response.getData()).getAdmin() : false;
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.HTTP,
					isAdminLogin ? BaseConnectionInfoDto.AccountType.ADMIN : BaseConnectionInfoDto.AccountType.USER);

		} catch (HardwareException | HardwareLoginException e) {
			loginFailed = true;
			// Logs the configured IPv4 address even when this instance talks over IPv6.
			EvoLogger.warning(String.format("Login failed for IP: (%s)", hardware.getNetworkConfig().getIpAddress()), e);
			setConnectionInfo(loginAttempted, BaseConnectionInfoDto.ConnectionType.HTTP,
					BaseConnectionInfoDto.AccountType.GUEST);
			throw e;
		}
		return ((ApiGetResponse.User) response.getData()).getToken();
	}

	/**
	 * Returns the result of executing the command.
	 * 
	 * @param path
	 * @param body
	 * @param responseClass class of the requested response, ApiGetResponse and ApiBaseResponse are
	 *                      currently supported as a response class.
	 * @param dataClass     type of data expected to be returned by the hardware.
	 * @return the result of executing the command. Type is ApiGetResponse for get
	 *         commands and ApiBaseResponse for all others.
	 * @throws HardwareException
	 */
	private <T, R extends ApiBaseResponse<T>> R executeApiCmdWithPost(String path, ApiCmdBaseBody<?> body,
			Class<R> responseClass,
			Class<T> dataClass) {
		// Marshals the command to JSON using the data's runtime class, posts it over HTTP or HTTPS
		// as protocolToUse says, and returns the reply once validateResponse accepts it. Transport
		// errors are turned into a message string that validateResponse rethrows as
		// HardwareException, so device errors and network errors both surface as
		// HardwareException.
		if (body == null) {
			throw new HardwareException("api execute failed: command body is null");
		}

		Class<?> dataType = null;
		if (body.getData() != null) {
			dataType = body.getData().getClass();
		}
		String json = HardwareHelper.marshalDataToJson(body, body.getClass(), dataType);

		if (json == null || json.trim().isEmpty()) {
			throw new HardwareException("api execute failed: empty json text");
		}

		String httpUrl = String.format("%s/%s", getDeviceHttpUrl(false), path);
		String httpsUrl = String.format("%s/%s", getDeviceHttpUrl(true), path);

		Object object = null;
		if (protocolToUse.useHttp()) {
			try {
				object = postJsonToUrl(httpUrl, body, json, responseClass, dataClass);
			} catch (Exception e) {
				// The exception text replaces the reply; the cause survives only in the log.
				object = String.format("HTTP POST failed to %s: %s", httpUrl, e.getMessage() + "");
				EvoLogger.warning((String) object, e);
			}
			if (object == null || object instanceof String) {
				EvoLogger.severe("HTTP POST failed. " + (object != null ? object : ""));
			}
		} else {
			// on an SSL error wait and retry once
			try {
				// An SSL error is retried once after 15 s; any other failure, or a second SSL
				// error, becomes the error string.
				try {
					object = postJsonToUrl(httpsUrl, body, json, responseClass, dataClass);
				} catch (SSLException e) {
					EvoLogger.warning(
							String.format("HTTPS POST failed to %s.  Hardware does not appear to be ready. Waiting and retrying.  Error: %s",
									httpsUrl, e.getMessage() + ""),
							e);
					waitForUpdateCompletion("HTTPS recovers", 15000);
					object = postJsonToUrl(httpsUrl, body, json, responseClass, dataClass);
				}
			} catch (Exception e) {
				object = String.format("HTTPS POST failed to %s: %s", httpsUrl, e.getMessage() + "");
				EvoLogger.warning((String) object, e);
			}
		}
		validateResponse(object, dataClass);
		// Unchecked cast: validateResponse guarantees an ApiBaseResponse but not the exact
		// responseClass.
		return (R) object;
	}

	/**
	 * Posts the json to the url, retrying while the hardware does not return a
	 * response after an update.
	 * 
	 * @param url
	 * @param body
	 * @param json
	 * @return
	 */
	private Object postJsonToUrl(String url, ApiCmdBaseBody<?> body, String json,
			Class<?> resultClass, Class<?> dataClass) throws Exception {
		// Makes one attempt and, if retryPost asks for more, retries until a reply arrives or the
		// five-minute deadline passes, starting attempts at least 5 s apart. Example: an attempt
		// failing after 1.2 s is followed by a 3.8 s wait; one taking 7 s by none. The last
		// attempt's exception is thrown; otherwise its result is returned, which may still not be
		// a reply.
		Object object = null;
		Exception ex = null;
		long t0 = System.currentTimeMillis();
		try {
			// may throw ex
			object = HardwareHelper.postJsonToUrl(url, json, resultClass, dataClass);
		} catch (Exception e) {
			ex = e;
		}

		if (retryPost(object, body)) {
			// retry post
			long maxRetryTS = System.currentTimeMillis() + HARDWARE_UPDATE_MAX_RETRY_DURATION;
			boolean retry = true;
			EvoLogger.info(String.format("Retrying http post for upto %s to wait for the hardware to respond...",
					DateTimeUtils.getTimeInMinsSecs(HARDWARE_UPDATE_MAX_RETRY_DURATION)));
			while (retry) {
				EvoLogger.info(String.format("  Retrying http post (command = %s) to: %s", body.getCmd(), url));
				// The gap is measured from the start of the previous attempt, because t0 is reset
				// just before each post.
				long dur = System.currentTimeMillis() - t0;
				if (dur < HARDWARE_UPDATE_MIN_RETRY_DURATION) {
					// wait longer
					waitForUpdateCompletion("retrying post after hardware update",
							HARDWARE_UPDATE_MIN_RETRY_DURATION - dur);
				}
				try {
					ex = null;
					t0 = System.currentTimeMillis();
					// may throw ex
					object = HardwareHelper.postJsonToUrl(url, json, resultClass, dataClass);
				} catch (Exception e) {
					ex = e;
				}
				// The deadline is checked only after an attempt, so the last attempt may end well
				// after it.
				retry = retryPost(object, body) && System.currentTimeMillis() < maxRetryTS;
			}
		}

		// Raised after any update command whether or not it succeeded, so every later post that
		// gets no reply is retried.
		if (commandIsAnUpdate(body)) {
			// successful update or retry time limit reached
			doingAnUpdatePost = true;
		}
		if (ex != null) {
			throw ex;
		}

		return object;
	}

	/**
	 * Determine if post should be tried again, uses rules for waiting after update
	 * post.
	 * 
	 * @param object
	 * @param body
	 * @return if the post should be tried again
	 */
	private boolean retryPost(Object object, ApiCmdBaseBody<?> body) {
		// Any ApiBaseResponse ends retrying, even one reporting an error. Without a reply, update
		// commands always retry, and other commands retry once an update has been posted.
		boolean retry = false;
		if (object instanceof ApiBaseResponse) {
			// hardware responded, no retry
			retry = false;
		} else if (doingAnUpdatePost || commandIsAnUpdate(body)) {
			// retry if doing an update post(wait for get), or do a post and get no response
			retry = true;
		}
		return retry;
	}

	/**
	 * Determine if a command is one that writes info.
	 * 
	 * @param body
	 * @return
	 */
	private boolean commandIsAnUpdate(ApiCmdBaseBody<?> body) {
		// Unknown command strings count as reads.
		boolean update = false;
		GeistHardwareApiCommand command = GeistHardwareApiCommand.lookup(body.getCmd());
		if (command != null) {
			update = command.isUpdate();
		}
		return update;
	}

	/**
	 * Returns the result of executing a get request.
	 * 
	 * @param path
	 * @param responseClass
	 * @param dataClass
	 * @return the result of executing the request.
	 * @throws HardwareException
	 */
	private <T, R extends ApiBaseResponse<T>> R executeApiCmdWithGet(String path, Class<R> responseClass,
			Class<T> dataClass) {
		// Unauthenticated fallback: a plain GET with no body, no token and no retry loop apart
		// from the single SSL retry.
		String httpUrl = String.format("%s/%s", getDeviceHttpUrl(false), path);
		String httpsUrl = String.format("%s/%s", getDeviceHttpUrl(true), path);

		Object object = null;
		if (protocolToUse.useHttp()) {
			try {
				object = HardwareHelper.getJsonFromUrl(httpUrl, responseClass, dataClass);
			} catch (Exception e) {
				object = String.format("HTTP GET failed from %s: %s", httpUrl, e.getMessage() + "");
				EvoLogger.warning((String) object, e);
			}
			if (object == null || object instanceof String) {
				EvoLogger.severe("HTTP GET failed. " + (object != null ? object : ""));
			}
		} else {
			// on an SSL error wait and retry once
			try {
				try {
					object = HardwareHelper.getJsonFromUrl(httpsUrl, responseClass, dataClass);
				} catch (SSLException e) {
					EvoLogger.warning(
							String.format(
									"HTTPS GET failed from %s.  Hardware does not appear to be ready. Waiting and retrying.  Error: %s",
									httpsUrl, e.getMessage() + ""),
							e);
					waitForUpdateCompletion("HTTPS recovers", 15000);
					object = HardwareHelper.getJsonFromUrl(httpsUrl, responseClass, dataClass);
				}
			} catch (Exception e) {
				object = String.format("HTTPS GET failed from %s: %s", httpsUrl, e.getMessage() + "");
				EvoLogger.warning((String) object, e);
			}
		}
		validateResponse(object, dataClass);
		return (R) object;
	}

	/**
	 * Throws a runtime exception if the response is missing, is not an
	 * ApiBaseResponse, or if data is not present or of unexpected type.
	 * 
	 * @param object
	 * @throws HardwareException
	 */
	private <T> void validateResponse(Object object, Class<T> dataClass) {
		// A String in place of the reply is the error text from a failed request. A null dataClass
		// skips the data checks, as write commands use it when their replies need no data.
		String errString = null;
		if (object == null) {
			errString = "Hardware execute api failed: response is null";
		} else if (object instanceof String) {
			// error message from a failed request
			errString = "Hardware execute api failed, response is: " + (String) object;
		} else if (!(object instanceof ApiBaseResponse<?>)) {
			errString = "Hardware execute api failed: unexpected response class: " + object.getClass().getName();
		} else {
			ApiBaseResponse<?> response = (ApiBaseResponse<?>) object;
			if (dataClass != null && response.getData() == null) {
				// data not present
				errString = "Hardware execute api failed: response has no data";
			} else if (dataClass != null && !dataClass.isInstance(((ApiBaseResponse<?>) object).getData())) {
				errString = "Hardware execute api failed: unexpected response data type: "
						+ response.getData().getClass().getName();
			}
		}
		if (errString != null) {
			throw new HardwareException(errString);
		}
	}

	/**
	 * Logs into config page and determines if response indicates success.
	 * 
	 * @throws HardwareException, HardwareLoginException
	 */
	private void authenticateR3Credentials() throws HardwareException, HardwareLoginException {
		// Checks the primary credentials and fetches the r3 config page with basic auth. 2xx and
		// 3xx mean admin access; 401 becomes HardwareLoginException and other codes
		// HardwareException. isSnmp marks that the device answered and is recorded as connection
		// success; the response is always closed.
		Device.DeviceHttpConfig.DeviceHttpUser primaryHttpUser = Hardware.getPrimaryDeviceHttpUser(hardware);
		CloseableHttpResponse response = null;
		boolean isSnmp = false;

		try {
			if (primaryHttpUser == null) {
				throw new HardwareLoginException("No user name or password provided");
			}
			if (primaryHttpUser.getUserName() == null) {
				throw new HardwareLoginException("No user name provided");
			}
			if (primaryHttpUser.getPassword() == null) {
				throw new HardwareLoginException("No password provided");
			}

			try {
				response = authenticateR3Credentials(primaryHttpUser);
			} catch (Exception e) {
				throw new HardwareException("Error while authenticating with hardware: " + e.getMessage(), e);
			}
			isSnmp = true;

			// check for errors
			int statusCode = response.getStatusLine().getStatusCode();
			// Example: 302 passes, 401 is a login error, 403 a general error.
			if (statusCode < 200 || statusCode >= 400) {
				if (statusCode == 401) {
					throw new HardwareLoginException("Invalid authentication credentials");
				}
				throw new HardwareException("Hardware responded with " + statusCode + " while connecting to: "
						+ GEIST_R3_CONFIG_PAGE);
			}
			isAdminLogin = true;
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, BaseConnectionInfoDto.AccountType.ADMIN);
		} catch (HardwareLoginException | HardwareException e) {
			loginFailed = true;
			EvoLogger.warning(String.format("Authentication failed for IP: (%s)", hardware.getNetworkConfig().getIpAddress()), e);
			setConnectionInfo(isSnmp, BaseConnectionInfoDto.ConnectionType.SNMP, BaseConnectionInfoDto.AccountType.GUEST);
			throw e;
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					EvoLogger.warning("Could not close response.", e);
				}
			}
		}
	}

	/**
	 * Both requests are built and protocolToUse picks one. The header is Base64 of "user:password"
	 * taken from getBytes() with the platform default charset.
	 */
	private CloseableHttpResponse authenticateR3Credentials(Device.DeviceHttpConfig.DeviceHttpUser primaryHttpUser)
			throws Exception {
		HttpGet httpRequest = new HttpGet("http://" + ipAddress + ":" + hardware.getHttpConfig().getHttpPort() + GEIST_R3_CONFIG_PAGE);
		HttpGet httpsRequest = new HttpGet(
				"https://" + ipAddress + ":" + hardware.getHttpConfig().getHttpsPort() + GEIST_R3_CONFIG_PAGE);
		String credentials = primaryHttpUser.getUserName() + ":" + primaryHttpUser.getPassword();
		String authorization = "Basic " + new String(new Base64().encode(credentials.getBytes()));
		httpRequest.setHeader("Authorization", authorization);
		httpsRequest.setHeader("Authorization", authorization);
		CloseableHttpResponse response;
		if (protocolToUse.useHttp()) {
			response = HttpClientFactory.executeHttpRequest(httpRequest);
		} else {
			response = HttpClientFactory.executeHttpRequest(httpsRequest);
		}
		return response;
	}

	/**
	 * Format ip address and port into a hardware url
	 * 
	 * @param useHttps if true, return https url
	 * @return
	 */
	private String getDeviceHttpUrl(boolean useHttps) {
		int httpPort = 80;
		int httpsPort = 443;
		if (hardware.getHttpConfig() != null) {
			if (hardware.getHttpConfig().getHttpPort() != null) {
				httpPort = hardware.getHttpConfig().getHttpPort();
			}
			if (hardware.getHttpConfig().getHttpsPort() != null) {
				httpsPort = hardware.getHttpConfig().getHttpsPort();
			}
		}

		String address = ipAddress;
		if (useIPv6ForRequest && !NetworkUtils.ipAddressIsV6(address)) {
			address = getIpv6Address(hardware);
			if (address == null) {
				throw new HardwareException("IPv6 address is not defined on device");
			}
		}

		if (NetworkUtils.ipAddressIsV6(address)) {
			// Checked before any request, so a host without IPv6 fails with a clear message.
			if (!NetworkUtils.supportsIPv6()) {
				throw new HardwareException("IPv6 is not supported or configured on network card");
			}
			address = String.format("[%s]", address);
		}

		String url;
		if (useHttps) {
			url = String.format("https://%s:%d", address, httpsPort);
		} else {
			url = String.format("http://%s:%d", address, httpPort);
		}

		return url;
	}

	/**
	 * Creates IPv6 address from hardware.
	 * 
	 * @param hardware
	 */
	private String getIpv6Address(Hardware hardware) {
		// A configured IPv6 address wins; otherwise one is derived from the MAC address by
		// NetworkUtils. Returns null when neither is available.
		String ip6Address = hardware.getNetworkConfig().getIp6Address();
		// No IPv6 address defined for this device so try to create it.
		if (ip6Address == null || ip6Address.isEmpty()) {
			String macAddress = hardware.getNetworkConfig().getMacAddress();
			if (macAddress != null && !macAddress.trim().isEmpty()) {
				ip6Address = NetworkUtils.getIPv6FromMacAddress(macAddress);
			}
		}
		return ip6Address;
	}

	/**
	 * get HttpProtocolToUse, if defined in hardware, otherwise default.
	 * 
	 * @return HttpProtocolToUse
	 */
	private HttpProtocolToUse getProtocolToUse() {
		// An unrecognised protocol string falls back to DEFAULT rather than failing.
		HttpProtocolToUse protocol = HttpProtocolToUse.DEFAULT;
		if (hardware.getHttpConfig() != null && hardware.getHttpConfig().getProtocolToUse() != null) {
			HttpProtocolToUse configuredProtocol = HttpProtocolToUse.lookup(hardware.getHttpConfig().getProtocolToUse());
			if (configuredProtocol != null) {
				protocol = configuredProtocol;
			}
		}
		return protocol;
	}

	/**
	 * Prefix for the errors raised by validateGetResponse; a missing name reads as "device".
	 */
	private String getErrMessPrefix() {
		String name = hardware.getName() == null ? "device" : hardware.getName();
		return String.format("Error getting hardware configuration from %s (ip %s): ", name, ipAddress);
	}

	/**
	 * Checks retCode, success and then each section that other methods here dereference, stopping
	 * at the first missing one, so callers can walk conf, network, ethernet, email and snmp
	 * targets without null checks. Example: a successful reply lacking sys.locale fails with
	 * "response locale field is not defined".
	 */
	private void validateGetResponse(ApiGetResponse response, String errMessPrefix) throws HardwareException {
		if (response.getRetCode() == null) {
			throw new HardwareException(errMessPrefix + "return code is not defined");
		}
		if (!response.isSuccess()) {
			throw new HardwareException(String.format(
					errMessPrefix + "Device returned error code %d: %s",
					response.getRetCode(), response.getRetMsg() + ""));
		}
		if (response.getData() == null) {
			throw new HardwareException(errMessPrefix + "response has no data");
		} else if (response.getData().getAuth() == null) {
			throw new HardwareException(errMessPrefix + "response auth field is not defined");
		} else if (response.getData().getAuth().getUsers() == null || response.getData().getAuth().getUsers().isEmpty()) {
			throw new HardwareException(errMessPrefix + "response auth field has no users defined");
		} else if (response.getData().getConf() == null) {
			throw new HardwareException(errMessPrefix + "response conf field is not defined");
		} else if (response.getData().getConf().getSystem() == null) {
			throw new HardwareException(errMessPrefix + "response system field is not defined");
		} else if (response.getData().getConf().getNetwork() == null) {
			throw new HardwareException(errMessPrefix + "response network field is not defined");
		} else if (response.getData().getConf().getEmail() == null) {
			throw new HardwareException(errMessPrefix + "response email field is not defined");
		} else if (response.getData().getConf().getNetwork().getEthernet() == null) {
			throw new HardwareException(errMessPrefix + "response ethernet field is not defined");
		} else if (response.getData().getConf().getHttp() == null) {
			throw new HardwareException(errMessPrefix + "response http field is not defined");
		} else if (response.getData().getConf().getSyslog() == null) {
			throw new HardwareException(errMessPrefix + "response syslog field is not defined");
		} else if (response.getData().getConf().getLocale() == null) {
			throw new HardwareException(errMessPrefix + "response conf/locale field is not defined");
		} else if (response.getData().getConf().getSnmp() == null) {
			throw new HardwareException(errMessPrefix + "response snmp field is not defined");
		} else if (response.getData().getConf().getSnmp().getTargets() == null) {
			throw new HardwareException(errMessPrefix + "response snmp targets field is not defined");
		} else if (response.getData().getConf().getSnmp().getV3Users() == null) {
			throw new HardwareException(errMessPrefix + "response snmp v3users field is not defined");
		} else if (response.getData().getSys() == null) {
			throw new HardwareException(errMessPrefix + "response sys field is not defined");
		} else if (response.getData().getSys().getLocale() == null) {
			throw new HardwareException(errMessPrefix + "response locale field is not defined");
		} else if (response.getData().getSys().getState() == null) {
			throw new HardwareException(errMessPrefix + "response state field is not defined");
		} else if (response.getData().getSys().getState().getAlarm() == null) {
			throw new HardwareException(errMessPrefix + "response alarm field is not defined");
		} else {
			// response is valid
			return;
		}
	}

	/**
	 * Validates the IPv4 or IPv6 address of the hardware and sets it.
	 * 
	 * @param hardware
	 * @param ipv6Enabled
	 * @throws HardwareException
	 */
	private void validateAndSetIpAddress(Hardware hardware, Boolean ipv6Enabled) {
		// Uses the configured or MAC-derived IPv6 address when ipv6Enabled is true and the IPv4
		// address otherwise; a blank or invalid address throws before the instance is usable.
		if (hardware == null) {
			throw new HardwareException("Hardware was not provided.");
		}
		if (hardware.getNetworkConfig() == null) {
			throw new HardwareException("Network configuration was not provided.");
		}
		String candidateAddress;
		String addressType;
		if (ipv6Enabled != null && ipv6Enabled) {
			candidateAddress = getIpv6Address(hardware);
			addressType = "IPv6";
		} else {
			candidateAddress = hardware.getNetworkConfig().getIpAddress();
			addressType = "IPv4";
		}
		if (candidateAddress == null || candidateAddress.trim().isEmpty()) {
			throw new HardwareException(String.format("%s address was not provided.", addressType));
		} else if (!NetworkUtils.ipAddressIsValid(candidateAddress)) {
			throw new HardwareException(String.format("Invalid IP address: %s", candidateAddress));
		} else {
			ipAddress = candidateAddress;
		}
	}

	/**
	 * Full configuration read: GET posted to api with the session token, checked by
	 * validateGetResponse and given a model. A refused login propagates; there is no
	 * unauthenticated fallback.
	 */
	private ApiGetResponse getAllHardwareValuesHttpUsingAdmin() {
		ApiCmdBaseBody<ApiGetResponse.Data> body = new ApiCmdBaseBody<ApiGetResponse.Data>();
		body.setCmd(GeistHardwareApiCommand.GET);
		body.setToken(getSessionToken());
		ApiGetResponse response = executeApiCmdWithPost(API_PATH, body, ApiGetResponse.class, ApiGetResponse.Data.class);
		validateGetResponse(response, getErrMessPrefix()); // throws if rest response has error
		updateModel(response);
		return response;
	}

	/**
	 * Token path first, falling back to an unauthenticated GET when login is refused or has
	 * already failed. HardwareException from login, such as an unreachable device, is not caught
	 * here.
	 */
	private <T, R extends ApiBaseResponse<T>> R getSelectedHardwareValuesHttp(String path, Class<R> responseClass,
			Class<T> dataClass) {
		if (loginFailed) {
			// login already failed, so try get without a token/login first
			return getSelectedHardwareValuesHttpUsingGet(path, responseClass, dataClass);
		}
		try {
			return getSelectedHardwareValuesHttpUsingAdmin(path, responseClass, dataClass);
		} catch (HardwareLoginException e) {
			// could not log in, try get without a token/login
			return getSelectedHardwareValuesHttpUsingGet(path, responseClass, dataClass);
		}
	}

	/**
	 * For models without REST support the token is null.
	 */
	private <T, R extends ApiBaseResponse<T>> R getSelectedHardwareValuesHttpUsingAdmin(String path,
			Class<R> responseClass, Class<T> dataClass) {
		ApiCmdBaseBody<ApiGetResponse.Data> body = new ApiCmdBaseBody<ApiGetResponse.Data>();
		body.setCmd(GeistHardwareApiCommand.GET);
		body.setToken(getSessionToken());
		return executeApiCmdWithPost(path, body, responseClass, dataClass);
	}

	/**
	 * Does not make a login call
	 * 
	 * @param path
	 * @param responseClass
	 * @param dataClass
	 * @return
	 * @throws HardwareException
	 */
	private <T, R extends ApiBaseResponse<T>> R getSelectedHardwareValuesHttpUsingGet(String path,
			Class<R> responseClass, Class<T> dataClass) {
		// Records the HTTP result without an account type, so whatever account type was stored
		// before stays.
		ApiBaseResponse<T> response = null;
		try {
			response = executeApiCmdWithGet(path, responseClass, dataClass);
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.HTTP, null);
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.HTTP, null);
			throw e;
		}
		return (R) response;
	}

	/**
	 * Reads MAC and firmware version over SNMP, verifies credentials, and builds a response
	 * holding model, version and MAC. SNMP failures are rethrown without their cause.
	 */
	private ApiGetResponse getHardwareValuesRSeriesV3OrWatchdog(SnmpConfig config, String sysDescr,
			boolean ignoreAuthFailure)
			throws HardwareException {
		ApiGetResponse response = new ApiGetResponse();
		response.getData().setSys(new ApiGetResponse.Sys());
		// get mac address
		String macAddress;
		try {
			macAddress = SnmpClient.getOidValue(ipAddress, config, GEIST_SERIES_R3_MAC_ADDRESS_OID);
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, null);
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			throw new HardwareException(String.format("Could not retrieve MAC address from %s (%s)", hardwareName, ipAddress));
		}

		// get firmware version
		String firmwareVersion;
		try {
			firmwareVersion = SnmpClient.getOidValue(ipAddress, config, GEIST_SERIES_R3_VERSION_OID);
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, null);
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			throw new HardwareException(String.format("Could not retrieve firmware version from %s (%s)", hardwareName, ipAddress));
		}

		// verify credentials; a failure is ignored if requested
		try {
			// With ignoreAuthFailure any exception is swallowed, including errors other than bad
			// credentials.
			authenticateR3Credentials();
		} catch (Exception e) {
			if (!ignoreAuthFailure) {
				throw e;
			}
		}
		// Null when sysDescr matches no known r3 or watchdog pattern.
		response.getData().getSys().setModel(getHardwareModelForRSeriesV3OrWatchdog(sysDescr));
		response.getData().getSys().setVersion(firmwareVersion);
		response.getData().setConf(new ApiGetResponse.Conf());
		response.getData().getConf().setNetwork(new ApiGetResponse.Network());
		response.getData().getConf().getNetwork().setEthernet(new ApiGetResponse.Ethernet());
		response.getData().getConf().getNetwork().getEthernet().setMacAddr(macAddress);
		return response;
	}

	/**
	 * Any sysDescr beginning with a capital R counts; the test is case-sensitive.
	 */
	private boolean hardwareIsRSeriesV3Pdu(String sysDescr) {
		boolean isPdu = false;
		if (sysDescr != null) {
			if (sysDescr.startsWith("R")) {
				// model starts with "R"
				isPdu = true;
			}
		}
		return isPdu;
	}

	/**
	 * A null or blank identifier accepts any description with the watchdog prefix; otherwise the
	 * description must end in a space and the identifier. Example: identifier 100 against a
	 * description ending in " 1000" fails, since it does not end with " 100".
	 */
	private boolean hardwareIsWatchdog(String sysDescr, String watchdogIdentifier) {
		// example watchdog sysDescr:
		// "Watchdog 1000"
		if (sysDescr != null) {
			if (sysDescr.startsWith("Watchdog")) {
				if (watchdogIdentifier == null || watchdogIdentifier.trim().isEmpty()) {
					// identifier not provided; accept any watchdog
					return true;
				} else if (sysDescr.endsWith(" " + watchdogIdentifier.trim())) {
					// match watchdog identifier
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Standard MIB-II sysDescr; a failure throws without its cause after recording a failed SNMP
	 * connection.
	 */
	private String getHardwareSysDescr(SnmpConfig config) {
		try {
			String sysDescr = SnmpClient.getOidValue(ipAddress, config, "1.3.6.1.2.1.1.1.0");
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			return sysDescr;
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			throw new HardwareException(String.format("Could not get sysDescr oid from %s (%s): %s", hardwareName,
					ipAddress, e.getMessage()));
		}
	}

	/**
	 * Response carrying only the model name.
	 */
	private ApiGetResponse makeApiGetResponse(DeviceModel model) {
		ApiGetResponse response = new ApiGetResponse();
		response.getData().setSys(new ApiGetResponse.Sys());
		response.getData().getSys().setModel(model.name());
		return response;
	}

	/**
	 * Determine the hardware model of a geist device using SNMP.
	 * 
	 * @param config SnmpConfig
	 * @return the string model name of a geist hardware element, null if unable to determine
	 * @throws HardwareException
	 */
	private String getHardwareModel(SnmpConfig config) {
		// determine the model from the sysObjectID
		String sysObjectId;
		try {
			sysObjectId = SnmpClient.getOidValue(ipAddress, config, "1.3.6.1.2.1.1.2.0");
			setConnectionInfo(true, BaseConnectionInfoDto.ConnectionType.SNMP, null);
		} catch (Exception e) {
			setConnectionInfo(false, BaseConnectionInfoDto.ConnectionType.SNMP, null);
			throw new HardwareException(String.format("Could not retrieve sysObjectID OID from %s: %s",
					ipAddress, e.getMessage()), e);
		}
		String hardwareModelFromSysObjId;
		try {
			hardwareModelFromSysObjId = getHardwareModelFromSysObjId(sysObjectId, ipAddress, config);
		} catch (Exception e) {
			throw new HardwareException(
					String.format("Error while determining hardware model using sysObjectID from %s (%s): %s",
							hardwareName, ipAddress, e.getMessage()),
					e);
		}
		// An unmapped ID is only logged; null is returned and becomes the stored model.
		if (hardwareModelFromSysObjId == null) {
			EvoLogger.warning(String.format("hardware model not found using sysObjectID '%s' from %s (%s)", sysObjectId,
					hardwareName, ipAddress));
		}
		return hardwareModelFromSysObjId;
	}

	/**
	 * Maps a sysObjectID to the model name of a geist hardware element.
	 * 
	 * @param sysObjectId
	 * @param address     used to identify hardware in exception and warning messages
	 * @param config      SnmpConfig
	 * @return the string model name of a geist hardware element
	 * @throws SnmpGetException
	 * @throws IOException
	 */
	private String getHardwareModelFromSysObjId(String sysObjectId, String address, SnmpConfig config)
			throws SnmpGetException, IOException {
		// Exact matches only: r3 IDs defer to sysDescr, the older watchdog firmware ID needs a
		// product-title read, and the other branches return a name directly. Returns null for any
		// other ID or an unknown product title.
		String modelName = null;

		if (GEIST_SERIES_R3_SYS_OBJ_ID.equals(sysObjectId) || ALT_R3_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = getHardwareModelForRSeriesV3OrWatchdog(getHardwareSysDescr(config));
		} else if (GEIST_SERIES_R4_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = "Pow-Swi-250-DBU";
		} else if (GEIST_SERIES_R5_SYS_OBJ_ID.equals(sysObjectId) || ALT_R5_SYS_OBJ_ID.equals(sysObjectId)
				|| GEIST_SERIES_R5_1_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = DeviceModel.GEIST_R_SERIES_V5.name();
		} else if (GEIST_UPGRADABLE_V1_FW3_3_SYS_OBJ_ID.equals(sysObjectId)
				|| ALT_UPGRADABLE_V1_FW3_3_SYS_OBJ_ID.equals(sysObjectId)
				|| GEIST_UPGRADABLE_V1_FW3_4_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = "I-02";
		} else if (GEIST_UPGRADABLE_V2_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = "I-03";
		} else if (GEIST_WATCHDOG15_FW3_4_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = "BB-TH";
		} else if (GEIST_WATCHDOG100_FW3_4_SYS_OBJ_ID.equals(sysObjectId)) {
			modelName = "BB-REL-THA4";
		} else if (GEIST_WATCHDOG_FW3_3_SYS_OBJ_ID.equals(sysObjectId)) {
			// Call another OID to get the watchdog title and translate it to the model
			String productTitle = SnmpClient.getOidValue(address, config, GEIST_WATCHDOG_PRODUCT_TITLE_OID);
			if (GEIST_WATCHDOG_15_PRODUCT_TITLE.equals(productTitle)) {
				modelName = "BB-TH";
			} else if (GEIST_WATCHDOG_100_PRODUCT_TITLE.equals(productTitle)) {
				modelName = "BB-REL-THA4";
			} else {
				EvoLogger.warning(String.format("Unknown watchdog product title '%s' returned from %s (%s)",
						productTitle, hardwareName, address));
			}
		}
		return modelName;
	}

	/**
	 * Find model when system object id corresponds to a v3 pdu or watchdog.
	 * 
	 * @param sysDescr
	 * @return the string model name of a geist hardware element, null if unable to determine
	 */
	private String getHardwareModelForRSeriesV3OrWatchdog(String sysDescr) {
		// The R prefix is checked before the watchdog identifiers; a description matching neither
		// yields null.
		String modelName = null;
		if (hardwareIsRSeriesV3Pdu(sysDescr)) {
			modelName = DeviceModel.GEIST_R_SERIES_V3.name();
		} else if (hardwareIsWatchdog(sysDescr, "1000")) {
			modelName = DeviceModel.GEIST_WATCHDOG_1000.name();
		} else if (hardwareIsWatchdog(sysDescr, "1200")) {
			modelName = DeviceModel.GEIST_WATCHDOG_1200.name();
		} else if (hardwareIsWatchdog(sysDescr, "1250")) {
			modelName = DeviceModel.GEIST_WATCHDOG_1250.name();
		} else if (hardwareIsWatchdog(sysDescr, "1400")) {
			modelName = DeviceModel.GEIST_WATCHDOG_1400.name();
		}
		return modelName;
	}

	/**
	 * Converts the SNMP config without validating it, unlike the other SNMP paths; failures carry
	 * the host and port.
	 */
	private String getHardwareValueSnmp(String oid) {
		try {
			return SnmpClient.getOidValue(ipAddress,
					SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(hardware.getSnmpConfig()), oid);
		} catch (Exception e) {
			String hostAndPort = String.format("%s:%d", ipAddress, hardware.getSnmpConfig().getPort());
			throw new HardwareException(
					String.format("Error while reading oid '%s' from SNMP host: %s", oid, hostAndPort), e);
		}
	}

	/**
	 * @param firmware firmware file to install
	 * @param token    null if installing without a token
	 * @param force    include basic auth header if true
	 * @throws HardwareException
	 */
	private void postFirmware(Firmware firmware, String token, boolean force) {
		// Picks HTTP or HTTPS from protocolToUse. force travels as rescanNeeded into
		// setFirmwarePostRequestHeaders, where it decides whether credentials are sent by basic
		// auth.
		if (protocolToUse.useHttp()) {
			postFirmware(firmware, token, force, false);
		} else {
			postFirmware(firmware, token, force, true);
		}
	}

	/**
	 * Asks the device for a port with PREP on api/fwtcp, then writes the stored firmware bytes to
	 * that port over a raw socket in 4 KB chunks. Example: a 10000-byte file goes out as 4096,
	 * 4096 and 1808 bytes. Every failure is wrapped with the port, and streams and socket are
	 * closed in finally.
	 */
	private void streamFirmware(Firmware firmware, String token) {
		String errPrefix = "Firmware install failed: ";
		ApiCmdBaseBody<?> body = new ApiCmdBaseBody<Object>();
		body.setCmd(GeistHardwareApiCommand.PREP);
		body.setToken(token);
		// get a port number
		ApiBaseResponse response = executeApiCmdWithPost(FWTCP_API_PATH, body, IntegerResponse.class, Integer.class);
		// validateResponse has already required Integer data, so these checks cover the return
		// code and the port's range.
		if (response == null) {
			throw new HardwareException(errPrefix + "null response returned from hardware rest api call");
		} else if (response.getRetCode() == null) {
			throw new HardwareException(errPrefix + " null response code returned from hardware rest api call");
		} else if (!response.isSuccess()) {
			throw new HardwareException(String.format(errPrefix + "error %d returned from hardware rest api call: %s",
					response.getRetCode(), response.getRetMsg() + ""));
		}
		Integer port = (Integer) response.getData();
		if (port == null) {
			throw new HardwareException(errPrefix + "port returned undefined from hardware rest api call");
		} else if (port <= 0) {
			throw new HardwareException(String
					.format(errPrefix + "Illegal value of port (%d) returned from hardware rest api call", port));
		}
		// open socket and stream file bytes
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			throw new HardwareException(errPrefix + "Invalid ip: " + ipAddress, e);
		}
		Socket socket = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] firmwareBytes = FileStore.retrieveFileBytes(firmware.getFilename());
			if (firmwareBytes == null || firmwareBytes.length == 0) {
				throw new HardwareException("Error retrieving firmware binary from file store");
			}
			// Connects to ipAddress directly, never to the address substituted by
			// useIPv6ForRequest.
			socket = new Socket(inetAddress, port);
			inputStream = new ByteArrayInputStream(firmwareBytes);
			outputStream = socket.getOutputStream();
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			String simpleName = e.getClass().getSimpleName();
			throw new HardwareException(
					String.format(errPrefix + "exception %s encountered while streaming firmware to device (port %d): %s",
							simpleName, port, e.getMessage() + ""),
					e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					EvoLogger.severe("Error closing firmware input stream: " + e.getMessage(), e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					EvoLogger.severe("Error closing firmware output stream: " + e.getMessage(), e);
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					EvoLogger.severe(
							String.format("Error closing socket to %s: %s", inetAddress.toString(), e.getMessage() + ""),
							e);
				}
			}
		}
	}

	/**
	 * Builds the multipart upload for the model, posts it and checks the body. step names the
	 * stage reached, so the log shows where a failure happened.
	 */
	private void postFirmware(Firmware firmware, String token, boolean rescanNeeded, boolean sslOn) {
		DeviceModel model = DeviceModel.lookup(hardware.getModel());
		String boundary = getBoundary(model);
		String step = "";
		CloseableHttpResponse response = null;
		try {
			step = "Opening Http connection to " + ipAddress;
			String firmwarePostUrl = getFirmwarePostUrl(token, sslOn);
			HttpPost post = new HttpPost(firmwarePostUrl);

			// add headers
			step = "Creating Http request";
			setFirmwarePostRequestHeaders(boundary, rescanNeeded, post);

			RequestConfig.Builder configBuilder = RequestConfig.custom().setSocketTimeout(FIRMWARE_UPLOAD_TIMEOUT)
					.setConnectTimeout(30000).setConnectionRequestTimeout(30000);
			RequestConfig config = configBuilder.build();

			// append firmware file
			step = "Posting firmware file to " + ipAddress;
			appendFirmwareFile(firmware, boundary, post);

			step = "Waiting for upload to complete";
			response = HttpClientFactory.executeHttpRequest(post, config);

			step = "Getting Http response from " + ipAddress;
			validateHttpResponse(response, model);

		} catch (Exception e) {
			String message = String.format("Error installing firmware to %s: %s",
					ipAddress,
					e.getMessage() + "'");
			EvoLogger.severe(message + " (at step: " + step + ")", e);
			throw new HardwareException(message, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					EvoLogger.warning("Could not close response.", e);
				}
			}
		}
	}

	/**
	 * Gets the post url for uploading firmware.
	 * 
	 * @param token optional token at end of url param
	 * @param sslOn use proper protocol, http or https
	 * @return post url for uploading firmware
	 */
	private String getFirmwarePostUrl(String token, boolean sslOn) {
		// r3-style models post to combine_upload without a token; the others pass the token as a
		// query parameter. Example: r5 with token abc gives <base>/transfer/firmware?token=abc.
		// Other models get the base URL with a trailing slash.
		String path = "";
		String deviceHttpUrl = getDeviceHttpUrl(sslOn);
		switch (DeviceModel.lookup(hardware.getModel())) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// r3
			path = "combine_upload";
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_UPGRADEABLE_SERIES_V2:
			// r5
			path = String.format("transfer/firmware?token=%s", token);
			break;
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// r4
			path = String.format("firmware?token=%s", token);
			break;
		case OTHER:
		case UNKNOWN:
		default:
			break;
		}
		return String.format("%s/%s", deviceHttpUrl, path);
	}

	/**
	 * The boundary is the dashes followed by the clock time: hexadecimal plus 0000 for r3-style
	 * models, decimal for the others, empty otherwise. Example: a time of 4096 gives 10000000
	 * after the dashes for r3. The same string must go into the Content-Type header and the
	 * entity.
	 */
	private String getBoundary(DeviceModel model) {
		String boundary = "";
		String boundaryPrefix = "---------------------------";
		// set boundary
		switch (model) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// r3
			String hexTime = Long.toHexString(System.currentTimeMillis());
			boundary = boundaryPrefix + hexTime + "0000";
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// r5
			boundary = boundaryPrefix + System.currentTimeMillis();
			break;
		case OTHER:
		case UNKNOWN:
		default:
			break;
		}
		return boundary;
	}

	/**
	 * REST models reply to an upload with a JSON status; r3-style models reply with text.
	 */
	private boolean responseIsJson(DeviceModel model) {
		boolean isJson;
		switch (model) {
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			isJson = true; // r4 and above
			break;
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// others
			isJson = false;
			break;
		case OTHER:
		case UNKNOWN:
		default:
			isJson = false;
			break;
		}
		return isJson;
	}

	/**
	 * Browser-style headers around the upload. The Content-Type must carry the same boundary as
	 * the multipart entity, or the parts cannot be split. useAuth sends the primary user's
	 * credentials by basic auth.
	 */
	private void setFirmwarePostRequestHeaders(String boundary, boolean useAuth, HttpPost post) throws Exception {
		post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		post.setHeader("Host", ipAddress);
		post.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:9.0.1) Gecko/20100101 Firefox/9.0.1");
		post.setHeader("Accept", "text/xml,application/xml,application/xhtml+xml," +
				"text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		post.setHeader("Accept-Language", "en-us, en; q=0.5");
		post.setHeader("Accept-Encoding", "gzip, deflate");

		String authorization;
		if (useAuth) {
			Device.DeviceHttpConfig.DeviceHttpUser primaryDeviceHttpUser = Hardware.getPrimaryDeviceHttpUser(hardware);
			if (primaryDeviceHttpUser == null) {
				throw new HardwareLoginException("No user name or password provided");
			}
			if (primaryDeviceHttpUser.getUserName() == null) {
				throw new HardwareLoginException("No user name provided");
			}
			if (primaryDeviceHttpUser.getPassword() == null) {
				throw new HardwareLoginException("No password provided");
			}
			ApiGetResponse.User user = new ApiGetResponse.User();
			user.setUsername(primaryDeviceHttpUser.getUserName());
			user.setPassword(primaryDeviceHttpUser.getPassword());
			// using basic authentication
			authorization = Base64.encodeBase64String((primaryDeviceHttpUser.getUserName() + ":" + primaryDeviceHttpUser.getPassword())
					.getBytes());
		} else {
			authorization = "Og=="; // base64 of ":" (empty user name and password)
		}
		post.setHeader("Authorization", "Basic " + authorization);

		post.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		// Referer points at the model's web page.
		post.setHeader("Referer", getReferer());
	}

	private String getReferer() {
		String referer = null;
		switch (DeviceModel.lookup(hardware.getModel())) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// r3
			referer = String.format("http://%s%s", ipAddress, GEIST_R3_CONFIG_PAGE);
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// r5
			referer = "http://" + ipAddress;
			break;
		case OTHER:
		case UNKNOWN:
		default:
			break;
		}
		return referer;
	}

	/**
	 * Whitespace in the stored name becomes underscores in the part's file name, so "fw v2.bin" is
	 * sent as "fw_v2.bin", while the bytes are still fetched by the original name.
	 */
	private void appendFirmwareFile(Firmware firmware, String boundary, HttpPost post) throws IOException {
		DeviceModel model = DeviceModel.lookup(hardware.getModel());
		String fileName = firmware.getFilename().replaceAll("\\s", "_");
		String contentDispositionFieldName = getContentDispositionFieldName(model);

		HttpEntity entity = MultipartEntityBuilder.create().setBoundary(boundary)
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.addBinaryBody(contentDispositionFieldName, FileStore.retrieveFileBytes(firmware.getFilename()),
						ContentType.create("application/octet-stream"), fileName)
				.build();
		post.setEntity(entity);
	}

	/**
	 * r3-style models expect fw_image; every other model falls through to file.
	 */
	private String getContentDispositionFieldName(DeviceModel model) {
		String fieldName = "file";
		switch (model) {
		case GEIST_R_SERIES_V3:
		case GEIST_WATCHDOG_1000:
		case GEIST_WATCHDOG_1200:
		case GEIST_WATCHDOG_1250:
		case GEIST_WATCHDOG_1400:
			// r3
			fieldName = "fw_image";
			break;
		case GEIST_R_SERIES_V5:
		case GEIST_R_SERIES_V4:
		case GEIST_UPGRADEABLE_SERIES_V2:
		case GEIST_UPGRADEABLE_SERIES_V1:
		case GEIST_WATCHDOG_100:
		case GEIST_WATCHDOG_15:
			// r5
		case OTHER:
		case UNKNOWN:
		default:
			break;
		}
		return fieldName;
	}

	/**
	 * Reads the body as UTF-8. JSON replies must parse and report success; text replies fail if
	 * they contain "failed" or "error" in any letter case, as in "Upload Error".
	 */
	private void validateHttpResponse(CloseableHttpResponse response, final DeviceModel model) throws IOException {
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (responseIsJson(model)) {
			ApiBaseResponse parsedResponse;
			try {
				parsedResponse = HardwareHelper.unmarshalJson(body, ApiBaseResponse.class, String.class);
			} catch (JAXBException e) {
				throw new HardwareException(String.format("Error unmarshalling firmware response '%s'", body), e);
			}
			if (parsedResponse == null) {
				throw new HardwareException(String.format("Error parsing firmware response: %s", body));
			}
			if (!parsedResponse.isSuccess()) {
				throw new HardwareException(String.format("Error returned from device: %s",
						parsedResponse.getErrorMessage()));
			}
		} else {
			// simple text string response expected
			if (body.toLowerCase().contains("failed") || body.toLowerCase().contains("error")) {
				throw new HardwareException("Error in firmware response: " + body);
			}
		}
	}
}
