/*
 * JPA entity grouping views, plus a flag marking a home set.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A collection of views.
 */
@Entity
@Table(name = "view_set")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewSetEntity extends BaseIdentifierEntity {
    /**
     * This is the inverse side, so the foreign key comes from each view's viewSet field and that
     * field must be set before saving.
     */
    @OneToMany(mappedBy = "viewSet", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ViewEntity> views;

    private Boolean homeViewSet;
}
