/*
 * Persists dashboards in the dashboard table and links each one to its owning record through an
 * association type and an id. Lookups go through HibernateDashboardDao.findByAssociation, using
 * both columns.
 */
package com.fendenex.environet.evo.dashboards.data.entity;

import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The dashboard of one device or rack: the kind of record it belongs to and that record's id.
 * A record has at most one dashboard; the dashboard is removed with its record.
 */
@Entity
@Table(name = "dashboard")
@Data
@EqualsAndHashCode(callSuper = true)
public class DashboardEntity extends BaseEntity {

    /**
     * Stored as the constant's name, so renaming a DashboardAssociationType constant breaks
     * lookups of existing rows.
     */
    @Enumerated(EnumType.STRING)
    private DashboardService.DashboardAssociationType associationType;

    /**
     * Id of the device or rack the dashboard belongs to.
     */
    private String associationId;
}
