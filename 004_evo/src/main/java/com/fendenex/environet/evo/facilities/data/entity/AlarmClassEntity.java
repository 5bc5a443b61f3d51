/*
 * Maps an alarm class row that holds only a name; the id and the other shared columns come from
 * BaseEntity.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The database side of an alarm class; the station holds the rest of its settings. Points and SNMP
 * trap settings refer to it, and the row with id "defaultAlarmClass" is their default.
 */
@Entity
@Table(name = "alarm_class")
@Data
@EqualsAndHashCode(callSuper = true)
public class AlarmClassEntity extends BaseEntity {

    private String name;
}
