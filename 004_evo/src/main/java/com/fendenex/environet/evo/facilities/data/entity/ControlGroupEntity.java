package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A named group of points, racks and assets that are controlled together.
 */
@Entity
@Table(name = "control_group")
@Data
@EqualsAndHashCode(callSuper = true)
public class ControlGroupEntity extends BaseEntity {

    private String name;
}
