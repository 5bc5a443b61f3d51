/*
 * Data access for custom field domains, with a list of all domains whose domainType equals a given
 * CustomFieldDomainType.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCustomFieldDomainDao extends HibernateDao<CustomFieldDomainEntity> {

    public List<CustomFieldDomainEntity> findByType(CustomFieldDomainType fieldType, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT customFieldDomain FROM CustomFieldDomainEntity customFieldDomain " +
                "WHERE customFieldDomain.domainType = :fieldType");
        query.setParameter("fieldType", fieldType);
        // An unmatched type yields an empty list. Results are not passed through initialize.
        return query.getResultList();
    }

    @Override
    protected Class getType() {
        return CustomFieldDomainEntity.class;
    }
}
