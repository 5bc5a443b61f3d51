package com.fendenex.environet.evo.jobbatch.hardwarescanjob.data;

import com.fendenex.environet.evo.jobbatch.hardwarescanjob.data.dto.HardwareScanJobDetailsDto;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * The HibernateHardwareScanJobDetailsDao performs CRUD operations on the hardware scan
 * job details from the database using Hibernate.
 */
@Repository
public class HibernateHardwareScanJobDetailsDao {

	/**
	 * Returns all hardware scan job details.
	 * 
	 * @param entityManager
	 * @return
	 */
	public List<HardwareScanJobDetailsDto> find(EntityManager entityManager) {
		// Runs JPQL with no filter, so every row comes back; an empty table gives an empty list,
		// not null.
		List<HardwareScanJobDetailsDto> hardwareScanJobDetailsDtos = entityManager.createQuery("Select h from HardwareScanJobDetailsDto h").getResultList();
		return hardwareScanJobDetailsDtos;
	}

	/**
	 * Gets the hardware scan job details with the given ID.
	 * 
	 * @param id
	 * @param entityManager
	 * @return
	 */
	public HardwareScanJobDetailsDto findById(String id, EntityManager entityManager) {
		// Per JPA, find returns null when no row has this id; callers must check.
		HardwareScanJobDetailsDto hardwareScanJobDetailsDto = entityManager.find(HardwareScanJobDetailsDto.class, id);
		return hardwareScanJobDetailsDto;
	}

	/**
	 * Gets the hardware scan job details with the given job batch ID.
	 * 
	 * @param jobBatchId
	 * @param entityManager
	 * @return
	 */
	public List<HardwareScanJobDetailsDto> findByJobBatchId(String jobBatchId, EntityManager entityManager) {
		// Filters through the jobBatch association on the row; a batch with no hardware scan jobs
		// yields an empty list.
		Query query = entityManager.createQuery("Select h from HardwareScanJobDetailsDto h where h.jobBatch.id = :jobBatchId"); 
		query.setParameter("jobBatchId", jobBatchId);
		List<HardwareScanJobDetailsDto> hardwareScanJobDetailsDtos = query.getResultList();
		return hardwareScanJobDetailsDtos;
	}

	/**
	 * Gets the hardware scan job details with the given job ID.
	 * 
	 * @param jobId
	 * @param entityManager
	 * @return
	 */
	public HardwareScanJobDetailsDto findByJobId(String jobId, EntityManager entityManager) {
		HardwareScanJobDetailsDto hardwareScanJobDetailsDto = null;
		// Expects at most one row per job; if several match, only the first one the query returns
		// is used.
		Query query = entityManager.createQuery("Select h from HardwareScanJobDetailsDto h where h.job.id = :jobId"); 
		query.setParameter("jobId", jobId);
		List<HardwareScanJobDetailsDto> hardwareScanJobDetailsDtos = query.getResultList();
		
		// Returns null when no row matches, so callers can tell "not found" from an error.
		if(hardwareScanJobDetailsDtos != null && hardwareScanJobDetailsDtos.size() > 0) {
			hardwareScanJobDetailsDto = hardwareScanJobDetailsDtos.get(0);
		}
		return hardwareScanJobDetailsDto;
	}

	/**
	 * Creates a new hardware scan job details.
	 * 
	 * @param hardwareScanJobDetailsDto
	 * @param entityManager
	 * @return
	 */
	public HardwareScanJobDetailsDto create(HardwareScanJobDetailsDto hardwareScanJobDetailsDto, EntityManager entityManager) {
		// Persist assigns the id from the table generator; the same instance is returned, now
		// managed by this entity manager.
		entityManager.persist(hardwareScanJobDetailsDto);
		return hardwareScanJobDetailsDto;
	}

	/**
	 * Updates the given hardware scan job details.
	 * 
	 * @param hardwareScanJobDetailsDto
	 * @param entityManager
	 */
	public void update(HardwareScanJobDetailsDto hardwareScanJobDetailsDto, EntityManager entityManager) {
		// Merge copies state onto the managed instance; the instance passed in is not made managed
		// itself.
		entityManager.merge(hardwareScanJobDetailsDto);
	}

	/**
	 * Deletes the hardware scan job details with the given ID.
	 * 
	 * @param id
	 * @param entityManager
	 */
	public void delete(String id, EntityManager entityManager) {
		// Looked up first because remove needs a managed instance; an unknown id is a silent
		// no-op.
		HardwareScanJobDetailsDto hardwareScanJobDetailsDto = entityManager.find(HardwareScanJobDetailsDto.class, id);
		
		if(hardwareScanJobDetailsDto != null) {
			entityManager.remove(hardwareScanJobDetailsDto);
		}
	}

	/**
	 * Deletes the hardware scan job details for the given job batch ID.
	 * 
	 * @param jobBatchId
	 * @param entityManager
	 */
	public void deleteByJobBatchId(String jobBatchId, EntityManager entityManager) {
		// A bulk JPQL delete bypasses the entity manager, so cascade and orphanRemoval on
		// hardwareSnapshot do not apply, and already loaded instances are not updated.
		Query query = entityManager.createQuery("Delete from HardwareScanJobDetailsDto as h where h.jobBatch.id = :jobBatchId");
		query.setParameter("jobBatchId", jobBatchId);
		query.executeUpdate();
	}
}
