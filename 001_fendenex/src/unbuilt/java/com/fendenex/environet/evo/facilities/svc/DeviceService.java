/*
 * Stores and edits device records, with one HibernateTransactionManager transaction per operation.
 * It converts between the REST-facing Device entity and the persisted DeviceDto, and validates
 * incoming data along the way. Reads go DAO, then DeviceDto, then convertToEntity. Writes go
 * Device, then convertToNewDto or convertToExistingDto (name, IP and MAC uniqueness, enum parsing,
 * primary-admin rules, Base64 password encoding), then the DAO. PermissionGroup decides how much
 * of a device a caller may write. Batch operations select devices with a Query, merge a partial
 * template into each under a BatchUpdateListMode, and save each device separately, collecting
 * per-device failures in a BatchResult.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.common.data.dto.BaseSystemConfigDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.BatchResult;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Base64;

public class DeviceService {
	
	/**
	 * One DAO serves every method; each DAO call here is passed the EntityManager of the
	 * transaction that the calling method opened.
	 */
	private HibernateDeviceDao dao = new HibernateDeviceDao();
	
	public static final int DEFAULT_SNMP_PORT = 161;
	public static final String DEFAULT_SNMP_READ_COMMUNITY = "public";
	public static final String DEFAULT_SNMP_WRITE_COMMUNITY = "private";
	public static final SnmpVersion DEFAULT_SNMP_VERSION = SnmpVersion.V2C;
	public static final SnmpTransport DEFAULT_SNMP_TRANSPORT = SnmpTransport.UDP;
	public static final long DEFAULT_SNMP_TIME_OUT = 15000L;
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
	public static final HttpProtocolToUse DEFAULT_HTTP_PROTOCOL_TO_USE = HttpProtocolToUse.HTTP;
	
	/**
	 * Caller role that decides how much the conversions write. HARDWARE_USER may set every field,
	 * including MAC, DHCP and DNS settings, user flags, SNMP trap targets, and the email, system
	 * and connection sections. Every check is written as
	 * PermissionGroup.HARDWARE_USER.equals(permissionGroup), so any other value, null included,
	 * takes the restricted path.
	 */
	public enum PermissionGroup {
		REST_USER,
		HARDWARE_USER;
	}
	
	/**
	 * Controls how a template's list is merged into a device's existing list during a batch
	 * update; HTTP users are keyed by user name and email targets by address.
	 */
	public enum BatchUpdateListMode {
		
		/**
		 * Add items to the current list that do not already exist. The ID of any added items are set to zero.
		 */
		ADD,
		
		/**
		 * Add items to the current list that do not already exist, and modify items in the current list that have the same key as those in the new list. The ID of any added items are set to zero.
		 */
		UPDATE,
		
		/**
		 * Remove items from the current list that are in the new list.
		 */
		DELETE,
		
		/**
		 * Completely replace the items in the current list with those in the new list. The ID of any added items are set to zero.
		 */
		REPLACE;
	       
	    /**
	     * Parses a mode name case-insensitively, so "replace" gives REPLACE. A null, blank or
	     * unknown name such as "merge" gives null rather than an exception. Callers must check the
	     * result before a batch update, because a switch on a null enum throws
	     * NullPointerException.
	     */
	    public static BatchUpdateListMode lookup(String name) {

	        BatchUpdateListMode retVal = null;
	        if ((name != null) && (name.trim().length() > 0)) {
	        	try {
	        		// The name is upper-cased but not trimmed before matching, so " add" with a
	        		// leading space fails in valueOf and ends up as null through the catch.
	        		retVal = BatchUpdateListMode.valueOf(BatchUpdateListMode.class, name.toUpperCase());
	        	} catch (Exception e) {
	        		retVal = null;
	        	}
	        }

	        return retVal;
	    }
	}
	
	/**
	 * Creates a device in one transaction. convertToNewDto runs every validation and uniqueness
	 * check before dao.create, so a duplicate name, IP or MAC, a bad enum string or a missing
	 * primary admin aborts with InvalidParameterException and a rollback. The returned Device is
	 * rebuilt from the DTO, not the object passed in.
	 */
	public Device createDevice(Device device, PermissionGroup permissionGroup, EvoContext evoContext) {
		if (device == null) {
			throw new InvalidParameterException("Device cannot be null.");
		}
		
		EntityManager em = null;
		
        try {
            em = HibernateTransactionManager.startTransaction();

            DeviceDto dto = convertToNewDto(device, permissionGroup, em, evoContext);
            dao.create(dto, em);
            // Converting after dao.create makes the result reflect the DTO as create left it,
            // including the empty sub-configurations that convertToNewDto filled in.
            device = convertToEntity(dto);
            
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }

        return device;
	}
	
	/**
	 * Returns null rather than throwing when no device has the id; the read still runs in a
	 * transaction that is committed on success.
	 */
	public Device getDeviceById(long deviceId, EvoContext evoContext) {
		Device device = null;
		
        EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();
            DeviceDto dto = dao.findById(deviceId, em);
            if (dto != null) {
                device = convertToEntity(dto);
            }
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }

        return device;
	}
	
	/**
	 * Same pattern as getDeviceById, keyed by the IP address string; returns null when the DAO
	 * finds no match.
	 */
	public Device getDeviceByIpAddress(String ipAddress, EvoContext evoContext) {
		Device device = null;
		
        EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();
            DeviceDto dto = dao.findByIpAddress(ipAddress, em);
            if (dto != null) {
                device = convertToEntity(dto);
            }
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }

        return device;
	}
	
	/**
	 * Same pattern keyed by MAC address. MACs written through convertNetworkConfigToDto are stored
	 * upper-cased, so callers should pass upper-case values.
	 */
	public Device getDeviceByMacAddress(String macAddress, EvoContext evoContext) {
		Device device = null;
		
        EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();
            DeviceDto dto = dao.findByMacAddress(macAddress, em);
            if (dto != null) {
                device = convertToEntity(dto);
            }
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }

        return device;
	}
	
    /**
     * Loads every device, converts each one inside the transaction, and applies the query in
     * memory only after commit. Whatever the query does therefore runs over the full device list,
     * not in the DAO. With a null query every device is returned and totalCount equals the list
     * size, e.g. 12 stored devices give 12 results and totalCount 12.
     */
    public Query.QueryResult<Device> getDevices(Query query, EvoContext evoContext) {
        Query.QueryResult<Device> response = new Query.QueryResult<Device>();
        EntityManager em = null;

        List<Device> entityList = new ArrayList<Device>();
        try {
            em = HibernateTransactionManager.startTransaction();
            List<DeviceDto> dtoList = dao.find(em);

            for (DeviceDto dto : dtoList) {
            	Device device = convertToEntity(dto);
            	entityList.add(device);
            }

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }

        // query.execute only sees the converted Device objects, so it needs no EntityManager and
        // runs after the transaction has closed.
        if (query != null) {
            response = query.execute(entityList);
        } else {
            response.setResults(entityList);
            response.setTotalCount(entityList.size());
        }

        return response;
    }
    
    /**
     * Returns every stored MAC address in its own transaction. convertNetworkConfigToDto calls
     * this for its uniqueness check, so it runs while the transaction opened by createDevice or
     * updateDevice is still active.
     */
    public List<String> getMacAddresses() {
    	EntityManager em = null;
    	List<String> retVal = null;
    	
        try {
            em = HibernateTransactionManager.startTransaction();
            retVal = dao.getMacAddresses(em);
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }
        
        return retVal;
    }
    
    /**
     * IP counterpart of getMacAddresses, used by the IP uniqueness check in
     * convertNetworkConfigToDto; it also opens its own transaction while the caller's is active.
     */
    public List<String> getIpAddresses() {
    	EntityManager em = null;
    	List<String> retVal = null;
    	
        try {
            em = HibernateTransactionManager.startTransaction();
            retVal = dao.getIpAddresses(em);
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }
        
        return retVal;
    }
	
	/**
	 * Updates a stored device in place: the DTO is loaded, overwritten field by field from the
	 * entity under the permission rules, and saved. convertToExistingDto compares the entity's
	 * version with the stored one. An id that matches nothing raises EntityNotFoundException and
	 * rolls back.
	 */
	public void updateDevice(Device device, PermissionGroup permissionGroup, EvoContext evoContext) {
		if (device == null) {
			throw new InvalidParameterException("Device cannot be null.");
		}
		
        EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();

            // An id of 0 skips both the lookup and the update; the transaction commits with
            // nothing written and no error raised.
            if (device.getId() != 0) {
	            DeviceDto existingDto = dao.findById(device.getId(), em);
	            if (existingDto != null) {
	            	// The loaded DTO is edited rather than replaced, so fields that the caller's
	            	// permission group may not write keep their stored values.
	            	convertToExistingDto(device, existingDto, permissionGroup, em, evoContext, false);
	                dao.update(existingDto, em);
	            } else {
	                throw new EntityNotFoundException("A device with the ID '" + device.getId() + "' was not found.");
	            }
            }
            
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }
	}
	
	/**
	 * Applies a partial template to every device the query matches. Each device goes through
	 * applyTemplateChangesToDevice and then updateDevice, so each is saved in its own transaction.
	 * A failure on one device is recorded and the loop continues. Example: 5 matches with 1
	 * failing validation give numberMatched 5, numberProcessed 4, and one error keyed by that
	 * device's id and name.
	 */
	public BatchResult updateDevices(Device template, Query query, BatchUpdateListMode listMode, PermissionGroup permissionGroup, EvoContext evoContext) {
		BatchResult result = new BatchResult();
		
		if (template == null) {
			throw new InvalidParameterException("Device cannot be null.");
		}
		
		// A missing query or filter is rejected, so this method never updates all devices by
		// default; deleteDevices has no such check.
		if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException("A query filter must be provided.");
		}
		
		Query.QueryResult<Device> queryResult = getDevices(query, evoContext);
		if ((queryResult != null) && (queryResult.getResults() != null)) {
			// numberMatched is taken from the query's totalCount, while the loop walks only the
			// returned results list.
			result.setNumberMatched(queryResult.getTotalCount());
			
			for (Device record : queryResult.getResults()) {
				
				try {
					// The record was freshly built by convertToEntity and carries the version read
					// moments ago. The version comparison inside updateDevice therefore checks
					// against that read.
					applyTemplateChangesToDevice(record, template, listMode);
					updateDevice(record, permissionGroup, evoContext);
					
					result.setNumberProcessed(result.getNumberProcessed() + 1);
				} catch (Exception ex) {
					result.addErrorMessage(String.valueOf(record.getId()), record.getName(), ex.getMessage());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes one device in a transaction. An unknown id raises EntityNotFoundException, which
	 * triggers the rollback and is rethrown.
	 */
	public void deleteDevice(long deviceId, EvoContext evoContext) {
		EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();

            DeviceDto existingDto = dao.findById(deviceId, em);
            if (existingDto != null) {
                dao.delete(existingDto, em);
            } else {
                throw new EntityNotFoundException("A device with the ID '" + deviceId + "' was not found.");
            }
            
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable e) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw e;
        }
	}
	
	/**
	 * Deletes every device the query matches, one transaction per device, counting successes and
	 * collecting failures as updateDevices does. Unlike updateDevices, it accepts a null query or
	 * one without a filter. In that case getDevices returns every device and all of them are
	 * deleted.
	 */
	public BatchResult deleteDevices(Query query, EvoContext evoContext) {
		BatchResult result = new BatchResult();
		
		Query.QueryResult<Device> queryResult = getDevices(query, evoContext);
		if (queryResult.getResults() != null) {
			// Here numberMatched is the size of the results list rather than totalCount.
			result.setNumberMatched(queryResult.getResults().size());
			
			for (Device device : queryResult.getResults()) {
				try {
					// deleteDevice looks the id up again, so a device removed elsewhere between
					// the query and this call is recorded as an EntityNotFoundException message.
					deleteDevice(device.getId(), evoContext);
					result.setNumberProcessed(result.getNumberProcessed() + 1);
				} catch (Exception ex) {
					result.addErrorMessage(String.valueOf(device.getId()), device.getName(), ex.getMessage());
				}
			}
		}

		return result;
	}
	
	/**
	 * Creates a new hardware object from a device object.
	 * @param device
	 * The device object to convert to a hardware object.
	 */
	public Hardware convertToHardware(Device device) {
		// Stays null when the device is null; scalar fields are copied directly.
		Hardware hardware = null;
		
		if (device != null) {
			hardware = new Hardware();
			hardware.setId(device.getId());
			hardware.setUuid(device.getUuid());
			hardware.setCreatedBy(device.getCreatedBy());
			hardware.setCreatedDateTime(device.getCreatedDateTime());
			hardware.setLastUpdatedBy(device.getLastUpdatedBy());
			hardware.setUpdatedDateTime(device.getUpdatedDateTime());

			hardware.setVersion(device.getVersion());
			hardware.setName(device.getName());
			hardware.setDeviceType(device.getDeviceType());
			hardware.setManufacturer(device.getManufacturer());
			hardware.setModel(device.getModel());
			hardware.setModelNumber(device.getModelNumber());
			hardware.setChain(device.getChain());
			hardware.setFirmwareVersion(device.getFirmwareVersion());
			hardware.setSerialNumber(device.getSerialNumber());
			hardware.setConfigurable(device.getConfigurable());
			hardware.setAdminExists(device.getAdminExists());
			hardware.setHardwareFound(device.getHardwareFound());
			hardware.setHardwareStatus(device.getHardwareStatus());
			hardware.setLocationDetail(device.getLocationDetail());

			// Nested sections go through the clone helpers below, which build new objects field by
			// field. The Hardware therefore holds its own nested objects and user lists, and
			// editing one side's HTTP users or SNMP users leaves the other alone. Passwords are
			// copied as held in the entity, with no Base64 step.
			hardware.setNetworkConfig(cloneNetworkConfig(device.getNetworkConfig()));
			hardware.setHttpConfig(cloneHttpConfig(device.getHttpConfig()));
			hardware.setSnmpConfig(cloneSnmpConfig(device.getSnmpConfig()));
			hardware.setEmailConfig(cloneEmailConfig(device.getEmailConfig()));
			hardware.setSystemConfig(cloneSystemConfig(device.getSystemConfig()));
			hardware.setConnectionInfo(cloneConnectionInfo(device.getConnectionInfo()));
		}

		return hardware;
	}
	
	/**
	 * Returns null for null input and otherwise copies field by field; every clone helper below
	 * follows this shape.
	 */
	private Device.DeviceNetworkConfig cloneNetworkConfig(Device.DeviceNetworkConfig networkConfig) {
		Device.DeviceNetworkConfig retVal = null;
		
		if (networkConfig != null) {
			retVal = new Device.DeviceNetworkConfig();
			retVal.setId(networkConfig.getId());
			retVal.setHostName(networkConfig.getHostName());
			retVal.setMacAddress(networkConfig.getMacAddress());
			retVal.setIpAddress(networkConfig.getIpAddress());
			retVal.setDhcpOn(networkConfig.getDhcpOn());
			retVal.setIpGateway(networkConfig.getIpGateway());
			retVal.setNetworkPrefix(networkConfig.getNetworkPrefix());
			retVal.setDnsAddress1(networkConfig.getDnsAddress1());
			retVal.setDnsAddress2(networkConfig.getDnsAddress2());
			retVal.setIp6Address(networkConfig.getIp6Address());
		}
		
		return retVal;
	}
	
	private Device.DeviceHttpConfig cloneHttpConfig(Device.DeviceHttpConfig httpConfig) {
		Device.DeviceHttpConfig retVal = null;
		
		if (httpConfig != null) {
			retVal = new Device.DeviceHttpConfig();
			retVal.setId(httpConfig.getId());
			retVal.setUrl(httpConfig.getUrl());
			retVal.setProtocolToUse(httpConfig.getProtocolToUse());
			retVal.setHttpEnabled(httpConfig.getHttpEnabled());
			retVal.setHttpPort(httpConfig.getHttpPort());
			retVal.setHttpsPort(httpConfig.getHttpsPort());

			// A null user list stays null in the copy rather than becoming empty. Null elements
			// are skipped because cloneHttpUser returns null for them.
			if (httpConfig.getHttpUsers() != null) {
				List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
				for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpConfig.getHttpUsers()) {
					
					Device.DeviceHttpConfig.DeviceHttpUser clone = cloneHttpUser(httpUser);
					if (clone != null) {
						httpUsers.add(clone);
					}
				}

				retVal.setHttpUsers(httpUsers);
			}
		}
		
		return retVal;
	}
	
	private Device.DeviceHttpConfig.DeviceHttpUser cloneHttpUser(Device.DeviceHttpConfig.DeviceHttpUser httpUser) {
		Device.DeviceHttpConfig.DeviceHttpUser retVal = null;
		
		if (httpUser != null) {
			retVal = new Device.DeviceHttpConfig.DeviceHttpUser();
			retVal.setId(httpUser.getId());
			retVal.setUserName(httpUser.getUserName());
			retVal.setPassword(httpUser.getPassword());
			retVal.setIsPasswordSet(httpUser.getIsPasswordSet());
			retVal.setIsAdmin(httpUser.getIsAdmin());
			retVal.setIsControl(httpUser.getIsControl());
			retVal.setIsDeletable(httpUser.getIsDeletable());
			retVal.setIsPrimaryAdmin(httpUser.getIsPrimaryAdmin());
			retVal.setIsEnabled(httpUser.getIsEnabled());
		}
		
		return retVal;
	}
	
	/**
	 * Each of the three v3 users and both trap targets is cloned separately, so the copy shares
	 * none of them with the source.
	 */
	private Device.DeviceSnmpConfig cloneSnmpConfig(Device.DeviceSnmpConfig snmpConfig) {
		Device.DeviceSnmpConfig retVal = null;
		
		if (snmpConfig != null) {
			retVal = new Device.DeviceSnmpConfig();
			retVal.setId(snmpConfig.getId());
			retVal.setId(snmpConfig.getId());
			retVal.setPort(snmpConfig.getPort());
			retVal.setTransport(snmpConfig.getTransport());
			retVal.setReadCommunity(snmpConfig.getReadCommunity());
			retVal.setWriteCommunity(snmpConfig.getWriteCommunity());
			retVal.setTrapCommunity(snmpConfig.getTrapCommunity());
			retVal.setSnmpVersion(snmpConfig.getSnmpVersion());
			retVal.setV1v2cEnabled(snmpConfig.getV1v2cEnabled());
			retVal.setV3Enabled(snmpConfig.getV3Enabled());
			retVal.setTimeout(snmpConfig.getTimeout());
			retVal.setSnmpV3ReadUser(cloneSnmpV3Config(snmpConfig.getSnmpV3ReadUser()));
			retVal.setSnmpV3WriteUser(cloneSnmpV3Config(snmpConfig.getSnmpV3WriteUser()));
			retVal.setSnmpV3TrapUser(cloneSnmpV3Config(snmpConfig.getSnmpV3TrapUser()));
			retVal.setTrapTarget1(cloneSnmpTrapTarget(snmpConfig.getTrapTarget1()));
			retVal.setTrapTarget2(cloneSnmpTrapTarget(snmpConfig.getTrapTarget2()));
		}
		
		return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpV3Config cloneSnmpV3Config(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config) {
		Device.DeviceSnmpConfig.DeviceSnmpV3Config retVal = null;
		
		if (snmpV3Config != null) {
			retVal = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
			retVal.setId(snmpV3Config.getId());
			retVal.setUserName(snmpV3Config.getUserName());
			retVal.setAuthProtocol(snmpV3Config.getAuthProtocol());
			retVal.setIsAuthPasswordSet(snmpV3Config.getIsAuthPasswordSet());
			retVal.setAuthPassword(snmpV3Config.getAuthPassword());
			retVal.setPrivacyProtocol(snmpV3Config.getPrivacyProtocol());
			retVal.setIsPrivacyPasswordSet(snmpV3Config.getIsPrivacyPasswordSet());
			retVal.setPrivacyPassword(snmpV3Config.getPrivacyPassword());
		}
		
		return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpTrapTarget cloneSnmpTrapTarget(Device.DeviceSnmpConfig.DeviceSnmpTrapTarget snmpTrapTarget) {
		Device.DeviceSnmpConfig.DeviceSnmpTrapTarget retVal = null;
		
		if (snmpTrapTarget != null) {
			retVal = new Device.DeviceSnmpConfig.DeviceSnmpTrapTarget();
			retVal.setId(snmpTrapTarget.getId());
			retVal.setIpAddress(snmpTrapTarget.getIpAddress());
			retVal.setVersion(snmpTrapTarget.getVersion());
		}
		
		return retVal;
	}
	
	private Device.DeviceEmailConfig cloneEmailConfig(Device.DeviceEmailConfig emailConfig) {
		Device.DeviceEmailConfig retVal = null;
		
		if (emailConfig != null) {
			retVal = new Device.DeviceEmailConfig();
			retVal.setId(emailConfig.getId());
			retVal.setSmtpServer(emailConfig.getSmtpServer());
			retVal.setFromEmailAddress(emailConfig.getFromEmailAddress());
			retVal.setUserName(emailConfig.getUserName());
			retVal.setPassword(emailConfig.getPassword());
			retVal.setIsPasswordSet(emailConfig.getIsPasswordSet());
			retVal.setSmtpPort(emailConfig.getSmtpPort());

			// Unlike the HTTP user loop, targets are not null-checked here, so every element of
			// the source list must be non-null.
			if (emailConfig.getEmailTargets() != null) {
				List<Device.DeviceEmailConfig.DeviceEmailTarget> emailTargets = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
				for (Device.DeviceEmailConfig.DeviceEmailTarget emailTarget : emailConfig.getEmailTargets()) {
					
					Device.DeviceEmailConfig.DeviceEmailTarget clone = new Device.DeviceEmailConfig.DeviceEmailTarget();
					clone.setId(emailTarget.getId());
					clone.setEmailAddress(emailTarget.getEmailAddress());

					emailTargets.add(clone);
				}

				retVal.setEmailTargets(emailTargets);
			}
		}
		
		return retVal;
	}
	
	private Device.DeviceSystemConfig cloneSystemConfig(Device.DeviceSystemConfig systemConfig) {
		Device.DeviceSystemConfig retVal = null;
		
		if (systemConfig != null) {
			retVal = new Device.DeviceSystemConfig();
			retVal.setId(systemConfig.getId());
			retVal.setLabel(systemConfig.getLabel());
			retVal.setDescription(systemConfig.getDescription());
			retVal.setAdminEmail(systemConfig.getAdminEmail());
			retVal.setAdminName(systemConfig.getAdminName());
			retVal.setAdminPhone(systemConfig.getAdminPhone());
			retVal.setLanguage(systemConfig.getLanguage());
			retVal.setTempUnits(systemConfig.getTempUnits());
			retVal.setRemoteSyslogEnabled(systemConfig.getRemoteSyslogEnabled());
			retVal.setRemoteSyslogIpAddress(systemConfig.getRemoteSyslogIpAddress());
			retVal.setRemoteSyslogPort(systemConfig.getRemoteSyslogPort());
		}
		
		return retVal;
	}
	
	private Device.ConnectionInfo cloneConnectionInfo(Device.ConnectionInfo connectionInfo) {
		Device.ConnectionInfo retVal  = null;
		
		if (connectionInfo != null) {
			retVal = new Device.ConnectionInfo();
			retVal.setId(connectionInfo.getId());
			retVal.setAccountType(connectionInfo.getAccountType());
			retVal.setConnectionAttemptedDateTime(connectionInfo.getConnectionAttemptedDateTime());
			retVal.setConnectionSuccessful(connectionInfo.getConnectionSuccessful());
			retVal.setConnectionMessage(connectionInfo.getConnectionMessage());
			retVal.setConnectionType(connectionInfo.getConnectionType());
		}
		
		return retVal;
	}
	
	/**
	 * Builds the REST entity from a stored DTO and returns null for a null DTO. Enums become
	 * strings: device type by name(), with null becoming the empty string. Manufacturer and model
	 * use display names, with UNKNOWN's display name standing in for null. The HTTP, SNMP, system
	 * and connection enums use name(), and null stays null.
	 */
	public Device convertToEntity(DeviceDto dto) {
		Device entity = null;
        if (dto != null) {
            entity = new Device();
            entity.setId(dto.getId());
            
            entity.setCreatedBy(dto.getCreatedBy());
            // The DTO holds epoch milliseconds; a stored 0 becomes the epoch instant here, not
            // null, unlike connectionAttemptedDateTime further down.
            entity.setCreatedDateTime(new Date(dto.getCreatedDateTime()));
            entity.setLastUpdatedBy(dto.getLastUpdatedBy());
            entity.setUpdatedDateTime(new Date(dto.getUpdatedDateTime()));
            
            entity.setVersion(dto.getVersion());
            
            entity.setName(dto.getName());
            // The empty string marks a missing type. convertToExistingDto maps blank back to null,
            // so an unset type stays unset across a round trip.
            entity.setDeviceType((dto.getDeviceType() == null ? "" : dto.getDeviceType().name()));
            // Manufacturer and model are exposed by display name. On save, the display name goes
            // back through DeviceManufacturer.lookup or DeviceModel.lookup like any other name.
            entity.setManufacturer((dto.getManufacturer() == null ? DeviceManufacturer.UNKNOWN.getDisplayName() : dto.getManufacturer().getDisplayName()));
            entity.setModel((dto.getModel() == null ? DeviceModel.UNKNOWN.getDisplayName() : dto.getModel().getDisplayName()));
            entity.setModelNumber(dto.getModelNumber());
            entity.setChain(dto.getChain());
            entity.setFirmwareVersion(dto.getFirmwareVersion());
            entity.setSerialNumber(dto.getSerialNumber());
            entity.setConfigurable(dto.getConfigurable());
            entity.setAdminExists(dto.getAdminExists());
            entity.setHardwareFound(dto.getHardwareFound());
            entity.setLocationDetail(dto.getLocationDetail());
            
            Device.DeviceNetworkConfig networkConfig = convertNetworkConfigToEntity(dto.getNetworkConfig());
            entity.setNetworkConfig(networkConfig);
            
            Device.DeviceHttpConfig httpConfig = convertHttpConfigToEntity(dto.getHttpConfig());
            entity.setHttpConfig(httpConfig);
            
            Device.DeviceSnmpConfig snmpConfig = convertSnmpConfigToEntity(dto.getSnmpConfig());
            entity.setSnmpConfig(snmpConfig);
            
            Device.DeviceEmailConfig emailConfig = convertDeviceEmailConfigToEntity(dto.getEmailConfig());
            entity.setEmailConfig(emailConfig);
            
            Device.DeviceSystemConfig systemConfig = convertDeviceSystemConfigToEntity(dto.getSystemConfig());
            entity.setSystemConfig(systemConfig);
            
            Device.ConnectionInfo connectionInfo = convertDeviceConnectionInfoToEntity(dto.getConnectionInfo());
            entity.setConnectionInfo(connectionInfo);
        }

        return entity;
	}
	
	private Device.DeviceNetworkConfig convertNetworkConfigToEntity(DeviceDto.DeviceNetworkConfigDto dto) {
		Device.DeviceNetworkConfig retVal = null;

        if (dto != null) {
        	retVal = new Device.DeviceNetworkConfig();
        	
        	retVal.setId(dto.getId());
        	retVal.setHostName(dto.getHostName());
        	retVal.setMacAddress(dto.getMacAddress());
        	retVal.setIpAddress(dto.getIpAddress());
        	retVal.setDhcpOn(dto.getDhcpOn());
        	retVal.setIpGateway(dto.getIpGateway());
        	retVal.setNetworkPrefix(dto.getNetworkPrefix());
        	retVal.setDnsAddress1(dto.getDnsAddress1());
        	retVal.setDnsAddress2(dto.getDnsAddress2());
        	retVal.setIp6Address(dto.getIp6Address());
        }

        return retVal;
	}
	
	private Device.DeviceHttpConfig convertHttpConfigToEntity(DeviceDto.DeviceHttpConfigDto dto) {
		Device.DeviceHttpConfig retVal = null;

        if (dto != null) {
        	retVal = new Device.DeviceHttpConfig();
        	retVal.setId(dto.getId());
        	retVal.setUrl(dto.getUrl());
        	retVal.setProtocolToUse(dto.getProtocolToUse() == null ? null : dto.getProtocolToUse().name());
        	retVal.setHttpEnabled(dto.getHttpEnabled());
        	
        	// A stored port of 0 counts as unset, and the entity's port is left at its default.
        	// convertHttpConfigToDto likewise ignores 0 or null coming in, so an unset port stays
        	// unset across a round trip.
        	int httpPort = dto.getHttpPort();
        	if (httpPort != 0) {
        		retVal.setHttpPort(httpPort);
        	}
        	
        	int httpsPort = dto.getHttpsPort();
        	if (httpsPort != 0) {
        		retVal.setHttpsPort(httpsPort);
        	}
        	
        	if (dto.getHttpUsers() != null) {
        		List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
        		for (DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto httpUserDto : dto.getHttpUsers()) {
        			
        			Device.DeviceHttpConfig.DeviceHttpUser httpUser = convertDeviceHttpUserToEntity(httpUserDto);
        			if (httpUser != null) {
        				httpUsers.add(httpUser);
        			}
        		}
        		
        		retVal.setHttpUsers(httpUsers);
        	}
        }

        return retVal;
	}
	
	private Device.DeviceHttpConfig.DeviceHttpUser convertDeviceHttpUserToEntity(DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto dto) {
		Device.DeviceHttpConfig.DeviceHttpUser retVal = null;

        if (dto != null) {
        	retVal = new Device.DeviceHttpConfig.DeviceHttpUser();
        	retVal.setId(dto.getId());
        	retVal.setUserName(dto.getUserName());
        	
        	String password = null;
            if (dto.getPassword() != null)
            {
            	// Stored passwords are Base64 text. Decoding and then new String(bytes) use the
            	// platform default charset, reversing getBytes() plus encodeBase64String in the
            	// ToDto methods. A three-byte password, for instance, is stored as four Base64
            	// characters.
            	password = new String(Base64.decodeBase64(dto.getPassword()));
            }
            retVal.setPassword(password);
        	
            retVal.setIsPasswordSet(dto.getIsPasswordSet());
            retVal.setIsAdmin(dto.getIsAdmin());
            retVal.setIsControl(dto.getIsControl());
            retVal.setIsDeletable(dto.getIsDeletable());
            retVal.setIsPrimaryAdmin(dto.getIsPrimaryAdmin());
            retVal.setIsEnabled(dto.getIsEnabled());
        }

        return retVal;
	}
	
	/**
	 * Enums become their names, or null; the port, communities, switches and timeout are copied
	 * unchanged, and v3 users and trap targets go through their own converters.
	 */
	private Device.DeviceSnmpConfig convertSnmpConfigToEntity(DeviceDto.DeviceSnmpConfigDto dto) {
		Device.DeviceSnmpConfig retVal = null;

        if (dto != null) {
        	retVal = new Device.DeviceSnmpConfig();
        	retVal.setId(dto.getId());
        	retVal.setPort(dto.getPort());
        	retVal.setTransport(dto.getTransport() == null ? null : dto.getTransport().name());
        	retVal.setReadCommunity(dto.getReadCommunity());
        	retVal.setWriteCommunity(dto.getWriteCommunity());
        	retVal.setTrapCommunity(dto.getTrapCommunity());
        	retVal.setSnmpVersion(dto.getSnmpVersion() == null ? null : dto.getSnmpVersion().name());
        	retVal.setV1v2cEnabled(dto.getV1v2cEnabled());
        	retVal.setV3Enabled(dto.getV3Enabled());
        	retVal.setTimeout(dto.getTimeout());
        	
        	retVal.setSnmpV3ReadUser(convertSnmpV3ConfigToEntity(dto.getSnmpV3ReadUser()));
        	retVal.setSnmpV3WriteUser(convertSnmpV3ConfigToEntity(dto.getSnmpV3WriteUser()));
        	retVal.setSnmpV3TrapUser(convertSnmpV3ConfigToEntity(dto.getSnmpV3TrapUser()));
        	
        	retVal.setTrapTarget1(convertSnmpTrapTargetToEntity(dto.getTrapTarget1()));
        	retVal.setTrapTarget2(convertSnmpTrapTargetToEntity(dto.getTrapTarget2()));
        }

        return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpV3Config convertSnmpV3ConfigToEntity(DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto dto) {
		Device.DeviceSnmpConfig.DeviceSnmpV3Config retVal = null;
		
        if (dto != null) {
        	retVal = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
        	retVal.setId(dto.getId());
        	retVal.setUserName(dto.getUserName());
        	
        	SnmpV3Authentication auth = dto.getAuthProtocol();
        	// A null auth protocol is shown as NONE's name rather than null, and the privacy
        	// protocol below does the same. On save, SnmpV3Authentication.lookup parses the name
        	// back.
        	retVal.setAuthProtocol((auth == null ? SnmpV3Authentication.NONE.name() : auth.name()));
        	retVal.setIsAuthPasswordSet(dto.getIsAuthPasswordSet());
        	
        	String authPassword = null;
            if (dto.getAuthPassword() != null)
            {
            	// Decoded the same way as HTTP user passwords, so the encoding in
            	// convertSnmpV3ConfigToDto must stay its exact reverse.
            	authPassword = new String(Base64.decodeBase64(dto.getAuthPassword()));
            }
            retVal.setAuthPassword(authPassword);
        	
        	SnmpV3Privacy privacy = dto.getPrivacyProtocol();
        	retVal.setPrivacyProtocol((privacy == null ? SnmpV3Privacy.NONE.name() : privacy.name()));
        	retVal.setIsPrivacyPasswordSet(dto.getIsPrivacyPasswordSet());
        	
        	String privacyPassword = null;
            if (dto.getPrivacyPassword() != null)
            {
            	privacyPassword = new String(Base64.decodeBase64(dto.getPrivacyPassword()));
            }
            retVal.setPrivacyPassword(privacyPassword);
        }

        return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpTrapTarget convertSnmpTrapTargetToEntity(DeviceDto.DeviceSnmpConfigDto.DeviceSnmpTrapTargetDto dto) {
		Device.DeviceSnmpConfig.DeviceSnmpTrapTarget retVal = null;
		
        if (dto != null) {
        	retVal = new Device.DeviceSnmpConfig.DeviceSnmpTrapTarget();
        	retVal.setId(dto.getId());
        	retVal.setIpAddress(dto.getIpAddress());
        	retVal.setVersion(dto.getVersion() == null ? null : dto.getVersion().name());
        }

        return retVal;
	}
	
	private Device.DeviceEmailConfig convertDeviceEmailConfigToEntity(DeviceDto.DeviceEmailConfigDto dto) {
		Device.DeviceEmailConfig retVal = null;
		
        if (dto != null) {
        	retVal = new Device.DeviceEmailConfig();
        	retVal.setId(dto.getId());
        	retVal.setSmtpServer(dto.getSmtpServer());
        	retVal.setFromEmailAddress(dto.getFromEmailAddress());
        	retVal.setUserName(dto.getUserName());
        	
        	String password = null;
            if (dto.getPassword() != null)
            {
            	password = new String(Base64.decodeBase64(dto.getPassword()));
            }
            retVal.setPassword(password);
        	
            retVal.setIsPasswordSet(dto.getIsPasswordSet());
            retVal.setSmtpPort(dto.getSmtpPort());
        	
        	// A null target list stays null; each target is rebuilt with only its id and address.
        	if (dto.getEmailTargets() != null) {
        		List<Device.DeviceEmailConfig.DeviceEmailTarget> emailTargets = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
        		for (DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto targetDto : dto.getEmailTargets()) {
        			
        			Device.DeviceEmailConfig.DeviceEmailTarget emailTarget = new Device.DeviceEmailConfig.DeviceEmailTarget();
        			emailTarget.setId(targetDto.getId());
        			emailTarget.setEmailAddress(targetDto.getEmailAddress());

        			emailTargets.add(emailTarget);
        		}
        		
        		retVal.setEmailTargets(emailTargets);
        	}
        }

        return retVal;
	}
	
	private Device.DeviceSystemConfig convertDeviceSystemConfigToEntity(DeviceDto.DeviceSystemConfigDto dto) {
		Device.DeviceSystemConfig retVal = null;
		
        if (dto != null) {
        	retVal = new Device.DeviceSystemConfig();
        	retVal.setId(dto.getId());
        	retVal.setLabel(dto.getLabel());
        	retVal.setDescription(dto.getDescription());
        	retVal.setAdminEmail(dto.getAdminEmail());
        	retVal.setAdminName(dto.getAdminName());
        	retVal.setAdminPhone(dto.getAdminPhone());
        	// Language and temperature units are exposed by name(); convertSystemConfigToDto
        	// parses them back with their lookup methods.
        	retVal.setLanguage((dto.getLanguage() == null ? null : dto.getLanguage().name()));
        	retVal.setTempUnits((dto.getTempUnits() == null ? null : dto.getTempUnits().name()));
        	retVal.setRemoteSyslogEnabled(dto.getRemoteSyslogEnabled());
        	retVal.setRemoteSyslogIpAddress(dto.getRemoteSyslogIpAddress());
        	retVal.setRemoteSyslogPort(dto.getRemoteSyslogPort());
        }

        return retVal;
	}
	
	private Device.ConnectionInfo convertDeviceConnectionInfoToEntity(DeviceDto.DeviceConnectionInfoDto dto) {
		Device.ConnectionInfo retVal = null;
		
        if (dto != null) {
        	retVal = new Device.ConnectionInfo();
        	retVal.setId(dto.getId());
        	retVal.setAccountType((dto.getAccountType() == null ? null : dto.getAccountType().name()));
        	// A stored 0 means no attempt has been recorded and is exposed as null.
        	// convertConnectionInfoToDto maps null back to 0L, so the pair round-trips.
        	retVal.setConnectionAttemptedDateTime((dto.getConnectionAttemptedDateTime() == 0L ? null : new Date(dto.getConnectionAttemptedDateTime())));
        	retVal.setConnectionSuccessful(dto.getConnectionSuccessful());
        	retVal.setConnectionMessage(dto.getConnectionMessage());
        	retVal.setConnectionType((dto.getConnectionType() == null ? null : dto.getConnectionType().name()));
        }

        return retVal;
	}
	
	/**
	 * Builds the DTO for a new device. convertToExistingDto runs with createNew true, which skips
	 * the version comparison since no stored version exists. Afterwards the id, the creator and
	 * the creation time are set, so none of them can come from the request.
	 */
	private DeviceDto convertToNewDto(Device entity, PermissionGroup permissionGroup, EntityManager em, EvoContext evoContext) {
		DeviceDto dto = new DeviceDto();

		convertToExistingDto(entity, dto, permissionGroup, em, evoContext, true);
		
		// Id 0 is the value this class gives every newly created nested DTO too; the creator comes
		// from the context principal and the time from the clock.
		dto.setId(0L);
		dto.setCreatedBy(evoContext.getUserPrincipal().getName());
		dto.setCreatedDateTime(new Date().getTime());
		
		// Sections the request omitted, or that a non-hardware caller may not write, are filled
		// with empty DTOs. A new device therefore always has network, HTTP, SNMP, email and system
		// sections; connection info is not filled and may stay null.
		if (dto.getNetworkConfig() == null) {
			dto.setNetworkConfig(new DeviceDto.DeviceNetworkConfigDto());
		}
		
		if (dto.getHttpConfig() == null) {
			dto.setHttpConfig(new DeviceDto.DeviceHttpConfigDto());
		}
		
		if (dto.getSnmpConfig() == null) {
			dto.setSnmpConfig(new DeviceDto.DeviceSnmpConfigDto());
		}
		
		if (dto.getEmailConfig() == null) {
			dto.setEmailConfig(new DeviceDto.DeviceEmailConfigDto());
		}
		
		if (dto.getSystemConfig() == null) {
			dto.setSystemConfig(new DeviceDto.DeviceSystemConfigDto());
		}

		return dto;
	}
	
	/**
	 * Copies the entity onto a DTO under the permission rules, validating as it goes. Order: audit
	 * fields, the version check (updates only), name, the three enums, plain fields, the network,
	 * HTTP and SNMP sections for everyone, then the hardware-only fields and sections. A throw
	 * leaves the DTO partly written, and the caller's rollback discards it.
	 */
	private void convertToExistingDto(Device entity, DeviceDto dto, PermissionGroup permissionGroup, EntityManager em, EvoContext evoContext, boolean createNew) {
		dto.setLastUpdatedBy(evoContext.getUserPrincipal().getName());
		dto.setUpdatedDateTime(new Date().getTime());
		
		if (!createNew) {
			// Only updates compare the client's version with the stored DTO's version, through
			// OptimisticLockingHelper.
			OptimisticLockingHelper.validateVersion(entity.getVersion(), dto.getVersion());
		}
		
		// A name of only spaces counts as missing; a name with leading or trailing spaces is
		// stored untrimmed.
		if ((entity.getName() == null) || (entity.getName().trim().isEmpty())) {
			throw new InvalidParameterException("Device must have a name.");
		} else {
			// Validate the name is unique
			if (!entity.getName().equals(dto.getName())) {
	            // This lookup runs only when the name differs from the stored one, so re-saving a
	            // device under its own name does not report itself as a duplicate. For a new DTO
	            // the stored name is null, so every name is checked. The Java comparison is
	            // case-sensitive.
	            DeviceDto existingDto = dao.findByName(entity.getName(), em);
	            if (existingDto != null) {
	                throw new InvalidParameterException(String.format("A device named '%s' already exists. Device names must be unique.", entity.getName()));
	            }
	            
	            dto.setName(entity.getName());
			}
		}
		
		// A blank type clears the field. Otherwise the string is upper-cased but not trimmed, and
		// it must equal a DeviceType constant name exactly, or the request is rejected with the
		// cause attached.
		if ((entity.getDeviceType() == null) || (entity.getDeviceType().trim().isEmpty())) {
			dto.setDeviceType(null);
		} else {
			DeviceType deviceType = null;
			try {
				deviceType = DeviceType.valueOf(entity.getDeviceType().toUpperCase());
			} catch (IllegalArgumentException iae) {
				throw new InvalidParameterException("Device Type '" + entity.getDeviceType() + "' is invalid.", iae);
			}
			
			dto.setDeviceType(deviceType);
		}
		
		// Manufacturer and model follow the same blank-clears rule but parse through their own
		// lookup methods, which signal an unknown name by returning null.
		if ((entity.getManufacturer() == null) || (entity.getManufacturer().trim().isEmpty())) {
			dto.setManufacturer(null);
		} else {
			DeviceManufacturer manufacturerType = DeviceManufacturer.lookup(entity.getManufacturer());
			if (manufacturerType == null) {
				throw new InvalidParameterException("Device Manufacturer '" + entity.getManufacturer() + "' is invalid.");
			}
			
			dto.setManufacturer(manufacturerType);
		}
		
		if ((entity.getModel() == null) || (entity.getModel().trim().isEmpty())) {
			dto.setModel(null);
		} else {
			DeviceModel model = DeviceModel.lookup(entity.getModel());
			if (model == null) {
				throw new InvalidParameterException("Device Model '" + entity.getModel() + "' is invalid.");
			}
			
			dto.setModel(model);
		}
		
		// These fields are copied unconditionally, so a null in the request clears the stored
		// value; a single update overwrites them fully, unlike a batch template.
		dto.setLocationDetail(entity.getLocationDetail());
		dto.setModelNumber(entity.getModelNumber());
		dto.setChain(entity.getChain());
		dto.setFirmwareVersion(entity.getFirmwareVersion());
		dto.setSerialNumber(entity.getSerialNumber());
		
		// Each helper receives the current sub-DTO so it can update it in place. A helper returns
		// null when the request omits that section, which clears it on update.
		dto.setNetworkConfig(convertNetworkConfigToDto(dto.getNetworkConfig(), entity.getNetworkConfig(), permissionGroup));
		dto.setHttpConfig(convertHttpConfigToDto(dto.getHttpConfig(), entity.getHttpConfig(), permissionGroup));
		dto.setSnmpConfig(convertSnmpConfigToDto(dto.getSnmpConfig(), entity.getSnmpConfig(), permissionGroup));
		
		// Only hardware users may write the discovery flags and the email, system and connection
		// sections. For other callers these stay as stored, or start empty on create through
		// convertToNewDto.
		if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
			dto.setConfigurable(entity.getConfigurable());
			dto.setAdminExists(entity.getAdminExists());
			dto.setHardwareFound(entity.getHardwareFound());
			
			dto.setEmailConfig(convertEmailConfigToDto(dto.getEmailConfig(), entity.getEmailConfig()));
			dto.setSystemConfig(convertSystemConfigToDto(dto.getSystemConfig(), entity.getSystemConfig()));
			dto.setConnectionInfo(convertConnectionInfoToDto(dto.getConnectionInfo(), entity.getConnectionInfo()));
		}
	}
	
	/**
	 * An IP address is required from every caller; it must pass NetworkUtils and must not belong
	 * to another device. The host name is copied for every caller. The MAC and remaining
	 * addressing fields are written only for hardware users.
	 */
	private DeviceDto.DeviceNetworkConfigDto convertNetworkConfigToDto(DeviceDto.DeviceNetworkConfigDto baseDto, Device.DeviceNetworkConfig entity, PermissionGroup permissionGroup) {
		DeviceDto.DeviceNetworkConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceNetworkConfigDto();
				// A new nested DTO starts with id 0, as every new nested DTO in this class does.
				retVal.setId(0L);
			}
			
			if (entity.getIpAddress() == null) {
				throw new InvalidParameterException("Device IP address is required.");
			} else {
				if (!NetworkUtils.ipAddressIsValid(entity.getIpAddress())) {
					throw new InvalidParameterException("Device IP address '" + entity.getIpAddress() + "' is invalid.");
				}
				
				// Validate the IP address is unique
				if (!entity.getIpAddress().equals(retVal.getIpAddress())) {
					// A changed IP is checked against the full list from getIpAddresses; an
					// unchanged one skips the check, since the device's own stored address is in
					// that list. Example: stored A and request A means no check; request B already
					// held by another device is rejected.
					if (getIpAddresses().contains(entity.getIpAddress())) {
						throw new InvalidParameterException("A device with the IP address '" + entity.getIpAddress() + "' already exists.");
					}
				}
				
				retVal.setIpAddress(entity.getIpAddress());
			}

			retVal.setHostName(entity.getHostName());
			
			if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
				if (entity.getMacAddress() == null) {
					throw new InvalidParameterException("Device MAC address is required.");
				} else {
					
					// The MAC is upper-cased on the request entity itself before the comparison,
					// so the caller's Device object changes. A request value "aa:bb" thus matches
					// a stored "AA:BB" and skips the uniqueness check.
					entity.setMacAddress(entity.getMacAddress().toUpperCase());
					
					// Validate the MAC address is unique
					if (!entity.getMacAddress().equals(retVal.getMacAddress())) {
						if (getMacAddresses().contains(entity.getMacAddress())) {
							throw new InvalidParameterException("A device with the MAC address '" + entity.getMacAddress() + "' already exists.");
						}
					}
					
					retVal.setMacAddress(entity.getMacAddress());
				}
				
				// Copied as given, null included, and only for hardware users; for other callers
				// these stay as stored.
				retVal.setDhcpOn(entity.getDhcpOn());
				retVal.setIpGateway(entity.getIpGateway());
				retVal.setNetworkPrefix(entity.getNetworkPrefix());
				retVal.setDnsAddress1(entity.getDnsAddress1());
				retVal.setDnsAddress2(entity.getDnsAddress2());
				retVal.setIp6Address(entity.getIp6Address());
			}
		}

		return retVal;
	}
	
	/**
	 * URL, protocol and ports come from any caller; the user list is rebuilt under the
	 * primary-admin rules below; httpEnabled comes only from hardware users. For restricted
	 * callers this method also replaces entity.getHttpUsers() on the request object.
	 */
	private DeviceDto.DeviceHttpConfigDto convertHttpConfigToDto(DeviceDto.DeviceHttpConfigDto baseDto, Device.DeviceHttpConfig entity, PermissionGroup permissionGroup) {
		DeviceDto.DeviceHttpConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceHttpConfigDto();
				retVal.setId(0L);
			}
			
			retVal.setUrl(entity.getUrl());
			
			String protocolToUse = entity.getProtocolToUse();
			// A blank protocol clears it. Otherwise the upper-cased string must equal an
			// HttpProtocolToUse constant name, or the request is rejected.
			if ((protocolToUse == null) || (protocolToUse.trim().isEmpty())) {
				retVal.setProtocolToUse(null);
			} else {
				HttpProtocolToUse protocolToUseEnum = null;
				try {
					protocolToUseEnum = HttpProtocolToUse.valueOf(protocolToUse.toUpperCase());
				} catch (IllegalArgumentException iae) {
					throw new InvalidParameterException("HttpProtocolToUse type '" + protocolToUse + "' is invalid.", iae);
				}
				
				retVal.setProtocolToUse(protocolToUseEnum);
	        }
			
			// Both 0 and null mean keep the stored port, matching convertHttpConfigToEntity, which
			// hides a stored 0.
			if ((entity.getHttpPort() != null) && (entity.getHttpPort() != 0)) {
				retVal.setHttpPort(entity.getHttpPort());
			}
			
			if ((entity.getHttpsPort() != null) && (entity.getHttpsPort() != 0)) {
				retVal.setHttpsPort(entity.getHttpsPort());
			}
			
			// Users outside the hardware group keep the stored users and only supply the primary admin.
			if (!PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
				// Stored users are converted back to entities so they can be merged with the
				// request's primary admin and then pass through the same validation and encoding
				// as a hardware user's list.
				List<Device.DeviceHttpConfig.DeviceHttpUser> existingUsers = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();

				if (retVal.getHttpUsers() != null) {
					for (DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto userDto : retVal.getHttpUsers()) {
						// Decoding yields the plain passwords that convertDeviceHttpUserToDto
						// re-encodes later, so stored users the request did not name keep their
						// passwords.
						Device.DeviceHttpConfig.DeviceHttpUser existingUser = convertDeviceHttpUserToEntity(userDto);
						if (existingUser != null) {
							existingUsers.add(existingUser);
						}
					}
				}
				
				Device.DeviceHttpConfig.DeviceHttpUser primaryAdmin = null;
				if (entity.getHttpUsers() != null) {
					for (Device.DeviceHttpConfig.DeviceHttpUser user : entity.getHttpUsers()) {
						// Every non-primary user in the request is explicitly set to false. A
						// second primary, or none at all, is rejected.
						if ((user.getIsPrimaryAdmin() != null) && user.getIsPrimaryAdmin()) {
							if (primaryAdmin != null) {
								throw new InvalidParameterException("Only one user can be the primary admin user.");
							}
							
							primaryAdmin = user;
						} else {
							user.setIsPrimaryAdmin(false);
						}
					}
				}
				
				if (primaryAdmin == null) {
					throw new InvalidParameterException("One user must be the primary admin user.");
				}
				
				boolean addPrimaryAdmin = true;
				// Example: stored users admin (primary) and ops, with request primary carol and
				// password p. admin is demoted, ops is kept, and carol is appended as primary with
				// p. Had the request named admin, admin would stay primary and take the request's
				// password.
				for (Device.DeviceHttpConfig.DeviceHttpUser user : existingUsers) {
					
					// Only allow one primary admin
					if ((user.getIsPrimaryAdmin() != null) && (user.getIsPrimaryAdmin())) {
						if (!user.getUserName().equals(primaryAdmin.getUserName())) {
							user.setIsPrimaryAdmin(false);
						}
					}
					
					// Update primary password
					if (user.getUserName().equals(primaryAdmin.getUserName())) {
						// A stored user matched by name takes the request's password in place of
						// being appended again; its other stored flags are kept.
						addPrimaryAdmin = false;
						user.setIsPrimaryAdmin(true);
						user.setPassword(primaryAdmin.getPassword());
					}
				}
				
				if (addPrimaryAdmin) {
					existingUsers.add(primaryAdmin);
				}
				
				// The merged list replaces the request's list, so from here both permission groups
				// follow the same path.
				entity.setHttpUsers(existingUsers);
			}
			
			// Applies to every caller: exactly one user may be primary, and that user needs a
			// non-blank password. Because the password test comes first, a second primary without
			// a password is reported as the password error. When a hardware user sends no list at
			// all, this block is skipped and the stored users are left alone.
			if (entity.getHttpUsers() != null) {
				boolean primaryAdminExists = false;
				for (Device.DeviceHttpConfig.DeviceHttpUser user : entity.getHttpUsers()) {
					if ((user.getIsPrimaryAdmin() != null) && user.getIsPrimaryAdmin()) {
						if ((user.getPassword() == null) || (user.getPassword().trim().isEmpty())) {
							throw new InvalidParameterException("The primary admin user must have a password.");
						} else {
							if (primaryAdminExists) {
								throw new InvalidParameterException("Only one user can be the primary admin user.");
							}
							
							primaryAdminExists = true;
						}
					}
				}
				
				if (!primaryAdminExists) {
					throw new InvalidParameterException("One user must be the primary admin user.");
				}
				
				// Stored user DTOs are indexed by name before the list is cleared, so matching
				// users keep their DTO objects and ids. If two stored users share a name, only the
				// last one is kept in the index.
				Map<String, DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto> existingUserDtos = new HashMap<String, DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto>();
				if (retVal.getHttpUsers() != null) {
					for (DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto userDto : retVal.getHttpUsers()) {
						existingUserDtos.put(userDto.getUserName(), userDto);
					}
				}
				
				List<DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto> userDtos;
				// The existing list object is cleared and refilled rather than swapped, so the DTO
				// keeps the same collection instance; users absent from the request are dropped.
				if (retVal.getHttpUsers() != null) {
					userDtos = retVal.getHttpUsers();
					userDtos.clear();
				}
				else {
					userDtos = new ArrayList<DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto>();
					retVal.setHttpUsers(userDtos);
				}
				
				for (Device.DeviceHttpConfig.DeviceHttpUser user : entity.getHttpUsers()) {
					DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto existingUserDto = null;
					if (existingUserDtos.containsKey(user.getUserName())) {
						existingUserDto = existingUserDtos.get(user.getUserName());
					}

					DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto userDto = convertDeviceHttpUserToDto(existingUserDto, user, permissionGroup);
					if (userDto != null) {
						userDtos.add(userDto);
					}
				}
			}
			
			if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
				retVal.setHttpEnabled(entity.getHttpEnabled());
			}
		}

		return retVal;
	}
	
	/**
	 * Writes one HTTP user onto its stored DTO, or onto a new one with id 0. Name, password and
	 * primary flag are written for every caller; the remaining flags only for hardware users. For
	 * other callers, a new user's flags keep the DTO defaults and an existing user's keep their
	 * stored values.
	 */
	private DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto convertDeviceHttpUserToDto(DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto baseDto, Device.DeviceHttpConfig.DeviceHttpUser entity, PermissionGroup permissionGroup) {
		DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto retVal = null;

        if (entity != null) {
            if (baseDto != null) {
            	retVal = baseDto;
            } else {
            	retVal = new DeviceDto.DeviceHttpConfigDto.DeviceHttpUserDto();
            	retVal.setId(0L);
            }
            
            retVal.setUserName(entity.getUserName());
            
            String password = null;
            if (entity.getPassword() != null)
            {
                // Encoded as Base64 of getBytes() in the platform default charset, the reverse of
                // convertDeviceHttpUserToEntity. A null password is stored as null.
                byte[] bytes = entity.getPassword().getBytes();
                password = Base64.encodeBase64String(bytes);
            }
            retVal.setPassword(password);

            retVal.setIsPrimaryAdmin(entity.getIsPrimaryAdmin());
            
            if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
            	retVal.setIsPasswordSet(entity.getIsPasswordSet());
            	retVal.setIsAdmin(entity.getIsAdmin());
            	retVal.setIsControl(entity.getIsControl());
            	retVal.setIsDeletable(entity.getIsDeletable());
            	retVal.setIsEnabled(entity.getIsEnabled());
            }
        }

        return retVal;
	}
	
	/**
	 * Port, communities, timeout and v3 users come from any caller. A blank transport or version
	 * keeps the stored value. The v1/v2c and v3 switches and the trap targets come only from
	 * hardware users.
	 */
	private DeviceDto.DeviceSnmpConfigDto convertSnmpConfigToDto(DeviceDto.DeviceSnmpConfigDto baseDto, Device.DeviceSnmpConfig entity, PermissionGroup permissionGroup) {
		DeviceDto.DeviceSnmpConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceSnmpConfigDto();
				retVal.setId(0L);
			}
			
			// The port is copied as given; unlike HTTP ports, there is no keep-if-zero rule.
			retVal.setPort(entity.getPort());
			
			String transport = entity.getTransport();
			if ((transport != null) && (!transport.trim().isEmpty())) {
				
				// Don't force the transport back to UDP if an invalid transport is given.
				SnmpTransport snmpTransport = SnmpTransport.lookup(transport);
				retVal.setTransport(snmpTransport);
				
			}
			
			retVal.setReadCommunity(entity.getReadCommunity());
			retVal.setWriteCommunity(entity.getWriteCommunity());
			retVal.setTrapCommunity(entity.getTrapCommunity());
			
			String snmpVersion = entity.getSnmpVersion();
			if ((snmpVersion != null) && (!snmpVersion.trim().isEmpty())) {
				
				// Don't force the SNMP version back to V2C if an invalid one is given.
				SnmpVersion snmpVersionLookup = SnmpVersion.lookup(snmpVersion);
				retVal.setSnmpVersion(snmpVersionLookup);
				
			}
			
			// A v3 user absent from the request keeps its stored DTO; a present one updates the
			// stored DTO in place, or creates one with id 0.
			if (entity.getSnmpV3ReadUser() != null) {
				DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto basedv3ConfigDto = null;
				if (retVal.getSnmpV3ReadUser() != null) {
					basedv3ConfigDto = retVal.getSnmpV3ReadUser();
				}
				
				retVal.setSnmpV3ReadUser(convertSnmpV3ConfigToDto(basedv3ConfigDto, entity.getSnmpV3ReadUser(), permissionGroup));
			}
			
			if (entity.getSnmpV3WriteUser() != null) {
				DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto basedv3ConfigDto = null;
				if (retVal.getSnmpV3WriteUser() != null) {
					basedv3ConfigDto = retVal.getSnmpV3WriteUser();
				}
				
				retVal.setSnmpV3WriteUser(convertSnmpV3ConfigToDto(basedv3ConfigDto, entity.getSnmpV3WriteUser(), permissionGroup));
			}
			
			if (entity.getSnmpV3TrapUser() != null) {
				DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto basedv3ConfigDto = null;
				if (retVal.getSnmpV3TrapUser() != null) {
					basedv3ConfigDto = retVal.getSnmpV3TrapUser();
				}
				
				retVal.setSnmpV3TrapUser(convertSnmpV3ConfigToDto(basedv3ConfigDto, entity.getSnmpV3TrapUser(), permissionGroup));
			}
			
			retVal.setTimeout(entity.getTimeout());
			
			if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
				retVal.setV1v2cEnabled(entity.getV1v2cEnabled());
				retVal.setV3Enabled(entity.getV3Enabled());
				// Each trap target is given its stored DTO. A null target in the request returns
				// null and so removes the stored one.
				retVal.setTrapTarget1(convertSnmpTrapTargetToDto(retVal.getTrapTarget1(), entity.getTrapTarget1()));
				retVal.setTrapTarget2(convertSnmpTrapTargetToDto(retVal.getTrapTarget2(), entity.getTrapTarget2()));
			}
		}

		return retVal;
	}
	
	/**
	 * Name, protocols and Base64-encoded passwords come from any caller; the password-set flags
	 * come only from hardware users. A null password is stored as null, and protocol strings are
	 * stored as their lookup returns them.
	 */
	private DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto convertSnmpV3ConfigToDto(DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto baseDto, Device.DeviceSnmpConfig.DeviceSnmpV3Config entity, PermissionGroup permissionGroup) {
		DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceSnmpConfigDto.DeviceSnmpV3ConfigDto();
				retVal.setId(0L);
			}
			
			retVal.setUserName(entity.getUserName());
			
			retVal.setAuthProtocol(SnmpV3Authentication.lookup(entity.getAuthProtocol()));
			String authPassword = null;
            if (entity.getAuthPassword() != null)
            {
                byte[] bytes = entity.getAuthPassword().getBytes();
                authPassword = Base64.encodeBase64String(bytes);
            }
            retVal.setAuthPassword(authPassword);
			
			retVal.setPrivacyProtocol(SnmpV3Privacy.lookup(entity.getPrivacyProtocol()));
			String privacyPassword = null;
            if (entity.getPrivacyPassword() != null)
            {
                byte[] bytes = entity.getPrivacyPassword().getBytes();
                privacyPassword = Base64.encodeBase64String(bytes);
            }
            retVal.setPrivacyPassword(privacyPassword);
			
            if (PermissionGroup.HARDWARE_USER.equals(permissionGroup)) {
            	retVal.setIsAuthPasswordSet(entity.getIsAuthPasswordSet());
            	retVal.setIsPrivacyPasswordSet(entity.getIsPrivacyPasswordSet());
            }
		}

		return retVal;
	}
	
	/**
	 * A blank version keeps the stored version, while the IP address is always overwritten, null
	 * included.
	 */
	private DeviceDto.DeviceSnmpConfigDto.DeviceSnmpTrapTargetDto convertSnmpTrapTargetToDto(DeviceDto.DeviceSnmpConfigDto.DeviceSnmpTrapTargetDto baseDto, Device.DeviceSnmpConfig.DeviceSnmpTrapTarget entity) {
		DeviceDto.DeviceSnmpConfigDto.DeviceSnmpTrapTargetDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceSnmpConfigDto.DeviceSnmpTrapTargetDto();
				retVal.setId(0L);
			}
			
			String version = entity.getVersion();
			if ((version != null) && (!version.trim().isEmpty())) {
				
				// Don't force the SNMP version back to V2C if an invalid one is given.
				SnmpVersion snmpVersionLookup = SnmpVersion.lookup(version);
				retVal.setVersion(snmpVersionLookup);
				
			}
			
			retVal.setIpAddress(entity.getIpAddress());
		}

		return retVal;
	}
	
	/**
	 * Reached only for hardware users. Scalar fields are overwritten and the password is
	 * Base64-encoded. The target list is rebuilt by address, reusing stored DTOs for addresses
	 * that remain and dropping the rest; a null target list leaves the stored targets alone.
	 */
	private DeviceDto.DeviceEmailConfigDto convertEmailConfigToDto(DeviceDto.DeviceEmailConfigDto baseDto, Device.DeviceEmailConfig entity) {
		DeviceDto.DeviceEmailConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceEmailConfigDto();
				retVal.setId(0L);
			}
			
			retVal.setSmtpServer(entity.getSmtpServer());
			retVal.setFromEmailAddress(entity.getFromEmailAddress());
			retVal.setUserName(entity.getUserName());
			String password = null;
            if (entity.getPassword() != null)
            {
                byte[] bytes = entity.getPassword().getBytes();
                password = Base64.encodeBase64String(bytes);
            }
            retVal.setPassword(password);
			retVal.setIsPasswordSet(entity.getIsPasswordSet());
			retVal.setSmtpPort(entity.getSmtpPort());
			
			if (entity.getEmailTargets() != null) {
				// Indexing happens before the list is cleared. Stored a and b with request b and c
				// leave b's old DTO and its id, plus a new DTO for c with id 0.
				Map<String, DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto> targetDtos = new HashMap<String, DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto>();
				if (retVal.getEmailTargets() != null) {
					for (DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto targetDto : retVal.getEmailTargets()) {
						targetDtos.put(targetDto.getEmailAddress(), targetDto);
					}
				}
				
				List<DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto> emailTargets;
				if (retVal.getEmailTargets() != null) {
					emailTargets = retVal.getEmailTargets();
					emailTargets.clear();
				}
				else {
					emailTargets = new ArrayList<DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto>();
					retVal.setEmailTargets(emailTargets);
				}
				
				for (Device.DeviceEmailConfig.DeviceEmailTarget target : entity.getEmailTargets()) {
					DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto existingTargetDto = null;
					if (targetDtos.containsKey(target.getEmailAddress())) {
						existingTargetDto = targetDtos.get(target.getEmailAddress());
					}

					DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto targetDto = convertEmailTargetToDto(existingTargetDto, target);
					if (targetDto != null) {
						emailTargets.add(targetDto);
					}
				}
			}
		}

		return retVal;
	}
	
	private DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto convertEmailTargetToDto(DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto baseDto, Device.DeviceEmailConfig.DeviceEmailTarget entity) {
		DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto retVal = null;

        if (entity != null) {
            if (baseDto != null) {
            	retVal = baseDto;
            } else {
            	retVal = new DeviceDto.DeviceEmailConfigDto.DeviceEmailTargetDto();
            	retVal.setId(0L);
            }
            
            retVal.setEmailAddress(entity.getEmailAddress());
        }

        return retVal;
	}
	
	/**
	 * Reached only for hardware users; language and temperature units are parsed by their lookup
	 * methods, and the other fields are copied as given.
	 */
	private DeviceDto.DeviceSystemConfigDto convertSystemConfigToDto(DeviceDto.DeviceSystemConfigDto baseDto, Device.DeviceSystemConfig entity) {
		DeviceDto.DeviceSystemConfigDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceSystemConfigDto();
				retVal.setId(0L);
			}
			
			retVal.setLabel(entity.getLabel());
			retVal.setDescription(entity.getDescription());
			retVal.setAdminName(entity.getAdminName());
			retVal.setAdminEmail(entity.getAdminEmail());
			retVal.setAdminPhone(entity.getAdminPhone());
			retVal.setLanguage(BaseSystemConfigDto.Language.lookup(entity.getLanguage()));
			retVal.setTempUnits(BaseSystemConfigDto.TempUnits.lookup(entity.getTempUnits()));
			
			retVal.setRemoteSyslogEnabled(entity.getRemoteSyslogEnabled());
			retVal.setRemoteSyslogIpAddress(entity.getRemoteSyslogIpAddress());
			retVal.setRemoteSyslogPort(entity.getRemoteSyslogPort());
		}

		return retVal;
	}
	
	/**
	 * Reached only for hardware users. A null attempt time is stored as 0L, the marker that
	 * convertDeviceConnectionInfoToEntity turns back into null.
	 */
	private DeviceDto.DeviceConnectionInfoDto convertConnectionInfoToDto(DeviceDto.DeviceConnectionInfoDto baseDto, Device.ConnectionInfo entity) {
		DeviceDto.DeviceConnectionInfoDto retVal = null;
		
		if (entity != null) {
			if (baseDto != null) {
				retVal = baseDto;
			}
			else {
				retVal = new DeviceDto.DeviceConnectionInfoDto();
				retVal.setId(0L);
			}
			
			retVal.setAccountType(BaseConnectionInfoDto.AccountType.lookup(entity.getAccountType()));
			retVal.setConnectionAttemptedDateTime((entity.getConnectionAttemptedDateTime() == null ? 0L : entity.getConnectionAttemptedDateTime().getTime()));
			retVal.setConnectionSuccessful(entity.getConnectionSuccessful());
			retVal.setConnectionMessage(entity.getConnectionMessage());
			retVal.setConnectionType(BaseConnectionInfoDto.ConnectionType.lookup(entity.getConnectionType()));
		}

		return retVal;
	}
	
	/**
	 * Merges a partial template into one device before updateDevices saves it. A null template
	 * field leaves the device's value alone, and a blank string clears it through
	 * getStringFromTemplate. Example: a template name of "  " sets the name to null, which then
	 * fails "Device must have a name" in updateDevice and is recorded against that device. Nested
	 * sections and their lists are merged by the helpers below.
	 */
	public void applyTemplateChangesToDevice(Device device, Device template, BatchUpdateListMode listMode) {
		if ((device != null) && (template != null)) {
			
			// Unique values such as the name are applied to every matched device. A template name
			// given to 3 devices saves on the first and fails as a duplicate on the other two.
			if (template.getName() != null) {
				device.setName(getStringFromTemplate(template.getName()));
			}
			
			if (template.getDeviceType() != null) {
				device.setDeviceType(getStringFromTemplate(template.getDeviceType()));
			}
			
			if (template.getManufacturer() != null) {
				device.setManufacturer(getStringFromTemplate(template.getManufacturer()));
			}
			
			if (template.getModel() != null) {
				device.setModel(getStringFromTemplate(template.getModel()));
			}
			
			if (template.getModelNumber() != null) {
				device.setModelNumber(getStringFromTemplate(template.getModelNumber()));
			}
			
			if (template.getLocationDetail() != null) {
				device.setLocationDetail(getStringFromTemplate(template.getLocationDetail()));
			}
			
			if (template.getChain() != null) {
				device.setChain(getStringFromTemplate(template.getChain()));
			}
			
			if (template.getFirmwareVersion() != null) {
				device.setFirmwareVersion(getStringFromTemplate(template.getFirmwareVersion()));
			}
			
			if (template.getSerialNumber() != null) {
				device.setSerialNumber(getStringFromTemplate(template.getSerialNumber()));
			}
			
			if (template.getConfigurable() != null) {
				device.setConfigurable(template.getConfigurable());
			}
			
			if (template.getAdminExists() != null) {
				device.setAdminExists(template.getAdminExists());
			}
			
			if (template.getHardwareFound() != null) {
				device.setHardwareFound(template.getHardwareFound());
			}
			
			if (template.getHardwareStatus() != null) {
				device.setHardwareStatus(template.getHardwareStatus());
			}
			
			// Begin nested objects:
			
			device.setNetworkConfig(applyTemplateChangesToNetworkConfig(device.getNetworkConfig(), template.getNetworkConfig()));
			
			// Each nested helper creates the section when the device lacks it but the template has
			// it, and returns the device's section unchanged when the template's section is null.
			device.setHttpConfig(applyTemplateChangesToHttpConfig(device.getHttpConfig(), template.getHttpConfig(), listMode));
			
			device.setSnmpConfig(applyTemplateChangesToSnmpConfig(device.getSnmpConfig(), template.getSnmpConfig()));
			
			device.setEmailConfig(applyTemplateChangesToEmailConfig(device.getEmailConfig(), template.getEmailConfig(), listMode));
			
			device.setSystemConfig(applyTemplateChangesToSystemConfig(device.getSystemConfig(), template.getSystemConfig()));
			
			device.setConnectionInfo(applyTemplateChangesToConnectionInfo(device.getConnectionInfo(), template.getConnectionInfo()));
		}
	}
	
	private Device.DeviceNetworkConfig applyTemplateChangesToNetworkConfig(Device.DeviceNetworkConfig networkConfig, Device.DeviceNetworkConfig template) {
		if (template != null) {
			if (networkConfig == null) {
				networkConfig = new Device.DeviceNetworkConfig();
			}
			
			if (template.getHostName() != null) {
				networkConfig.setHostName(getStringFromTemplate(template.getHostName()));
			}
			
			if (template.getMacAddress() != null) {
				networkConfig.setMacAddress(getStringFromTemplate(template.getMacAddress()));
			}
			
			// A template IP or MAC applied to several devices can be saved on at most one of them,
			// since convertNetworkConfigToDto rejects duplicates.
			if (template.getIpAddress() != null) {
				networkConfig.setIpAddress(getStringFromTemplate(template.getIpAddress()));
			}
			
			if (template.getDhcpOn() != null) {
				networkConfig.setDhcpOn(template.getDhcpOn());
			}
			
			if (template.getIpGateway() != null) {
				networkConfig.setIpGateway(getStringFromTemplate(template.getIpGateway()));
			}
			
			if (template.getNetworkPrefix() != null) {
				networkConfig.setNetworkPrefix(template.getNetworkPrefix());
			}
			
			if (template.getDnsAddress1() != null) {
				networkConfig.setDnsAddress1(getStringFromTemplate(template.getDnsAddress1()));
			}
			
			if (template.getDnsAddress2() != null) {
				networkConfig.setDnsAddress2(getStringFromTemplate(template.getDnsAddress2()));
			}
			
			if (template.getIp6Address() != null) {
				networkConfig.setIp6Address(getStringFromTemplate(template.getIp6Address()));
			}
		}
		
		return networkConfig;
	}
	
	private Device.DeviceHttpConfig applyTemplateChangesToHttpConfig(Device.DeviceHttpConfig httpConfig, Device.DeviceHttpConfig template, BatchUpdateListMode listMode) {
		if (template != null) {
			if (httpConfig == null) {
				httpConfig = new Device.DeviceHttpConfig();
			}
			
			if (template.getUrl() != null) {
				httpConfig.setUrl(getStringFromTemplate(template.getUrl()));
			}
			
			if (template.getProtocolToUse() != null) {
				httpConfig.setProtocolToUse(template.getProtocolToUse());
			}
			
			if (template.getHttpEnabled() != null) {
				httpConfig.setHttpEnabled(template.getHttpEnabled());
			}
			
			// A port of 0 is copied here, but convertHttpConfigToDto later treats 0 as keep the
			// stored port.
			if (template.getHttpPort() != null) {
				httpConfig.setHttpPort(template.getHttpPort());
			}
			
			if (template.getHttpsPort() != null) {
				httpConfig.setHttpsPort(template.getHttpsPort());
			}
			
			// Begin nested lists:

			httpConfig.setHttpUsers(processTemplateHttpUsers(httpConfig.getHttpUsers(), template.getHttpUsers(), listMode));
		}
		
		return httpConfig;
	}
	
	/**
	 * Merges HTTP user lists by user name; a null template list leaves the users alone, and every
	 * template user needs a non-blank name. Example with stored alice, bob and template bob (new
	 * password), carol. ADD gives alice, bob unchanged, and carol with id 0. UPDATE gives alice,
	 * bob with the new password, and carol. DELETE gives alice. REPLACE gives bob with the new
	 * password, then carol.
	 */
	private List<Device.DeviceHttpConfig.DeviceHttpUser> processTemplateHttpUsers(List<Device.DeviceHttpConfig.DeviceHttpUser> entities, List<Device.DeviceHttpConfig.DeviceHttpUser> templates, BatchUpdateListMode listMode) {
		if (templates != null) {
			if (entities == null) {
				entities = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
			}
			
			Map<String, Device.DeviceHttpConfig.DeviceHttpUser> templateItems = new HashMap<String, Device.DeviceHttpConfig.DeviceHttpUser>();
			for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
				if ((template.getUserName() != null) && (!template.getUserName().trim().isEmpty())) {
					templateItems.put(template.getUserName(), template);
				} else {
					throw new InvalidParameterException("The username must be supplied in order to change an HTTP User");
				}
			}
			
			Map<String, Device.DeviceHttpConfig.DeviceHttpUser> entityItems = new HashMap<String, Device.DeviceHttpConfig.DeviceHttpUser>();
			for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
				entityItems.put(entity.getUserName(), entity);
			}
			
			// A null listMode makes this switch throw NullPointerException; updateDevices catches
			// it and records it against the device.
			switch (listMode) {
				case ADD: 
					// Add any new items that do not exist
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (!entityItems.containsKey(template.getUserName())) {
							
							// Force a new item
							template.setId(0L);
							// The template's own object is added after its id is reset, not a
							// copy, so the same object can end up in several devices' lists during
							// one batch.
							entities.add(template);
						}
					}
					break;
				case UPDATE:
					List<Device.DeviceHttpConfig.DeviceHttpUser> newList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					// Add any new items that do not exist, and update any that are both in the current and the new list
					for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
						// Stored users keep their position and object; a matched user gets the
						// template's non-null fields, and unmatched template users are appended
						// afterwards.
						if (templateItems.containsKey(entity.getUserName())) {
							Device.DeviceHttpConfig.DeviceHttpUser newItem = applyTemplateChangesToHttpUser(entity, templateItems.get(entity.getUserName()));
							newList.add(newItem);
						} else {
							newList.add(entity);
						}
					}
					
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (!entityItems.containsKey(template.getUserName())) {
							
							// Force a new item
							template.setId(0L);
							newList.add(template);
						}
					}
					
					entities = newList;
					break;
				case DELETE:
					
					// Delete current items that are in the new list
					List<Device.DeviceHttpConfig.DeviceHttpUser> deleteList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
						// Keeps only stored users whose names are absent from the template;
						// template users that match nothing are ignored.
						if (!templateItems.containsKey(entity.getUserName())) {
							deleteList.add(entity);
						}
					}
					
					entities = deleteList;
					break;
				default: // case REPLACE
					// Delete all current items, and create new objects from the ones passed in
					List<Device.DeviceHttpConfig.DeviceHttpUser> replaceList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (entityItems.containsKey(template.getUserName())) {
							// The result follows the template's order, and stored users it does
							// not name are dropped. A matched user keeps its stored object and id,
							// with the template's non-null fields applied.
							replaceList.add(applyTemplateChangesToHttpUser(entityItems.get(template.getUserName()), template));
						}
						else {
							// Force a new item
							template.setId(0L);
							replaceList.add(template);
						}
					}
					
					entities = replaceList;
					break;
			}
		}
		
		return entities;
	}
	
	/**
	 * The password is taken as plain text here and is encoded later by convertDeviceHttpUserToDto.
	 */
	private Device.DeviceHttpConfig.DeviceHttpUser applyTemplateChangesToHttpUser(Device.DeviceHttpConfig.DeviceHttpUser user, Device.DeviceHttpConfig.DeviceHttpUser template) {
		if (template != null) {
			if (user == null) {
				user = new Device.DeviceHttpConfig.DeviceHttpUser();
			}
			
			if (template.getUserName() != null) {
				user.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getPassword() != null) {
				user.setPassword(getStringFromTemplate(template.getPassword()));
			}
			
			if (template.getIsPrimaryAdmin() != null) {
				user.setIsPrimaryAdmin(template.getIsPrimaryAdmin());
			}
			
			if (template.getIsPasswordSet() != null) {
				user.setIsPasswordSet(template.getIsPasswordSet());
			}
			
			if (template.getIsAdmin() != null) {
				user.setIsAdmin(template.getIsAdmin());
			}
			
			if (template.getIsControl() != null) {
				user.setIsControl(template.getIsControl());
			}
			
			if (template.getIsDeletable() != null) {
				user.setIsDeletable(template.getIsDeletable());
			}
			
			if (template.getIsEnabled() != null) {
				user.setIsEnabled(template.getIsEnabled());
			}
		}
		
		return user;
	}
	
	/**
	 * Transport and version strings are copied raw, without the blank-to-null step, and parsed
	 * later in convertSnmpConfigToDto, where a blank keeps the stored value. Blank communities do
	 * become null and so clear the stored community.
	 */
	private Device.DeviceSnmpConfig applyTemplateChangesToSnmpConfig(Device.DeviceSnmpConfig snmpConfig, Device.DeviceSnmpConfig template) {
		if (template != null) {
			if (snmpConfig == null) {
				snmpConfig = new Device.DeviceSnmpConfig();
			}
			
			if (template.getPort() != null) {
				snmpConfig.setPort(template.getPort());
			}
			
			if (template.getTransport() != null) {
				snmpConfig.setTransport(template.getTransport());
			}
			
			if (template.getReadCommunity() != null) {
				snmpConfig.setReadCommunity(getStringFromTemplate(template.getReadCommunity()));
			}
			
			if (template.getWriteCommunity() != null) {
				snmpConfig.setWriteCommunity(getStringFromTemplate(template.getWriteCommunity()));
			}
			
			if (template.getTrapCommunity() != null) {
				snmpConfig.setTrapCommunity(getStringFromTemplate(template.getTrapCommunity()));
			}
			
			if (template.getSnmpVersion() != null) {
				snmpConfig.setSnmpVersion(template.getSnmpVersion());
			}
			
			if (template.getV1v2cEnabled() != null) {
				snmpConfig.setV1v2cEnabled(template.getV1v2cEnabled());
			}
			
			if (template.getV3Enabled() != null) {
				snmpConfig.setV3Enabled(template.getV3Enabled());
			}
			
			if (template.getTimeout() != null) {
				snmpConfig.setTimeout(template.getTimeout());
			}
			
			// v3 users and trap targets are merged only when the template contains them; otherwise
			// the device's own stay untouched.
			if (template.getSnmpV3ReadUser() != null) {
				snmpConfig.setSnmpV3ReadUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3ReadUser(), template.getSnmpV3ReadUser()));
			}
			
			if (template.getSnmpV3WriteUser() != null) {
				snmpConfig.setSnmpV3WriteUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3WriteUser(), template.getSnmpV3WriteUser()));
			}
			
			if (template.getSnmpV3TrapUser() != null) {
				snmpConfig.setSnmpV3TrapUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3TrapUser(), template.getSnmpV3TrapUser()));
			}
			
			if (template.getTrapTarget1() != null) {
				snmpConfig.setTrapTarget1(applyTemplateChangesToTrapTarget(snmpConfig.getTrapTarget1(), template.getTrapTarget1()));
			}
			
			if (template.getTrapTarget2() != null) {
				snmpConfig.setTrapTarget2(applyTemplateChangesToTrapTarget(snmpConfig.getTrapTarget2(), template.getTrapTarget2()));
			}
		}
		
		return snmpConfig;
	}
	
	/**
	 * Same null-skips, blank-clears merge as the other helpers; passwords stay plain text until
	 * convertSnmpV3ConfigToDto encodes them.
	 */
	private Device.DeviceSnmpConfig.DeviceSnmpV3Config applyTemplateChangesToSnmpV3(Device.DeviceSnmpConfig.DeviceSnmpV3Config user, Device.DeviceSnmpConfig.DeviceSnmpV3Config template) {
		if (template != null) {
			if (user == null) {
				user = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
			}
			
			if (template.getUserName() != null) {
				user.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getAuthProtocol() != null) {
				user.setAuthProtocol(getStringFromTemplate(template.getAuthProtocol()));
			}
			
			if (template.getIsAuthPasswordSet() != null) {
				user.setIsAuthPasswordSet(template.getIsAuthPasswordSet());
			}
			
			if (template.getAuthPassword() != null) {
				user.setAuthPassword(getStringFromTemplate(template.getAuthPassword()));
			}
			
			if (template.getPrivacyProtocol() != null) {
				user.setPrivacyProtocol(getStringFromTemplate(template.getPrivacyProtocol()));
			}
			
			if (template.getIsPrivacyPasswordSet() != null) {
				user.setIsPrivacyPasswordSet(template.getIsPrivacyPasswordSet());
			}
			
			if (template.getPrivacyPassword() != null) {
				user.setPrivacyPassword(getStringFromTemplate(template.getPrivacyPassword()));
			}
		}
		
		return user;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpTrapTarget applyTemplateChangesToTrapTarget(Device.DeviceSnmpConfig.DeviceSnmpTrapTarget target, Device.DeviceSnmpConfig.DeviceSnmpTrapTarget template) {
		if (template != null) {
			if (target == null) {
				target = new Device.DeviceSnmpConfig.DeviceSnmpTrapTarget();
			}
			
			// Only null counts as not set. A template whose address and version are both "" still
			// has content, so it yields a target with two null fields rather than removing the
			// target.
			boolean hasContent = false;
			
			if (template.getIpAddress() != null) {
				hasContent = true;
				target.setIpAddress(getStringFromTemplate(template.getIpAddress()));
			}
			
			if (template.getVersion() != null) {
				hasContent = true;
				target.setVersion(getStringFromTemplate(template.getVersion()));
			}
			
			// A template with neither field set removes the trap target
			if (!hasContent) {
				target = null;
			}
		}
		
		return target;
	}
	
	/**
	 * Same merge rules as the other sections; the password is plain text here and is encoded by
	 * convertEmailConfigToDto, which only runs for hardware users.
	 */
	private Device.DeviceEmailConfig applyTemplateChangesToEmailConfig(Device.DeviceEmailConfig emailConfig, Device.DeviceEmailConfig template, BatchUpdateListMode listMode) {
		if (template != null) {
			if (emailConfig == null) {
				emailConfig = new Device.DeviceEmailConfig();
			}
			
			if (template.getSmtpServer() != null) {
				emailConfig.setSmtpServer(getStringFromTemplate(template.getSmtpServer()));
			}
			
			if (template.getFromEmailAddress() != null) {
				emailConfig.setFromEmailAddress(getStringFromTemplate(template.getFromEmailAddress()));
			}
			
			if (template.getUserName() != null) {
				emailConfig.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getPassword() != null) {
				emailConfig.setPassword(getStringFromTemplate(template.getPassword()));
			}
			
			if (template.getIsPasswordSet() != null) {
				emailConfig.setIsPasswordSet(template.getIsPasswordSet());
			}
			
			if (template.getSmtpPort() != null) {
				emailConfig.setSmtpPort(template.getSmtpPort());
			}
			
			// Begin nested lists:
			emailConfig.setEmailTargets(processTemplateEmailTargets(emailConfig.getEmailTargets(), template.getEmailTargets(), listMode));
		}
		
		return emailConfig;
	}
	
	private List<Device.DeviceEmailConfig.DeviceEmailTarget> processTemplateEmailTargets(List<Device.DeviceEmailConfig.DeviceEmailTarget> entities, List<Device.DeviceEmailConfig.DeviceEmailTarget> templates, BatchUpdateListMode listMode) {
		if (templates != null) {
			if (entities == null) {
				entities = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
			}
			
			Map<String, Device.DeviceEmailConfig.DeviceEmailTarget> templateItems = new HashMap<String, Device.DeviceEmailConfig.DeviceEmailTarget>();
			for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
				if ((template.getEmailAddress() != null) && (!template.getEmailAddress().trim().isEmpty())) {
					templateItems.put(template.getEmailAddress(), template);
				} else {
					throw new InvalidParameterException("The email address must be supplied in order to change an Email Target");
				}
			}
			
			// Stored targets are indexed by address; targets with duplicate addresses collapse to
			// the last one in the index.
			Map<String, Device.DeviceEmailConfig.DeviceEmailTarget> entityItems = new HashMap<String, Device.DeviceEmailConfig.DeviceEmailTarget>();
			for (Device.DeviceEmailConfig.DeviceEmailTarget entity : entities) {
				entityItems.put(entity.getEmailAddress(), entity);
			}
			
			switch (listMode) {
				case ADD: // An email target has nothing mutable besides its key, so adding and updating behave the same
				case UPDATE:
					// Add any new items that do not exist
					for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
						if (!entityItems.containsKey(template.getEmailAddress())) {
							
							// Force a new item
							template.setId(0L);
							entities.add(template);
						}
					}
					break;
				case DELETE:
					
					// Delete current items that are in the new list
					List<Device.DeviceEmailConfig.DeviceEmailTarget> deleteList = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
					
					for (Device.DeviceEmailConfig.DeviceEmailTarget entity : entities) {
						// Keeps only stored targets whose addresses are absent from the template.
						if (!templateItems.containsKey(entity.getEmailAddress())) {
							deleteList.add(entity);
						}
					}
					
					entities = deleteList;
					break;
				default: // case REPLACE
					// Delete all current items, and create new objects from the ones passed in
					List<Device.DeviceEmailConfig.DeviceEmailTarget> replaceList = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
					
					for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
						if (entityItems.containsKey(template.getEmailAddress())) {
							// A matched target keeps the stored object and its id. Stored a and b
							// with template b and c give stored b and then template c with id 0.
							replaceList.add(entityItems.get(template.getEmailAddress()));
						}
						else {
							// Force a new item
							template.setId(0L);
							replaceList.add(template);
						}
					}
					
					entities = replaceList;
					break;
			}
		}
		
		return entities;
	}
	
	private Device.DeviceSystemConfig applyTemplateChangesToSystemConfig(Device.DeviceSystemConfig systemConfig, Device.DeviceSystemConfig template) {
		if (template != null) {
			if (systemConfig == null) {
				systemConfig = new Device.DeviceSystemConfig();
			}
			
			if (template.getLabel() != null) {
				systemConfig.setLabel(getStringFromTemplate(template.getLabel()));
			}
			
			if (template.getDescription() != null) {
				systemConfig.setDescription(getStringFromTemplate(template.getDescription()));
			}
			
			if (template.getAdminName() != null) {
				systemConfig.setAdminName(getStringFromTemplate(template.getAdminName()));
			}
			
			if (template.getAdminEmail() != null) {
				systemConfig.setAdminEmail(getStringFromTemplate(template.getAdminEmail()));
			}
			
			if (template.getAdminPhone() != null) {
				systemConfig.setAdminPhone(getStringFromTemplate(template.getAdminPhone()));
			}
			
			// These strings pass through blank-to-null here and are parsed by their lookup methods
			// in convertSystemConfigToDto.
			if (template.getLanguage() != null) {
				systemConfig.setLanguage(getStringFromTemplate(template.getLanguage()));
			}
			
			if (template.getTempUnits() != null) {
				systemConfig.setTempUnits(getStringFromTemplate(template.getTempUnits()));
			}
			
			if (template.getRemoteSyslogEnabled() != null) {
				systemConfig.setRemoteSyslogEnabled(template.getRemoteSyslogEnabled());
			}
			
			if (template.getRemoteSyslogIpAddress() != null) {
				systemConfig.setRemoteSyslogIpAddress(getStringFromTemplate(template.getRemoteSyslogIpAddress()));
			}
			
			if (template.getRemoteSyslogPort() != null) {
				systemConfig.setRemoteSyslogPort(template.getRemoteSyslogPort());
			}
		}
		
		return systemConfig;
	}
	
	/**
	 * Dates, flags and enum strings are copied as given. Only the message goes through
	 * blank-to-null.
	 */
	private Device.ConnectionInfo applyTemplateChangesToConnectionInfo(Device.ConnectionInfo connectionInfo, Device.ConnectionInfo template) {
		if (template != null) {
			if (connectionInfo == null) {
				connectionInfo = new Device.ConnectionInfo();
			}
			
			if (template.getConnectionAttemptedDateTime() != null) {
				connectionInfo.setConnectionAttemptedDateTime(template.getConnectionAttemptedDateTime());
			}
			
			if (template.getConnectionSuccessful() != null) {
				connectionInfo.setConnectionSuccessful(template.getConnectionSuccessful());
			}
			
			if (template.getAccountType() != null) {
				connectionInfo.setAccountType(template.getAccountType());
			}
			
			if (template.getConnectionMessage() != null) {
				connectionInfo.setConnectionMessage(getStringFromTemplate(template.getConnectionMessage()));
			}
			
			if (template.getConnectionType() != null) {
				connectionInfo.setConnectionType(template.getConnectionType());
			}
		}
		
		return connectionInfo;
	}
	
	// Helper function to convert from UI string to template.
	private String getStringFromTemplate(String data) {
		
		// If the string was set to be blank, then have the template set it to null.
		if (data.trim().isEmpty()) {
			// Only all-whitespace strings become null, and other strings stay untrimmed, so " x "
			// stays " x ". Every caller checks for null first because trim() needs a non-null
			// string.
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Clears passwords in place on an entity: every HTTP user's password, both passwords of each
	 * SNMP v3 user, and the email password. The password-set flags are left as they are, so a
	 * client can still tell whether a password exists. The passed object itself changes; no copy
	 * is made.
	 */
	public static void hideDevicePasswords(Device device) {
		if (device != null) {
			Device.DeviceHttpConfig httpConfig = device.getHttpConfig();
			if (httpConfig != null) {
				List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();
				if (httpUsers != null) {
					for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers) {
						httpUser.setPassword(null);
					}
				}
			}
			
			Device.DeviceSnmpConfig snmpConfig = device.getSnmpConfig();
			if (snmpConfig != null) {
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3ReadUser());
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3WriteUser());
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3TrapUser());
			}
			
			Device.DeviceEmailConfig emailConfig = device.getEmailConfig();
			if (emailConfig != null) {
				emailConfig.setPassword(null);
			}
		}
	}
	
	/**
	 * A missing v3 user is skipped; otherwise both the auth and privacy passwords are set to null.
	 */
	private static void hideSnmpV3Passwords(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config) {
		if (snmpV3Config != null) {
			snmpV3Config.setAuthPassword(null);
			snmpV3Config.setPrivacyPassword(null);
		}
	}
}
