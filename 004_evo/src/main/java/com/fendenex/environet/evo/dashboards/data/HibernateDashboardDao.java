/*
 * Dashboard persistence built on HibernateDao. getType binds the generic operations to
 * DashboardEntity. findByAssociation looks up a dashboard by its owning record using the
 * EntityManager the caller supplies.
 */
package com.fendenex.environet.evo.dashboards.data;

import com.fendenex.environet.evo.dashboards.data.entity.DashboardEntity;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDashboardDao extends HibernateDao<DashboardEntity> {

    /**
     * Returns the dashboard of the given device or rack, or null if it has none.
     */
    public DashboardEntity findByAssociation(DashboardService.DashboardAssociationType associationType,
                                             String associationId, EntityManager entityManager) {
        // JPQL over the entity's fields with bound parameters; the enum is bound as a constant,
        // which matches its STRING mapping.
        Query query = entityManager.createQuery("SELECT dashboard FROM DashboardEntity dashboard " +
                "WHERE dashboard.associationType = :associationType " +
                "AND dashboard.associationId = :associationId");
        query.setParameter("associationType", associationType);
        query.setParameter("associationId", associationId);
        List<DashboardEntity> dashboards = query.getResultList();
        // If several rows match, only the first is returned; an empty result gives null.
        return (dashboards == null || dashboards.isEmpty()) ? null : dashboards.get(0);
    }

    @Override
    protected Class getType() {
        return DashboardEntity.class;
    }
}
