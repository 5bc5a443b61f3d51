package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A group of devices, racks, tenants and other groups. Its collection of points links to it
 * (CollectionEntity.group). The table is not named "group", a reserved word in SQL.
 */
@Entity
@Table(name = "item_group")
@Data
@EqualsAndHashCode(callSuper = true)
public class GroupEntity extends BaseEntity {
}
