package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.data.dto.SequenceTableDto;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Provides the JPA bindings for persisting and reading SequenceTable entities in a relational database.
 */
public class HibernateSequenceTableDao {

  /**
   * Persists within the caller's transaction; the same instance becomes managed and is returned.
   */
  public SequenceTableDto create(SequenceTableDto s, EntityManager em) {
    em.persist(s);
    return s;
  }

  @SuppressWarnings("unchecked")
  public List<SequenceTableDto> find(EntityManager em) {
    // Returns every row with no filter or paging.
    return em.createQuery("SELECT sequenceTable FROM SequenceTableDto sequenceTable").getResultList();
  }

}
