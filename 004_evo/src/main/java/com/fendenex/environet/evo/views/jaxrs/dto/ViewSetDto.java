/*
 * Groups view DTOs into a set for the REST layer, with JAXB reading and writing the fields
 * directly.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A set of views. The views are left out of toString, equals and hashCode, because each view
 * refers back to its set.
 */
@Data
@ToString(exclude = {"views"})
@EqualsAndHashCode(exclude = {"views"})
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewSetDto {

    private String id;

    // The cascade validates each ViewDto, so one invalid view fails the whole set.
    @Valid
    private List<ViewDto> views;

    // Boxed, so it is null when the client leaves it out.
    private Boolean homeViewSet;
}
