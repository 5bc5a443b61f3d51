package com.fendenex.environet.evo.analytics.data;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The reportlets kept in the database; here only what the metadata service reads. The
 * reportlets' tables and entities come with the reports themselves, and until then no reportlet
 * is kept.
 */
@Repository
public class HibernateReportletDao {

    /**
     * The distinct group names of the reportlets, sorted: none while no reportlet is kept.
     */
    public List<String> getGroupNames(EntityManager entityManager) {
        return new ArrayList<>();
    }
}
