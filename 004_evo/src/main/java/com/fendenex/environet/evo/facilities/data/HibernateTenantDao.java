package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateTenantDao extends HibernateDao<TenantEntity> {

    /**
     * Given a tenant name and id, checks for duplicate tenant names
     *
     * @param name            The tenant name to check
     * @param id              The current tenant id, null if checking when adding
     * @param entityManager   The entity manager
     * @return  true if name is not unique, otherwise false
     */
    public boolean isDuplicateName(String name, String id, EntityManager entityManager) {

        TenantEntity tenantEntity = null;

        // With a null parameter, tenant.id <> NULL is never true in SQL, so no row would match and
        // every name would look unique. Passing a string keeps the comparison working when adding.
        if(id == null) {
            id = "";
        }

        String hql = "SELECT tenant FROM TenantEntity tenant WHERE tenant.name = :name AND tenant.id <> :id";
        Query query = entityManager.createQuery(hql);
        query.setParameter("name", name);
        query.setParameter("id", id);

        // One clash returns true; two or more other tenants with this name throw
        // NonUniqueResultException instead.
        try {
            tenantEntity = (TenantEntity)query.getSingleResult();
        } catch(NoResultException nre) {
            // Do nothing here
        }
        return tenantEntity != null;
    }

    /**
     * Retrieves a list of TenantEntity objects assigned to the specified location by one or more circuit devices.
     *
     * @param locationId      The location id
     * @param entityManager   The entity manager
     * @return  The tenants found
     */
    public List<TenantEntity> getTenantsByLocation(String locationId, EntityManager entityManager) {

        // DISTINCT because a tenant with several circuits on devices at the location would
        // otherwise appear once per circuit. Tenants with no circuits never match.
        String hql = "SELECT DISTINCT tenant FROM TenantEntity tenant JOIN tenant.circuits circuits JOIN circuits.device device JOIN device.location location WHERE location.id = :locationId";
        Query query = entityManager.createQuery(hql);
        query.setParameter("locationId", locationId);

        return query.getResultList();
    }

    @Override
    protected Class getType() {
        return TenantEntity.class;
    }
}
