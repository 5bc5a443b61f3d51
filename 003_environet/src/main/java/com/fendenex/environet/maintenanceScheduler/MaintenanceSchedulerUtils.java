/*
 * Finds, adds, moves and removes maintenance schedules and tasks kept as components in three
 * folders under the Environet Service's maintenance scheduler, and runs the scheduler. Every read
 * walks a folder's children afresh and filters by uuid, with no cache, so changes made elsewhere
 * in the station show on the next call. processSchedules drives the life cycle: due schedules open
 * Active tasks through openTask and addTask, time turns Scheduled tasks Active, and closeTask
 * moves finished ones from Tasks to ClosedTasks. getFolder, closeTask, removeTask, removeSchedule
 * and processSchedules synchronize on the class, so none of them overlaps another.
 */
package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

/**
 * The maintenance schedules and tasks kept in the station tree, in three folders of the Environet
 * Service's maintenance scheduler: "Schedules" (BSchedule), "Tasks" (open BTaskValues, scheduled
 * or active) and "ClosedTasks" (complete BTaskValues). The folders are made on first use. Without
 * an Environet Service there are no schedules or tasks.
 */
public class MaintenanceSchedulerUtils {

    public static final String SCHEDULES_FOLDER = "Schedules";
    public static final String TASKS_FOLDER = "Tasks";
    public static final String CLOSED_TASKS_FOLDER = "ClosedTasks";

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private MaintenanceSchedulerUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Gets one of the maintenance scheduler's folders, making it when it is missing.
     *
     * @param name SCHEDULES_FOLDER, TASKS_FOLDER or CLOSED_TASKS_FOLDER
     * @return the folder, or null when the station has no Environet Service
     */
    public static synchronized BComponent getFolder(String name) {
        // The lock keeps two first callers from both finding the folder missing and both adding
        // it.
        BComponent scheduler;
        try {
            // A null service and ServiceNotFoundException both end in null, which the list methods
            // turn into empty results.
            BEnvironetService service = Environet.getService();
            scheduler = service == null ? null : service.getMaintenanceScheduler();
        } catch (ServiceNotFoundException e) {
            return null;
        }
        if (scheduler == null) {
            return null;
        }
        // Looked up by slot name on the scheduler component; only a component child counts as the
        // folder.
        BValue folder = scheduler.get(name);
        if (!(folder instanceof BComponent)) {
            // The new folder is read back through get, so the caller receives the object that is
            // now in the tree.
            scheduler.add(name, new BFolder());
            folder = scheduler.get(name);
        }
        return (BComponent) folder;
    }

    /**
     * Collects the folder's direct children of the given class into a new list; other children are
     * skipped, and no service gives an empty list rather than null.
     */
    private static <T> List<T> getChildren(String folderName, Class<T> clazz) {
        List<T> children = new ArrayList<>();
        BComponent folder = getFolder(folderName);
        if (folder != null) {
            for (T child : folder.getChildren(clazz)) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Gets closed (complete) tasks.
     *
     * @param uuids the uuids of the tasks wanted; null for every closed task
     * @return the closed tasks with those uuids
     */
    public static List<BTaskValue> getClosedTasks(List<String> uuids) {
        return getTasks(CLOSED_TASKS_FOLDER, uuids);
    }

    /**
     * Gets open tasks (scheduled or active).
     *
     * @param uuids the uuids of the tasks wanted; null for every open task
     * @return the open tasks with those uuids
     */
    public static List<BTaskValue> getTasks(List<String> uuids) {
        return getTasks(TASKS_FOLDER, uuids);
    }

    private static List<BTaskValue> getTasks(String folderName, List<String> uuids) {
        List<BTaskValue> tasks = new ArrayList<>();
        for (BTaskValue task : getChildren(folderName, BTaskValue.class)) {
            // contains compares with equals, so uuids must match exactly, case included; an empty
            // list gives no tasks, while null gives all of them.
            if (uuids == null || uuids.contains(task.getUuid())) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Gets schedules.
     *
     * @param uuids the uuids of the schedules wanted; null for every schedule
     * @return the schedules with those uuids
     */
    public static List<BSchedule> getSchedules(List<String> uuids) {
        List<BSchedule> schedules = new ArrayList<>();
        for (BSchedule schedule : getChildren(SCHEDULES_FOLDER, BSchedule.class)) {
            if (uuids == null || uuids.contains(schedule.getUuid())) {
                schedules.add(schedule);
            }
        }
        return schedules;
    }

    /**
     * @return the open or closed task with the uuid, or null
     */
    public static BTaskValue getTask(String uuid) {
        if (uuid == null) {
            return null;
        }
        // Open tasks are searched first, so if a uuid were in both folders the open task would be
        // returned.
        for (BTaskValue task : getTasks(null)) {
            if (uuid.equals(task.getUuid())) {
                return task;
            }
        }
        for (BTaskValue task : getClosedTasks(null)) {
            if (uuid.equals(task.getUuid())) {
                return task;
            }
        }
        return null;
    }

    /**
     * @return the schedule with the uuid, or null
     */
    public static BSchedule getSchedule(String uuid) {
        if (uuid == null) {
            return null;
        }
        for (BSchedule schedule : getSchedules(null)) {
            if (uuid.equals(schedule.getUuid())) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * @return the slot paths of the task's devices (the ord itself for a device not in this
     * station)
     */
    public static List<String> getDevicePaths(BTaskValue task) {
        return getDevicePaths(task.getDevices());
    }

    /**
     * @return the slot paths of the schedule's devices (the ord itself for a device not in this
     * station)
     */
    public static List<String> getDevicePaths(BSchedule schedule) {
        return getDevicePaths(schedule.getDevices());
    }

    private static List<String> getDevicePaths(BOrdList devices) {
        List<String> paths = new ArrayList<>();
        // The null check in the loop condition turns a null list into an empty result.
        for (int i = 0; devices != null && i < devices.size(); i++) {
            BComponent device = resolve(devices.get(i));
            // A device that resolves is shown by its slot path; one that does not keeps its place
            // as its ord text, so there is one entry per ord, in order.
            paths.add(device != null ? device.getSlotPath().toString() : devices.get(i).toString());
        }
        return paths;
    }

    /**
     * @return the devices in the list that are in this station
     */
    public static List<BComponent> getDevices(BOrdList devices) {
        List<BComponent> components = new ArrayList<>();
        for (int i = 0; devices != null && i < devices.size(); i++) {
            // Unlike getDevicePaths, ords that do not resolve are dropped, so the result can be
            // shorter than the list.
            BComponent device = resolve(devices.get(i));
            if (device != null) {
                components.add(device);
            }
        }
        return components;
    }

    /**
     * @return the collection ids the task was made with, else those (DeviceData uuids) of the
     * task's devices that have one
     */
    public static List<String> getCollectionIds(BTaskValue task) {
        List<String> ids = new ArrayList<>();
        // Stored ids win; the devices are used only when collectionIds is null or blank. Example:
        // " a, ,b " splits into " a", " " and "b "; the blank part is skipped and the others are
        // trimmed, giving [a, b].
        if (task.getCollectionIds() != null && !task.getCollectionIds().trim().isEmpty()) {
            for (String id : task.getCollectionIds().split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
            return ids;
        }
        return getCollectionIds(task.getDevices());
    }

    /**
     * @return the collection ids (DeviceData uuids) of the schedule's devices that have one
     */
    public static List<String> getCollectionIds(BSchedule schedule) {
        return getCollectionIds(schedule.getDevices());
    }

    private static List<String> getCollectionIds(BOrdList devices) {
        List<String> ids = new ArrayList<>();
        for (BComponent device : getDevices(devices)) {
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
            // Devices without DeviceData, or with a blank uuid, add nothing, so there can be fewer
            // ids than devices.
            if (deviceData != null && deviceData.getUuid() != null && !deviceData.getUuid().trim().isEmpty()) {
                ids.add(deviceData.getUuid());
            }
        }
        return ids;
    }

    /**
     * Makes the device list of a task or schedule from collection ids (DeviceData uuids).
     * Ids of no device in this station are left out.
     */
    public static BOrdList makeDeviceList(Collection<String> collectionIds) {
        List<BOrd> ords = new ArrayList<>();
        if (collectionIds != null) {
            for (String collectionId : collectionIds) {
                // Each id is looked up as a device uuid; unknown ids are skipped without an error.
                BComponent device = EnvironetUtils.findDeviceByUuid(collectionId);
                if (device != null) {
                    ords.add(EnvironetUtils.getOrd(device));
                }
            }
        }
        // Ords keep the order of the input ids, and a duplicate id gives a duplicate ord.
        return BOrdList.make(ords.toArray(new BOrd[0]));
    }

    private static BComponent resolve(BOrd ord) {
        try {
            // Resolved against the running station; any runtime failure, or a target that is not a
            // component, gives null.
            OrdTarget target = ord.resolve(Sys.getStation());
            BObject obj = target == null ? null : target.get();
            return obj instanceof BComponent ? (BComponent) obj : null;
        } catch (RuntimeException e) {
            // a device that is gone, or not in this station
            return null;
        }
    }

    /**
     * @return whether the device is in an active maintenance task
     */
    public static boolean isUnderMaintenance(BComponent device) {
        if (device == null) {
            return false;
        }
        for (BTaskValue task : getTasks(null)) {
            // Only Active open tasks count; a Scheduled task whose start has passed does not count
            // until processSchedules has turned it Active. Devices are matched as resolved
            // components through equals.
            if (task.getTaskStatus() == MaintenanceEventDto.State.ACTIVE && getDevices(task.getDevices()).contains(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an open task; a task without a uuid gets one.
     *
     * @return the task, now in the Tasks folder
     * @throws IllegalStateException when the station has no Environet Service
     */
    public static BTaskValue addTask(BTaskValue task) {
        // The uuid is set before adding, so the caller can read it from the returned task at once.
        if (task.getUuid() == null || task.getUuid().trim().isEmpty()) {
            task.setUuid(UUID.randomUUID().toString());
        }
        // A null name lets the component framework choose a unique slot name, so tasks with the
        // same taskName do not clash.
        requireFolder(TASKS_FOLDER).add(null, task);
        return task;
    }

    /**
     * Adds a schedule; a schedule without a uuid gets one.
     *
     * @return the schedule, now in the Schedules folder
     * @throws IllegalStateException when the station has no Environet Service
     */
    public static BSchedule addSchedule(BSchedule schedule) {
        if (schedule.getUuid() == null || schedule.getUuid().trim().isEmpty()) {
            schedule.setUuid(UUID.randomUUID().toString());
        }
        requireFolder(SCHEDULES_FOLDER).add(null, schedule);
        return schedule;
    }

    private static BComponent requireFolder(String name) {
        BComponent folder = getFolder(name);
        if (folder == null) {
            throw new IllegalStateException("The station has no " + Environet.ENVIRONET_SERVICE_NAME);
        }
        return folder;
    }

    /**
     * Closes a task: it becomes Complete, gets its actual end (when it has none) and moves to the
     * ClosedTasks folder. A closed task is left as it is.
     *
     * @param task the task
     * @param end  when it ended
     */
    public static synchronized void closeTask(BTaskValue task, BAbsTime end) {
        // The folder is fetched first, so a missing service throws before the task has been
        // changed.
        BComponent closed = requireFolder(CLOSED_TASKS_FOLDER);
        // The test is which folder holds the task: a task already set to Complete that is still in
        // Tasks goes through the steps below.
        if (task.getParent() == closed) {
            return;
        }
        task.setTaskStatus(MaintenanceEventDto.State.COMPLETE);
        if (task.getActualEnd() == null || task.getActualEnd().equals(BAbsTime.NULL)) {
            task.setActualEnd(end);
        }
        // This runs after the end has been filled in, so a task closed before it ever started gets
        // a start equal to its end rather than NULL.
        if (task.getActualStart() == null || task.getActualStart().equals(BAbsTime.NULL)) {
            task.setActualStart(task.getActualEnd());
        }
        BComponent parent = task.getParentComponent();
        if (parent != null) {
            // The task is taken out of its old folder before it is added to ClosedTasks, because a
            // component has only one parent; add with a null name then picks a fresh slot name.
            parent.remove(task.getName());
        }
        closed.add(null, task);
    }

    /**
     * Removes the open or closed task with the uuid.
     *
     * @return whether there was one
     */
    public static synchronized boolean removeTask(String uuid) {
        BTaskValue task = getTask(uuid);
        // A task with no parent is in no folder and counts as not found.
        if (task == null || task.getParentComponent() == null) {
            return false;
        }
        task.getParentComponent().remove(task.getName());
        return true;
    }

    /**
     * Removes the schedule with the uuid; the tasks it opened stay.
     *
     * @return whether there was one
     */
    public static synchronized boolean removeSchedule(String uuid) {
        BSchedule schedule = getSchedule(uuid);
        if (schedule == null || schedule.getParentComponent() == null) {
            return false;
        }
        // Tasks keep this uuid in scheduleUuid, and after this call it matches no schedule.
        schedule.getParentComponent().remove(schedule.getName());
        return true;
    }

    /**
     * Runs the maintenance scheduler at the given time: each due schedule opens an active task
     * and moves on to its next start (or is disabled when it does not repeat); scheduled tasks
     * whose start has come become active; active tasks whose scheduled end has passed, and tasks
     * set to Complete, are closed.
     *
     * @param now the time to run at
     */
    public static synchronized void processSchedules(BAbsTime now) {
        // Schedules run first, so a task opened here is seen by the task loop below. Example:
        // start 08:00, length 1 h, station down until 10:00; the task gets scheduledEnd 09:00 and
        // is closed in the same run.
        for (BSchedule schedule : getSchedules(null)) {
            if (schedule.isDue(now)) {
                openTask(schedule, now);
            }
        }

        for (BTaskValue task : getTasks(null)) {
            MaintenanceEventDto.State state = task.getTaskStatus();
            // isReached treats an equal time as reached and a NULL time as never reached.
            if (state == MaintenanceEventDto.State.SCHEDULED && isReached(task.getScheduledStart(), now)) {
                task.setTaskStatus(MaintenanceEventDto.State.ACTIVE);
                task.setActualStart(now);
                // The local state is updated too, so a task that turns Active here is checked
                // against its end in the same pass.
                state = MaintenanceEventDto.State.ACTIVE;
            }
            // Complete here means the state was set to Complete while the task was still in Tasks;
            // closeTask moves it and fills an empty actual end with now.
            if (state == MaintenanceEventDto.State.COMPLETE
                    || (state == MaintenanceEventDto.State.ACTIVE && isReached(task.getScheduledEnd(), now))) {
                closeTask(task, now);
                EnvironetLogging.coreMessage(MaintenanceSchedulerUtils.class, "Maintenance task '" + task.getTaskName() + "' closed");
            }
        }
    }

    private static void openTask(BSchedule schedule, BAbsTime now) {
        // The task is timed from the planned start, not from now, so a late run keeps the planned
        // end; only actualStart records now.
        BAbsTime start = schedule.getNextValidTime();
        BTaskValue task = new BTaskValue();
        task.setTaskName(schedule.getScheduleName());
        task.setScheduleUuid(schedule.getUuid());
        task.setDevices(schedule.getDevices());
        task.setScheduledStart(start);
        // Example: a start of 10:00 with a length of 3600 s gives a scheduledEnd of 11:00.
        task.setScheduledEnd(BAbsTime.make(start.getMillis() + schedule.getLength().getMillis()));
        task.setActualStart(now);
        task.setTaskStatus(MaintenanceEventDto.State.ACTIVE);
        addTask(task);
        EnvironetLogging.coreMessage(MaintenanceSchedulerUtils.class, "Maintenance task '" + task.getTaskName() + "' opened");

        long interval = schedule.getRepeatInterval().getMillis();
        if (interval > 0) {
            // The next start after now; starts missed while the station was down are skipped.
            long next = start.getMillis();
            // openTask is only called for a due schedule, so start is never after now and this
            // branch always runs.
            if (next <= now.getMillis()) {
                // Example: start 10:00, interval 1 h, now 12:30. Integer division gives 150 / 60 =
                // 2, plus 1 gives 3 intervals, so next is 13:00. With now at exactly 12:00, 120 /
                // 60 + 1 = 3 also gives 13:00, which is after now.
                next += ((now.getMillis() - next) / interval + 1) * interval;
            }
            schedule.setNextValidTime(BAbsTime.make(next));
        } else {
            // A zero or negative interval ends the schedule; its nextValidTime is left unchanged.
            schedule.setEnabled(false);
        }
    }

    private static boolean isReached(BAbsTime time, BAbsTime now) {
        return time != null && !time.equals(BAbsTime.NULL) && time.getMillis() <= now.getMillis();
    }
}
