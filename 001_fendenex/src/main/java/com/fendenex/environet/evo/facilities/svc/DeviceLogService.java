/*
 * Stores, reads, lists and deletes device log entries. Each public method opens its own
 * transaction through HibernateTransactionManager, commits on success, and rolls back and rethrows
 * on any Throwable. Writes pass through validateDeviceLog before convertToDto maps the entry to a
 * DeviceLogDto that the DAO persists, and reads map DTOs back with convertToEntity.
 * writeDeviceJobLog builds an entry from a device and a job and hands it to createLog, so it meets
 * the same validation.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceLogDao;
import com.fendenex.environet.evo.facilities.data.dto.DeviceLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.entity.DeviceLog;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;

public class DeviceLogService {

    /**
     * One DAO instance is reused by every method, and each call is passed the EntityManager of
     * that method's own transaction.
     */
    private HibernateDeviceLogDao dao = new HibernateDeviceLogDao();

    /**
     * Missing device or job only logs a warning, so nothing is stored. Otherwise a missing network
     * config gives an empty MAC address and the location is always empty. A null message becomes
     * "No message" so the message check in validateDeviceLog passes. The job's creator becomes the
     * entered-by value, which validation rejects if blank.
     */
    public void writeDeviceJobLog(Device device, JobDto job, String message, Level level, JobBatchType type) {

        if (device == null || job == null) {

            EvoLogger.warning("Device and Job must be set to write to the device log.");
            return;
        }

        DeviceLog dLog = new DeviceLog();

        dLog.setDeviceName(device.getName());
        dLog.setDeviceMacAddress(device.getNetworkConfig() != null ? device.getNetworkConfig().getMacAddress() : "");
        dLog.setDeviceLocation("");
        // Stores the level's name, e.g. Level.WARNING gives "WARNING"; convertToEntity uppercases
        // it again on read.
        dLog.setLevel(level.getName());
        dLog.setMessage(message == null ? "No message" : message);
        dLog.setEnteredBy(job.getCreatedBy());
        dLog.setTimestamp(new Date());
        // The enum constant's name is stored as the log type.
        dLog.setLogType(type.name());

        createLog(dLog);
    }

    /**
     * Creates a device log entry.
     * 
     * @param log A log entry to store in the database.
     * @return A new log entry.
     * @throws InvalidParameterException If the log entry is invalid
     */
    public DeviceLog createLog(DeviceLog log) {

        EntityManager em = null;
        
        DeviceLogDto dto;
        try {
            em = HibernateTransactionManager.startTransaction();
            
            // Validation sits inside the try so a rejected entry also rolls back the transaction.
            // It runs before convertToDto, which dereferences the timestamp and log level that
            // validation requires.
            validateDeviceLog(log);

            // Force a new entry
            dto = convertToDto(log);
            dto.setId(0);
            
            dao.create(dto, em);

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            // Rolls back before rethrowing the original Throwable unchanged, so callers see the
            // validation or persistence exception itself.
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // Built from the same DTO handed to the DAO, so the result reflects what the DAO left on
        // it rather than the caller's object.
        return convertToEntity(dto);
    }

    /**
     * Finds a device log based on it's id.
     * 
     * @param id Device Log's id.
     * @return The matching device log, or null if a match not found.
     */
    public DeviceLog getDeviceLog(long id) {

        EntityManager em = null;
        
        DeviceLog log = null;
        try {
            em = HibernateTransactionManager.startTransaction();
            
            // An unknown id leaves log null and the transaction still commits, which gives the
            // documented null result.
            DeviceLogDto dto = dao.findById(id, em);
            if (dto != null) {
                log = convertToEntity(dto);
            }
            
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        return log;
    }

    /**
     * Use with caution as this will return the entire log.
     * 
     * @param query Criteria to filter results.
     * @param context EVO Context
     * @return QueryResult object containing DeviceLog entities and metadata.
     */
    public QueryResult<DeviceLog> getDeviceLogs(Query query, EvoContext context) {

        QueryResult<DeviceLog> resp = new QueryResult<>();

        EntityManager em = null;
        
        List<DeviceLog> logs = new ArrayList<>();
        try {
            em = HibernateTransactionManager.startTransaction();
            
            // Every stored row is loaded and converted here. Any query filtering happens
            // afterwards in memory, outside the transaction.
            List<DeviceLogDto> logsDto = dao.find(em);
            
            for (DeviceLogDto dto : logsDto) {
                logs.add(convertToEntity(dto));
            }
            
            HibernateTransactionManager.commitTransaction(em);
        } catch(Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // A null query returns the full list with totalCount equal to its size, e.g. 250 rows
        // gives totalCount 250.
        if (query != null) {
            resp = query.execute(logs);
        } else {
            // No query, return everything.
            resp.setResults(logs);
            resp.setTotalCount(logs.size());
        }

        return resp;
    }

    public void deleteDeviceLog(long id, EvoContext context) {

        EntityManager em = null;
        
        try {
            em = HibernateTransactionManager.startTransaction();
            
            // The delete runs in its own transaction and is rolled back if the DAO throws.
            dao.delete(id, em);
            
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
    }

    /**
     * Checks run in a fixed order and throw on the first failure: null entry, null device name,
     * blank entered-by, blank log type, blank level, unrecognised level, blank message, then null
     * timestamp. Blank means empty after trimming, so "  " fails. The device name is only checked
     * for null, so an empty name passes.
     */
    private void validateDeviceLog(DeviceLog log) throws InvalidParameterException {

        if (log == null) {

            throw new InvalidParameterException("Method parameter cannot be null.");
        }

        if (log.getDeviceName() == null) {

            throw new InvalidParameterException("Device name cannot be null.");
        }

        if (log.getEnteredBy() == null || log.getEnteredBy().trim().equals("")) {

            throw new InvalidParameterException("Log entry must have a Entered By value");
        }

        if (log.getLogType() == null || log.getLogType().trim().equals("")) {

            throw new InvalidParameterException("Log entry must have a Log Type value");
        }

        if (log.getLevel() == null || log.getLevel().trim().equals("")) {

            throw new InvalidParameterException("Log entry must have a Level");
        }

        // Only reached after the blank-level check, so levelIsValid sees a non-blank string.
        if (!log.levelIsValid()) {

            throw new InvalidParameterException("Unknown log Level: " + log.getLevel());
        }
        
        if (log.getMessage() == null || log.getMessage().trim().equals("")) {

            throw new InvalidParameterException("Log entry must have a message.");
        }

        if (log.getTimestamp() == null) {

            throw new InvalidParameterException("Log entry must have a timestamp.");
        }
    }
    
    private DeviceLog convertToEntity(DeviceLogDto dto) {
        
        DeviceLog log = null;
        
        if (dto != null) {
            log = new DeviceLog();

            log.setId(dto.getId());
            log.setDeviceName(dto.getDeviceName());
            log.setDeviceLocation(dto.getDeviceLocation());
            log.setDeviceMacAddress(dto.getDeviceMacAddress());
            // Stored levels are uppercased on the way out, so "warning" read from the database
            // comes back as "WARNING".
            log.setLevel(dto.getLevel().toUpperCase());
            log.setMessage(dto.getMessage());
            log.setEnteredBy(dto.getEnteredBy());
            log.setLogType(dto.getLogType());
            // The DTO keeps epoch milliseconds, e.g. 1000 becomes one second after the epoch.
            log.setTimestamp(new Date(dto.getTimestamp()));
        }
        
        return log;
    }
    
    private DeviceLogDto convertToDto(DeviceLog log) {

        DeviceLogDto dto = null;
        
        if (log != null) {
            dto = new DeviceLogDto();

            dto.setId(log.getId());
            dto.setDeviceName(log.getDeviceName());
            dto.setDeviceLocation(log.getDeviceLocation());
            dto.setDeviceMacAddress(log.getDeviceMacAddress());
            // The level text comes from the name of the object getLogLevel returns, not from the
            // raw getLevel string.
            dto.setLevel(log.getLogLevel().getName());
            dto.setMessage(log.getMessage());
            dto.setEnteredBy(log.getEnteredBy());
            dto.setLogType(log.getLogType());
            // Stored as epoch milliseconds, the inverse of the new Date(long) in convertToEntity.
            dto.setTimestamp(log.getTimestamp().getTime());
        }
        
        return dto;
    }
}
