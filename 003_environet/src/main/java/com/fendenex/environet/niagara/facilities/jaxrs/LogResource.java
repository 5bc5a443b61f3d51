/*
 * Serves the station's audit and console logs as endpoints under /logs. Every request rebuilds a
 * fresh DTO list from all of one log's records, through getAuditLogs or getConsoleLogs, and hands
 * that list to Query.executeQuery; nothing is cached between calls. A DELETE runs the same query,
 * passes the ids of its results to the log's remove method, and reports both how many records
 * matched and the number that remove returned.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.log.AuditLog;
import javax.baja.log.ConsoleLog;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * The station's audit log and console log: read, and cleared of the records a query matches.
 */
@Path("/logs")
public class LogResource extends BaseResource
{
    /**
     * Names of the station's severities, by their number.
     */
    private static final String[] SEVERITIES = {"TRACE", "MESSAGE", "WARNING", "ERROR"};

    @GET
    @Path("/audit")
    public QueryResult<AuditLogDto> getAuditLogs(Query query)
    {
        return Query.executeQuery(query, getAuditLogs());
    }

    @DELETE
    @Path("/audit")
    public BatchResultDto deleteAuditLogs(Query query)
    {
        // The records are read anew here, so the ids removed are those that match when the DELETE
        // runs, not those of an earlier GET.
        List<AuditLogDto> matched = Query.executeQuery(query, getAuditLogs()).getResults();
        BatchResultDto batchResultDto = new BatchResultDto();
        batchResultDto.setNumberMatched(matched.size());
        // numberProcessed is whatever AuditLog.remove returns, kept apart from numberMatched so a
        // caller can compare the two.
        batchResultDto.setNumberProcessed(AuditLog.remove(matched.stream().map(AuditLogDto::getId).collect(Collectors.toList())));
        return batchResultDto;
    }

    @GET
    @Path("/console")
    public QueryResult<ConsoleLogDto> getConsoleLogs(Query query)
    {
        return Query.executeQuery(query, getConsoleLogs());
    }

    @DELETE
    @Path("/console")
    public BatchResultDto deleteConsoleLogs(Query query)
    {
        List<ConsoleLogDto> matched = Query.executeQuery(query, getConsoleLogs()).getResults();
        BatchResultDto batchResultDto = new BatchResultDto();
        batchResultDto.setNumberMatched(matched.size());
        batchResultDto.setNumberProcessed(ConsoleLog.remove(matched.stream().map(ConsoleLogDto::getId).collect(Collectors.toList())));
        return batchResultDto;
    }

    /**
     * Copies each AuditLog record into a new AuditLogDto, in the order getRecords yields them; an
     * empty log gives an empty list, not null.
     */
    private static List<AuditLogDto> getAuditLogs()
    {
        List<AuditLogDto> auditLogs = new ArrayList<>();
        for (AuditLog.Record record : AuditLog.getRecords())
        {
            AuditLogDto auditLogDto = new AuditLogDto();
            auditLogDto.setId(record.getId());
            // new Date(long) reads the value as milliseconds since the epoch.
            auditLogDto.setTimestamp(new Date(record.getTimestamp()));
            auditLogDto.setUserName(record.getUserName());
            auditLogDto.setOperation(record.getOperation());
            auditLogDto.setTarget(record.getTarget());
            auditLogs.add(auditLogDto);
        }
        return auditLogs;
    }

    private static List<ConsoleLogDto> getConsoleLogs()
    {
        List<ConsoleLogDto> consoleLogs = new ArrayList<>();
        for (ConsoleLog.Record record : ConsoleLog.getRecords())
        {
            ConsoleLogDto consoleLogDto = new ConsoleLogDto();
            consoleLogDto.setId(record.getId());
            consoleLogDto.setTimestamp(new Date(record.getTimestamp()));
            consoleLogDto.setLogName(record.getLogName());
            // The severity number is clamped into 0..3 before it indexes SEVERITIES, so an
            // out-of-range number cannot throw: 7 gives min(3, 7) = 3, "ERROR"; -1 gives max(0,
            // -1) = 0, "TRACE".
            consoleLogDto.setSeverity(SEVERITIES[Math.max(0, Math.min(SEVERITIES.length - 1, record.getSeverity()))]);
            consoleLogDto.setMessage(record.getMessage());
            consoleLogs.add(consoleLogDto);
        }
        return consoleLogs;
    }
}
