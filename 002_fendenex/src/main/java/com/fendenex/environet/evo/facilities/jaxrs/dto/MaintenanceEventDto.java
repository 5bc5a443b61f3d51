/*
 * Carries a maintenance event from the station to REST clients, with its state, its timing and the
 * collections under maintenance. The collections also come expanded two ways, as station
 * components and as groupable items. The class is in the NIAGARA query group, while
 * maintenanceItems alone is tagged EVO, so that one field is queried under the other group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.MaintenanceEventValueTransformer;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A maintenance event kept by the station's maintenance scheduler, identified by its uuid. The
 * station fills every field except maintenanceItems, which the web application expands from the
 * collection ids.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class MaintenanceEventDto extends BaseDto {

    /**
     * equals and hashCode also compare the inherited BaseDto fields, so two copies with the same
     * uuid but different base fields are not equal.
     */
    private String uuid;

    /**
     * Display name of a State constant, e.g. "Active". Filters compare it without regard to case,
     * so a filter on a State constant matches it.
     */
    private String state;

    private Date actualStart;

    private Date scheduledEnd;

    /**
     * Ids of the collections under maintenance.
     */
    private List<String> collectionIds;

    /**
     * The station components under maintenance. Queries reach their names as "components.name"
     * and their locations as "components.location.name".
     */
    @QueryExtension(valueTransformer = MaintenanceEventValueTransformer.class)
    private List<NiagaraComponentDto> components;

    /**
     * The collections of collectionIds as groupable items.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private List<GroupableItemDto> maintenanceItems;

    /**
     * The states of a maintenance event.
     */
    public enum State {
        /**
         * Each constant's displayName is the stored form. Compare state with displayName(), not
         * name(), in plain Java equality; for example, ACTIVE is stored as "Active", not "ACTIVE".
         */
        SCHEDULED("Scheduled"),
        ACTIVE("Active"),
        COMPLETE("Complete");

        /**
         * The field is final and set once by the constructor, so a constant's display name never
         * changes at run time.
         */
        private final String displayName;

        State(String displayName) {
            this.displayName = displayName;
        }

        /**
         * The name the station stores for this state.
         */
        public String displayName() {
            return displayName;
        }
    }
}
