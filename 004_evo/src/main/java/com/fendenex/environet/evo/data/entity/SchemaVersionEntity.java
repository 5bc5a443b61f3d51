/*
 * Maps the app_schema_version table to a version string, with an id that code assigns rather than
 * one that is generated.
 */
package com.fendenex.environet.evo.data.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The version of the application whose schema the database holds: the single row with id 1.
 */
@Entity
@Table(name = "app_schema_version")
@Data
public class SchemaVersionEntity {

    @Id
    private Long id;

    private String version;

}
