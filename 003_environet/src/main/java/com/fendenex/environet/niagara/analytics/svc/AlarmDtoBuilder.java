/*
 * Turns every alarm record in the station into an AlarmDto and maps each one into ALARM-category
 * analytics data. getAllInstances walks the alarm cursor and converts each record through one
 * shared AlarmService, using the builder's context. The overridden hooks then describe one DTO at
 * a time. createDataSet fills the header fields, getCategoryId and getDisplayName identify the
 * alarm, and buildEntry yields the value for one selected entry name. Duration and
 * time-to-acknowledge are derived in milliseconds from the alarm's timestamps.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;
import com.fendenex.environet.util.AlarmUtils;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class AlarmDtoBuilder extends NiagaraDtoBuilder<AlarmDto> {


	/**
	 * One AlarmService per builder, reused for every record converted in getAllInstances.
	 */
	private AlarmService alarmService = new AlarmService();
    
    /**
     * The context goes to the superclass and is the cx later passed to each record conversion.
     */
    AlarmDtoBuilder(Context cx) {
    	super(cx);
    }
	
	
	@Override
	protected DataSetDto createDataSet(AlarmDto alarmDto) {
		// Copies identity and location fields straight from the DTO. Tenant name and ID are added
		// only when non-null, so an alarm without a tenant leaves those lists untouched.
		DataSetDto dataSetDto = new DataSetDto();
		
		dataSetDto.setAlarmSource(alarmDto.getSource());
		dataSetDto.setAlarmTime(alarmDto.getAlarmTime());
		dataSetDto.setRackName(alarmDto.getRack());
		dataSetDto.setCircuitName(alarmDto.getCircuit());
		dataSetDto.setDeviceName(alarmDto.getDevice());
		dataSetDto.setSiteName(alarmDto.getLocation());
		if (alarmDto.getTenant() != null)
			dataSetDto.addTenantName(alarmDto.getTenant());
		if (alarmDto.getTenantId() != null)
			dataSetDto.addTenantId(alarmDto.getTenantId());

		dataSetDto.setGroupPath(alarmDto.getGroupPath());
		// The path is the alarm source, the same string getDisplayName returns.
		dataSetDto.setPath(alarmDto.getSource());
		
		return dataSetDto;
	}

	@Override
	protected DataSetQuery.Category getCategory() {
		return DataSetQuery.Category.ALARM;
	}


	@Override
	public String getCategoryId(AlarmDto alarmDto) {
		// Get the category ID from the given DTO.
		return alarmDto.getCategoryId();
		
	}


	/**
	 * The source doubles as the display name and as the SOURCE entry value in buildEntry.
	 */
	@Override
	public String getDisplayName(AlarmDto alarmDto) {
		return alarmDto.getSource();
	}


	/**
	 * Each BAlarmRecord from AlarmUtils.getAllAlarms is converted in cursor order, from a newCopy
	 * of the record rather than the cursor's object. Any other object the cursor yields is
	 * skipped, and an empty cursor gives an empty list.
	 */
	@Override
	public List<AlarmDto> getAllInstances(Query dataSetQuery) {

		// Create a list for the alarm data transfer objects:
		List<AlarmDto> alarmDtoList = new ArrayList<AlarmDto>();
		
		// Get an iterator on all alarm records:
		Cursor alarmCursor = AlarmUtils.getAllAlarms();
		
		// For each of the alarm records...
		while (alarmCursor.next()){
			
			// Get the object from the cursor:
			Object alarmObj = alarmCursor.get();

			// ...if this is an alarm record...
			if (alarmObj instanceof BAlarmRecord) {

				// cast the object to be a BAlarmRecord:
				BAlarmRecord alarmRecord = (BAlarmRecord) alarmObj;
				
				// Get a DTO for this alarm record:
				AlarmDto alarmDto = alarmService.convertToDto((BAlarmRecord) alarmRecord.newCopy(),cx);
				
				// Add this alarm dto to the list:
				alarmDtoList.add(alarmDto);
				
			}
			
		}
		
		// Return the complete list:
		return alarmDtoList;
		
		
	}


	/**
	 * The first CategoryEntry.ALARM constant whose name matches wins. An unrecognised name leaves
	 * values null, and that null is still set on the entry.
	 */
	@Override
	protected void buildEntry(DataSetDto.Entry entryDto, AlarmDto alarmDto, DataSetQuery.EntrySelector entrySelector) {
		
		List<DataSetDto.Entry.Value> values = null;
		String entryName = entrySelector.getEntryName();
		
		if (CategoryEntry.ALARM.DATE_TIME.equalsName(entryName)) {
            // Alarm, return and acknowledge times all go through the same ISO 8601 formatter.
            values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(alarmDto.getAlarmTime()));
            
        } else if (CategoryEntry.ALARM.SOURCE.equalsName(entryName)) {
            values = createSingleValueList(getDisplayName(alarmDto));
            
        } else if (CategoryEntry.ALARM.RETURN_DATE_TIME.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(alarmDto.getNormalTime()));
            
        } else if (CategoryEntry.ALARM.DURATION.equalsName(entryName)) {
            // The duration runs from alarm time to return-to-normal time, for example alarm at
            // 10:00:00 and normal at 10:05:00 gives "300000".
            values = getDurationValues(alarmDto);
            
        } else if (CategoryEntry.ALARM.ACK_DATE_TIME.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(alarmDto.getAcknowledgedTime()));
            
        } else if (CategoryEntry.ALARM.TIME_TO_ACK.equalsName(entryName)) {
            values = getTimeToAckValues(alarmDto);
            
        } else if (CategoryEntry.ALARM.ALARM_VALUE.equalsName(entryName)) {
            // Null text fields become "" here and below. The acknowledging user and alarm type are
            // passed through without that fallback.
            values = createSingleValueList(alarmDto.getValue() != null ? alarmDto.getValue() : "");
            
        } else if (CategoryEntry.ALARM.ACKED_USER.equalsName(entryName)) {
            values = createSingleValueList(alarmDto.getAcknowledgedBy());
            
        } else if (CategoryEntry.ALARM.DEVICE.equalsName(entryName)) {
            values = createSingleValueList(alarmDto.getDevice() != null ? alarmDto.getDevice() : "");
            
        } else if (CategoryEntry.ALARM.RACK.equalsName(entryName)) {
            values = createSingleValueList(alarmDto.getRack() != null ? alarmDto.getRack() : "");
            
        } else if (CategoryEntry.ALARM.GROUP.equalsName(entryName)) {
			values = createSingleValueList(alarmDto.getGroupPath() != null ? alarmDto.getGroupPath() : "");
			
		} else if (CategoryEntry.ALARM.LOCATION.equalsName(entryName)) {
			values = createSingleValueList(alarmDto.getLocation() != null ? alarmDto.getLocation() : "");
			
		} else if (CategoryEntry.ALARM.CIRCUIT.equalsName(entryName)) {
            values = createSingleValueList(alarmDto.getCircuit() != null ? alarmDto.getCircuit() : "");
            
        } else if (CategoryEntry.ALARM.TENANT_NAME.equalsName(entryName)) {
            values = createSingleValueList(alarmDto.getTenant() != null ? alarmDto.getTenant() : "");
            
        } else if (CategoryEntry.ALARM.TENANT_ID.equalsName(entryName)) {
        	values = createSingleValueList(alarmDto.getTenantId() != null ? alarmDto.getTenantId() : "");
        	
		} else if (CategoryEntry.ALARM.POINT.equalsName(entryName)) {
			values = createSingleValueList(alarmDto.getPoint() != null ? alarmDto.getPoint() : "");
			
		} else if (CategoryEntry.ALARM.ALARM_TYPE.equalsName(entryName)) {
			// The alarm type enum is turned into display text by LocaleService.
			values = createSingleValueList(LocaleService.formatEnum(alarmDto.getAlarmType()));
		}

		entryDto.setValues(values);
	}


	/**
	 * Get the values for Duration in milliseconds
	 * between normal and alarm time.
	 * The value is "" if either time is missing.
	 */
	private List<DataSetDto.Entry.Value> getDurationValues(AlarmDto alarmDto) {
		String value = "";
		if (alarmDto.getNormalTime() != null && alarmDto.getAlarmTime() != null) {
			// For example, normal at 1,000,500 ms and alarm at 1,000,000 ms gives "500".
			long durationMillis = alarmDto.getNormalTime().getTime() - alarmDto.getAlarmTime().getTime();
			value = Long.toString(durationMillis);
		}
		return createSingleValueList(value);
	}


	/**
	 * Get the values for Time to Acknowledge in milliseconds
	 * between acknowledge and alarm time.
	 * The value is "" if either time is missing.
	 */
	private List<DataSetDto.Entry.Value> getTimeToAckValues(AlarmDto alarmDto) {
		String value = "";
		if (alarmDto.getAcknowledgedTime() != null && alarmDto.getAlarmTime() != null) {
			// For example, acknowledged at 1,060,000 ms and alarm at 1,000,000 ms gives "60000",
			// one minute.
			long timeToAck = alarmDto.getAcknowledgedTime().getTime() - alarmDto.getAlarmTime().getTime();
			value = Long.toString(timeToAck);
		}
		return createSingleValueList(value);
	}

}
