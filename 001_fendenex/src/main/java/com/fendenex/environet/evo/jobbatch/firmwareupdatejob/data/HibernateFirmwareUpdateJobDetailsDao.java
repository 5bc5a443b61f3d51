/*
 * Reads and writes firmware update job details rows through a JPA EntityManager passed to every
 * method, so the caller opens and commits the transaction. Rows are found by their own id, by job
 * batch id or by job id, and are persisted, merged or removed one at a time, or deleted in bulk
 * for a whole batch.
 */
package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data;

import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.dto.FirmwareUpdateJobDetailsDto;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class HibernateFirmwareUpdateJobDetailsDao {

	@SuppressWarnings("unchecked")
	public List<FirmwareUpdateJobDetailsDto> find(EntityManager entityManager) {
		return entityManager.createQuery("Select f from FirmwareUpdateJobDetailsDto f").getResultList();
	}

	public FirmwareUpdateJobDetailsDto findById(String id, EntityManager entityManager) {
		return entityManager.find(FirmwareUpdateJobDetailsDto.class, id);
	}

	@SuppressWarnings("unchecked")
	public List<FirmwareUpdateJobDetailsDto> findByJobBatchId(String jobBatchId, EntityManager entityManager) {
        Query query = entityManager.createQuery("Select j from FirmwareUpdateJobDetailsDto j where j.jobBatch.id = :jobBatchId");
        query.setParameter("jobBatchId", jobBatchId);
		return query.getResultList();
	}
	
	public FirmwareUpdateJobDetailsDto findByJobId(String jobId, EntityManager entityManager) {
		FirmwareUpdateJobDetailsDto jobDetailsDto = null;
        Query query = entityManager.createQuery("Select h from FirmwareUpdateJobDetailsDto h where h.job.id = :jobId");
        query.setParameter("jobId", jobId);
        @SuppressWarnings("unchecked")
		List<FirmwareUpdateJobDetailsDto> resultList = query.getResultList();
        // With no match the result is null; with several matches, the first row the database
        // returns wins, since the query has no ordering.
        if (resultList != null && resultList.size() > 0) {
        	jobDetailsDto = resultList.get(0);
        }
		return jobDetailsDto;
	}

	/**
	 * Returns the instance passed in, now managed, with its generated id.
	 */
	public FirmwareUpdateJobDetailsDto create(FirmwareUpdateJobDetailsDto dto, EntityManager entityManager) {
		entityManager.persist(dto);
		return dto;
	}

	public void update(FirmwareUpdateJobDetailsDto dto, EntityManager entityManager) {
		entityManager.merge(dto);
	}

	public void delete(String id, EntityManager entityManager) {
		// An unknown id is ignored without error; removing the loaded entity, rather than running
		// a delete query, lets the cascade on its hardware snapshot run.
		FirmwareUpdateJobDetailsDto dto = findById(id, entityManager);
		if (dto != null) {
			entityManager.remove(dto);
		}
	}

	public void deleteByJobBatchId(String jobBatchId, EntityManager entityManager) {
		// This bulk statement deletes the rows directly, without loading them or running entity
		// cascades.
		Query query = entityManager.createQuery("Delete from FirmwareUpdateJobDetailsDto as j where j.jobBatch.id = :jobBatchId");
        query.setParameter("jobBatchId", jobBatchId);
		query.executeUpdate();
	}
}
