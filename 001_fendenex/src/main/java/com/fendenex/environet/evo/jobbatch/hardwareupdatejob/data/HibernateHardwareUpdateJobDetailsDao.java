/*
 * Reads and writes hardware update job detail rows through JPA. Every method works on the
 * EntityManager its caller passes in, so transactions, flushing and closing stay with the caller.
 * Lookups use the primary key or JPQL over the entity's job and job batch links. Writes go through
 * persist, merge and remove, plus one bulk JPQL delete.
 */
package com.fendenex.environet.evo.jobbatch.hardwareupdatejob.data;

import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.data.dto.HardwareUpdateJobDetailsDto;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateHardwareUpdateJobDetailsDao {

    /**
     * Unfiltered and unordered; the raw result list is returned without a type check.
     */
    public List<HardwareUpdateJobDetailsDto> find(EntityManager entityManager) {
      return entityManager.createQuery(
          "select h from HardwareUpdateJobDetailsDto h").getResultList();
    }

    /**
     * JPA find returns null when no row has this id.
     */
    public HardwareUpdateJobDetailsDto findById(String id, EntityManager entityManager) {
          return entityManager.find(HardwareUpdateJobDetailsDto.class, id);
    }

    public List<HardwareUpdateJobDetailsDto> findByJobBatchId(String jobBatchId, EntityManager entityManager) {
        Query query = entityManager.createQuery("select h from HardwareUpdateJobDetailsDto h where h.jobBatch.id = :jobBatchId");
        query.setParameter("jobBatchId", jobBatchId);
        return query.getResultList();
    }

    public HardwareUpdateJobDetailsDto findByJobId(String jobId, EntityManager entityManager) {
      HardwareUpdateJobDetailsDto returnValue = null;
      Query query = entityManager.createQuery(
          "Select h from HardwareUpdateJobDetailsDto h where h.job.id = :jobId");
      query.setParameter("jobId", jobId);
      @SuppressWarnings("unchecked")
      List<HardwareUpdateJobDetailsDto> hardwareUpdateJobDetailsDtoList =
          query.getResultList();

      // The query has no ORDER BY, so when several rows share the job id, which one comes back is
      // not fixed; no match yields null.
      if (hardwareUpdateJobDetailsDtoList != null && hardwareUpdateJobDetailsDtoList.size() > 0) {
        returnValue = hardwareUpdateJobDetailsDtoList.get(0);
      }

      return returnValue;
    }

    public HardwareUpdateJobDetailsDto create(HardwareUpdateJobDetailsDto hardwareUpdateJobDetailsDto,
        EntityManager entityManager) {
      entityManager.persist(hardwareUpdateJobDetailsDto);
      return hardwareUpdateJobDetailsDto;
    }

    public void update(HardwareUpdateJobDetailsDto hardwareUpdateJobDetailsDto, EntityManager entityManager) {
      // merge copies the state onto a managed instance and does not make the argument managed, so
      // changes made to the argument afterwards are not saved.
      entityManager.merge(hardwareUpdateJobDetailsDto);
    }

    public void delete(String id, EntityManager entityManager) {
      HardwareUpdateJobDetailsDto deleteObj =
          entityManager.find(HardwareUpdateJobDetailsDto.class, id);
      // An unknown id is silently ignored; removal cascades to both linked snapshots.
      if (deleteObj != null) {
        entityManager.remove(deleteObj);
      }
    }

    public void deleteByJobBatchId(String jobBatchId, EntityManager entityManager) {
        Query query = entityManager.createQuery("delete from HardwareUpdateJobDetailsDto as h where h.jobBatch.id = :jobBatchId");
        query.setParameter("jobBatchId", jobBatchId);
        // A bulk delete needs an active transaction and skips the persistence context and
        // cascades, so linked snapshot rows stay in place and already-loaded entities stay in
        // memory.
        query.executeUpdate();
    }
}
