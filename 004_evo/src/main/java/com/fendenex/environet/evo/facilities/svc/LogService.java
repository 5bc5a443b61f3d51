/*
 * Passes log reads and deletions through to the station over NiagaraClient. Each method builds a
 * request on one of two log routes, attaches the caller's query and returns the station's answer
 * without change. Reads come back as a query result whose items become audit or console log DTOs,
 * and deletions return a batch result. The only state is the shared client, so the methods can be
 * called in any order.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import org.springframework.stereotype.Service;

/**
 * The station's logs: its audit log (the changes made to the station, by whom) and its console
 * log (the messages it wrote), read and cleared through the station's {@code /logs} routes.
 */
@Service
public class LogService {

    /**
     * Reads and deletes of a log use the same path; only the HTTP method tells them apart.
     */
    static final String AUDIT_LOGS_PATH = "/logs/audit";
    static final String CONSOLE_LOGS_PATH = "/logs/console";

    private final NiagaraClient niagaraClient;

    public LogService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<AuditLogDto> getAuditLogs(Query query) {
        // Passing the raw QueryResult class together with the element class lets the client build
        // the generic result, since QueryResult<AuditLogDto>.class cannot be written in Java.
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get(AUDIT_LOGS_PATH).withQuery(query).build(),
                QueryResult.class, AuditLogDto.class);
    }

    public BatchResultDto deleteAuditLogs(Query query) {
        // Builds the same request as the read except for the method, so a query that lists entries
        // names the same entries here.
        return niagaraClient.sendRequest(NiagaraRequestBuilder.delete(AUDIT_LOGS_PATH).withQuery(query).build(),
                BatchResultDto.class);
    }

    public QueryResult<ConsoleLogDto> getConsoleLogs(Query query) {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get(CONSOLE_LOGS_PATH).withQuery(query).build(),
                QueryResult.class, ConsoleLogDto.class);
    }

    public BatchResultDto deleteConsoleLogs(Query query) {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.delete(CONSOLE_LOGS_PATH).withQuery(query).build(),
                BatchResultDto.class);
    }
}
