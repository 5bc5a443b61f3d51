/*
 * Adds an exact-name contact lookup to the generic HibernateDao base, running it through an
 * EntityManager that the caller passes in.
 */
package com.fendenex.environet.evo.contacts.data;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the {@link ContactEntity} data access object.
 *
 */
@Repository
public class HibernateContactDao  extends HibernateDao<ContactEntity> {

    /**
     * Binds the name as a JPQL parameter and returns null when no contact matches. If more than
     * one contact matches, getSingleResult throws NonUniqueResultException, which is not caught
     * here.
     */
    public ContactEntity findByName(String name, EntityManager entityManager) {

        ContactEntity contactEntity = null;

        Query query = entityManager.createQuery("SELECT contact FROM ContactEntity contact WHERE contact.name = :name");
        query.setParameter("name", name);
        try	{
            contactEntity = (ContactEntity) query.getSingleResult();
        } catch (NoResultException nre){
            contactEntity = null;
        }

        return contactEntity;
    }

    /**
     * Returns the entity class that this DAO works on for the generic base.
     */
    @Override
    protected Class getType(){
        return ContactEntity.class;
    }

}
