/*
 * Keeps one admin row through a JPA EntityManager that the caller supplies and manages. create
 * inserts a default AdminDto only when get finds nothing, get reads that row, and update merges
 * changes back into it.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.data.dto.AdminDto;

import javax.persistence.EntityManager;

/**
 * Handles the admin data. The admin table holds meta data, stuff that is meaningful to the application but is not part of the
 * database schema per se.
 */
public class HibernateAdminDao {

  /**
   * Create admin DTO and persist it, unless it already exists.
   * 
   * @param em EntityManager
   */
  public void create(EntityManager em) {

    // Checking first means a second create call never persists another row under key 1.
    if (get(em) == null) {
      em.persist(new AdminDto());
    }
  }

  /**
   * Get the admin record out of the database.
   * 
   * @param em EntityManager to use
   * @return the admin record, or null if there is none
   */
  public AdminDto get(EntityManager em) {
    // Key 1 is the fixed id every new AdminDto carries, so this finds the row that create
    // persisted.
    AdminDto adminDto = (AdminDto) em.find(AdminDto.class, 1l);
    return adminDto;
  }

  /**
   * Update an entity in the database.
   * 
   * @param adminDto AdminDto to use
   * @param em EntityManager to use
   */
  public void update(AdminDto adminDto, EntityManager em) {
    em.merge(adminDto);
  }

}
