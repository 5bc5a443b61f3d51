/*
 * Adds the default RACK_SPACE-tagged points to each rack whose collection has none, as the update
 * tied to version "1.2.0". After an admin login it reads all racks through one EntityManager,
 * builds rack and collection DTOs, asks RackService for the default point list using the rack's
 * front and rear unit counts, and appends that list to the collection's output points. The DTO is
 * written back into the existing entity, saved with the same em, and the rack is pushed to
 * Niagara. A rack with any RACK_SPACE entry is skipped whole, so a partly populated rack gets
 * nothing added.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Updates the rack collections with the default space points if they don't already have any.
 */
@Service
public class Update_1_2_0 implements UpdateScript {
    private final CollectionService collectionService;
    private final NiagaraComponentService niagaraComponentService;
    private final RackService rackService;

    @Override
    public String getVersion() {
        return "1.2.0";
    }

    @Override
    public void runUpdate() {
        addRackSpacepoints();
    }

    private void addRackSpacepoints() {
        EvoLogger.info("Adding rack space points.");

        // Must be admin to perform this operation.
        try {
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            environetLoginModule.loginAsAdmin();
        } catch (LoginException e) {
            // Login failure aborts the update before any rack is touched, rethrown unchecked since
            // runUpdate declares no exceptions.
            throw new RuntimeException("Server admin login failed.", e);
        }

        HibernateTransactionManager.execute((EntityManager em) -> {
            List<RackEntity> allRacks = rackService.getAllRackEntities(em);
            // Declared once outside the loop and reassigned for each rack.
            Map<String, PointEntity> rackSpacePointsMap;

            for (RackEntity rack : allRacks) {
                // Find the rack space points.
                rackSpacePointsMap = collectionService.getCollectionTagPointEntityMap(
                        rack.getCollection(),
                        CollectionTagType.RACK_SPACE);
                // Tests the values, not the keys: CollectionUtils.isEmpty is true for a null or
                // empty collection, while a map holding a key with a null value still counts as
                // having space points.
                if (CollectionUtils.isEmpty(rackSpacePointsMap.values())) {
                    // Add them if they don't exist.
                    CollectionEntity collectionEntity = rack.getCollection();
                    RackDto rackDto = rackService.convertToDto(rack, false);
                    CollectionDto collectionDto = collectionService.convertToDto(collectionEntity, false);

                    // Create the RACK_SPACE tagged system points.
                    List<PointDto> spacePointList = rackService.createDefaultPointList(
                            rackDto,
                            collectionDto,
                            String.valueOf(rack.getRackUnitsFront()),
                            String.valueOf(rack.getRackUnitsRear()));

                    // Existing output points are kept and the new space points go after them; a
                    // null list is replaced with a new one so addAll has a target.
                    List<PointDto> outputPoints = collectionDto.getOutputPoints() == null
                            ? new ArrayList<>() : collectionDto.getOutputPoints();
                    outputPoints.addAll(spacePointList);
                    // Needed when a new list was made above; otherwise it sets the same list back.
                    collectionDto.setOutputPoints(outputPoints);
                    // The existing entity is updated in place from the DTO, then saved with the
                    // loop's em.
                    collectionService.convertToExistingEntity(collectionDto, collectionEntity);
                    collectionService.updateCollectionInTransaction(collectionEntity, em);

                    // Niagara is updated only for racks that received space points.
                    niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rack));
                }
            }
        });
    }

    public Update_1_2_0(CollectionService collectionService,
                        NiagaraComponentService niagaraComponentService,
                        RackService rackService) {
        this.collectionService = collectionService;
        this.niagaraComponentService = niagaraComponentService;
        this.rackService = rackService;
    }
}
