/*
 * Assembles a NiagaraComponentDto. The constructor seeds the id and the input and output points
 * from an optional CollectionDto, plus the name, location name and alarm source name. The chained
 * setters then fill optional fields on that same instance, each returning the builder. build()
 * runs the required-field checks and returns the instance it has been mutating. Because checks run
 * only in build(), setters may be called in any order before it.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * Builds out a NiagaraComponent with required fields and optional fields
 *
 * Required: ID, Name, a group path, location or tenant name, and the alarm source name
 */
public class NiagaraComponentBuilder {

    private final NiagaraComponentDto niagaraComponentDto;

    /**
     * No other method sets the id, so build() succeeds only when collectionDto is non-null and
     * carries a non-blank id. A null collection also leaves the input and output points unset.
     */
    public NiagaraComponentBuilder(CollectionDto collectionDto, String name, String locationName, String alarmSourceName) {
        this.niagaraComponentDto = new NiagaraComponentDto();

        if (collectionDto != null) {
            niagaraComponentDto.setId(collectionDto.getId());
            niagaraComponentDto.setInputPoints(collectionDto.getInputPoints());
            niagaraComponentDto.setOutputPoints(collectionDto.getOutputPoints());
        }

        niagaraComponentDto.setName(name);
        niagaraComponentDto.setLocationName(locationName);
        niagaraComponentDto.setAlarmSourceName(alarmSourceName);
    }

    NiagaraComponentBuilder parentId(String parentId) {
        niagaraComponentDto.setParentComponentId(parentId);
        return this;
    }

    NiagaraComponentBuilder deviceName(String deviceName) {
        niagaraComponentDto.setDeviceName(deviceName);
        return this;
    }

    public NiagaraComponentBuilder rackName(String rackName) {
        niagaraComponentDto.setRackName(rackName);
        return this;
    }

    NiagaraComponentBuilder circuitName(String circuitName) {
        niagaraComponentDto.setCircuitName(circuitName);
        return this;
    }

    public NiagaraComponentBuilder tenantId(String tenantId) {
        niagaraComponentDto.setTenantId(tenantId);
        return this;
    }

    public NiagaraComponentBuilder tenantName(String tenantName) {
        niagaraComponentDto.setTenantName(tenantName);
        return this;
    }

    public NiagaraComponentBuilder groupPath(String groupPath) {
        niagaraComponentDto.setGroupPath(groupPath);
        return this;
    }

    public NiagaraComponentBuilder enabled(Boolean enabled) {
        niagaraComponentDto.setEnabled(enabled);
        return this;
    }

    NiagaraComponentBuilder networkConfig(NetworkConfigDto networkConfigDto) {
        niagaraComponentDto.setNetworkConfig(networkConfigDto);
        return this;
    }

    /**
     * Returns the builder's own instance, not a copy, so setters called after build() still change
     * the returned object and are not re-validated.
     */
    public NiagaraComponentDto build() {
        validate();
        return niagaraComponentDto;
    }

    /**
     * Checks run in a fixed order and throw InvalidParameterException on the first failure, so
     * that check decides which message key is reported.
     */
    private void validate() {
        // Check required
        if (StringUtils.isNullOrBlank(niagaraComponentDto.getId())) {
            throw new InvalidParameterException(MessageKeys.NIAGARA_MISSING_COMPONENT_ID);
        }

        if (StringUtils.isNullOrBlank(niagaraComponentDto.getName())) {
            throw new InvalidParameterException(MessageKeys.NIAGARA_MISSING_COMPONENT_NAME);
        }

        // The site check fails only when all three values are blank. For example, a tenant name of
        // "A" with no group path and no location name passes.
        if (StringUtils.isNullOrBlank(niagaraComponentDto.getGroupPath()) &&
            StringUtils.isNullOrBlank(niagaraComponentDto.getLocationName()) &&
            StringUtils.isNullOrBlank(niagaraComponentDto.getTenantName())) {
            throw new InvalidParameterException(MessageKeys.NIAGARA_MISSING_COMPONENT_SITE_NAME);
        }

        if (StringUtils.isNullOrBlank(niagaraComponentDto.getAlarmSourceName())) {
            throw new InvalidParameterException(MessageKeys.NIAGARA_MISSING_COMPONENT_ALARM_SOURCE_NAME);
        }
    }
}
