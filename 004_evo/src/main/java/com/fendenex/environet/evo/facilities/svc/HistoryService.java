/*
 * Checks request input and then passes history reads, updates and deletes to the history DAO.
 * Calls for a single history need a non-empty category id. Calls that take a query need a query
 * with a non-null filter, so a listing, bulk update or bulk delete never reaches the DAO without
 * one. A failed check throws InvalidParameterException before any DAO call is made.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraHistoryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import org.springframework.stereotype.Service;

/**
 * The history service
 */
@Service
public class HistoryService {

    private final NiagaraHistoryDao niagaraHistoryDao;

    public HistoryDto getHistory(String catId) {
        validateCatId(catId);
        return niagaraHistoryDao.getHistory(catId);
    }

    public QueryResult<HistoryDto> getHistories(Query query) {
        validateQuery(query);
        return niagaraHistoryDao.getHistories(query);
    }

    public HistoryDto updateHistory(String catId, HistoryDto historyDto) {
        validateCatId(catId);
        return niagaraHistoryDao.updateHistory(catId, historyDto);
    }

    /**
     * Only the query is checked here; historyDto goes to the DAO as given, even if it is null.
     */
    public BatchResultDto updateHistories(HistoryDto historyDto, Query query) {
        validateQuery(query);

        return niagaraHistoryDao.updateHistories(historyDto, query);
    }

    public BatchResultDto deleteHistories(Query query) {
        validateQuery(query);

        return niagaraHistoryDao.deleteHistories(query);
    }

    private void validateCatId(String catId) {
        // Only null and "" are rejected; a blank id such as " " has length one and passes.
        if (catId == null || catId.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_CATEGORY_ID);
        }
    }

    private void validateQuery(Query query) {
        // A reading query needs a filter as well, so getHistories with an empty filter fails
        // instead of listing everything.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
    }

    public HistoryService(NiagaraHistoryDao niagaraHistoryDao) {
        this.niagaraHistoryDao = niagaraHistoryDao;
    }
}
