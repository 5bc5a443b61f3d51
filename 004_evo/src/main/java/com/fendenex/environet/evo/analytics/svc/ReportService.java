/*
 * Stores reports with their placed reportlets through the report and reportlet DAOs, each public
 * operation in its own Hibernate transaction, and renders reports to PDF or XLS bytes. Reads
 * convert the report entity, its containers and each container's reportlet to DTOs, decoding the
 * reportlet's data definitions from JSON text. Writes go the other way through
 * convertToExistingEntity and saveReportlet, which encode the definitions and create or update
 * reportlets inside the caller's transaction. createReport reads the new report back in a second
 * transaction, so its result reflects the stored state.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletContainerEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.render.PdfReportRenderer;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

import static com.fendenex.environet.evo.query.Query.executeQuery;

/**
 * The reports kept in the database and their PDF and XLS renderings. A report is saved with the
 * reportlets its containers place: a reportlet without an id is created, one with an id is the
 * stored reportlet, updated with the given one. Deleting a report leaves its reportlets.
 */
@Service
public class ReportService {

    private final HibernateReportDao hibernateReportDao;
    private final HibernateReportletDao hibernateReportletDao;
    /**
     * Shared by every request; getReportPdfPreview locks on this object.
     */
    private final PdfReportRenderer pdfReportRenderer;
    private final XlsReportRenderer xlsReportRenderer;
    /**
     * Created here rather than injected, and used only to read and write reportlet data
     * definitions.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public QueryResult<ReportDto> getReports(Query query) {
        List<ReportDto> reportDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportDto> dtos = new ArrayList<>();
            // Conversion runs inside the transaction, so each report's containers and reportlets
            // are read there.
            for (ReportEntity reportEntity : hibernateReportDao.find(em)) {
                dtos.add(convertToDto(reportEntity));
            }
            return dtos;
        });
        // Every report is read and the query applied to the list in memory.
        return executeQuery(query, reportDtos);
    }

    /**
     * The report, or null when there is none with the id.
     */
    public ReportDto getReport(String id) {
        // findById's result goes straight into convertToDto, whose null check yields null for an
        // unknown id.
        return HibernateTransactionManager.executeAndReturn(em -> convertToDto(hibernateReportDao.findById(id, em)));
    }

    public ReportDto createReport(ReportDto reportDto) {
        String reportId = HibernateTransactionManager.executeAndReturn(em -> {
            // The new entity gets its created fields and an empty container list first, because
            // convertToExistingEntity adds containers to the list the entity returns.
            ReportEntity reportEntity = new ReportEntity();
            BeanMappingUtils.setDefaultCreatedFields(reportEntity);
            reportEntity.setReportletContainers(new ArrayList<>());
            // Reportlets are saved during conversion, before the report itself is created, all in
            // this one transaction. An unknown reportlet id throws out of the lambda.
            convertToExistingEntity(reportDto, reportEntity, em);
            hibernateReportDao.create(reportEntity, em);
            return reportEntity.getId();
        });
        // The id is taken after create and used to read the report back, so the caller gets the
        // converted stored entity.
        return getReport(reportId);
    }

    public void updateReport(ReportDto reportDto) {
        HibernateTransactionManager.execute(em -> {
            ReportEntity reportEntity = hibernateReportDao.findById(reportDto.getId(), em);
            // The DTO must carry the id of a stored report; otherwise REPORT_ID_NOT_FOUND is
            // thrown with that id.
            if (reportEntity == null) {
                throw new InvalidParameterException(MessageKeys.REPORT_ID_NOT_FOUND, reportDto.getId());
            }
            // The version check runs before any field or container is touched.
            OptimisticLockingHelper.validateVersion(reportDto, reportEntity);
            BeanMappingUtils.setDefaultUpdatedFields(reportEntity);
            // The containers are replaced; orphan removal deletes the old ones.
            reportEntity.getReportletContainers().clear();
            // Conversion rebuilds the containers from the DTO. Containers without a reportlet are
            // dropped, and no reportlet is deleted here, even one that is no longer placed.
            convertToExistingEntity(reportDto, reportEntity, em);
            hibernateReportDao.update(reportEntity, em);
        });
    }

    public void deleteReport(String reportId) {
        HibernateTransactionManager.execute(em -> hibernateReportDao.delete(reportId, em));
    }

    public BatchResultDto deleteReports(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // As for other batch deletes, a query without a filter would match every report.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        // The whole matching list is read first, and each delete then runs in its own transaction.
        // A failure leaves earlier deletes in place and moves on to the next report.
        QueryResult<ReportDto> queryResult = getReports(query);
        // numberMatched comes from getTotalCount while only getResults are deleted, so
        // numberMatched and numberProcessed can differ.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (ReportDto reportDto : queryResult.getResults()) {
            try {
                deleteReport(reportDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                // Any exception is recorded with the report's id, title and message instead of
                // stopping the batch. For example, 3 reports with one failure give 2 processed and
                // one error message.
                batchResultDto.addErrorMessage(reportDto.getId(), reportDto.getTitle(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public byte[] getReportPdf(String reportId) {
        // getReport returns null for an unknown id, and that null is passed on to the renderer as
        // it is.
        return getReportPdfPreview(getReport(reportId));
    }

    public byte[] getReportXls(String reportId) {
        return getReportXlsPreview(getReport(reportId));
    }

    /**
     * Renders the given DTO as it stands, whether stored or not; getReportPdf uses it for stored
     * reports.
     */
    public byte[] getReportPdfPreview(ReportDto reportDto) {
        // The renderer keeps the document it is drawing, so it draws one report at a time.
        synchronized (pdfReportRenderer) {
            return pdfReportRenderer.createPdfForReport(reportDto);
        }
    }

    public byte[] getReportXlsPreview(ReportDto reportDto) {
        // No lock is taken here, unlike for the PDF renderer, so concurrent calls reach the XLS
        // renderer at the same time.
        return xlsReportRenderer.createXlsForReport(reportDto);
    }

    private ReportDto convertToDto(ReportEntity reportEntity) {
        if (reportEntity == null) {
            return null;
        }
        ReportDto reportDto = new ReportDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(reportEntity, reportDto);
        reportDto.setTitle(reportEntity.getTitle());
        reportDto.setLandscape(reportEntity.isLandscape());
        reportDto.setGroupName(reportEntity.getGroupName());
        // Containers are copied in the order the entity lists them, each with page, position and
        // size, and each reportlet is converted by the overload below.
        List<ReportletContainerDto> containerDtos = new ArrayList<>();
        for (ReportletContainerEntity containerEntity : reportEntity.getReportletContainers()) {
            ReportletContainerDto containerDto = new ReportletContainerDto();
            containerDto.setPageNumber(containerEntity.getPageNumber());
            containerDto.setXLocation(containerEntity.getXLocation());
            containerDto.setYLocation(containerEntity.getYLocation());
            containerDto.setWidth(containerEntity.getWidth());
            containerDto.setHeight(containerEntity.getHeight());
            containerDto.setReportlet(convertToDto(containerEntity.getReportlet()));
            containerDtos.add(containerDto);
        }
        reportDto.setReportletContainers(containerDtos);
        return reportDto;
    }

    /**
     * Expects a non-null entity; unlike the report overload, it has no null check.
     */
    private ReportletDto convertToDto(ReportletEntity reportletEntity) {
        ReportletDto reportletDto = new ReportletDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(reportletEntity, reportletDto);
        reportletDto.setTitle(reportletEntity.getTitle());
        reportletDto.setGroupName(reportletEntity.getGroupName());
        reportletDto.setChartType(reportletEntity.getChartType());
        reportletDto.setUserData(reportletEntity.getUserData());
        reportletDto.setXAxisLabel(reportletEntity.getXAxisLabel());
        reportletDto.setYAxis1Label(reportletEntity.getYAxis1Label());
        // Null definition text leaves the DTO's list unset. Text that does not parse as a list of
        // DataDefinition throws IllegalStateException with the reportlet id, failing the whole
        // read.
        if (reportletEntity.getDataDefinitions() != null) {
            try {
                reportletDto.setDataDefinitions(objectMapper.readValue(reportletEntity.getDataDefinitions(),
                        new TypeReference<List<ReportletDto.DataDefinition>>() { }));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Reportlet " + reportletEntity.getId() + " has unreadable data definitions.", e);
            }
        }
        return reportletDto;
    }

    /**
     * Sets the report's fields and adds a container for each container of the DTO that places a
     * reportlet, saving the reportlet.
     */
    private void convertToExistingEntity(ReportDto reportDto, ReportEntity reportEntity, EntityManager em) {
        // Only title, landscape and group name are copied from the report DTO here.
        reportEntity.setTitle(reportDto.getTitle());
        reportEntity.setLandscape(reportDto.isLandscape());
        reportEntity.setGroupName(reportDto.getGroupName());
        if (reportDto.getReportletContainers() != null) {
            for (ReportletContainerDto containerDto : reportDto.getReportletContainers()) {
                // A container without a reportlet is skipped, so its page and position are not
                // stored.
                if (containerDto.getReportlet() != null) {
                    ReportletContainerEntity containerEntity = new ReportletContainerEntity();
                    // Each container points back at its report. Its reportlet is saved first, so
                    // the container refers to an entity created or updated in the same
                    // transaction.
                    containerEntity.setReport(reportEntity);
                    containerEntity.setReportlet(saveReportlet(containerDto.getReportlet(), em));
                    containerEntity.setPageNumber(containerDto.getPageNumber());
                    containerEntity.setXLocation(containerDto.getXLocation());
                    containerEntity.setYLocation(containerDto.getYLocation());
                    containerEntity.setWidth(containerDto.getWidth());
                    containerEntity.setHeight(containerDto.getHeight());
                    reportEntity.getReportletContainers().add(containerEntity);
                }
            }
        }
    }

    private ReportletEntity saveReportlet(ReportletDto reportletDto, EntityManager em) {
        ReportletEntity reportletEntity;
        // A null id means a new reportlet. Any other id must belong to a stored reportlet, or
        // GENERAL_RECORD_NOT_FOUND is thrown and the save stops.
        if (reportletDto.getId() == null) {
            reportletEntity = new ReportletEntity();
            BeanMappingUtils.setDefaultCreatedFields(reportletEntity);
        } else {
            // The same stored reportlet can be placed by more than one container, and each save of
            // it overwrites its fields with that container's DTO.
            reportletEntity = hibernateReportletDao.findById(reportletDto.getId(), em);
            if (reportletEntity == null) {
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, reportletDto.getId());
            }
            BeanMappingUtils.setDefaultUpdatedFields(reportletEntity);
        }
        reportletEntity.setTitle(reportletDto.getTitle());
        reportletEntity.setGroupName(reportletDto.getGroupName());
        reportletEntity.setChartType(reportletDto.getChartType());
        reportletEntity.setUserData(reportletDto.getUserData());
        reportletEntity.setXAxisLabel(reportletDto.getXAxisLabel());
        reportletEntity.setYAxis1Label(reportletDto.getYAxis1Label());
        try {
            // Null definitions are stored as null, not as JSON text; a list is written as a JSON
            // array.
            reportletEntity.setDataDefinitions(reportletDto.getDataDefinitions() == null ? null
                    : objectMapper.writeValueAsString(reportletDto.getDataDefinitions()));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the reportlet's data definitions.", e);
        }
        // Only a new entity, still without an id, is passed to create; a loaded one gets no
        // explicit save call here.
        if (reportletEntity.getId() == null) {
            hibernateReportletDao.create(reportletEntity, em);
        }
        return reportletEntity;
    }

    public ReportService(HibernateReportDao hibernateReportDao, HibernateReportletDao hibernateReportletDao,
                         PdfReportRenderer pdfReportRenderer, XlsReportRenderer xlsReportRenderer) {
        this.hibernateReportDao = hibernateReportDao;
        this.hibernateReportletDao = hibernateReportletDao;
        this.pdfReportRenderer = pdfReportRenderer;
        this.xlsReportRenderer = xlsReportRenderer;
    }
}
