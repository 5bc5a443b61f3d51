/*
 * Carries one view: its name, owning view set, default flag, legends and root component tree.
 * Lombok generates accessors and an equality that includes BaseDto's fields. Validating a ViewDto
 * also validates each legend and the component tree.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewDto extends BaseDto {

    private ViewSetDto viewSet;

    /**
     * Caps the name at 255 characters, reporting the NAME_INVALID_LENGTH message key.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private Boolean defaultView;

    @Valid
    private List<ViewLegendDto> legends;

    @Valid
    private ViewComponentDto viewComponentTree;
}
