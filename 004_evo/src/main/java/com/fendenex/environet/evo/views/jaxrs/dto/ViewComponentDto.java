/*
 * Carries one view component between the REST layer and its clients, read and written by JAXB
 * through its fields and given accessors, equals, hashCode and toString by Lombok. Bean Validation
 * checks the display name length on each component, and the check reaches nested group members
 * through the cascade on groupMembers. Most fields are boxed or nullable, so a value the client
 * leaves out stays null rather than taking a default.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.views.svc.LabelAlignment;
import com.fendenex.environet.evo.views.svc.LabelStyle;
import com.fendenex.environet.evo.views.svc.ViewComponentType;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A component of a view: a shape, label, image, link or data area placed on the view. A group
 * component holds its members in order; the tree is carried downwards only.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewComponentDto {

    private String id;

    private ViewComponentType componentType;

    @Valid
    private List<ViewComponentDto> groupMembers;

    /**
     * The message is a key in braces, looked up in the validation message bundle rather than shown
     * as it stands.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String displayName;

    /**
     * Position and size are boxed, so an absent coordinate is null, not 0.
     */
    private Double x;
    private Double y;
    private Double width;
    private Double height;

    private String labelText;
    private String labelDisplayType;
    private LabelAlignment labelHAlign;
    private LabelAlignment labelVAlign;
    private Double labelHPadding;
    private Double labelVPadding;
    private LabelStyle labelTextStyle;

    private LabelStyle bgStyle;
    private Double bgOpacity;
    private Double heatmapResolution;
    private String colorScale;

    private String URL;
    private String hyperlinkTarget;
    private String hyperlinkUrl;

    /**
     * Vertices of an area component.
     */
    private String areaVertices;

    private Double dataRangeMin;
    private Double dataRangeMax;
    private DataSetQuery.TimeFrame dataRangeTimeframe;
    private String dataUserEntryName;
    private String dataUserEntryLabel;
    private DataSetQuery.Category dataCategory;
    private String dataCategoryId;
}
