/*
 * Maps the definition of a custom field. CustomFieldEntity values refer to it through domain_id to
 * get their name.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The definition of a custom field: its name and the kind of record (domain type) it applies to.
 */
@Entity
@Table(name = "custom_field_domain")
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomFieldDomainEntity extends BaseEntity {

    private String name;

    /**
     * Stored by name, so renaming a CustomFieldDomainType constant no longer matches the
     * definitions already stored.
     */
    @Enumerated(EnumType.STRING)
    private CustomFieldDomainType domainType;
}
