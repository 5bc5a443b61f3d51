/*
 * JPA entity mapped to the configuration table, with getters, setters, equals and hashCode from
 * Lombok's @Data. It holds the system name, the scheduler and job manager settings (enabled flag,
 * thread count, shutdown timeout), the two station server lists and the station login the
 * application uses.
 */
package com.fendenex.environet.evo.admin.data.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The web application's settings: the single row with id 1.
 */
@Entity
@Table(name = "configuration")
@Data
public class ConfigurationEntity {

    @Id
    private Long id;

    private String systemName;

    private boolean schedulerEnabled;
    private int schedulerThreadCount;
    private int schedulerShutdownTimeout;

    /**
     * Station servers that answer queries and that take changes.
     */
    private String niagaraServersRetrieve;
    private String niagaraServersUpdate;

    /**
     * The station user the application logs in as for its own work, such as update scripts.
     */
    private String niagaraAdminUserName;
    private String niagaraAdminPassword;

    private boolean jobManagerEnabled;
    private int jobManagerThreadCount;
    private int jobManagerShutdownTimeout;

}
