/*
 * Keeps tenants and the derived power points that summarise their circuits. Each tenant owns a
 * collection of points tagged TENANT_POWER, keyed by TenantPower names. Create and update run
 * inside HibernateTransactionManager transactions: they validate the DTO, copy it onto the entity,
 * rebuild the sum and load formulas from the circuits' points, relink circuits and then create or
 * update a Niagara component. The saved tenant is then re-read in a separate transaction through
 * getTenantById. CSV import resolves contacts, circuit paths and KPI paths to ids, then creates or
 * merges one tenant per row and collects row errors in a BatchResultDto; createTenant, import and
 * export synchronize on the service instance.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateTenantDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

	private final ContactService contactService;
	private final CustomFieldService customFieldService;
	private final CustomFieldDomainService customFieldDomainService;
	private final HibernateTenantDao hibernateTenantDao;
	private final NiagaraComponentService niagaraComponentService;
	private final TenantCsvParser tenantCsvParser;
	@Lazy private final CircuitService circuitService;
	@Lazy private final CollectionService collectionService;
	@Lazy private final PointService pointService;
	/**
	 * Taken from a static accessor rather than injected; it is used only to look up component
	 * status when converting to a DTO.
	 */
	private final CachedValueService cachedValueService = CachedValueService.getInstance();
	
	/**
	 * Each name is the tag key of a point in the tenant collection's TENANT_POWER tag map, e.g.
	 * powerPointMap.get(KWH_NET.name()). The _MAX points hold allocated limits from DTO formulas.
	 * The _SUM points sum circuit points and _USAGE is sum/max*100. The three LOAD points take
	 * min, max and average of circuit load percent. KWH_SUM integrates KW_SUM and KWH_NET applies
	 * netConsumption to KWH_SUM.
	 */
	public enum TenantPower {
		AMPS_MAX, AMPS_SUM, AMPS_USAGE,
		KVA_MAX, KVA_SUM, KVA_USAGE,
		KW_MAX, KW_SUM, KW_USAGE,
		MAX_LOAD, MIN_LOAD, AVG_LOAD,
		KWH_NET, KWH_SUM
	}

	/**
	 * Create a tenant with an associated collection. Note that this creates the tenant using a transaction and
	 * then performs the re-read in a new transaction.
	 */
	public TenantDto createTenant(TenantDto tenantDto) {		
		String entityId;
		// Holding the lock over the whole transaction keeps the duplicate-name check and the
		// insert of one createTenant call from interleaving with another createTenant or CSV
		// import on this instance.
		synchronized(this) {
			entityId = HibernateTransactionManager.executeAndReturn(em -> {
				// Runs before validation because it replaces the DTO's amps, kVA and kW allocated
				// points with new system points. The validation that follows therefore checks
				// those replacement points.
				CollectionDto collection = createDefaultPointList(tenantDto);
				validateTenantCreateUpdate(tenantDto, null, em);
				// Builds the entity and its new collection. During this, setFormulaFromPointList
				// adds the missing SUM and LOAD points, so AMPS_SUM and MAX_LOAD exist here.
				TenantEntity tenantEntity = convertToNewEntity(tenantDto, collection);
				// The formulas set below embed point ids, so they are built only after the entity
				// has been created.
				hibernateTenantDao.create(tenantEntity, em);
				
				// Update circuits to associate with tenant
				if (tenantDto.getCircuits() != null) {
					// All circuits are fetched in one lookup by id, then each one is linked to the
					// new tenant.
					List<String> circuitIds = tenantDto.getCircuits().stream().map(CircuitDto::getId)
							.collect(Collectors.toList());
					Map<String, CircuitEntity> circuitEntityIdMap = circuitService
							.getCircuitEntitiesIdMap(circuitIds, em);
					for (CircuitDto circuitDto : tenantDto.getCircuits()) {
						circuitService.updateTenantAssociation(tenantEntity,
								circuitEntityIdMap.get(circuitDto.getId()), em);
					}
				}
				
				// The tag map is read after creation, so it holds the MAX, SUM, LOAD and kWh
				// points added so far.
				Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(
						tenantEntity.getCollection(), CollectionTagType.TENANT_POWER);
				// Must follow the map lookup because each usage formula needs the ids of both its
				// MAX and SUM points.
				addUsagePoints(tenantEntity, powerPointMap);
				
				// Calculate kWh net + sum
				PointEntity kwhNet = powerPointMap.get(TenantPower.KWH_NET.name());
				PointEntity kwhSum = powerPointMap.get(TenantPower.KWH_SUM.name());
				PointEntity kwSum = powerPointMap.get(TenantPower.KW_SUM.name());
				// KWH_SUM is history-enabled and accumulates from KW_SUM; KWH_NET, created with an
				// empty formula, gets its real formula only here.
				kwhSum.setDerivedFormula(getKwhSumFormula(kwSum.getId(), kwhSum.getId()));
				kwhSum.setHistoryEnabled(true);
				kwhNet.setDerivedFormula(CollectionToken.createFunctionReference("netConsumption",
						CollectionToken.createPointReference(kwhSum.getId())));
				// Persists the new usage points and the formula changes made above within the same
				// transaction.
				collectionService.updateCollectionInTransaction(tenantEntity.getCollection(), em);
				// The Niagara component is built only after the collection holds its final
				// formulas.
				niagaraComponentService.createNiagaraComponent(convertToNiagaraComponent(tenantEntity));
				return tenantEntity.getId();
			});
		}
		// Re-read outside the lock and the creating transaction, so the returned DTO includes
		// circuits, KPIs and generated values.
		return getTenantById(entityId);
	}

	/**
	 * The result is the kWh point's own reference plus product(previousValue(kW), deltaTime(kWh))
	 * divided by 3600. Each evaluation thus adds the last kW reading times the elapsed time. With
	 * deltaTime in seconds, a previous 12 kW over 300 s adds 12*300/3600 = 1 kWh.
	 */
	public String getKwhSumFormula(String kwPointId, String kwhPointId) {
		String kwhPointReference = CollectionToken.createPointReference(kwhPointId);
		String delta = CollectionToken.createFunctionReference("deltaTime", kwhPointReference);
		String previousVal = CollectionToken.createFunctionReference("previousValue",
				CollectionToken.createPointReference(kwPointId));
		String product = CollectionToken.createFunctionReference("product", previousVal, delta);
		return kwhPointReference + " + (" + product + " / 3600)";
	}	
	
	/**
	 * Returns a BatchResultDto where numberMatched is the count of parsed rows and numberProcessed
	 * the count of rows created or updated. Each row fails on its own: its exception is caught,
	 * reported under its row label and logged, and the loop goes on.
	 */
	public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
		BatchResultDto batchResultDto = new BatchResultDto();
		// The lock covers the whole import. createTenant's own synchronized block is reentrant for
		// the same thread, so nesting does not deadlock.
		synchronized(this) {
			CommonCsvParser.CsvParseResult<TenantDto> parseResult = tenantCsvParser.parseCsv(csv, 
					customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
			batchResultDto.setNumberMatched(parseResult.getRows().size());
			int numProcessed = 0;
			// Contact and circuit lookup maps are built once per import and only when at least one
			// row was parsed.
			if (!parseResult.getRows().isEmpty()) {
				CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
				CaseInsensitiveMap<String, CircuitDto> circuitPathToIdMap = circuitService.getCircuitPathToDtoMap();
				for (CommonCsvParser.CsvParseResult.Row<TenantDto> row : parseResult.getRows()) {
					TenantDto tenantDto = row.getDto();
					try {
						// Parse failures are recorded with the parser's message and skip the row
						// without throwing.
						if (row.failed()) {
							batchResultDto.addErrorMessage(null, 
									LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
									row.getMessage());
							
						} else if (tenantDto == null) {
							// Exceptions thrown in this block are caught below and reported
							// against the current row.
							throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
						} else if (tenantDto.getName() == null || tenantDto.getName().trim().isEmpty()) {
							throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
						} else {
							contactService.setContactIdFromNameLookup(tenantDto.getContact(), contactNameToIdMap);
							if (CollectionUtils.isNotEmpty(tenantDto.getCircuits())) {
								List<CircuitDto> fullCircuitList = new ArrayList<>();
								for (CircuitDto circuitDto : tenantDto.getCircuits()) {
									DeviceDto device = circuitDto.getDevice();
									// Circuits are matched by the path location/device/circuit,
									// e.g. "Hall A/PDU-1/CB-3". The lookup map is
									// case-insensitive, so a differently cased path still matches.
									// An unknown path fails the whole row.
									LocationDto location = device.getLocation();
									String path = location.getName() + "/" +
											device.getName() + "/" + 
											circuitDto.getName();
									if (!circuitPathToIdMap.containsKey(path)) {
										throw new InvalidParameterException(MessageKeys.CIRCUIT_PATH_NOT_FOUND, path);
									} else {
										fullCircuitList.add(circuitPathToIdMap.get(path));
									}
								}
								// Replaces the parsed circuit stubs with the stored circuit DTOs,
								// which carry ids for linking.
								tenantDto.setCircuits(fullCircuitList);
							}
							Query query = new Query();
							// Looks up an existing tenant by exact name. When several match, only
							// the first result is used.
							Query.QueryEQFilter nameFilter = new Query.QueryEQFilter("name", tenantDto.getName());
							query.setFilter(nameFilter);
							TenantDto existingTenant = null;
							QueryResult<TenantDto> queryResult = getTenants(query);
							if (!queryResult.getResults().isEmpty()) {
								existingTenant = queryResult.getResults().get(0);
							}
							if ((existingTenant != null) && !updateExisting) {
								throw new InvalidParameterException(MessageKeys.TENANT_ALREADY_EXISTS);
							} else {
								if (existingTenant != null) {
									// The collection id is copied first so that
									// getTenantAssociatedCollectionIds includes the tenant's own
									// collection. KPI paths can then resolve to points of the
									// tenant or any of the row's circuits.
									tenantDto.setCollectionId(existingTenant.getCollectionId());
									Map<String, PointDto> pointPathToDtoMap = pointService
											.getPointPathToDtoByCollection(getTenantAssociatedCollectionIds(tenantDto));
									// A KPI with no path resolves to null, and
									// updateTenantFromTemplate copies KPIs unconditionally, so an
									// empty KPI column clears that KPI.
									tenantDto.setKpi1(matchKpiPathToId(tenantDto.getKpi1(), pointPathToDtoMap));
									tenantDto.setKpi2(matchKpiPathToId(tenantDto.getKpi2(), pointPathToDtoMap));
									tenantDto.setKpi3(matchKpiPathToId(tenantDto.getKpi3(), pointPathToDtoMap));
									updateTenantFromTemplate(existingTenant, tenantDto);
								} else {
									// New tenants take the default KPIs set in convertToNewEntity;
									// KPI columns are not resolved on this branch.
									createTenant(tenantDto);
								}
								numProcessed++;
							}
						}
					} catch (Exception ex) {
						// Falls back to a generic localized message when the exception has none.
						String errorMessage = (ex.getLocalizedMessage() == null)
								? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
									: ex.getLocalizedMessage();
						batchResultDto.addErrorMessage(null, 
								LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
								errorMessage);
						EvoLogger.warning("Error processing CSV: "+ex.getMessage(), ex);
					}
				}
			}
			batchResultDto.setNumberProcessed(numProcessed);
		}
		return batchResultDto;
	}
	
	public String exportToCsv(Query query) throws IOException {
		List<TenantDto> tenantDtos;
		// Only the read is locked; CSV conversion happens after the lock is released.
		synchronized(this) {
			tenantDtos = getTenants(query).getResults();
		}
		return tenantCsvParser.convertToCsv(tenantDtos,
				customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
	}
	
	/**
	 * Returns null when no tenant has this id. Otherwise returns the full DTO, including circuits
	 * and KPIs.
	 */
	public TenantDto getTenantById(String tenantId) {
		return HibernateTransactionManager.executeAndReturn(em -> {
			TenantDto tenantDto = null;
			TenantEntity tenantEntity = hibernateTenantDao.findById(tenantId, em);
			if (tenantEntity != null) {
				tenantDto = convertToDto(tenantEntity, false);
			}
			return tenantDto;
		});
	}

	public boolean tenantExists(String tenantId) {
		return HibernateTransactionManager.executeAndReturn(em -> tenantExistsInTransaction(tenantId, em));
	}

	/**
	 * Uses the caller's EntityManager so the check can join a transaction already in progress.
	 */
	public boolean tenantExistsInTransaction(String tenantId, EntityManager em) {
		return hibernateTenantDao.existsById(tenantId, em);
	}

	/**
	 * Loads and fully converts every tenant, then applies the query's filter to the in-memory
	 * list. The cost therefore grows with the total number of tenants, not with the number
	 * matched.
	 */
	public QueryResult<TenantDto> getTenants(Query query) {
		List<TenantDto> dtoList = HibernateTransactionManager.executeAndReturn(em -> {
			List<TenantDto> tenantDtoList = new ArrayList<>();
			List<TenantEntity> tenantEntityList = hibernateTenantDao.find(em);
			if (CollectionUtils.isNotEmpty(tenantEntityList)) {
				for (TenantEntity tenantEntity : tenantEntityList) {
					TenantDto tenantDto = convertToDto(tenantEntity, false);
					tenantDtoList.add(tenantDto);
				}
			}
			return tenantDtoList;
		});
		return Query.executeQuery(query, dtoList);
	}
	
	/**
	 * Package-private lookup that returns the raw entity within the caller's transaction.
	 */
	TenantEntity getTenantEntityInTransaction(String id, EntityManager em) {
		return hibernateTenantDao.findById(id, em);
	}

	/**
	 * Returns only the names of the tenants the DAO associates with the location.
	 */
	public List<String> getTenantNamesByLocation(String locationId) {
		return HibernateTransactionManager.executeAndReturn(em -> {
			List<TenantEntity> tenantEntities  = hibernateTenantDao.getTenantsByLocation(locationId, em);
			List<String> tenantNames = new ArrayList<>();
			for (TenantEntity tenant: tenantEntities) {
				tenantNames.add(tenant.getName());
			}
			return tenantNames;
		});
	}

	/**
	 * Update a tenant. Note that this effectively links a new set of circuits to the tenant. Also assumes contact
	 * and custom field DTO's contain associated entity IDs.
	 */
	public TenantDto updateTenant(TenantDto tenantDto) {	
		HibernateTransactionManager.execute(em -> {
			TenantEntity tenantEntity = hibernateTenantDao.findById(tenantDto.getId(), em);
			// Validation runs before the existence check. For an unknown id it sees a null entity
			// and an empty existing-point map, so a validation error can be reported instead of
			// record-not-found.
			validateTenantCreateUpdate(tenantDto, tenantEntity, em);
			if (tenantEntity == null) {
				throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, tenantDto.getId());
			}
			// Snapshot of the circuits linked before this update, keyed by id, used to work out
			// which links to add and which to remove.
			Map<String, CircuitEntity> existingCircuits = new HashMap<>();
			if (tenantEntity.getCircuits() != null) {
				for (CircuitEntity circuit : tenantEntity.getCircuits()) {
					existingCircuits.put(circuit.getId(), circuit);
				}
			}
			
			// Checks the version, copies fields, rewrites the sum and load formulas from the DTO's
			// circuit points and drops KPIs outside the tenant's collections.
			convertToExistingEntity(tenantDto, tenantEntity);	
			
			hibernateTenantDao.update(tenantEntity, em);
			
			// Update circuits to a new set, creating new links and removing old ones
			Map<String, CircuitDto> newCircuits = new HashMap<>();
			List<String> newCircuitIds = new ArrayList<>();
			if (tenantDto.getCircuits() != null) {
				for (CircuitDto circuit : tenantDto.getCircuits()) {
					newCircuits.put(circuit.getId(), circuit);
					newCircuitIds.add(circuit.getId());
				}
			}
			Map<String, CircuitEntity> newCircuitIdMap = circuitService.getCircuitEntitiesIdMap(newCircuitIds, em);

			// Example: existing {A,B} and new {B,C} links C, unlinks A and leaves B untouched.
			for (CircuitDto circuitDto: newCircuits.values()) {
				if (!existingCircuits.containsKey(circuitDto.getId())) {
					circuitService.updateTenantAssociation(tenantEntity, newCircuitIdMap.get(circuitDto.getId()), em);
				}
			}
			for (CircuitEntity circuitEntity: existingCircuits.values()) {
				if (!newCircuits.containsKey(circuitEntity.getId())) {
					circuitService.removeTenantAssociation(circuitEntity, em);
				}
			}
			// The Niagara component is refreshed in the same transaction, after the entity and
			// links have changed.
			niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponent(tenantEntity));
		});
		return getTenantById(tenantDto.getId());
	}
	
	/**
	 * Merges a parsed CSV row into a stored tenant DTO, then saves it with updateTenant. Null
	 * scalar fields and a null circuit list keep the stored values. KPIs are always overwritten,
	 * so a null KPI clears it. The stored DTO carries its version from the read, so the
	 * optimistic-lock check in convertToExistingEntity applies.
	 */
	private void updateTenantFromTemplate(TenantDto existingTenantDto, TenantDto template) {
		if (template.getName() != null) {
			existingTenantDto.setName(template.getName());
		}
		if (template.getTenantId() != null) {
			existingTenantDto.setTenantId(template.getTenantId());
		}
		if (template.getAddressLine1() != null) {
			existingTenantDto.setAddressLine1(template.getAddressLine1());
		}
		if (template.getAddressLine2() != null) {
			existingTenantDto.setAddressLine2(template.getAddressLine2());
		}
		if (template.getAddressLine3() != null) {
			existingTenantDto.setAddressLine3(template.getAddressLine3());
		}
		if (template.getAmpsAllocated() != null) {
			existingTenantDto.setAmpsAllocated(template.getAmpsAllocated());
		}
		if (template.getKvaAllocated() != null) {
			existingTenantDto.setKvaAllocated(template.getKvaAllocated());
		}
		if (template.getKwAllocated() != null) {
			existingTenantDto.setKwAllocated(template.getKwAllocated());
		}
		// A non-null circuit list replaces the stored list as a whole, so circuits missing from it
		// are unlinked by updateTenant.
		if (template.getCircuits() != null) {
			existingTenantDto.setCircuits(template.getCircuits());
		}
		existingTenantDto.setKpi1(template.getKpi1());
		existingTenantDto.setKpi2(template.getKpi2());
		existingTenantDto.setKpi3(template.getKpi3());
		
		// Contact and custom fields go through merge helpers instead of plain null checks.
		existingTenantDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(existingTenantDto.getContact(), template.getContact()));
		existingTenantDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(
				existingTenantDto.getCustomFields(), template.getCustomFields()));
		updateTenant(existingTenantDto);
	}
	
	public BatchResultDto deleteTenants(Query query) {
		BatchResultDto batchResultDto = new BatchResultDto();
		// A filter is required, so a null or filterless query cannot delete every tenant.
		if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		} else {
			QueryResult<TenantDto> queryResult = getTenants(query);
			batchResultDto.setNumberMatched(queryResult.getTotalCount());
			// Each tenant is deleted in its own transaction. A failure is recorded with the
			// tenant's id and name, and the loop moves on to the next tenant.
			for (TenantDto tenantDto : queryResult.getResults()) {
				try {
					deleteTenant(tenantDto.getId());
					batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
				} catch (Exception e) {
					batchResultDto.addErrorMessage(String.valueOf(tenantDto.getId()), tenantDto.getName(), e.getMessage());
				}
			}
			return batchResultDto;
		}				
	}
	
	/**
	 * An unknown id does nothing. Circuits are unlinked before the tenant row is deleted.
	 */
	public void deleteTenant(String tenantId) {
		HibernateTransactionManager.execute(em -> {
			TenantEntity tenantEntity = hibernateTenantDao.findById(tenantId, em);
			if (tenantEntity != null) {
				if (tenantEntity.getCircuits() != null) {
					for (CircuitEntity circuit : tenantEntity.getCircuits()) {
						circuitService.removeTenantAssociation(circuit, em);
					}
				}
				hibernateTenantDao.delete(tenantId, em);
				// Uses the entity already loaded in memory, whose collection id is the Niagara
				// component's key here.
				niagaraComponentService.deleteNiagaraComponent(tenantEntity.getCollection().getId());
			}
		});
	}
	
	/**
	 * Same conversion as getTenants, but in the caller's transaction and without applying a query.
	 */
	public List<TenantDto> getTenantsInTransaction(EntityManager em) {
		List<TenantEntity> tenantEntities = hibernateTenantDao.find(em);
		List<TenantDto> tenantDtos = new ArrayList<>();
		for (TenantEntity tenantEntity : tenantEntities) {
			TenantDto tenantDto = convertToDto(tenantEntity, false);
			tenantDtos.add(tenantDto);
		}
		return tenantDtos;
	}	
	
	/**
	 * Update tenants that are matched by the specified query. Updatable fields are KPI. 
	 */
	public BatchResultDto updateTenants(TenantDto template, Query query) {
		BatchResultDto result = new BatchResultDto();
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
		} else if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		} else {
			QueryResult<TenantDto> queryResult = getTenants(query);
			result.setNumberMatched(queryResult.getTotalCount());
			for (TenantDto tenantToUpdate : queryResult.getResults()) {
				try {
					// Built for each tenant because the same KPI name maps to a different point in
					// each tenant.
					Map<String, PointDto> kpiNameToIdMap = getKpiNameToIdMap(tenantToUpdate);

					// If the template has KPIs set, look up the values by name in the map from above
					if (template.getKpi1() != null) {
						PointDto kpi = kpiNameToIdMap.get(template.getKpi1().getName());
						tenantToUpdate.setKpi1(kpi);
					}

					if (template.getKpi2() != null) {
						PointDto kpi = kpiNameToIdMap.get(template.getKpi2().getName());
						tenantToUpdate.setKpi2(kpi);
					}

					if (template.getKpi3() != null) {
						PointDto kpi = kpiNameToIdMap.get(template.getKpi3().getName());
						tenantToUpdate.setKpi3(kpi);
					}

					// Save the tenant
					updateTenant(tenantToUpdate);
					result.setNumberProcessed(result.getNumberProcessed() + 1);
				} catch (Exception e) {
					result.addErrorMessage(tenantToUpdate.getId(), tenantToUpdate.getName(), e.getMessage());
				}
			}
			return result;
		}
	}

	/**
	 * Unlike setCircuitsOnEntity, which reads the DTO, this rebuilds the sum and load formulas
	 * from the circuits currently linked to the entity. It then drops KPI tags whose points lie
	 * outside the tenant's and those circuits' collections, and persists the result with the
	 * caller's EntityManager.
	 */
	@SuppressWarnings("WeakerAccess")
	void updateCircuitsOnEntity(TenantEntity tenantEntity, EntityManager em) {
		CollectionEntity collection = tenantEntity.getCollection();
		Map<String, PointEntity> pointPowerMap = collectionService.getCollectionTagPointEntityMap(
				collection, CollectionTagType.TENANT_POWER);
		PowerAllocatedReferenceLists powerLists = new PowerAllocatedReferenceLists();
		
		List<String> associatedCollectionIds = new ArrayList<>();
		associatedCollectionIds.add(tenantEntity.getCollection().getId());
		
		for (CircuitEntity circuitEntity : tenantEntity.getCircuits()) {
			associatedCollectionIds.add(circuitEntity.getCollection().getId());
			// Only phase-independent points are used. A circuit without a given property adds
			// nothing to that formula.
			Map<ElectricalProperty, PointEntity> electricPointMap = CircuitUtils.getTypePhaseIndependentPoints(
					circuitEntity);
			PointEntity ampPoint = electricPointMap.get(ElectricalProperty.AMPS);
			if (ampPoint != null) {
				powerLists.addAmpId(ampPoint.getId());
			}
			
			PointEntity kvaPoint = electricPointMap.get(ElectricalProperty.KVA);
			if (kvaPoint != null) {
				powerLists.addKvaId(kvaPoint.getId());
			}
			
			PointEntity kwPoint = electricPointMap.get(ElectricalProperty.KW);
			if (kwPoint != null) {
				powerLists.addKwId(kwPoint.getId());
			}
			
			PointEntity loadPoint = electricPointMap.get(ElectricalProperty.LOAD_PERCENT);
			if (loadPoint != null) {
				powerLists.addLoadId(loadPoint.getId());
			}
		}
		setPowerAllocatedFormulas(powerLists, pointPowerMap, collection);
		
		// Keep only KPIs whose points belong to the tenant or its circuits
		List<CollectionEntity.CollectionTag> kpiTags = collection.getTaggedPoints().stream()
				.filter(tag -> tag.getTagType().equals(CollectionTagType.KPI) &&
						associatedCollectionIds.contains(tag.getPoint().getCollection().getId()))
				.collect(Collectors.toList());
		collectionService.replaceCollectionTagsByType(collection, CollectionTagType.KPI, kpiTags);
		collectionService.updateCollectionInTransaction(collection, em);
		niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponent(tenantEntity));
	}
		
	/* Private Methods */
	
	private TenantEntity convertToNewEntity(TenantDto tenantDto, CollectionDto collectionDto) {
		TenantEntity tenantEntity = new TenantEntity();
		CollectionEntity collectionEntity = new CollectionEntity();
		collectionService.convertToExistingEntity(collectionDto, collectionEntity);
		BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
		tenantEntity.setCollection(collectionEntity);
		// On a new tenant the DTO has no id, so the KPI filtering is skipped. The SUM and LOAD
		// points do not exist yet and are created and tagged here.
		convertToExistingEntity(tenantDto, tenantEntity);
		Map<String, PointEntity> taggedPointMap =
				collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.TENANT_POWER);
		PointEntity kpi1 = taggedPointMap.get(TenantPower.AMPS_SUM.name());
		PointEntity kpi2 = taggedPointMap.get(TenantPower.MAX_LOAD.name());
		PointEntity kpi3 = taggedPointMap.get(TenantPower.KWH_NET.name());
 		// New tenants default to KPIs AMPS_SUM, MAX_LOAD and KWH_NET; each is looked up by its tag
 		// key just before this.
 		collectionService.tagKpiPointEntities(collectionEntity, kpi1, kpi2, kpi3);
		BeanMappingUtils.setDefaultCreatedFields(tenantEntity);
		return tenantEntity;
	}
	
	/**
	 * Builds the five initial points: three allocated limits whose formulas come from the DTO
	 * through getFormulaWithDefault, and two kWh points with empty formulas that createTenant
	 * fills in after creation. createTaggedSystemPoint receives the tag and point lists that
	 * become the collection's tagged and output points.
	 */
	private CollectionDto createDefaultPointList(TenantDto tenant) {
		CollectionDto collection = new CollectionDto();
		List<PointDto> defaultPoints = new ArrayList<>();
		List<CollectionDto.CollectionTagDto> collectionTags = new ArrayList<>();
		
		PointDto maxAmps = collectionService.createTaggedSystemPoint(
				pointService.getFormulaWithDefault(tenant.getAmpsAllocated()),
				LocaleService.formatEnum(TenantPower.AMPS_MAX), TenantPower.AMPS_MAX.name(), collectionTags, defaultPoints,
				CollectionTagType.TENANT_POWER);
		maxAmps.setUnits(SystemUnits.AMPERE);
		maxAmps.setPrecision(1);
		// The DTO's allocated fields are replaced by these system points, so validation and
		// conversion see them.
		tenant.setAmpsAllocated(maxAmps);
		
		PointDto maxKVA = collectionService.createTaggedSystemPoint(
				pointService.getFormulaWithDefault(tenant.getKvaAllocated()),
				LocaleService.formatEnum(TenantPower.KVA_MAX), TenantPower.KVA_MAX.name(), collectionTags, defaultPoints,
				CollectionTagType.TENANT_POWER);
		maxKVA.setUnits(SystemUnits.KILOVOLT_AMPERE);
		maxKVA.setPrecision(1);
		tenant.setKvaAllocated(maxKVA);
		
		PointDto maxKW = collectionService.createTaggedSystemPoint(
				pointService.getFormulaWithDefault(tenant.getKwAllocated()),
				LocaleService.formatEnum(TenantPower.KW_MAX), TenantPower.KW_MAX.name(), collectionTags, defaultPoints,
				CollectionTagType.TENANT_POWER);
		maxKW.setUnits(SystemUnits.KILOWATT);
		maxKW.setPrecision(1);
		tenant.setKwAllocated(maxKW);
		
		// Empty formula for now; createTenant sets the netConsumption formula once point ids
		// exist.
		PointDto kwhNet = collectionService.createTaggedSystemPoint("",
				LocaleService.formatEnum(TenantPower.KWH_NET), TenantPower.KWH_NET.name(), collectionTags, defaultPoints,
				CollectionTagType.TENANT_POWER);
		kwhNet.setUnits(SystemUnits.KILOWATT_HOUR);
		kwhNet.setPrecision(2);
		tenant.setKwhNet(kwhNet);

		PointDto kwhSum = collectionService.createTaggedSystemPoint("",
				LocaleService.formatEnum(TenantPower.KWH_SUM), TenantPower.KWH_SUM.name(), collectionTags, defaultPoints,
				CollectionTagType.TENANT_POWER);
		kwhSum.setUnits(SystemUnits.KILOWATT_HOUR);
		kwhSum.setPrecision(2);
		tenant.setKwhSum(kwhSum);
		
		collection.setTaggedPoints(collectionTags);
		collection.setOutputPoints(defaultPoints);
		return collection;
	}
	
	/**
	 * Adds AMPS_USAGE, KVA_USAGE and KW_USAGE; it needs the MAX and SUM points of each kind to
	 * already be in the map.
	 */
	private void addUsagePoints(TenantEntity tenantEntity, Map<String, PointEntity> powerPointMap) {
		CollectionEntity collectionEntity = tenantEntity.getCollection();
		
		PointEntity ampsMax = powerPointMap.get(TenantPower.AMPS_MAX.name());
		PointEntity ampsSum = powerPointMap.get(TenantPower.AMPS_SUM.name());
		createUsagePoint(TenantPower.AMPS_USAGE, ampsMax, ampsSum, collectionEntity);
		
		PointEntity kvaMax = powerPointMap.get(TenantPower.KVA_MAX.name());
		PointEntity kvaSum = powerPointMap.get(TenantPower.KVA_SUM.name());
		createUsagePoint(TenantPower.KVA_USAGE, kvaMax, kvaSum, collectionEntity);
		
		PointEntity kwMax = powerPointMap.get(TenantPower.KW_MAX.name());
		PointEntity kwSum = powerPointMap.get(TenantPower.KW_SUM.name());
		createUsagePoint(TenantPower.KW_USAGE, kwMax, kwSum, collectionEntity);
	}
	
	private void createUsagePoint(TenantPower powerType, PointEntity maxPoint, PointEntity sumPoint,
			CollectionEntity collectionEntity) {
		// Example: sum id s1 and max id m1 give "({s1} / {m1}) * 100"; 40 A used of 50 A allocated
		// yields 80 percent.
		String formula = "({" + sumPoint.getId() + "} / {" + maxPoint.getId() + "}) * 100";
		PointEntity usagePoint = 
				pointService.createSystemPointEntity(LocaleService.formatEnum(powerType), formula, PointType.NUMERIC, collectionEntity);
		usagePoint.setUnits(SystemUnits.PERCENT);
		collectionEntity.getOutputPoints().add(usagePoint);
		// Tagging under the TenantPower name lets convertToDto find the point again through the
		// tag map.
		CollectionEntity.CollectionTag tag = collectionService.createCollectionTagEntity(CollectionTagType.TENANT_POWER, usagePoint, powerType.name());
		collectionEntity.getTaggedPoints().add(tag);
	}
	
	private void convertToExistingEntity(TenantDto tenantDto, TenantEntity tenantEntity) {
		BeanMappingUtils.setDefaultUpdatedFields(tenantEntity);
		// The version check comes before any field is copied. A stale DTO therefore aborts the
		// update before its values reach the entity.
		OptimisticLockingHelper.validateVersion(tenantDto, tenantEntity);
		
		/* Base */
		tenantEntity.setName(tenantDto.getName());
		tenantEntity.setTenantId(tenantDto.getTenantId());
		
		/* Address */
		tenantEntity.setAddressLine1(tenantDto.getAddressLine1());
		tenantEntity.setAddressLine2(tenantDto.getAddressLine2());
		tenantEntity.setAddressLine3(tenantDto.getAddressLine3());

		/* Contact */
		ContactEntity contactEntity = null;
		// The contact is linked by id only; a null contact on the DTO clears the link.
		if (tenantDto.getContact() != null) {
			contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class,
					tenantDto.getContact().getId());
		}
		tenantEntity.setContact(contactEntity);
		
		/* Update tenant's Collection */
		CollectionEntity collection = tenantEntity.getCollection();
		
		/* Make sure tenant power points have proper formulas */
		Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(collection,
				CollectionTagType.TENANT_POWER);
		
		// An allocated formula is replaced only when the DTO supplies one; otherwise the stored
		// formula stays. The same applies to kVA and kW below.
		PointDto maxAmpsDto = tenantDto.getAmpsAllocated();
		if ((maxAmpsDto != null) && (maxAmpsDto.getProxyConfig() != null) && 
				(maxAmpsDto.getProxyConfig().getDerivedFormula() != null)) {
			PointEntity maxAmpsEntity = powerPointMap.get(TenantPower.AMPS_MAX.name());
			maxAmpsEntity.setDerivedFormula(maxAmpsDto.getProxyConfig().getDerivedFormula());
		}
		
		PointDto maxKvaDto = tenantDto.getKvaAllocated();
		if ((maxKvaDto != null) && (maxKvaDto.getProxyConfig() != null) &&
				(maxKvaDto.getProxyConfig().getDerivedFormula() != null)) {
			PointEntity maxKvaEntity = powerPointMap.get(TenantPower.KVA_MAX.name());
			maxKvaEntity.setDerivedFormula(maxKvaDto.getProxyConfig().getDerivedFormula());
		}
		
		PointDto maxKwDto = tenantDto.getKwAllocated();
		if ((maxKwDto != null) && (maxKwDto.getProxyConfig() != null) &&
				(maxKwDto.getProxyConfig().getDerivedFormula() != null)) {
			PointEntity maxKwEntity = powerPointMap.get(TenantPower.KW_MAX.name());
			maxKwEntity.setDerivedFormula(maxKwDto.getProxyConfig().getDerivedFormula());
		}

		/* Set Circuits */
		setCircuitsOnEntity(tenantDto.getCircuits(), tenantDto, tenantEntity, powerPointMap);
		
		/* Drop KPIs not belonging to the tenant or its circuits. Only if already saved in the database at least once */
		if (tenantDto.getId() != null) {
			List<String> kpiCollectionIds = getTenantAssociatedCollectionIds(tenantDto);
			if (tenantDto.getKpi1() != null) {
				if (!kpiCollectionIds.contains(tenantDto.getKpi1().getCollectionId())) {
					tenantDto.setKpi1(null);
				}
			}
			if (tenantDto.getKpi2() != null) {
				if (!kpiCollectionIds.contains(tenantDto.getKpi2().getCollectionId())) {
					tenantDto.setKpi2(null);
				}
			}
			if (tenantDto.getKpi3() != null) {
				if (!kpiCollectionIds.contains(tenantDto.getKpi3().getCollectionId())) {
					tenantDto.setKpi3(null);
				}
			}
			collectionService.convertPointDtosToCollectionKpiEntities(
					collection, tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3());
		}
		
		/* Process Custom Fields */
		tenantEntity.setCustomFields(customFieldService.processCustomFields(
				tenantDto.getCustomFields(), tenantEntity.getCustomFields(),
				CustomFieldDomainType.TENANT, TenantEntity.TenantCustomField::new));
	}
	
	/**
	 * Also sets each circuit DTO's tenant to this DTO, changing the caller's circuit objects. Null
	 * circuits produce empty lists, so every formula becomes "0".
	 */
	private void setCircuitsOnEntity(List<CircuitDto> circuits, TenantDto tenantDto, TenantEntity tenantEntity,
			Map<String, PointEntity> pointPowerMap) {
		PowerAllocatedReferenceLists powerAllocatedReferenceLists = new PowerAllocatedReferenceLists();
		if (circuits != null) {
			for (CircuitDto circuitDto : circuits) {
				circuitDto.setTenant(tenantDto);
				if (circuitDto.getAmps() != null) {
					powerAllocatedReferenceLists.addAmpId(circuitDto.getAmps().getId());
				}
				if (circuitDto.getKva() != null) {
					powerAllocatedReferenceLists.addKvaId(circuitDto.getKva().getId());
				}
				if (circuitDto.getKw() != null) {
					powerAllocatedReferenceLists.addKwId(circuitDto.getKw().getId());
				}
				if (circuitDto.getLoadPercent() != null) {
					powerAllocatedReferenceLists.addLoadId(circuitDto.getLoadPercent().getId());
				}
			}
		}
		CollectionEntity collection = tenantEntity.getCollection();
		setPowerAllocatedFormulas(powerAllocatedReferenceLists, pointPowerMap, collection);
	}
	
	/**
	 * All six formulas are rewritten on each call. The single load list feeds min, max and average
	 * alike.
	 */
	private void setPowerAllocatedFormulas(PowerAllocatedReferenceLists powerAllocatedReferenceLists,
			Map<String, PointEntity> powerPointsIdMap, CollectionEntity collection) {
		// Update sums
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.AMPS_SUM.name()), 
				powerAllocatedReferenceLists.getAmpSumPointIds(),
				"sum", TenantPower.AMPS_SUM, collection, SystemUnits.AMPERE);
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.KVA_SUM.name()),
				powerAllocatedReferenceLists.getKvaSumPointIds(),
				"sum", TenantPower.KVA_SUM, collection, SystemUnits.KILOVOLT_AMPERE);
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.KW_SUM.name()),
				powerAllocatedReferenceLists.getKwSumPointIds(),
				"sum", TenantPower.KW_SUM, collection, SystemUnits.KILOWATT);

		// Update loads
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.MIN_LOAD.name()),
				powerAllocatedReferenceLists.getLoadSumPointIds(), "min", TenantPower.MIN_LOAD, collection, SystemUnits.PERCENT);
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.MAX_LOAD.name()),
				powerAllocatedReferenceLists.getLoadSumPointIds(), "max", TenantPower.MAX_LOAD, collection, SystemUnits.PERCENT);
		setFormulaFromPointList(powerPointsIdMap.get(TenantPower.AVG_LOAD.name()),
				powerAllocatedReferenceLists.getLoadSumPointIds(), "average", TenantPower.AVG_LOAD, collection, SystemUnits.PERCENT);
	}
	
	/**
	 * Builds function(id1,id2,...) from the braced ids, e.g. sum over {p1} and {p2}; an empty list
	 * gives "0". If the tagged point is missing it is created, tagged and given units and
	 * precision 2 (percent points keep the default). Otherwise only its formula is replaced.
	 */
	@SuppressWarnings("WeakerAccess")
	private void setFormulaFromPointList(PointEntity outputPoint, List<String> inputPointIds, 
			String function, TenantPower pointName, CollectionEntity collection, SystemUnits units) {
		String formula;
		if (CollectionUtils.isNotEmpty(inputPointIds)) {
			formula = function + '(' + StringUtils.join(inputPointIds, ",", true) + ')';
		} else {
			formula = "0";
		}
		if (outputPoint == null) {
			outputPoint = pointService.createSystemPointEntity(LocaleService.formatEnum(pointName), formula, PointType.NUMERIC, collection);
			outputPoint.setUnits(units);
			if (units != SystemUnits.PERCENT) outputPoint.setPointPrecision(2);
			collection.getOutputPoints().add(outputPoint);
			CollectionEntity.CollectionTag pointTag = collectionService.createCollectionTagEntity(CollectionTagType.TENANT_POWER,
					outputPoint, pointName.name());
			collection.getTaggedPoints().add(pointTag);
		} else {
			outputPoint.setDerivedFormula(formula);
		}
	}
	
	@SuppressWarnings("SameParameterValue")
	TenantDto convertToDto(TenantEntity tenantEntity, boolean getMinimalData) {
		return convertToDtoUsingCachedValues(tenantEntity, getMinimalData, null);
	}
	
	/**
	 * With getMinimalData set, only base fields, contact, custom fields, status and the power
	 * points are filled; circuits, rack and location counts and KPIs are skipped. cachedValues is
	 * passed through to the status lookup.
	 */
	public TenantDto convertToDtoUsingCachedValues(TenantEntity tenantEntity, boolean getMinimalData,
			CachedValuesDto cachedValues) {
		TenantDto tenantDto = null;
		if (tenantEntity != null) {
			tenantDto = new TenantDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(tenantEntity, tenantDto);
			tenantDto.setName(tenantEntity.getName());
			// A tenant's path is just its name.
			tenantDto.setPath(tenantEntity.getName());
			tenantDto.setTenantId(tenantEntity.getTenantId());
			tenantDto.setAddressLine1(tenantEntity.getAddressLine1());
			tenantDto.setAddressLine2(tenantEntity.getAddressLine2());
			tenantDto.setAddressLine3(tenantEntity.getAddressLine3());
			tenantDto.setContact(contactService.convertToDto(tenantEntity.getContact()));
			tenantDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(tenantEntity.getCustomFields()));
			
			CollectionEntity collectionEntity = tenantEntity.getCollection();
			tenantDto.setCollectionId(collectionEntity.getId());
			tenantDto.setStatus(cachedValueService.getComponentStatus(collectionEntity.getId(), cachedValues));
			
			Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(
					collectionEntity, CollectionTagType.TENANT_POWER);
			setPowerPoint(TenantPower.AMPS_MAX, powerPointMap, tenantDto::setAmpsAllocated);
			setPowerPoint(TenantPower.KVA_MAX, powerPointMap, tenantDto::setKvaAllocated);
			setPowerPoint(TenantPower.KW_MAX, powerPointMap, tenantDto::setKwAllocated);
			setPowerPoint(TenantPower.AMPS_SUM, powerPointMap, tenantDto::setAmpsSum);
			setPowerPoint(TenantPower.AMPS_USAGE, powerPointMap, tenantDto::setAmpsUsage);
			setPowerPoint(TenantPower.KVA_SUM, powerPointMap, tenantDto::setKvaSum);
			setPowerPoint(TenantPower.KVA_USAGE, powerPointMap, tenantDto::setKvaUsage);
			setPowerPoint(TenantPower.KW_SUM, powerPointMap, tenantDto::setKwSum);
			setPowerPoint(TenantPower.KW_USAGE, powerPointMap, tenantDto::setKwUsage);
			setPowerPoint(TenantPower.MIN_LOAD, powerPointMap, tenantDto::setLoadMin);
			setPowerPoint(TenantPower.MAX_LOAD, powerPointMap, tenantDto::setLoadMax);
			setPowerPoint(TenantPower.AVG_LOAD, powerPointMap, tenantDto::setLoadAvg);
			setPowerPoint(TenantPower.KWH_NET, powerPointMap, tenantDto::setKwhNet);
			setPowerPoint(TenantPower.KWH_SUM, powerPointMap, tenantDto::setKwhSum);
			
			if (!getMinimalData) {
				List<CircuitDto> circuitList = new ArrayList<>();
				
				// Racks and locations are gathered in HashSets, so counts and inferred locations
				// rely on their equals and hashCode to drop duplicates.
				Set<RackEntity> associatedRacks = new HashSet<>();
				Set<LocationDto> locationSet = new HashSet<>();
				
				for (CircuitEntity circuit : tenantEntity.getCircuits()) {
					CircuitDto circuitDto = circuitService.convertToDto(circuit, false);
					circuitList.add(circuitDto);
					if (circuit.getRack() != null) {
						associatedRacks.add(circuit.getRack());
					}
					
					if (circuitDto.getDevice().getLocation() != null) {
						locationSet.add(circuitDto.getDevice().getLocation());
					}					
				}
				tenantDto.setCircuits(circuitList);
				tenantDto.setCircuitCount(circuitList.size());
				tenantDto.setRackCount(associatedRacks.size());
				tenantDto.setLocationsInferred(new ArrayList<>(locationSet));
				
				// KPI points are read from the KPI tags by the keys KPI1, KPI2 and KPI3.
				Map<String, PointDto> kpiMap = collectionService.getCollectionTagPointMap(tenantEntity.getCollection(),
						CollectionTagType.KPI, true, null);
				tenantDto.setKpi1(kpiMap.get(KpiTag.KPI1.name()));
				tenantDto.setKpi2(kpiMap.get(KpiTag.KPI2.name()));
				tenantDto.setKpi3(kpiMap.get(KpiTag.KPI3.name()));
			}
		}
		return tenantDto;
	}
	
	/**
	 * Builds an enabled Niagara component from the tenant's collection, carrying the tenant's id
	 * and name.
	 */
	public NiagaraComponentDto convertToNiagaraComponent(TenantEntity tenantEntity) {
		CollectionDto collectionDto = collectionService.convertToDto(tenantEntity.getCollection(), false);
		 return new NiagaraComponentBuilder(collectionDto, tenantEntity.getName(), "", tenantEntity.getName())
				 .enabled(true).tenantId(tenantEntity.getTenantId()).tenantName(tenantEntity.getName()).build();
	}
	
	/**
	 * A null KPI or blank path gives null, clearing the KPI. A path absent from the map throws,
	 * failing the CSV row.
	 */
	private PointDto matchKpiPathToId(PointDto kpi, Map<String, PointDto> pathToDtoMap) {
		PointDto result = null;
		if ((kpi != null) && !StringUtils.isNullOrBlank(kpi.getPointPath())) {
			result = pathToDtoMap.get(kpi.getPointPath());
			if (result == null) {
				throw new InvalidParameterException(MessageKeys.KPI_MISSING_PATH_ID, kpi.getPointPath());
			}
		}
		return result;
	}
	
	/**
	 * Returns the circuits' collection ids followed by the tenant's own collection id. With no
	 * circuits the list holds only that id.
	 */
	private List<String> getTenantAssociatedCollectionIds(TenantDto tenantDto) {
		List<String> associatedCollectionIds;
		if (CollectionUtils.isNotEmpty(tenantDto.getCircuits())) {
			associatedCollectionIds = tenantDto.getCircuits().stream()
					.map(CircuitDto::getCollectionId)
					.collect(Collectors.toList());
		} else {
			associatedCollectionIds = new ArrayList<>();
		}
		associatedCollectionIds.add(tenantDto.getCollectionId());
		return associatedCollectionIds;
	}
		
	/**
	 * Converts the tagged point of this type and passes it to the DTO setter.
	 */
	private void setPowerPoint(TenantPower pointType, Map<String, PointEntity> powerPointMap,
			TemplateChangesService.GenericCallback<PointDto> setter) {
		PointDto powerPoint = pointService.convertToDto(powerPointMap.get(pointType.name()), true);
		setter.invoke(powerPoint);
	}

	/**
	 * Validate that all necessary references to associate with the tenant exist and are valid.
	 */
	private void validateTenantCreateUpdate(TenantDto tenantDto, TenantEntity tenantEntity, EntityManager em) {
		if (tenantDto == null) {
			throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
		}
		if (StringUtils.isNullOrBlank(tenantDto.getName())) {
			throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
		} 
		
		Map<String, PointEntity> existingPowerPointMap = new HashMap<>();
		if (tenantEntity != null) {
			existingPowerPointMap = collectionService.getCollectionTagPointEntityMap(tenantEntity.getCollection(),
					CollectionTagType.TENANT_POWER);
		}
		
		// The allocated power points require a formula
		PointDto maxAmps = tenantDto.getAmpsAllocated();
		if ((maxAmps == null || maxAmps.getProxyConfig() == null ||
				StringUtils.isNullOrBlank(maxAmps.getProxyConfig().getDerivedFormula()))) {
			throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_AMPS);
		} else {
			pointService.validateCreateUpdate(maxAmps, existingPowerPointMap.get(TenantPower.AMPS_MAX.name()), em);
		}
		
		PointDto maxKva = tenantDto.getKvaAllocated();
		if ((maxKva == null || maxKva.getProxyConfig() == null ||
				StringUtils.isNullOrBlank(maxKva.getProxyConfig().getDerivedFormula()))) {
			throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KVA);
		} else {
			pointService.validateCreateUpdate(maxKva, existingPowerPointMap.get(TenantPower.KVA_MAX.name()), em);
		}
		
		PointDto maxKw = tenantDto.getKwAllocated();
		if ((maxKw == null || maxKw.getProxyConfig() == null ||
				StringUtils.isNullOrBlank(maxKw.getProxyConfig().getDerivedFormula()))) {
			throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KW);
		} else {
			pointService.validateCreateUpdate(maxKw, existingPowerPointMap.get(TenantPower.KW_MAX.name()), em);
		}
		
		contactService.validateExists(tenantDto.getContact());
		customFieldService.validateCustomFields(tenantDto.getCustomFields(), CustomFieldDomainType.TENANT);
		
		// The DTO's own id is passed so a tenant keeping its name is not reported as its own
		// duplicate.
		if (hibernateTenantDao.isDuplicateName(tenantDto.getName(), tenantDto.getId(), em)) {
			throw new InvalidParameterException(MessageKeys.TENANT_NAME_EXISTS, tenantDto.getName());
		}
	}
	
	/**
	 * Maps each of the tenant's points by name. With duplicate names the later point overwrites
	 * the earlier one.
	 */
	private Map<String, PointDto> getKpiNameToIdMap(TenantDto tenant) {
		Map<String, PointDto> kpiNameToIdMap = new HashMap<>();
		QueryResult<PointDto> pointsByTenant = pointService.getPointsByTenantId(tenant.getId(), null);
		for (PointDto point : pointsByTenant.getResults()) {
			kpiNameToIdMap.put(point.getName(), point);
		}
		return kpiNameToIdMap;
	}
	public TenantService(
			ContactService contactService, CustomFieldService customFieldService,
			CustomFieldDomainService customFieldDomainService, HibernateTenantDao hibernateTenantDao,
			NiagaraComponentService niagaraComponentService,
			TenantCsvParser tenantCsvParser, @Lazy CircuitService circuitService,
			@Lazy CollectionService collectionService, @Lazy PointService pointService) {
		this.contactService = contactService;
		this.customFieldService = customFieldService;
		this.customFieldDomainService = customFieldDomainService;
		this.hibernateTenantDao = hibernateTenantDao;
		this.niagaraComponentService = niagaraComponentService;
		this.tenantCsvParser = tenantCsvParser;
		this.circuitService = circuitService;
		this.collectionService = collectionService;
		this.pointService = pointService;
	}
	
	@Data
	private static class PowerAllocatedReferenceLists {
		private List<String> ampSumPointIds = new ArrayList<>();
		private List<String> kvaSumPointIds = new ArrayList<>();
		private List<String> kwSumPointIds = new ArrayList<>();
		private List<String> loadSumPointIds = new ArrayList<>();
		
		void addAmpId(String ampId) {
			ampSumPointIds.add('{' + ampId + '}');
		}
		
		void addKvaId(String kvaId) {
			kvaSumPointIds.add('{' + kvaId + '}');
		}
		
		void addKwId(String kwId) {
			kwSumPointIds.add('{' + kwId + '}');
		}
		
		void addLoadId(String loadId) {
			loadSumPointIds.add('{' + loadId + '}');
		}		
	}

}
