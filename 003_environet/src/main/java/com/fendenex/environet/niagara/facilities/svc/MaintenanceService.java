/*
 * Serves maintenance events to the web application by reading and changing the maintenance
 * scheduler's tasks and schedules through MaintenanceSchedulerUtils, and turns each one into a
 * MaintenanceEventDto. A lookup by uuid tries the tasks first and then the enabled schedules, so a
 * disabled schedule is never found or listed. Every change ends with processSchedules at the
 * current time before the result is read back, so the returned state already counts any start that
 * has come. Listing and the batch operations build the full event list in memory and let the Query
 * filter it. Each batch entry then goes through the single-event update or delete, with failures
 * collected per uuid.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.maintenanceScheduler.BSchedule;
import com.fendenex.environet.maintenanceScheduler.BTaskValue;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;
import com.fendenex.environet.util.DeviceDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * The web application's maintenance events, kept by the station's maintenance scheduler. An event
 * is a task (BTaskValue, open or closed) or an enabled schedule (BSchedule, shown as a Scheduled
 * event from its next start). Events made here are tasks: Scheduled until their start comes, then
 * Active until their end, then Complete; the maintenance scheduler moves them on, and runs after
 * each change made here so that an event whose start has come is Active at once.
 */
public class MaintenanceService {

    /**
     * A task with the uuid is preferred to a schedule with it. A uuid that matches neither a task
     * nor an enabled schedule ends in EntityNotFoundException.
     */
    public MaintenanceEventDto getMaintenanceEvent(String uuid, Context cx) {
        BTaskValue task = MaintenanceSchedulerUtils.getTask(uuid);
        if (task != null) {
            return convertToDto(task, cx);
        }
        BSchedule schedule = getEnabledSchedule(uuid);
        if (schedule != null) {
            return convertToDto(schedule, cx);
        }
        throw new EntityNotFoundException("A maintenance event with the id '" + uuid + "' was not found.");
    }

    /**
     * Gets the events, filtered, ordered and paged by the query.
     */
    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query, Context cx) {
        return Query.executeQuery(query, getAllMaintenanceEvents(cx));
    }

    /**
     * Makes a task for the event's collections from its start (now when it has none) to its
     * scheduled end.
     *
     * @throws InvalidParameterException without an end, or with an end not after the start
     */
    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto eventDto, Context cx) {
        if (eventDto == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }
        // Example: no start and an end one hour ahead give a task starting now, which
        // processSchedules below turns Active before it is converted.
        Date start = eventDto.getActualStart() != null ? eventDto.getActualStart() : new Date(Clock.time().getMillis());
        // Runs before anything is built, so a missing end or one that is not later adds no task.
        // Past this line getScheduledEnd is known to be non-null.
        validateTimeframe(start, eventDto.getScheduledEnd());

        BTaskValue task = new BTaskValue();
        task.setScheduledStart(BAbsTime.make(start.getTime()));
        task.setScheduledEnd(BAbsTime.make(eventDto.getScheduledEnd().getTime()));
        setCollections(task, eventDto.getCollectionIds());
        MaintenanceSchedulerUtils.addTask(task);
        // Without this run the new task would stay Scheduled until the scheduler next runs, even
        // when its start is now or past.
        MaintenanceSchedulerUtils.processSchedules(Clock.time());
        return convertToDto(task, cx);
    }

    /**
     * Changes an event by the template's set fields: its start, its scheduled end, its
     * collections and its state (Active starts it now, Complete ends it now).
     */
    public MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto template, String uuid, Context cx) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }
        BTaskValue task = MaintenanceSchedulerUtils.getTask(uuid);
        // The schedule is looked up only when no task has the uuid, so at most one of task and
        // schedule is non-null below.
        BSchedule schedule = task == null ? getEnabledSchedule(uuid) : null;
        if (task == null && schedule == null) {
            throw new EntityNotFoundException("A maintenance event with the id '" + uuid + "' was not found.");
        }
        if (task != null) {
            updateTask(task, template);
        } else {
            updateSchedule(schedule, template);
        }
        MaintenanceSchedulerUtils.processSchedules(Clock.time());
        // A Complete state disables the schedule, and getMaintenanceEvent would then no longer
        // find it and would throw. So the result is built from the schedule itself and marked
        // Complete.
        if (schedule != null && !schedule.getEnabled()) {
            MaintenanceEventDto eventDto = convertToDto(schedule, cx);
            eventDto.setState(MaintenanceEventDto.State.COMPLETE.displayName());
            return eventDto;
        }
        // Read back after processSchedules so the returned state includes a start that the change
        // moved into the past.
        return getMaintenanceEvent(uuid, cx);
    }

    /**
     * Changes every event the query matches, as updateMaintenanceEvent does.
     *
     * @throws InvalidParameterException for a query without a filter
     */
    public BatchResultDto updateMaintenanceEvents(Query query, MaintenanceEventDto template, Context cx) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }
        BatchResultDto batchResult = new BatchResultDto();
        // The matches are gathered before any change, so an update that changes an event's fields
        // does not alter which events are processed. numberProcessed counts only the events whose
        // update did not throw.
        for (MaintenanceEventDto eventDto : getMatchingEvents(query, batchResult, cx)) {
            try {
                updateMaintenanceEvent(template, eventDto.getUuid(), cx);
                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                EnvironetLogging.coreError(MaintenanceService.class, "Error updating maintenance event: " + eventDto.getUuid(), e);
                batchResult.addErrorMessage(eventDto.getUuid(), eventDto.getUuid(), e.getMessage());
            }
        }
        return batchResult;
    }

    public void deleteMaintenanceEvent(String uuid) {
        // The task is tried first; removeSchedule runs only when no task with the uuid was
        // removed.
        if (!MaintenanceSchedulerUtils.removeTask(uuid) && !MaintenanceSchedulerUtils.removeSchedule(uuid)) {
            throw new EntityNotFoundException("A maintenance event with the id '" + uuid + "' was not found.");
        }
    }

    /**
     * Removes every event the query matches.
     *
     * @throws InvalidParameterException for a query without a filter
     */
    public BatchResultDto deleteMaintenanceEvents(Query query, Context cx) {
        BatchResultDto batchResult = new BatchResultDto();
        for (MaintenanceEventDto eventDto : getMatchingEvents(query, batchResult, cx)) {
            try {
                deleteMaintenanceEvent(eventDto.getUuid());
                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                // Unlike the update batch, failures here are recorded in the result without being
                // logged.
                batchResult.addErrorMessage(eventDto.getUuid(), eventDto.getUuid(), e.getMessage());
            }
        }
        return batchResult;
    }

    private List<MaintenanceEventDto> getMatchingEvents(Query query, BatchResultDto batchResult, Context cx) {
        // Checked before any event is read, so a batch without a filter changes nothing rather
        // than every event.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        List<MaintenanceEventDto> events = query.filterList(getAllMaintenanceEvents(cx));
        // numberMatched counts all matches, including those that later fail, so it can exceed
        // numberProcessed.
        batchResult.setNumberMatched(events.size());
        return events;
    }

    private List<MaintenanceEventDto> getAllMaintenanceEvents(Context cx) {
        List<MaintenanceEventDto> events = new ArrayList<>();
        // Open tasks come first, then closed tasks, then enabled schedules. Disabled schedules are
        // left out, as getEnabledSchedule also leaves them out.
        for (BTaskValue task : MaintenanceSchedulerUtils.getTasks(null)) {
            events.add(convertToDto(task, cx));
        }
        for (BTaskValue task : MaintenanceSchedulerUtils.getClosedTasks(null)) {
            events.add(convertToDto(task, cx));
        }
        for (BSchedule schedule : MaintenanceSchedulerUtils.getSchedules(null)) {
            if (schedule.getEnabled()) {
                events.add(convertToDto(schedule, cx));
            }
        }
        return events;
    }

    /**
     * Returns null both for an unknown uuid and for a disabled schedule, so callers treat a
     * disabled schedule as absent.
     */
    private static BSchedule getEnabledSchedule(String uuid) {
        BSchedule schedule = MaintenanceSchedulerUtils.getSchedule(uuid);
        return schedule != null && schedule.getEnabled() ? schedule : null;
    }

    /**
     * A Scheduled task's start is its scheduled start, an Active one's its actual start. A closed
     * task keeps its times.
     */
    private void updateTask(BTaskValue task, MaintenanceEventDto template) {
        MaintenanceEventDto.State state = task.getTaskStatus();
        // A Complete task is left as it is without an error, so a batch update over closed tasks
        // still counts them as processed.
        if (state == MaintenanceEventDto.State.COMPLETE) {
            return;
        }
        boolean started = state == MaintenanceEventDto.State.ACTIVE;
        // Example: an Active task that started at 10:00, with a template end of 12:00 and no
        // start, is checked as 10:00 to 12:00 and keeps its actual start.
        BAbsTime start = started ? task.getActualStart() : task.getScheduledStart();
        if (template.getActualStart() != null) {
            start = BAbsTime.make(template.getActualStart().getTime());
        }
        BAbsTime end = template.getScheduledEnd() != null ? BAbsTime.make(template.getScheduledEnd().getTime()) : task.getScheduledEnd();
        // Validation runs only when the template sets a time, so a change of collections or state
        // alone never fails on the stored times.
        if (template.getActualStart() != null || template.getScheduledEnd() != null) {
            validateTimeframe(new Date(start.getMillis()), new Date(end.getMillis()));
        }

        if (started) {
            task.setActualStart(start);
        } else {
            task.setScheduledStart(start);
        }
        task.setScheduledEnd(end);
        if (template.getCollectionIds() != null) {
            setCollections(task, template.getCollectionIds());
        }

        MaintenanceEventDto.State newState = getState(template.getState());
        // Moving to Active replaces the actual start just written with the current time, so a
        // start given in the same template is overridden. A Scheduled state or an unknown name
        // changes nothing.
        if (newState == MaintenanceEventDto.State.ACTIVE && !started) {
            task.setTaskStatus(MaintenanceEventDto.State.ACTIVE);
            task.setActualStart(Clock.time());
        } else if (newState == MaintenanceEventDto.State.COMPLETE) {
            // closeTask takes the current time as the close time, whatever end the template gave.
            MaintenanceSchedulerUtils.closeTask(task, Clock.time());
        }
    }

    /**
     * A schedule's start is its next start; a Complete state ends the schedule.
     */
    private void updateSchedule(BSchedule schedule, MaintenanceEventDto template) {
        BAbsTime start = template.getActualStart() != null ? BAbsTime.make(template.getActualStart().getTime()) : schedule.getNextValidTime();
        // Example: next start 08:00 and length 2 h. A template start of 09:00 with no end keeps
        // the end at 10:00, so the length becomes 1 h.
        long end = template.getScheduledEnd() != null ? template.getScheduledEnd().getTime()
                : schedule.getNextValidTime().getMillis() + schedule.getLength().getMillis();
        if (template.getActualStart() != null || template.getScheduledEnd() != null) {
            validateTimeframe(new Date(start.getMillis()), new Date(end));
        }

        schedule.setNextValidTime(start);
        // The length is the end minus the start in milliseconds, which validation keeps positive
        // whenever a time was given.
        schedule.setLength(BRelTime.make(end - start.getMillis()));
        if (template.getCollectionIds() != null) {
            schedule.setDevices(MaintenanceSchedulerUtils.makeDeviceList(template.getCollectionIds()));
        }
        // Disabling drops the schedule from lookups and lists; updateMaintenanceEvent reports it
        // as Complete one last time.
        if (getState(template.getState()) == MaintenanceEventDto.State.COMPLETE) {
            schedule.setEnabled(false);
        }
    }

    private static void validateTimeframe(Date start, Date end) {
        // A null end, or an end equal to or before the start, is rejected; start 10:00 with end
        // 10:00 fails.
        if (end == null || !end.after(start)) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_TIMEFRAME);
        }
    }

    private static void setCollections(BTaskValue task, List<String> collectionIds) {
        // The ids are kept both as a comma-joined string (["a","b"] gives "a,b", null gives "")
        // and as the device list built from them.
        task.setCollectionIds(collectionIds == null ? "" : String.join(",", collectionIds));
        task.setDevices(MaintenanceSchedulerUtils.makeDeviceList(collectionIds));
    }

    /**
     * The state named by display name or constant name, ignoring case; null for none.
     */
    private static MaintenanceEventDto.State getState(String name) {
        if (name != null) {
            for (MaintenanceEventDto.State state : MaintenanceEventDto.State.values()) {
                // Each state is compared by display name and by constant name after trimming, so "
                // complete " matches COMPLETE. A name matching nothing returns null, which the
                // update methods treat as no state change.
                if (state.displayName().equalsIgnoreCase(name.trim()) || state.name().equalsIgnoreCase(name.trim())) {
                    return state;
                }
            }
        }
        return null;
    }

    public MaintenanceEventDto convertToDto(BTaskValue task, Context cx) {
        MaintenanceEventDto eventDto = new MaintenanceEventDto();
        eventDto.setUuid(task.getUuid());
        eventDto.setState(task.getTaskStatus().displayName());
        // A task that has started reports its actual start; one that has not reports its scheduled
        // start, so a Scheduled task shows its planned start as actualStart.
        BAbsTime start = isNull(task.getActualStart()) ? task.getScheduledStart() : task.getActualStart();
        eventDto.setActualStart(toDate(start));
        eventDto.setScheduledEnd(toDate(task.getScheduledEnd()));
        eventDto.setCollectionIds(MaintenanceSchedulerUtils.getCollectionIds(task));
        eventDto.setComponents(getComponents(task.getDevices(), cx));
        return eventDto;
    }

    public MaintenanceEventDto convertToDto(BSchedule schedule, Context cx) {
        MaintenanceEventDto eventDto = new MaintenanceEventDto();
        eventDto.setUuid(schedule.getUuid());
        // A schedule is always reported as Scheduled. Its start is its next start and its end is
        // that start plus its length, left null when it has no next start.
        eventDto.setState(MaintenanceEventDto.State.SCHEDULED.displayName());
        eventDto.setActualStart(toDate(schedule.getNextValidTime()));
        if (!isNull(schedule.getNextValidTime())) {
            eventDto.setScheduledEnd(new Date(schedule.getNextValidTime().getMillis() + schedule.getLength().getMillis()));
        }
        eventDto.setCollectionIds(MaintenanceSchedulerUtils.getCollectionIds(schedule));
        eventDto.setComponents(getComponents(schedule.getDevices(), cx));
        return eventDto;
    }

    /**
     * The devices in maintenance that are in this station, described by their DeviceData.
     */
    private static List<NiagaraComponentDto> getComponents(BOrdList devices, Context cx) {
        List<NiagaraComponentDto> components = new ArrayList<>();
        // Only devices that MaintenanceSchedulerUtils.getDevices returns appear. Each gets its
        // display name, which DeviceData's device name replaces when the device has DeviceData,
        // together with the id, location, rack, tenant and group path.
        for (BComponent device : MaintenanceSchedulerUtils.getDevices(devices)) {
            NiagaraComponentDto componentDto = new NiagaraComponentDto();
            componentDto.setName(device.getDisplayName(cx));
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
            if (deviceData != null) {
                componentDto.setId(deviceData.getUuid());
                componentDto.setName(deviceData.getDeviceName());
                componentDto.setDeviceName(deviceData.getDeviceName());
                componentDto.setLocationName(deviceData.getLocation());
                componentDto.setRackName(deviceData.getRackName());
                componentDto.setTenantId(deviceData.getTenantId());
                componentDto.setTenantName(deviceData.getTenantName());
                componentDto.setGroupPath(deviceData.getGroupPath());
            }
            components.add(componentDto);
        }
        return components;
    }

    private static boolean isNull(BAbsTime time) {
        // BAbsTime.NULL is treated like a Java null, so an unset time becomes null in the DTO
        // rather than a Date.
        return time == null || time.equals(BAbsTime.NULL);
    }

    private static Date toDate(BAbsTime time) {
        return isNull(time) ? null : new Date(time.getMillis());
    }
}
