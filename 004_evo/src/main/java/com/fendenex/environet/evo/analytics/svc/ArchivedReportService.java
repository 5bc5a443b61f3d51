/*
 * Serves archived reports: their rows from the database through HibernateArchivedReportDao, each
 * call in its own HibernateTransactionManager transaction, and their PDF and XLS bytes from
 * FileStore by the stored paths. Listing loads every entity, converts each to a DTO, and only then
 * filters and pages in memory through Query.executeQuery. An update changes only the title, after
 * a version check. Batch operations require a query with a filter and run the single-item method
 * on each match, each in its own transaction, collecting failures in a BatchResultDto. Deletion
 * removes the row first and deletes the two files after the transaction returns.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.HibernateArchivedReportDao;
import com.fendenex.environet.evo.analytics.data.entity.ArchivedReportEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ArchivedReportDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import static com.fendenex.environet.evo.query.Query.executeQuery;

/**
 * The archived reports: rows of the database naming the report's PDF and XLS files in the file
 * store. Only the title changes; deleting an archived report deletes its files.
 */
@Service
public class ArchivedReportService {

    private final HibernateArchivedReportDao hibernateArchivedReportDao;

    public QueryResult<ArchivedReportDto> getArchivedReports(Query query) {
        // Every archived report is loaded and converted; the query narrows them only afterwards.
        List<ArchivedReportDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ArchivedReportDto> archivedReportDtos = new ArrayList<>();
            for (ArchivedReportEntity entity : hibernateArchivedReportDao.find(em)) {
                archivedReportDtos.add(convertToDto(entity));
            }
            return archivedReportDtos;
        });
        return executeQuery(query, dtos);
    }

    /**
     * The archived report, or null when there is none with the id.
     */
    public ArchivedReportDto getArchivedReport(String id) {
        // An unknown id gives a null entity, and convertToDto turns that into a null result.
        return HibernateTransactionManager.executeAndReturn(em -> convertToDto(hibernateArchivedReportDao.findById(id, em)));
    }

    public byte[] getArchivedReportPdf(String id) {
        // An unknown id throws EntityNotFoundException from getEntity. The file is read after the
        // transaction ends.
        return FileStore.retrieveFileBytes(getEntity(id).getPdfFilePath());
    }

    public byte[] getArchivedReportXls(String id) {
        return FileStore.retrieveFileBytes(getEntity(id).getXlsFilePath());
    }

    public void updateArchivedReport(ArchivedReportDto archivedReportDto) {
        HibernateTransactionManager.execute(em -> {
            ArchivedReportEntity entity = hibernateArchivedReportDao.findById(archivedReportDto.getId(), em);
            // A missing report here gives InvalidParameterException, unlike getEntity, which
            // throws EntityNotFoundException.
            if (entity == null) {
                throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NOT_FOUND, archivedReportDto.getId());
            }
            // The check compares the DTO with the row just read. Batch DTOs come from one earlier
            // read, so a concurrent change in between makes that item fail.
            OptimisticLockingHelper.validateVersion(archivedReportDto, entity);
            // This runs before the title is set; every other field of the entity stays as stored.
            BeanMappingUtils.setDefaultUpdatedFields(entity);
            entity.setTitle(archivedReportDto.getTitle());
            hibernateArchivedReportDao.update(entity, em);
        });
    }

    /**
     * Gives every archived report the query selects the title of the given one.
     */
    public BatchResultDto updateArchivedReports(ArchivedReportDto archivedReportDto, Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // A query without a filter is refused before anything is read.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        QueryResult<ArchivedReportDto> queryResult = getArchivedReports(query);
        // The matched count is the query result's total count, while processed counts only the
        // successes among the results visited below.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (ArchivedReportDto existing : queryResult.getResults()) {
            try {
                // The fetched DTO is changed in place so it keeps its id and version. For example,
                // three matches with one stale version give 2 processed and one error.
                existing.setTitle(archivedReportDto.getTitle());
                updateArchivedReport(existing);
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(existing.getId(), existing.getTitle(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public void deleteArchivedReport(String id) {
        // The entity is read before the delete so its file paths are still known afterwards.
        ArchivedReportEntity deleted = HibernateTransactionManager.executeAndReturn(em -> {
            ArchivedReportEntity entity = hibernateArchivedReportDao.findById(id, em);
            hibernateArchivedReportDao.delete(id, em);
            return entity;
        });
        // The files are removed only after the transaction returns; when the id matched nothing,
        // no file is touched.
        if (deleted != null) {
            FileStore.deleteFile(deleted.getPdfFilePath());
            FileStore.deleteFile(deleted.getXlsFilePath());
        }
    }

    public BatchResultDto deleteArchivedReports(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        QueryResult<ArchivedReportDto> queryResult = getArchivedReports(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (ArchivedReportDto archivedReportDto : queryResult.getResults()) {
            try {
                // Each deletion is its own transaction, so earlier successes stay even if a later
                // one fails.
                deleteArchivedReport(archivedReportDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(archivedReportDto.getId(), archivedReportDto.getTitle(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    private ArchivedReportEntity getEntity(String id) {
        // Shared by the PDF and XLS getters; the lookup runs in its own short transaction.
        ArchivedReportEntity entity = HibernateTransactionManager.executeAndReturn(em -> hibernateArchivedReportDao.findById(id, em));
        if (entity == null) {
            throw new EntityNotFoundException("An archived report with the ID '" + id + "' was not found.");
        }
        return entity;
    }

    private ArchivedReportDto convertToDto(ArchivedReportEntity entity) {
        // Null-tolerant, so getArchivedReport can return null for an unknown id.
        if (entity == null) {
            return null;
        }
        ArchivedReportDto dto = new ArchivedReportDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(entity, dto);
        dto.setTitle(entity.getTitle());
        return dto;
    }

    public ArchivedReportService(HibernateArchivedReportDao hibernateArchivedReportDao) {
        this.hibernateArchivedReportDao = hibernateArchivedReportDao;
    }
}
