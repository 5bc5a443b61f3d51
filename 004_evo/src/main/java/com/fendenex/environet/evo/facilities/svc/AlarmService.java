/*
 * Passes alarm reads, updates and deletes on to the Niagara alarm DAO once the required category
 * id or query filter is present. Updates first pass the incoming dto through a permission gate
 * based on the logged-in principal's Niagara user. That gate may swap the dto for a new one, so
 * the acknowledged-by and note-author stamps are applied after it, to whatever dto comes back.
 * Single and batch updates follow the same steps.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NotAuthorizedException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import org.springframework.stereotype.Service;

@Service
public class AlarmService {

    private final NiagaraAlarmDao niagaraAlarmDao;
    private final UserService userService;

    public AlarmDto getAlarm(String alarmCatId) {
        // Only null is rejected here. A blank id still reaches the DAO.
        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        return niagaraAlarmDao.getAlarm(alarmCatId);
    }

    public QueryResult<AlarmDto> getAlarms(Query query) {
        return niagaraAlarmDao.getAlarms(query);
    }

    public AlarmDto updateAlarm(AlarmDto alarmDto, String alarmCatId) {
        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }
        // need to modify AlarmDto for ability to only acknowledge if ack permissions
        alarmDto = getAlarmForAckPermissions(alarmDto);
        setAcknowledgedBy(alarmDto);
        setNoteCreatedBy(alarmDto);
        return niagaraAlarmDao.updateAlarm(alarmDto, alarmCatId);
    }

    public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto) {
        // A null query or a query without a filter is rejected before the DAO is reached. The same
        // dto is then sent for every alarm the filter matches.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // need to modify AlarmDto for ability to only acknowledge if ack permissions
        alarmDto = getAlarmForAckPermissions(alarmDto);
        setAcknowledgedBy(alarmDto);
        setNoteCreatedBy(alarmDto);
        return niagaraAlarmDao.updateAlarms(query, alarmDto);
    }

    public void deleteAlarm(String alarmCatId) {
        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        niagaraAlarmDao.deleteAlarm(alarmCatId);
    }

    public BatchResultDto deleteAlarms(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        return niagaraAlarmDao.deleteAlarms(query);
    }

    /**
     * Returns the dto unchanged for a user who is not read-ack. A read-ack user sending
     * acknowledged=false gets NotAuthorizedException. A read-ack user sending acknowledged=true
     * plus notes gets back a fresh dto holding only acknowledged=true, so the notes are dropped.
     * With no Niagara user on the principal, the call fails with the message key looked up for a
     * null user.
     */
    private AlarmDto getAlarmForAckPermissions(AlarmDto alarmDto) {
        if (EvoContext.getUserPrincipal().getNiagaraUser() != null) {
            UserDto niagaraUserDto = EvoContext.getUserPrincipal().getNiagaraUser();
            if (userService.isReadAck(niagaraUserDto)) {
                if (!alarmDto.isAcknowledged()) {
                    throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(niagaraUserDto));
                } else {
                    // Building a new dto instead of editing the caller's discards every other
                    // field the read-ack user sent.
                    alarmDto = new AlarmDto();
                    alarmDto.setAcknowledged(true);
                }
            }
            return alarmDto;
        } else {
            throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(null));
        }
    }

    private void setAcknowledgedBy(AlarmDto alarmDto) {
        // The name is stamped only when acknowledged is true. A dto that leaves an alarm
        // unacknowledged keeps whatever acknowledgedBy it carried.
        if (alarmDto != null && alarmDto.isAcknowledged()) {
            alarmDto.setAcknowledgedBy(EvoContext.getUserPrincipal().getName());
        }
    }

    private void setNoteCreatedBy(AlarmDto alarmDto) {
        if (alarmDto != null && alarmDto.getNotes() != null) {
            for (AlarmDto.Note note : alarmDto.getNotes()) {
                // if notes don't have created fields set, mark logged in user as created by
                if (note.getCreatedTime() == null) {
                    note.setCreatedBy(EvoContext.getUserPrincipal().getName());
                }
            }
        }
    }

    public AlarmService(final NiagaraAlarmDao niagaraAlarmDao,
                        final UserService userService) {
        this.niagaraAlarmDao = niagaraAlarmDao;
        this.userService = userService;
    }
}
