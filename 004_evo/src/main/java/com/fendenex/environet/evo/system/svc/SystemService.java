/*
 * Builds the status snapshot returned to callers: the current user, a rolled-up component status
 * and, when a time is given, counts of alarms by type and of maintenance events since then. It
 * then derives one overall system state from the static flags on RestoreService, BackupService and
 * StationService plus the stored configuration, and adds the server's time zone name and offset.
 * The user-specific parts are filled only when the principal has a Niagara user.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.svc.AlarmService;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class SystemService
{
    private final ConfigurationService configurationService;
    private final AlarmService         alarmService;
    private final MaintenanceService   maintenanceService;
    @Lazy
    private final CollectionService    collectionService;

    /**
     * timesince may be null, in which case event counts stay unset; they are also skipped while a
     * station restart is in progress.
     */
    public SystemStatusDto getSystemStatus(Date timesince)
    {
        SystemStatusDto systemStatusDto = new SystemStatusDto();
        UserDto currentUserDto = EvoContext.getUserPrincipal().getNiagaraUser();
        if (currentUserDto != null)
        {
            systemStatusDto.setCurrentUser(currentUserDto);
            //set component status
            CachedValuesDto cachedValues = CachedValueService.getInstance().getCachedValues(CachedValueService.CacheType.COMPONENT_STATUS);
            // Component status is rolled up over all collection ids except circuits, using the
            // cached COMPONENT_STATUS values rather than fresh reads.
            systemStatusDto.setComponentStatus(
                    ComponentStatusService.getInstance().getRollupStatus(collectionService.getCollectionIdsNoCircuits(), cachedValues));

            if (timesince != null && !StationService.IS_RESTART_IN_PROGRESS)
            {
                SystemStatusDto.EventCounts eventCounts = new SystemStatusDto.EventCounts();
                systemStatusDto.setEventCountsSinceTime(eventCounts);

                Query alarmQuery = new Query();
                alarmQuery.setFilter(new Query.QueryGTFilter("alarmTime", timesince));
                QueryResult<AlarmDto> alarmQueryResult = alarmService.getAlarms(alarmQuery);

                // Each alarm adds one to the counter for its type, and types outside the four
                // cases are counted nowhere; three ALARM and one DOWN add 3 to alarm and 1 to
                // down.
                for (AlarmDto alarmDto : alarmQueryResult.getResults())
                {
                    switch (alarmDto.getAlarmType())
                    {
                    case ALARM:
                        eventCounts.setAlarm(eventCounts.getAlarm() + 1);
                        break;
                    case WARNING:
                        eventCounts.setWarning(eventCounts.getWarning() + 1);
                        break;
                    case INFO:
                        eventCounts.setInfo(eventCounts.getInfo() + 1);
                        break;
                    case DOWN:
                        eventCounts.setDown(eventCounts.getDown() + 1);
                        break;
                    default:
                        break;
                    }
                }

                Query maintenanceQuery = new Query();
                maintenanceQuery.setFilter(new Query.QueryGTFilter("actualStart", timesince));
                // Only one row is fetched; the maintenance count comes from the result's total
                // count, not from the returned list.
                maintenanceQuery.setTop(1L);
                QueryResult<MaintenanceEventDto> maintenanceQueryResult = maintenanceService.getMaintenanceEvents(maintenanceQuery);
                eventCounts.setMaintenance(maintenanceQueryResult.getTotalCount());
            }
        }

        // States are checked in priority order: restore, backup, restart, then a missing
        // configuration or unset admin password; RUNNING stays only when none applies.
        SystemStatusDto.SystemState systemState = SystemStatusDto.SystemState.RUNNING;
        ConfigurationDto configurationDto = configurationService.getConfiguration();

        if (configurationDto != null)
        {
            systemStatusDto.setSystemName(configurationDto.getSystemName());
        }

        if (RestoreService.IS_RESTORE_IN_PROGRESS)
        {
            systemStatusDto.setRestoreMessage(LocaleService.formatMessage(MessageKeys.RESTORE_IN_PROGRESS));
            systemState = SystemStatusDto.SystemState.RESTORE_IN_PROGRESS;
        }
        else if (BackupService.IS_BACKUP_IN_PROGRESS)
        {
            systemState = SystemStatusDto.SystemState.BACKUP_IN_PROGRESS;
        }
        else if (StationService.IS_RESTART_IN_PROGRESS)
        {
            systemState = SystemStatusDto.SystemState.RESTARTING;
        }
        else if (configurationDto == null || !configurationDto.isAdminPasswordSet())
        {
            systemState = SystemStatusDto.SystemState.NOT_COMMISSIONED;
        }

        systemStatusDto.setSystemState(systemState);

        //Timezone and offset strings
        Date now = new java.util.Date();
        TimeZone timeZone = Calendar.getInstance().getTimeZone();

        // The short name follows whether daylight time is in effect at this moment, and is shown
        // in the user's locale.
        String timeZoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(now), java.util.TimeZone.SHORT,
                LocaleService.getUserLocale());
        // getOffset(now) includes any daylight shift in effect. Example: UTC-5 gives -18000000 ms;
        // 18000000 / 60000 = 300, % 60 = 0 minutes; 18000000 / 3600000 = 5 hours; the formatted
        // string is -0500.
        int rawOffset = timeZone.getOffset(now.getTime());
        int rawOffsetAbs = Math.abs(rawOffset);
        int minutes = (rawOffsetAbs / (1000 * 60)) % 60;
        int hours = (rawOffsetAbs / (1000 * 60 * 60)) % 24;
        String modifier = rawOffset > 0 ? "+" : "-";

        systemStatusDto.setTimezone(timeZoneDisplayName);
        systemStatusDto.setTimezoneOffset(String.format("%s%02d%02d", modifier, hours, minutes));

        return systemStatusDto;
    }

    public SystemService(ConfigurationService configurationService, AlarmService alarmService, MaintenanceService maintenanceService,
            @Lazy CollectionService collectionService)
    {
        this.configurationService = configurationService;
        this.alarmService = alarmService;
        this.maintenanceService = maintenanceService;
        this.collectionService = collectionService;
    }
}
