/*
 * Builds MAINTENANCE-category analytics data from two kinds of object held as plain BObject:
 * maintenance tasks (BTaskValue) and schedules (BSchedule). Each public hook checks the runtime
 * type and delegates to a private overload. Any other object gives a null name and ID, no start
 * time, and no entry values. getAllInstances gathers closed tasks, tasks and schedules, filtered
 * by the category IDs taken from the query. Task entries read scheduled and actual times directly.
 * Schedule entries treat the next valid time as the start and add the schedule length to get the
 * end.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.maintenanceScheduler.BSchedule;
import com.fendenex.environet.maintenanceScheduler.BTaskValue;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Maintenance DTO builder.
 */
public class MaintenanceDtoBuilder extends NiagaraDtoBuilder<BObject> {

	/**
	 * Pattern has no zone or milliseconds and formats in the JVM default time zone. This one
	 * instance is shared by every createDataSet call on the builder.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	
	/**
	 * The context goes to the superclass, and this class keeps no other state from it.
	 */
	MaintenanceDtoBuilder(Context cx) {
    	super(cx);
    }
	
	
	@Override
	protected DataSetDto createDataSet(BObject maintenanceTask) {
		DataSetDto dataSetDto = new DataSetDto();
		// The name is the task or schedule name, or null for any other object type.
		dataSetDto.setMaintenanceName(getDisplayName(maintenanceTask));
		
		// A task reports its actual start. A schedule has none, so its next valid time is used
		// instead. Other types leave the field unset.
		if (maintenanceTask instanceof BTaskValue) {
			dataSetDto.setMaintenanceActualStart(dateFormat.format(new Date(((BTaskValue)maintenanceTask).getActualStart().getMillis())));
		}
		else if (maintenanceTask instanceof BSchedule) {
			dataSetDto.setMaintenanceActualStart(dateFormat.format(new Date(((BSchedule)maintenanceTask).getNextValidTime().getMillis())));
		}
		
		return dataSetDto;
	}


	@Override
	protected DataSetQuery.Category getCategory() {
		return DataSetQuery.Category.MAINTENANCE;
	}


	/**
	 * Tasks and schedules both use their UUID as the category ID, the same IDs getAllInstances
	 * filters on.
	 */
	@Override
	public String getCategoryId(BObject maintenanceTask) {
		// Get the category ID from the given BObject.
		if (maintenanceTask instanceof BTaskValue) {
			return getCategoryId((BTaskValue)maintenanceTask);
		}
		else if (maintenanceTask instanceof BSchedule) {
			return getCategoryId((BSchedule)maintenanceTask);
		}
		else {
			return null;
		}
	}


	@Override
	public String getDisplayName(BObject maintenanceTask) {
		// Get the display name from the given BObject.
		if (maintenanceTask instanceof BTaskValue) {
			return getDisplayName((BTaskValue)maintenanceTask);
		}
		else if (maintenanceTask instanceof BSchedule) {
			return getDisplayName((BSchedule)maintenanceTask);
		}
		else {
			return null;
		}
	}


	/**
	 * Closed tasks, open tasks and schedules are all
	 * limited to the IDs from the query. The result lists closed tasks first, then tasks, then
	 * schedules.
	 */
	@Override
	public List<BObject> getAllInstances(Query dataSetQuery) {
		// Get category IDs from the provided query:
		List<String> categoryIds = getCategoryIdsFromQuery(dataSetQuery);
		
		// Results are appended in a fixed order: closed tasks, then tasks, then schedules, each
		// list in the order the utility returns it.
		List<BObject> tasks = new ArrayList<BObject>();
		
		// Query Closed Task Repository
		tasks.addAll(MaintenanceSchedulerUtils.getClosedTasks(categoryIds));
		
		// Query Task Value Repository
		tasks.addAll(MaintenanceSchedulerUtils.getTasks(categoryIds));
		
		// Query Schedules Repository
		tasks.addAll(MaintenanceSchedulerUtils.getSchedules(categoryIds));
		
		return tasks;
	}


	/**
	 * An object that is neither a task nor a schedule never reaches setValues, so the entry keeps
	 * whatever values it already had.
	 */
	@Override
	protected void buildEntry(DataSetDto.Entry entryDto, BObject maintenanceTask, DataSetQuery.EntrySelector entrySelector) {
		// Build the data set entry from the given object and entry selector.
		if (maintenanceTask instanceof BTaskValue) {
			buildEntry(entryDto, (BTaskValue)maintenanceTask, entrySelector);
		}
		else if (maintenanceTask instanceof BSchedule) {
			buildEntry(entryDto, (BSchedule)maintenanceTask, entrySelector);
		}
		
	}
	
	
	private String getCategoryId(BTaskValue maintenanceTask) {
		return maintenanceTask.getUuid();
	}
	
	
	private String getCategoryId(BSchedule schedule) {
		return schedule.getUuid();
	}
	
	
	private String getDisplayName(BTaskValue maintenanceTask) {
		return maintenanceTask.getTaskName();
	}
	
	
	private String getDisplayName(BSchedule schedule) {
		return schedule.getScheduleName();
	}
	
	
	/**
	 * Builds a DTO Entry based on a Task and a Category Entry selection.
	 * 
	 * @param entryDto
	 * @param maintenanceTask
	 * @param entrySelector
	 */
	private void buildEntry(DataSetDto.Entry entryDto, BTaskValue maintenanceTask, DataSetQuery.EntrySelector entrySelector) {
		
		// A name not matched below leaves values null, and that null is set on the entry.
		List<DataSetDto.Entry.Value> values = null;
		String entryName = entrySelector.getEntryName();
		
		if (CategoryEntry.MAINTENANCE.NAME.equalsName(entryName)) {
            values = createSingleValueList(getDisplayName(maintenanceTask));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_START.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(maintenanceTask.getScheduledStart().getMillis()));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_END.equalsName(entryName)) {
			values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(maintenanceTask.getScheduledEnd().getMillis()));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_DURATION.equalsName(entryName)) {
			// For example, scheduled 08:00 to 10:00 gives "7200000".
			long duration = maintenanceTask.getScheduledEnd().getMillis() - maintenanceTask.getScheduledStart().getMillis();
			values = createSingleValueList(Long.toString(duration));
            
        }
		else if (CategoryEntry.MAINTENANCE.ACTUAL_START.equalsName(entryName)) {
			values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(maintenanceTask.getActualStart().getMillis()));
            
        }
		else if (CategoryEntry.MAINTENANCE.ACTUAL_END.equalsName(entryName)) {
            // The result stays "" while the task has no actual end.
            values = getActualEndValues(maintenanceTask);
            
        }
		else if (CategoryEntry.MAINTENANCE.ACTUAL_DURATION.equalsName(entryName)) {
			values = getActualDurationValues(maintenanceTask);
            
        }
		else if (CategoryEntry.MAINTENANCE.STATUS.equalsName(entryName)) {
			// The task status enum is turned into display text by LocaleService.
			values = createSingleValueList(LocaleService.formatEnum(maintenanceTask.getTaskStatus()));
            
        }
		else if (CategoryEntry.MAINTENANCE.DEVICES.equalsName(entryName)) {
			// Device paths become one collection value rather than a single string.
			values = getDevicesValues(maintenanceTask);
		}

		entryDto.setValues(values);
	}


	/**
	 * Builds a DTO Entry based on a Schedule and a Category Entry selection.
	 * 
	 * @param entryDto
	 * @param schedule
	 * @param entrySelector
	 */
	private void buildEntry(DataSetDto.Entry entryDto, BSchedule schedule, DataSetQuery.EntrySelector entrySelector) {
		
		// Schedules have no ACTUAL_START, ACTUAL_END or ACTUAL_DURATION branch, so those names set
		// null values.
		List<DataSetDto.Entry.Value> values = null;
		String entryName = entrySelector.getEntryName();
		
		if (CategoryEntry.MAINTENANCE.NAME.equalsName(entryName)) {
            values = createSingleValueList(getDisplayName(schedule));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_START.equalsName(entryName)) {
            // The next valid time is treated as the scheduled start.
            values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(schedule.getNextValidTime().getMillis()));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_END.equalsName(entryName)) {
			// End is start plus length, for example a next valid time T with a one-hour length
			// gives T + 3,600,000 ms.
			long scheduledEnd = schedule.getNextValidTime().getMillis() + schedule.getLength().getMillis();
			values = createSingleValueList(DateTimeUtils.getIso8601TimeStamp(scheduledEnd));
            
        }
		else if (CategoryEntry.MAINTENANCE.SCHEDULED_DURATION.equalsName(entryName)) {
			// For a schedule, the scheduled duration is simply its configured length.
			values = createSingleValueList(Long.toString(schedule.getLength().getMillis()));
            
        }
		else if (CategoryEntry.MAINTENANCE.STATUS.equalsName(entryName)) {
			// A schedule always reports the SCHEDULED state, whatever its timing.
			values = createSingleValueList(LocaleService.formatEnum(MaintenanceEventDto.State.SCHEDULED));
            
        }
		else if (CategoryEntry.MAINTENANCE.DEVICES.equalsName(entryName)) {
			values = getDevicesValues(schedule);
		}

		entryDto.setValues(values);
	}


	private List<DataSetDto.Entry.Value> getActualEndValues(BTaskValue maintenanceTask) {
		String value = "";
		// BAbsTime.NULL is compared by reference as the marker for a task that has not ended.
		if (maintenanceTask.getActualEnd() != BAbsTime.NULL) {
			value = DateTimeUtils.getIso8601TimeStamp(maintenanceTask.getActualEnd().getMillis());
		}
		return createSingleValueList(value);
	}
	
	
	private List<DataSetDto.Entry.Value> getActualDurationValues(BTaskValue maintenanceTask) {
		String value = "";
		// For example, actual start 09:00 and end 09:30 gives "1800000". Without an end the value
		// is "".
		if ( maintenanceTask.getActualEnd() != BAbsTime.NULL ) {
			long actualDuration = maintenanceTask.getActualEnd().getMillis() - maintenanceTask.getActualStart().getMillis();
			value = Long.toString(actualDuration);
		}
		return createSingleValueList(value);
	}
	
	
	private List<DataSetDto.Entry.Value> getDevicesValues(BTaskValue maintenanceTask) {
		// MaintenanceSchedulerUtils resolves the task's linked devices to path strings.
		List<String> devicePaths = MaintenanceSchedulerUtils.getDevicePaths(maintenanceTask);
		return createCollectionValueList(devicePaths);
	}
	
	
	private List<DataSetDto.Entry.Value> getDevicesValues(BSchedule schedule) {
		// Same as for tasks, but the device paths come from the schedule's own links.
		List<String> devicePaths = MaintenanceSchedulerUtils.getDevicePaths(schedule);
		return createCollectionValueList(devicePaths);
	}

}
