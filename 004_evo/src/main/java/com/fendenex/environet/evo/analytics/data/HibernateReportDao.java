package com.fendenex.environet.evo.analytics.data;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The reports kept in the database; here only what the metadata service reads. The reports' tables
 * and entities come with the reports themselves, and until then no report is kept.
 */
@Repository
public class HibernateReportDao {

    /**
     * The distinct group names of the reports, sorted: none while no report is kept.
     */
    public List<String> getGroupNames(EntityManager entityManager) {
        return new ArrayList<>();
    }
}
