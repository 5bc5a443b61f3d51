/*
 * Persists contacts in the contact table; the base fields come from BaseEntity, and Lombok's
 * equality includes them.
 */
package com.fendenex.environet.evo.contacts.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A contact person. Names are unique (checked by ContactService).
 */
@Entity
@Table(name = "contact")
@Data
@EqualsAndHashCode(callSuper = true)
public class ContactEntity extends BaseEntity {

    private String name;

    /**
     * Free-text fields; no format is enforced here.
     */
    private String company;

    private String phone;

    private String email;
}
