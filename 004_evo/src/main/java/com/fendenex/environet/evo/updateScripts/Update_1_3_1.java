/*
 * Adds a KWH_SUM point to each tenant's collection and rewires the kWh sum and kWh net derived
 * formulas, as the update tied to version "1.3.1". After an admin login it fetches the tenants
 * and, for each, loads its collection DTO and has CollectionService create the tagged point,
 * passing it the collection's tag and output lists. Units, precision and history are set before
 * the collection is saved, so they go in with it. Only after the save is the point looked up again
 * by its TENANT_POWER tag, and its id is used in the kWh sum formula and in kWh net's
 * netConsumption call. Unlike the rack updates, it works through service calls on DTOs rather than
 * one shared EntityManager.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.CollectionToken;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.springframework.stereotype.Service;

/**
 * Creates the KWH_SUM tenant power point for each tenant and updates the derived formulas of the kWh sum and kWh net
 * points.
 */
@Service
public class Update_1_3_1 implements UpdateScript {
    private final CollectionService collectionService;
    private final PointService pointService;
    private final TenantService tenantService;

    @Override
    public String getVersion() {
        return "1.3.1";
    }

    @Override
    public void runUpdate() {
        // Runs the tenant kWh rework as this version's only step.
        updateTenantKwh();
    }

    private void updateTenantKwh() {
        EvoLogger.info("Updating tenant kwh calculations.");

        // Must be admin to perform this operation.
        try {
            EnvironetLoginModule loginModule = new EnvironetLoginModule();
            loginModule.loginAsAdmin();
        } catch (LoginException e) {
            // Login failure stops the update before any tenant is read, rethrown unchecked since
            // runUpdate declares no exceptions.
            throw new RuntimeException("Server admin login failed.", e);
        }

        List<TenantDto> allTenants = tenantService.getTenants(null).getResults();
        for (TenantDto tenantDto : allTenants) {
            CollectionDto collection = collectionService.getCollection(tenantDto.getCollectionId(), false);

            // These lists come from the collection DTO itself, so the point created into them is
            // part of what updateCollection saves below.
            List<CollectionDto.CollectionTagDto> collectionTags = collection.getTaggedPoints();
            List<PointDto> outputPoints = collection.getOutputPoints();

            // Create the 'KWH Sum' point.
            PointDto kwhSum = collectionService.createTaggedSystemPoint(
                    "",
                    LocaleService.formatEnum(TenantService.TenantPower.KWH_SUM),
                    TenantService.TenantPower.KWH_SUM.name(),
                    collectionTags,
                    outputPoints,
                    CollectionTagType.TENANT_POWER);

            // Ensure the point is correctly configured.
            kwhSum.setUnits(SystemUnits.KILOWATT_HOUR);
            // Two decimal places are kept for the kWh value.
            kwhSum.setPrecision(2);
            // Ties the new point to the tenant's collection by id.
            kwhSum.setCollectionId(collection.getId());

            // Make sure history is enabled.
            PointDto.HistoryConfig historyConfig = new PointDto.HistoryConfig();
            // A new HistoryConfig with only enabled set replaces whatever the created point
            // carried.
            historyConfig.setEnabled(true);
            kwhSum.setHistoryConfig(historyConfig);

            // Save the collection so the new point is created.
            collection = collectionService.updateCollection(collection);

            // Look up the saved point from the updated collection.
            Map<String, PointDto> collectionTagPointMap = collectionService.getCollectionTagPointMap(
                    collection,
                    CollectionTagType.TENANT_POWER);
            // Looked up from the collection returned by updateCollection, because the formulas
            // below use kwhSum.getId(), which needs to be the saved point's id.
            kwhSum = collectionTagPointMap.get(TenantService.TenantPower.KWH_SUM.name());

            // Set the derived formula and update the point.
            kwhSum.getProxyConfig().setDerivedFormula(
                    tenantService.getKwhSumFormula(tenantDto.getKwSum().getId(), kwhSum.getId()));
            // The formula change is saved through PointService, separately from the collection
            // save above.
            pointService.updatePoint(kwhSum);

            // Set the kWh Net derived formula and update it.
            PointDto kwhNet = tenantDto.getKwhNet();
            // kWh Net's formula becomes a netConsumption function call whose single argument is a
            // reference to the new KWH_SUM point.
            kwhNet.getProxyConfig().setDerivedFormula(CollectionToken.createFunctionReference(
                    "netConsumption",
                    new String[]{CollectionToken.createPointReference(kwhSum.getId())}));
            // kWh Net is saved last, after KWH_SUM already has its own formula.
            pointService.updatePoint(kwhNet);
        }
    }

    public Update_1_3_1(CollectionService collectionService,
                        PointService pointService,
                        TenantService tenantService) {
        this.collectionService = collectionService;
        this.pointService = pointService;
        this.tenantService = tenantService;
    }
}
