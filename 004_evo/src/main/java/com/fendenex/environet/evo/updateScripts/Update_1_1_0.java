/*
 * Adds a KW_CAPACITY_PERCENT point to every rack whose RACK_CAPACITY-tagged point map lacks one,
 * as the update tied to version "1.1.0". It logs in as admin first, then walks all racks inside
 * HibernateTransactionManager.execute, and every read and save goes through the one EntityManager
 * handed to that lambda. Where the TOTAL_KW circuit-total point is also missing, the collection is
 * round-tripped through a CollectionDto so setTotalOutputs can act on it, and it is saved before
 * the capacity point is created. Each changed rack is then saved again and pushed to Niagara;
 * racks that already have the point are left alone, so a second run touches only racks still
 * missing it.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import org.springframework.stereotype.Service;

/**
 * Updates any existing racks with rack capacity points if they don't already have them. Racks that are missing the
 * TOTAL_KW circuit total point get that point created first.
 */
@Service
public class Update_1_1_0 implements UpdateScript {
    /**
     * Spring supplies these services through the constructor; they hold no per-run state.
     */
    private final CollectionService collectionService;
    private final NiagaraComponentService niagaraComponentService;
    private final RackService rackService;
    private final RackCircuitAssociationService rackCircuitAssociationService;

    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public void runUpdate() {
        addRackCapacityPoint();
    }

    private void addRackCapacityPoint() {
        EvoLogger.info("Adding rack capacity points.");

        // Must be admin to perform this operation.
        try {
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            environetLoginModule.loginAsAdmin();
        } catch (LoginException e) {
            // A failed admin login stops the update before any rack is read, rethrown unchecked
            // because runUpdate declares no exceptions.
            throw new RuntimeException("Server admin login failed.", e);
        }

        // Every rack in the loop below is read and saved with this single em.
        HibernateTransactionManager.execute((EntityManager em) -> {
            List<RackEntity> allRacks = rackService.getAllRackEntities(em);

            for (RackEntity rack : allRacks) {
                // Find the kw_capacity point.
                Map<String, PointEntity> rackCapacityMap = collectionService.getCollectionTagPointEntityMap(
                        rack.getCollection(), CollectionTagType.RACK_CAPACITY);

                // The lookup is by key, so a map with no KW_CAPACITY_PERCENT entry and one mapping
                // it to null both count as missing.
                if (rackCapacityMap.get("KW_CAPACITY_PERCENT") == null) {
                    // First make sure the TOTAL_KW circuit total point exists.
                    Map<String, PointEntity> rackTotals = collectionService.getCollectionTagPointEntityMap(
                            rack.getCollection(), CollectionTagType.RACK_CIRCUIT_TOTAL);

                    if (rackTotals.get("TOTAL_KW") == null) {

                        // Convert the collection to and from a DTO to ensure the total output point is created.
                        CollectionDto collectionDto = collectionService.convertToDto(rack.getCollection(), false);
                        // A null output list from the conversion is replaced with an empty one
                        // before setTotalOutputs works on the DTO.
                        if (collectionDto.getOutputPoints() == null) {
                            collectionDto.setOutputPoints(new ArrayList<>());
                        }
                        rackCircuitAssociationService.setTotalOutputs(collectionDto, null);
                        // Copies the DTO changes back onto the rack's existing collection entity
                        // and saves it, so TOTAL_KW exists before the capacity point is made.
                        collectionService.convertToExistingEntity(collectionDto, rack.getCollection());
                        collectionService.updateCollectionInTransaction(rack.getCollection(), em);
                    }

                    // Create the kW capacity percent point and save it into the collection.
                    rackService.createCapacityPercentPoint(rack);
                    // The collection is saved a second time, after the capacity point is added,
                    // using the same em.
                    collectionService.updateCollectionInTransaction(rack.getCollection(), em);

                    // Only racks changed above are sent to Niagara, built from the rack's
                    // component DTO.
                    niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rack));
                }
            }
        });
    }

    public Update_1_1_0(CollectionService collectionService, NiagaraComponentService niagaraComponentService,
                        RackService rackService, RackCircuitAssociationService rackCircuitAssociationService) {
        this.collectionService = collectionService;
        this.niagaraComponentService = niagaraComponentService;
        this.rackService = rackService;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
    }
}
