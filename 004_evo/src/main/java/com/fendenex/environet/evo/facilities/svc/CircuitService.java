/*
 * Keeps circuits in the database and in step with the station. Reads convert entities inside a
 * HibernateTransactionManager transaction, using point values read once from the cache. Writes are
 * serialized on this service's monitor. Each write validates the DTO, resolves its device, rack,
 * feed and tenant into ResolvedReferences, copies it onto the entity and its collection's points,
 * pushes the station components, and recalculates the tenants and racks involved. Batch updates,
 * deletes and CSV imports save one circuit per transaction and record each failure in a
 * BatchResultDto. CircuitCsvParser maps the CSV columns, and point cells become constant, proxy or
 * derived formulas.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.HibernateLocationDao;
import com.fendenex.environet.evo.facilities.data.HibernateTenantDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.svc.CircuitField;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.itequipment.svc.RackFeedService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Circuits of devices. A circuit owns a collection whose points are bound to the circuit's
 * electrical properties (see CircuitPointMapper); it may be placed in a rack and on a rack feed,
 * and let to a tenant. Changing a circuit also recalculates the totals of its rack and the sums
 * of its tenant, and updates their station components.
 */
@Service
public class CircuitService {

	private final HibernateCircuitDao hibernateCircuitDao;
	private final HibernateDeviceDao hibernateDeviceDao;
	private final HibernateLocationDao hibernateLocationDao;
	private final HibernateRackDao hibernateRackDao;
	private final HibernateTenantDao hibernateTenantDao;
	private final NiagaraComponentService niagaraComponentService;
	private final RackFeedService rackFeedService;
	private final TemplateChangesService templateChangesSvc;
	@Lazy private final AlarmClassService alarmClassService;
	@Lazy private final CollectionService collectionService;
	@Lazy private final DeviceService deviceService;
	@Lazy private final PointService pointService;
	@Lazy private final TenantService tenantService;
	@Lazy private final RackService rackService;
	@Lazy private final RackCircuitAssociationService rackCircuitAssociationService;
	/**
	 * This service comes from a singleton rather than by injection.
	 */
	private final CachedValueService cachedValueService = CachedValueService.getInstance();

	/**
	 * The parser's own state is only its list of required headers, so one instance serves every
	 * import and export.
	 */
	private final CircuitCsvParser circuitCsvParser = new CircuitCsvParser();

	private static final String PATH_SEPARATOR = "/";
	/**
	 * The two words of the Direction column. Import matches them ignoring case and surrounding
	 * spaces; export writes them exactly.
	 */
	private static final String DIRECTION_INPUT = "Input";
	private static final String DIRECTION_OUTPUT = "Output";
	/**
	 * Matches one reference in braces that has no braces inside, and captures the text between
	 * them. Example: in "{a} + {b}" it finds a, then b.
	 */
	private static final Pattern POINT_REFERENCE_PATTERN = Pattern.compile("\\{([^{}]*)\\}");

	/* Reads */

	/**
	 * An id filter loads only those circuits; otherwise every circuit is loaded and converted,
	 * and the query is then applied in memory.
	 */
	public QueryResult<CircuitDto> getCircuits(Query query) {
		// Conversion runs inside the transaction, while the entity manager is still open, so the
		// entities' relations can be read.
		List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em -> {
			// getAllowedPrefilterValues gives the ids of an id filter that can be used before
			// loading. A null or empty list means every circuit is read.
			List<String> filterIds = (query == null ? null : query.getAllowedPrefilterValues("id", String.class));
			List<CircuitEntity> circuitEntities = CollectionUtils.isNotEmpty(filterIds)
					? hibernateCircuitDao.findByIdList(filterIds, em)
					: hibernateCircuitDao.find(em);
			return convertToDtoList(circuitEntities);
		});
		// The full query, id filter included, is then applied to the converted list, and that
		// gives the result and its total count.
		return Query.executeQuery(query, circuitDtos);
	}

	public QueryResult<CircuitDto> getCircuitsByDeviceId(String deviceId, Query query) {
		// Only this device's circuits are read and converted, and the query then narrows them in
		// memory. The rack and tenant variants below work the same way.
		List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(
				em -> convertToDtoList(hibernateCircuitDao.findByDevice(deviceId, em)));
		return Query.executeQuery(query, circuitDtos);
	}

	public QueryResult<CircuitDto> getCircuitsByRackId(String rackId, Query query) {
		List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(
				em -> convertToDtoList(hibernateCircuitDao.findByRack(rackId, em)));
		return Query.executeQuery(query, circuitDtos);
	}

	public QueryResult<CircuitDto> getCircuitsByTenantId(String tenantId, Query query) {
		List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(
				em -> convertToDtoList(hibernateCircuitDao.findByTenant(tenantId, em)));
		return Query.executeQuery(query, circuitDtos);
	}

	/**
	 * Returns null when no circuit has the id.
	 */
	public CircuitDto getCircuit(String circuitId) {
		return HibernateTransactionManager.executeAndReturn(em -> {
			CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitId, em);
			// An unknown id gives a null entity, which convertToDto passes through as null.
			return convertToDto(circuitEntity, false);
		});
	}

	/**
	 * Every circuit with minimal data, keyed case-insensitively by its path "Site/Device/Circuit"
	 * (see buildCircuitPath). Of two circuits with the same path the last one read is kept.
	 */
	public CaseInsensitiveMap<String, CircuitDto> getCircuitPathToDtoMap() {
		CaseInsensitiveMap<String, CircuitDto> circuitPathToDtoMap = new CaseInsensitiveMap<>();
		HibernateTransactionManager.execute(em -> {
			List<CircuitEntity> circuitEntities = hibernateCircuitDao.find(em);
			if (CollectionUtils.isNotEmpty(circuitEntities)) {
				// Cached values are read once for all circuits, not once per circuit.
				CachedValuesDto cachedValues = getPointCachedValues();
				for (CircuitEntity circuitEntity : circuitEntities) {
					// Minimal data leaves out the device, tenant and rack path, and no point map
					// is passed, so each entry is lighter than a getCircuits result.
					circuitPathToDtoMap.put(buildCircuitPath(circuitEntity),
							convertToDtoUsingCachedValues(circuitEntity, true, null, cachedValues));
				}
			}
		});
		return circuitPathToDtoMap;
	}

	/**
	 * The circuits with the given ids, keyed by id. Unknown ids are absent from the map.
	 */
	public Map<String, CircuitEntity> getCircuitEntitiesIdMap(List<String> circuitIds, EntityManager em) {
		// Keyed by id, so callers can match DTOs back to their entities in one pass, as
		// exportToCsv does.
		Map<String, CircuitEntity> circuitEntityIdMap = new HashMap<>();
		List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByIdList(circuitIds, em);
		if (CollectionUtils.isNotEmpty(circuitEntities)) {
			circuitEntities.forEach(circuitEntity -> circuitEntityIdMap.put(circuitEntity.getId(), circuitEntity));
		}
		return circuitEntityIdMap;
	}

	/**
	 * "&lt;device path&gt;/&lt;circuit name&gt;", the device path being "Site/Device" (see
	 * DeviceService.buildDevicePath). A circuit without a device gives its name only.
	 */
	String buildCircuitPath(CircuitEntity circuitEntity) {
		// Example: device path Site1/PDU-A and circuit C1 give Site1/PDU-A/C1. Without a device
		// the result is C1.
		String path = "";
		if (circuitEntity.getDevice() != null) {
			path += deviceService.buildDevicePath(circuitEntity.getDevice()) + PATH_SEPARATOR;
		}
		path += circuitEntity.getName();
		return path;
	}

	/* Create, update, delete */

	/**
	 * Creates the circuit with its points and its station component (a child of the device's
	 * component), then re-reads it in a new transaction.
	 */
	public CircuitDto createCircuit(CircuitDto circuitDto) {
		if (circuitDto == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		String circuitId;
		// The monitor serializes creates, updates and imports through this service. The
		// name-uniqueness check and the save therefore cannot interleave with another such write.
		synchronized (this) {
			// Only the id leaves the transaction, because the entity is not used after it commits.
			circuitId = HibernateTransactionManager.executeAndReturn(
					em -> createCircuitEntityInTransaction(circuitDto, true, em).getId());
		}
		// The re-read runs in a new transaction after the commit and outside the lock, so the
		// result shows the stored state with current cached values.
		return getCircuit(circuitId);
	}

	/**
	 * Saves a new circuit, with a new collection for its points. The DTO's device is required (by
	 * id). A standalone circuit is fully validated and its station component is created. A
	 * circuit that is not standalone is part of a device operation (a template being applied):
	 * its definition was validated with the template, only its references are resolved, and the
	 * caller sends it to the station with the device. A rack or tenant given in the DTO gets its
	 * totals or sums recalculated and its component updated. The device's circuit list is not
	 * changed here.
	 */
	public CircuitEntity createCircuitEntityInTransaction(CircuitDto circuitDto, boolean standalone, EntityManager em) {
		// References and validation come first. Apart from a rack feed the feed service may
		// create, a refused DTO changes nothing.
		ResolvedReferences references = validateCreateUpdate(circuitDto, null, standalone, em);

		CircuitEntity circuitEntity = new CircuitEntity();
		// The circuit and its collection point at each other before the save. The collection
		// starts with empty point and tag lists, which convertPointsToEntities then fills.
		CollectionEntity collectionEntity = new CollectionEntity();
		BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
		collectionEntity.setCircuit(circuitEntity);
		collectionEntity.setOutputPoints(new ArrayList<>());
		collectionEntity.setTaggedPoints(new ArrayList<>());
		circuitEntity.setCollection(collectionEntity);

		convertToExistingEntity(circuitDto, circuitEntity, references);
		// Created fields are set after convertToExistingEntity, which sets the updated fields
		// first.
		BeanMappingUtils.setDefaultCreatedFields(circuitEntity);
		hibernateCircuitDao.create(circuitEntity, em);
		// Flushing sends the inserts to the database now. updateRackTotals, below, finds the
		// rack's circuits by query, and this circuit must be among them.
		em.flush();

		// The tenant is linked before the component is built, so the component carries its name.
		if (references.tenant != null) {
			updateTenantAssociation(references.tenant, circuitEntity, em);
		}
		if (standalone) {
			// Only a standalone circuit makes its own component. In a template operation the
			// caller sends the circuit with its device.
			niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
		}
		if (references.tenant != null) {
			// updateTenantAssociation leaves the new tenant's sums to its caller, so they are
			// recalculated here once the circuit exists.
			tenantService.updateCircuitsOnEntity(references.tenant, em);
		}
		if (circuitEntity.getRack() != null) {
			updateRackTotals(circuitEntity.getRack(), null, em);
		}
		return circuitEntity;
	}

	/**
	 * Saves the DTO onto the stored circuit: its fields, its device, rack, rack feed and tenant,
	 * and its points (a point with a known id, or in a slot that already has a point, is updated;
	 * other points are created; points are never deleted here). The version is checked. Returns
	 * the re-read circuit, or null when no circuit has the DTO's id.
	 */
	public CircuitDto updateCircuit(CircuitDto circuitDto) {
		if (circuitDto == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		boolean updated;
		synchronized (this) {
			updated = HibernateTransactionManager.executeAndReturn(em -> {
				// An unknown id makes the transaction return false, and the method then returns
				// null instead of throwing.
				CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitDto.getId(), em);
				if (circuitEntity == null) {
					return false;
				}
				// The stored circuit is passed in, so its own name passes the uniqueness check and
				// its points can be matched by id or by slot.
				ResolvedReferences references = validateCreateUpdate(circuitDto, circuitEntity, true, em);
				// The previous tenant and rack are captured before the copy overwrites them, so a
				// moved circuit also updates what it left.
				TenantEntity previousTenant = circuitEntity.getTenant();
				RackEntity previousRack = circuitEntity.getRack();

				convertToExistingEntity(circuitDto, circuitEntity, references);
				hibernateCircuitDao.update(circuitEntity, em);
				// The collection that holds the circuit's points is saved through
				// CollectionService as well, so created or changed points are stored with it.
				collectionService.updateCollectionInTransaction(circuitEntity.getCollection(), em);

				// The tenancy changes before the component is built, so the component carries the
				// new tenant's name.
				TenantEntity tenant = references.tenant;
				// Tenants are compared by id. Example: previous T1 with new null or T2 means the
				// circuit left T1; previous T1 with new T1 means it stayed.
				boolean tenantLeft = previousTenant != null
						&& (tenant == null || !previousTenant.getId().equals(tenant.getId()));
				if (tenantLeft) {
					// The circuit is taken out of the old tenant's list here, because
					// removeTenantAssociation leaves that list to its caller.
					if (previousTenant.getCircuits() != null) {
						previousTenant.getCircuits().remove(circuitEntity);
					}
					removeTenantAssociation(circuitEntity, em);
				}
				if (tenant != null) {
					// Runs even for an unchanged tenant. The list keeps the circuit exactly once,
					// and the circuit's updated fields are set again.
					updateTenantAssociation(tenant, circuitEntity, em);
				}
				niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));

				// The tenant sums and rack totals refer to the circuit's points, which may have
				// changed, so the current tenant and rack are recalculated as well as any left.
				if (tenantLeft) {
					tenantService.updateCircuitsOnEntity(previousTenant, em);
				}
				if (tenant != null) {
					tenantService.updateCircuitsOnEntity(tenant, em);
				}

				RackEntity rack = circuitEntity.getRack();
				// Racks are compared by id as well. A rack the circuit left is recalculated
				// without it, because the circuit now names another rack or none.
				if (previousRack != null && (rack == null || !previousRack.getId().equals(rack.getId()))) {
					updateRackTotals(previousRack, null, em);
				}
				if (rack != null) {
					updateRackTotals(rack, null, em);
				}
				return true;
			});
		}
		// Like createCircuit, the result is re-read after the commit and outside the lock.
		return updated ? getCircuit(circuitDto.getId()) : null;
	}

	/**
	 * Applies the template's type, phase, direction, rack and rack feed (where set; a blank rack
	 * or feed id clears it) to every circuit the query matches, each in its own transaction. Name
	 * and position stay as they are. A filter is required.
	 */
	public BatchResultDto updateCircuits(CircuitDto template, Query query) {
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		// Without the filter check, a query with no filter would match and change every circuit.
		if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}
		BatchResultDto result = new BatchResultDto();
		// numberMatched is the query's total count, while the loop works on the results the query
		// returned.
		QueryResult<CircuitDto> queryResult = getCircuits(query);
		result.setNumberMatched(queryResult.getTotalCount());
		for (CircuitDto circuitToUpdate : queryResult.getResults()) {
			try {
				// Each circuit gets the template's values on its converted DTO, then goes through
				// the full update path, with its own transaction, validation and lock.
				applyTemplateChanges(circuitToUpdate, template);
				updateCircuit(circuitToUpdate);
				result.setNumberProcessed(result.getNumberProcessed() + 1);
			} catch (Exception e) {
				result.addErrorMessage(String.valueOf(circuitToUpdate.getId()), circuitToUpdate.getName(), e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Deletes the circuit with its points and its station component. An unknown id does nothing.
	 */
	public void deleteCircuit(String circuitId) {
		HibernateTransactionManager.execute(em -> {
			CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitId, em);
			if (circuitEntity != null) {
				// The collection id is read before the delete, because the station component is
				// keyed by it and the entity is gone afterwards.
				String collectionId = circuitEntity.getCollection() != null ? circuitEntity.getCollection().getId() : null;
				deleteCircuitInTransaction(circuitEntity, em);
				if (collectionId != null) {
					// The component is removed inside the same transaction, after the database
					// delete has been issued.
					niagaraComponentService.deleteNiagaraComponent(collectionId);
				}
			}
		});
	}

	/**
	 * Deletes every circuit the query matches, each in its own transaction. A filter is required.
	 */
	public BatchResultDto deleteCircuits(Query query) {
		if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}
		BatchResultDto batchResultDto = new BatchResultDto();
		QueryResult<CircuitDto> queryResult = getCircuits(query);
		batchResultDto.setNumberMatched(queryResult.getTotalCount());
		for (CircuitDto circuitDto : queryResult.getResults()) {
			try {
				// Each delete is its own transaction, so one failure does not undo the others.
				deleteCircuit(circuitDto.getId());
				batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
			} catch (Exception e) {
				batchResultDto.addErrorMessage(String.valueOf(circuitDto.getId()), circuitDto.getName(), e.getMessage());
			}
		}
		return batchResultDto;
	}

	/**
	 * Deletes the circuit, its collection and points. Tags and input links of other collections
	 * that refer to those points are removed first; the tenant's sums and the rack's totals are
	 * recalculated without the circuit. The circuit's station component is left to the caller,
	 * and the device's circuit list is not changed (callers may be iterating it).
	 */
	public void deleteCircuitInTransaction(CircuitEntity circuitEntity, EntityManager em) {
		CollectionEntity collectionEntity = circuitEntity.getCollection();
		// References held by other collections go first, because the points they name are deleted
		// with this collection.
		if (collectionEntity != null && CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints())) {
			removePointReferences(collectionEntity, em);
		}

		TenantEntity tenant = circuitEntity.getTenant();
		if (tenant != null) {
			if (tenant.getCircuits() != null) {
				// The circuit leaves the tenant's list before the sums are recalculated, so they
				// no longer count it.
				tenant.getCircuits().remove(circuitEntity);
			}
			removeTenantAssociation(circuitEntity, em);
			tenantService.updateCircuitsOnEntity(tenant, em);
		}

		RackEntity rack = circuitEntity.getRack();
		if (rack != null) {
			// The circuit is still stored at this point, so updateRackTotals is told to leave it
			// out of the rack's totals.
			updateRackTotals(rack, circuitEntity, em);
		}

		hibernateCircuitDao.delete(circuitEntity.getId(), em);
	}

	/* Tenant association */

	/**
	 * Lets the circuit to the tenant and adds it to the tenant's circuit list. A circuit let to
	 * another tenant is taken from that tenant, whose sums are then recalculated. The new
	 * tenant's sums are left to the caller. A null circuit (an unknown id) is refused.
	 */
	public void updateTenantAssociation(TenantEntity tenantEntity, CircuitEntity circuitEntity, EntityManager em) {
		if (circuitEntity == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		TenantEntity previousTenant = circuitEntity.getTenant();
		// A move is detected by identity and by id. Example: the same tenant loaded twice has
		// equal ids and is not a move. A previous tenant that is another object with a null id
		// counts as a move.
		if (previousTenant != null && previousTenant != tenantEntity
				&& (previousTenant.getId() == null || !previousTenant.getId().equals(tenantEntity.getId()))) {
			if (previousTenant.getCircuits() != null) {
				previousTenant.getCircuits().remove(circuitEntity);
			}
			circuitEntity.setTenant(null);
			// The circuit's tenant is cleared before the old tenant is recalculated, so those sums
			// no longer count the circuit.
			tenantService.updateCircuitsOnEntity(previousTenant, em);
		}

		circuitEntity.setTenant(tenantEntity);
		// A tenant without a list gets one. The contains check stops the circuit from being listed
		// twice when the tenancy is unchanged.
		if (tenantEntity.getCircuits() == null) {
			tenantEntity.setCircuits(new ArrayList<>());
		}
		if (!tenantEntity.getCircuits().contains(circuitEntity)) {
			tenantEntity.getCircuits().add(circuitEntity);
		}
		BeanMappingUtils.setDefaultUpdatedFields(circuitEntity);
		hibernateCircuitDao.update(circuitEntity, em);
	}

	/**
	 * Ends the circuit's tenancy. The tenant's circuit list and sums are left to the caller,
	 * which may be iterating that list.
	 */
	public void removeTenantAssociation(CircuitEntity circuitEntity, EntityManager em) {
		// A null circuit, or one with no tenant, is left alone and nothing is saved.
		if (circuitEntity != null && circuitEntity.getTenant() != null) {
			circuitEntity.setTenant(null);
			BeanMappingUtils.setDefaultUpdatedFields(circuitEntity);
			hibernateCircuitDao.update(circuitEntity, em);
		}
	}

	/* Validation */

	/**
	 * Checks that need no database: a name, a phase with as many phases as the circuit type has
	 * poles (when both are set), and a position of 1 or more.
	 */
	public void validateCircuit(CircuitDto circuitDto) {
		if (circuitDto == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		if (StringUtils.isNullOrBlank(circuitDto.getName())) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_NAME);
		}
		// Checked only when both type and phase are set. Example: a two-pole type with a two-phase
		// phase passes; the same type with a three-phase phase is refused.
		if (circuitDto.getCircuitType() != null && circuitDto.getPhase() != null
				&& Phase.getPhaseCount(circuitDto.getPhase()) != circuitDto.getCircuitType().getPoles()) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PHASE,
					circuitDto.getPhase().name(), circuitDto.getCircuitType().name());
		}
		// A null position means the circuit is not placed and passes. Zero or negative is refused.
		if (circuitDto.getPosition() != null && circuitDto.getPosition() < 1) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_POSITION, circuitDto.getPosition());
		}
	}

	/**
	 * Checks that a circuit with a position fits the device's enclosure. The circuit takes one
	 * position per pole (of its type, else per phase), starting at its position: all of them must
	 * lie within the enclosure and in one column. When the enclosure and the circuit both have a
	 * phase, the enclosure phases repeat down each column (ABC gives A, B, C, A...), and the
	 * phases at the circuit's positions must be the circuit's phases, in any order. A circuit
	 * without a position is not placed and always passes.
	 */
	public void validateCircuitPlacement(CircuitDto circuitDto, DeviceDto deviceDto) {
		Integer position = circuitDto.getPosition();
		if (position == null) {
			return;
		}
		Integer positions = deviceDto.getEnclosurePositions();
		// Poles come from the circuit type when there is one, and otherwise from the number of
		// phases.
		int poles = (circuitDto.getCircuitType() != null)
				? circuitDto.getCircuitType().getPoles() : Phase.getPhaseCount(circuitDto.getPhase());
		// The circuit takes consecutive positions. Example: position 5 with 3 poles takes 5, 6 and
		// 7, so lastPosition is 7.
		int lastPosition = position + poles - 1;
		// A device with no enclosure positions cannot hold a placed circuit, so any position is
		// refused there.
		if (positions == null || position < 1 || lastPosition > positions) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_POSITION, position);
		}

		// A missing column count, or one below two, means a single column.
		int columns = (deviceDto.getEnclosureColumns() != null && deviceDto.getEnclosureColumns() > 1)
				? deviceDto.getEnclosureColumns() : 1;
		// Positions are split into columns by integer division, with at least one per column.
		// Example: 42 positions in 2 columns give 21 each. Position 20 with 3 poles spans 20 to
		// 22: (19/21) is 0 and (21/21) is 1, so it crosses columns and is refused.
		int positionsPerColumn = Math.max(positions / columns, 1);
		if ((position - 1) / positionsPerColumn != (lastPosition - 1) / positionsPerColumn) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_POSITION, position);
		}

		if (deviceDto.getEnclosurePhase() != null && circuitDto.getPhase() != null) {
			// The enclosure phase's name is read as its sequence of phase letters, which repeats
			// down each column.
			String enclosurePhases = deviceDto.getEnclosurePhase().name();
			Set<Character> phasesAtPositions = new HashSet<>();
			for (int pole = 0; pole < poles; pole++) {
				// The row of each pole within its column, counting from 0. Example: an ABC
				// enclosure with 21 per column and position 23 with 2 poles gives rows 1 and 2 of
				// the second column, which are B and C.
				int rowInColumn = (position - 1) % positionsPerColumn + pole;
				phasesAtPositions.add(enclosurePhases.charAt(rowInColumn % enclosurePhases.length()));
			}
			Set<Character> circuitPhases = new HashSet<>();
			for (char phase : circuitDto.getPhase().name().toCharArray()) {
				circuitPhases.add(phase);
			}
			// Sets ignore order, so the circuit's phase letters must be exactly the letters found
			// at its positions, whatever their order.
			if (!phasesAtPositions.equals(circuitPhases)) {
				throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_POSITION_PHASE,
						circuitDto.getPhase().name(), position);
			}
		}
	}

	/* Conversion */

	public CircuitDto convertToDto(CircuitEntity circuitEntity, boolean getMinimalData) {
		// Delegates with no shared point map and no preloaded cached values.
		return convertToDtoUsingCachedValues(circuitEntity, getMinimalData, null, null);
	}

	/**
	 * A null entity gives null. The points are always converted with minimal data and placed by
	 * their electrical property; a point whose property has no field for the circuit's phase is
	 * left out. Minimal data leaves out the device, tenant and rack path. pointEntityIdMap and
	 * cachedValues may be null.
	 */
	public CircuitDto convertToDtoUsingCachedValues(CircuitEntity circuitEntity, boolean getMinimalData,
			Map<String, PointEntity> pointEntityIdMap, CachedValuesDto cachedValues) {
		CircuitDto circuitDto = null;
		if (circuitEntity != null) {
			circuitDto = new CircuitDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(circuitEntity, circuitDto);
			circuitDto.setName(circuitEntity.getName());
			circuitDto.setCircuitType(circuitEntity.getCircuitType());
			circuitDto.setPhase(circuitEntity.getPhase());
			circuitDto.setIsInput(circuitEntity.getIsInput());
			circuitDto.setPosition(circuitEntity.getPosition());
			// The rack id is set even with minimal data, but the rack path only with full data.
			if (circuitEntity.getRack() != null) {
				circuitDto.setRackId(circuitEntity.getRack().getId());
			}
			if (circuitEntity.getRackFeed() != null) {
				circuitDto.setRackFeedId(circuitEntity.getRackFeed().getId());
				// Both the feed's id and its name are copied, so a DTO sent back keeps its feed by
				// id, and CSV export can write the name.
				circuitDto.setRackFeedName(circuitEntity.getRackFeed().getName());
			}

			CollectionEntity collectionEntity = circuitEntity.getCollection();
			if (collectionEntity != null) {
				circuitDto.setCollectionId(collectionEntity.getId());
				if (collectionEntity.getOutputPoints() != null) {
					// Points without an electrical property are skipped. The mapper places each of
					// the others into the DTO field of its property.
					CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
					for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
						if (pointEntity.getElectricalProperty() != null) {
							circuitPointMapper.set(pointEntity.getElectricalProperty(),
									pointService.convertToDtoUsingCachedValues(pointEntity, true, pointEntityIdMap, cachedValues));
						}
					}
				}
			}

			if (!getMinimalData) {
				// The device and the tenant are themselves converted with minimal data, and they
				// share this call's cached values.
				circuitDto.setDevice(deviceService.convertToDtoUsingCachedValues(circuitEntity.getDevice(), true, cachedValues));
				circuitDto.setTenant(tenantService.convertToDtoUsingCachedValues(circuitEntity.getTenant(), true, cachedValues));
				if (circuitEntity.getRack() != null) {
					circuitDto.setRackPath(rackService.buildRackPath(circuitEntity.getRack()));
				}
			}
		}
		return circuitDto;
	}

	/**
	 * The circuit's station component: its collection, named after the circuit, a child of the
	 * device's component, enabled as the device is, with the alarm source "Site Device Circuit"
	 * and the rack and tenant names when it has them.
	 */
	public NiagaraComponentDto convertToNiagaraComponentDto(CircuitEntity circuitEntity) {
		// The collection is converted in full and serves as the base of the component.
		CollectionDto collectionDto = collectionService.convertToDto(circuitEntity.getCollection(), false);
		DeviceEntity deviceEntity = circuitEntity.getDevice();
		// A missing device or site gives empty names. Example: site S1, device D1 and circuit C1
		// give the alarm source "S1 D1 C1". With no device the source is two spaces then C1.
		String deviceName = (deviceEntity != null) ? deviceEntity.getName() : "";
		String locationName = (deviceEntity != null && deviceEntity.getLocation() != null)
				? deviceEntity.getLocation().getName() : "";

		NiagaraComponentBuilder builder = new NiagaraComponentBuilder(collectionDto, circuitEntity.getName(), locationName,
				locationName + " " + deviceName + " " + circuitEntity.getName())
				.deviceName(deviceName)
				.circuitName(circuitEntity.getName())
				.enabled(deviceEntity != null ? deviceEntity.getEnabled() : Boolean.TRUE);
		if (deviceEntity != null && deviceEntity.getCollection() != null) {
			// The parent is the device's collection, so the circuit's component sits under the
			// device's. Without a device collection no parent is set.
			builder.parentId(deviceEntity.getCollection().getId());
		}
		if (circuitEntity.getRack() != null) {
			builder.rackName(circuitEntity.getRack().getName());
		}
		if (circuitEntity.getTenant() != null) {
			// The tenant's own tenantId and its name are both passed on.
			builder.tenantId(circuitEntity.getTenant().getTenantId()).tenantName(circuitEntity.getTenant().getName());
		}
		return builder.build();
	}

	/* CSV */

	/**
	 * Writes the CircuitField columns, one row per circuit the query selects. Point columns hold
	 * the point's formula with the device's point ids written as their names; a proxy of one
	 * device point is written as that point's name only.
	 */
	public String exportToCsv(Query query) throws IOException {
		List<CircuitDto> circuitDtos;
		List<String[]> csvRows = new ArrayList<>();
		synchronized (this) {
			// The query runs first through getCircuits. The entities are then read again in a
			// second transaction for the site, device and rack names and the point ids that CSV
			// cells need.
			circuitDtos = getCircuits(query).getResults();
			HibernateTransactionManager.execute(em -> {
				List<String> circuitIds = BeanMappingUtils.getIdsFromBaseDtoList(circuitDtos);
				Map<String, CircuitEntity> circuitEntityIdMap = getCircuitEntitiesIdMap(circuitIds, em);
				// Point name maps are kept per device collection for the whole export, so a device
				// with many circuits has its points read once.
				Map<String, Map<String, String>> pointIdToNameMaps = new HashMap<>();
				for (CircuitDto circuitDto : circuitDtos) {
					CircuitEntity circuitEntity = circuitEntityIdMap.get(circuitDto.getId());
					// A circuit that was deleted between the two reads is skipped.
					if (circuitEntity != null) {
						csvRows.add(circuitCsvParser.createRow(circuitDto, circuitEntity,
								getDevicePointIdToNameMap(circuitEntity.getDevice(), pointIdToNameMaps)));
					}
				}
			});
		}
		// writeCsv puts the header row of every CircuitField column in front of the data rows.
		return circuitCsvParser.writeCsv(csvRows);
	}

	/**
	 * Creates or updates one circuit per row. A row names the circuit's site and device, which
	 * must exist. A circuit of that name on that device is updated when updateExisting is set and
	 * refused otherwise; on update blank cells leave the stored value, except that blank Rack and
	 * Rack Feed cells clear the rack and the feed. Point cells hold a number (a constant point), a
	 * device point's name (a proxy of that point), or a formula with device point names or ids in
	 * braces. Each row is saved on its own; a failed row is reported with its number.
	 */
	public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
		BatchResultDto batchResultDto = new BatchResultDto();
		synchronized (this) {
			// Parsing errors do not stop the import. They come back as failed rows, which are
			// reported in order below.
			List<CircuitCsvRow> rows = circuitCsvParser.parseRows(csv);
			// numberMatched counts every data row, including those that failed to parse.
			batchResultDto.setNumberMatched(rows.size());
			int numProcessed = 0;
			for (CircuitCsvRow row : rows) {
				try {
					if (row.failed) {
						// A row that failed to parse is reported with its row label and the
						// parser's message, and is not counted as processed.
						batchResultDto.addErrorMessage(null,
								LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.rowNumber), row.message);
					} else {
						// importRow runs its own transactions, so a failure in a later row leaves
						// the earlier rows saved.
						importRow(row, updateExisting);
						numProcessed++;
					}
				} catch (Exception ex) {
					// An exception with no message gets the general unknown-error text, so every
					// failed row has a message.
					String errorMessage = (ex.getLocalizedMessage() == null)
							? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
							: ex.getLocalizedMessage();
					batchResultDto.addErrorMessage(null,
							LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.rowNumber), errorMessage);
					EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
				}
			}
			batchResultDto.setNumberProcessed(numProcessed);
		}
		return batchResultDto;
	}

	/* Private Methods */

	private List<CircuitDto> convertToDtoList(List<CircuitEntity> circuitEntities) {
		List<CircuitDto> circuitDtos = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(circuitEntities)) {
			// One map of every listed circuit's points by id is built first and passed to
			// PointService for every conversion.
			Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
			for (CircuitEntity circuitEntity : circuitEntities) {
				if (circuitEntity.getCollection() != null && circuitEntity.getCollection().getOutputPoints() != null) {
					circuitEntity.getCollection().getOutputPoints()
							.forEach(pointEntity -> pointEntityIdMap.put(pointEntity.getId(), pointEntity));
				}
			}
			// Cached values are read once for the whole list, not once per circuit.
			CachedValuesDto cachedValues = getPointCachedValues();
			for (CircuitEntity circuitEntity : circuitEntities) {
				circuitDtos.add(convertToDtoUsingCachedValues(circuitEntity, false, pointEntityIdMap, cachedValues));
			}
		}
		return circuitDtos;
	}

	private CachedValuesDto getPointCachedValues() {
		// The four caches that point conversions read: point values, point status, component
		// status and last poll.
		return cachedValueService.getCachedValues(
				CachedValueService.CacheType.POINT_VALUE, CachedValueService.CacheType.POINT_STATUS,
				CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.LAST_POLL);
	}

	/**
	 * The stored device, rack, rack feed and tenant a DTO refers to, found while validating it.
	 */
	private static class ResolvedReferences {
		private DeviceEntity device;
		private RackEntity rack;
		private RackFeedEntity rackFeed;
		private TenantEntity tenant;
	}

	/**
	 * Resolves what the DTO refers to and, when fully validating, runs validateCircuit and the
	 * checks that need the database. A create needs the DTO's device; an update without one keeps
	 * its device. The name must be unique on the device, the circuit must fit the device's
	 * enclosure, and a rack, feed or tenant given by id must exist (a feed given by name only is
	 * created when missing). Each point is checked as PointService checks a point it creates or
	 * updates; without full validation the points only get the default alarm class where they
	 * lack one.
	 */
	private ResolvedReferences validateCreateUpdate(CircuitDto circuitDto, CircuitEntity existingCircuit, boolean validate,
			EntityManager em) {
		if (circuitDto == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
		}
		if (validate) {
			// validateCircuit throws on the first rule that fails, before any database read.
			validateCircuit(circuitDto);
		}
		ResolvedReferences references = new ResolvedReferences();

		// A device given with a blank id counts as not given.
		if (circuitDto.getDevice() != null && !StringUtils.isNullOrBlank(circuitDto.getDevice().getId())) {
			references.device = hibernateDeviceDao.findById(circuitDto.getDevice().getId(), em);
			if (references.device == null) {
				throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, circuitDto.getDevice().getId());
			}
		} else if (existingCircuit != null) {
			// On update the stored device is kept. On create there is none, and the check below
			// refuses the DTO.
			references.device = existingCircuit.getDevice();
		}
		if (references.device == null) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
		}

		if (validate) {
			// The name is looked up on the target device, so moving a circuit to a device that has
			// a circuit of the same name is refused. The circuit's own stored name is allowed on
			// update.
			CircuitEntity circuitByName = hibernateCircuitDao.findByNameAndDevice(circuitDto.getName(), references.device.getId(), em);
			if (circuitByName != null && (existingCircuit == null || !circuitByName.getId().equals(existingCircuit.getId()))) {
				throw new InvalidParameterException(MessageKeys.CIRCUIT_NAME_EXISTS, circuitDto.getName());
			}
			// Placement is checked against the stored device's enclosure, not against any
			// enclosure in the DTO's nested device.
			validateCircuitPlacement(circuitDto, getEnclosure(references.device));
		}

		// A blank rack id leaves references.rack null. convertToExistingEntity writes that null,
		// which clears the rack.
		if (!StringUtils.isNullOrBlank(circuitDto.getRackId())) {
			references.rack = hibernateRackDao.findById(circuitDto.getRackId(), em);
			if (references.rack == null) {
				throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, circuitDto.getRackId());
			}
		}

		// When both the feed id and the name are blank, the feed stays null, and saving clears it
		// just as it clears the rack.
		if (!StringUtils.isNullOrBlank(circuitDto.getRackFeedId()) || !StringUtils.isNullOrBlank(circuitDto.getRackFeedName())) {
			RackFeedDto rackFeedDto = new RackFeedDto();
			// A blank id is passed on as null, so the feed service goes by the name.
			rackFeedDto.setId(StringUtils.isNullOrBlank(circuitDto.getRackFeedId()) ? null : circuitDto.getRackFeedId());
			rackFeedDto.setName(circuitDto.getRackFeedName());
			// The feed service runs in its own transaction, so a feed it creates is stored even
			// if this circuit is not. A locking read sees that feed, which was committed after
			// this transaction's snapshot was taken.
			RackFeedDto foundFeed = rackFeedService.findOrCreateFeedFromDto(rackFeedDto);
			references.rackFeed = (foundFeed != null)
					? em.find(RackFeedEntity.class, foundFeed.getId(), LockModeType.PESSIMISTIC_READ) : null;
			if (references.rackFeed == null) {
				// The message names the feed id, which is null when only a name was given.
				throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, circuitDto.getRackFeedId());
			}
		}

		// A missing tenant, or one with a blank id, resolves to null. updateCircuit treats that as
		// ending the tenancy.
		if (circuitDto.getTenant() != null && !StringUtils.isNullOrBlank(circuitDto.getTenant().getId())) {
			references.tenant = hibernateTenantDao.findById(circuitDto.getTenant().getId(), em);
			if (references.tenant == null) {
				throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, circuitDto.getTenant().getId());
			}
		}

		// Points are checked last, once the references are known.
		validatePoints(circuitDto, existingCircuit, validate, em);
		return references;
	}

	/**
	 * Each point must have a name unique among the circuit's points, and pass
	 * PointService.validateCreateUpdate, which also gives alarm configurations without a class
	 * the default class. Without validation only the default classes are set.
	 */
	private void validatePoints(CircuitDto circuitDto, CircuitEntity existingCircuit, boolean validate, EntityManager em) {
		// Stored points are indexed by property and by id. A DTO point matches its stored point by
		// id first, then by slot, as convertPointsToEntities does.
		Map<ElectricalProperty, PointEntity> existingPoints = getPointsByProperty(existingCircuit);
		Map<String, PointEntity> existingPointsById = new HashMap<>();
		existingPoints.values().forEach(pointEntity -> existingPointsById.put(pointEntity.getId(), pointEntity));

		Set<String> pointNames = new HashSet<>();
		CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
		for (Map.Entry<ElectricalProperty, CircuitPointMapper.MapGetter> entry : circuitPointMapper.getGetters().entrySet()) {
			PointDto pointDto = entry.getValue().get();
			if (pointDto == null) {
				continue;
			}
			if (!validate) {
				setDefaultAlarmClasses(pointDto);
				continue;
			}
			// Names are compared exactly, and null names skip the check. Example: a second point
			// named Amps A is refused.
			if (pointDto.getName() != null && !pointNames.add(pointDto.getName())) {
				throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_NAME_EXISTS, pointDto.getName());
			}
			PointEntity existingPoint = (pointDto.getId() != null) ? existingPointsById.get(pointDto.getId()) : null;
			if (existingPoint == null) {
				existingPoint = existingPoints.get(entry.getKey());
			}
			// existingPoint is null for a point that will be created, so PointService checks it as
			// new.
			pointService.validateCreateUpdate(pointDto, existingPoint, em);
		}
	}

	/**
	 * PointService copies an alarm or warning configuration onto an entity only with an alarm
	 * class, so a missing one is set to the default class.
	 */
	private void setDefaultAlarmClasses(PointDto pointDto) {
		if (pointDto.getAlarmConfig() != null && pointDto.getAlarmConfig().getAlarmClass() == null) {
			// Alarm and warning configurations both get the same default class.
			pointDto.getAlarmConfig().setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
		}
		if (pointDto.getWarningConfig() != null && pointDto.getWarningConfig().getAlarmClass() == null) {
			pointDto.getWarningConfig().setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
		}
	}

	/**
	 * The device's enclosure settings, as validateCircuitPlacement reads them.
	 */
	private DeviceDto getEnclosure(DeviceEntity deviceEntity) {
		// Only the enclosure fields are filled, and the rest of the DTO stays empty.
		DeviceDto deviceDto = new DeviceDto();
		deviceDto.setEnclosurePositions(deviceEntity.getEnclosurePositions());
		deviceDto.setEnclosureColumns(deviceEntity.getEnclosureColumns());
		deviceDto.setEnclosurePhase(deviceEntity.getEnclosurePhase());
		deviceDto.setEnclosureLayout(deviceEntity.getEnclosureLayout());
		return deviceDto;
	}

	/**
	 * Copies the DTO's fields and the resolved references onto the entity, and its points onto
	 * the circuit's collection. The version is checked first. The tenant is set by the callers,
	 * through updateTenantAssociation.
	 */
	private void convertToExistingEntity(CircuitDto circuitDto, CircuitEntity circuitEntity, ResolvedReferences references) {
		BeanMappingUtils.setDefaultUpdatedFields(circuitEntity);
		// The version is checked before any field is copied.
		OptimisticLockingHelper.validateVersion(circuitDto, circuitEntity);

		circuitEntity.setName(circuitDto.getName());
		circuitEntity.setCircuitType(circuitDto.getCircuitType());
		circuitEntity.setPhase(circuitDto.getPhase());
		circuitEntity.setIsInput(circuitDto.getIsInput());
		circuitEntity.setPosition(circuitDto.getPosition());
		// The rack and the feed are written even when null, so a DTO without them clears them.
		circuitEntity.setDevice(references.device);
		circuitEntity.setRack(references.rack);
		circuitEntity.setRackFeed(references.rackFeed);

		convertPointsToEntities(circuitDto, circuitEntity.getCollection());
	}

	/**
	 * Each point of the DTO gets the electrical property of its field, and, when it has none,
	 * the units that property is measured in. A point with a known id, or in a field that already
	 * has a stored point, updates that point; any other point is created in the collection.
	 */
	private void convertPointsToEntities(CircuitDto circuitDto, CollectionEntity collectionEntity) {
		if (collectionEntity.getOutputPoints() == null) {
			collectionEntity.setOutputPoints(new ArrayList<>());
		}
		Map<ElectricalProperty, PointEntity> existingPoints = new EnumMap<>(ElectricalProperty.class);
		Map<String, PointEntity> existingPointsById = new HashMap<>();
		for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
			if (pointEntity.getElectricalProperty() != null) {
				// putIfAbsent keeps the first stored point of each property, the same choice
				// getPointsByProperty makes.
				existingPoints.putIfAbsent(pointEntity.getElectricalProperty(), pointEntity);
			}
			if (pointEntity.getId() != null) {
				existingPointsById.put(pointEntity.getId(), pointEntity);
			}
		}

		CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
		for (Map.Entry<ElectricalProperty, CircuitPointMapper.MapGetter> entry : circuitPointMapper.getGetters().entrySet()) {
			PointDto pointDto = entry.getValue().get();
			if (pointDto == null) {
				continue;
			}
			ElectricalProperty electricalProperty = entry.getKey();
			// The slot decides the property, whatever the DTO point carried.
			pointDto.setElectricalProperty(electricalProperty);
			if (pointDto.getUnits() == null) {
				// Example: a point in an amps slot that has no units gets AMPERE.
				pointDto.setUnits(getUnits(electricalProperty));
			}

			PointEntity pointEntity = (pointDto.getId() != null) ? existingPointsById.get(pointDto.getId()) : null;
			if (pointEntity == null) {
				pointEntity = existingPoints.get(electricalProperty);
				if (pointEntity != null && pointDto.getId() == null) {
					// A point without id carries no version to check against the stored point.
					pointDto.setVersionValidated(true);
				}
			}
			if (pointEntity != null) {
				// A matched point is updated in place, so its id and its references from other
				// collections stay.
				pointService.convertToExistingEntity(pointDto, pointEntity);
			} else {
				pointEntity = pointService.convertToNewEntity(pointDto, collectionEntity);
				// A new point is added to the collection's list, and it is stored when the
				// collection is saved.
				collectionEntity.getOutputPoints().add(pointEntity);
			}
		}
	}

	/**
	 * The units of the properties whose units the system knows; null for the others.
	 */
	private SystemUnits getUnits(ElectricalProperty electricalProperty) {
		String name = electricalProperty.name();
		// Order matters, because a shorter prefix also matches longer names. AMPS_UNBALANCE starts
		// with AMPS but is a percentage; KWH is tested before KW and KVAR before KVA. Example: a
		// name starting KWH gives KILOWATT_HOUR, not KILOWATT.
		if (name.startsWith("AMPS") && electricalProperty != ElectricalProperty.AMPS_UNBALANCE
				|| electricalProperty == ElectricalProperty.BREAKER_SIZE) {
			return SystemUnits.AMPERE;
		} else if (name.startsWith("LOAD_PERCENT") || electricalProperty == ElectricalProperty.AMPS_UNBALANCE
				|| electricalProperty == ElectricalProperty.VOLTS_UNBALANCE) {
			return SystemUnits.PERCENT;
		} else if (name.startsWith("KWH")) {
			return SystemUnits.KILOWATT_HOUR;
		} else if (name.startsWith("KW")) {
			return SystemUnits.KILOWATT;
		} else if (name.startsWith("KVAR")) {
			// Names starting KVAR get no units.
			return null;
		} else if (name.startsWith("KVA")) {
			return SystemUnits.KILOVOLT_AMPERE;
		}
		return null;
	}

	private Map<ElectricalProperty, PointEntity> getPointsByProperty(CircuitEntity circuitEntity) {
		// A null circuit, as on create, gives an empty map.
		Map<ElectricalProperty, PointEntity> pointsByProperty = new EnumMap<>(ElectricalProperty.class);
		if (circuitEntity != null && circuitEntity.getCollection() != null
				&& circuitEntity.getCollection().getOutputPoints() != null) {
			for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
				if (pointEntity.getElectricalProperty() != null) {
					pointsByProperty.putIfAbsent(pointEntity.getElectricalProperty(), pointEntity);
				}
			}
		}
		return pointsByProperty;
	}

	private void applyTemplateChanges(CircuitDto circuitDto, CircuitDto template) {
		// Name and position are not touched, because each must stay unique or fit the enclosure
		// for its own circuit.
		templateChangesSvc.setValue(template.getCircuitType(), circuitDto::setCircuitType);
		templateChangesSvc.setValue(template.getPhase(), circuitDto::setPhase);
		templateChangesSvc.setValue(template.getIsInput(), circuitDto::setIsInput);
		templateChangesSvc.setValue(template.getRackId(), circuitDto::setRackId);
		// A feed in the template replaces both the feed id and the feed name.
		if (template.getRackFeedId() != null || template.getRackFeedName() != null) {
			circuitDto.setRackFeedId(null);
			circuitDto.setRackFeedName(null);
			templateChangesSvc.setValue(template.getRackFeedId(), circuitDto::setRackFeedId);
			templateChangesSvc.setValue(template.getRackFeedName(), circuitDto::setRackFeedName);
		}
	}

	/**
	 * Recalculates the rack's circuit totals from the circuits now in the rack, leaving out
	 * excludedCircuit (one being deleted), saves the rack's collection and updates its station
	 * component.
	 */
	private void updateRackTotals(RackEntity rackEntity, CircuitEntity excludedCircuit, EntityManager em) {
		List<CircuitEntity> rackCircuits = new ArrayList<>();
		// The rack's circuits are queried from the database, not taken from the rack entity.
		for (CircuitEntity circuitEntity : hibernateCircuitDao.findByRack(rackEntity.getId(), em)) {
			// Comparing ids leaves out a circuit being deleted, which is still stored at this
			// point.
			if (excludedCircuit == null || !circuitEntity.getId().equals(excludedCircuit.getId())) {
				rackCircuits.add(circuitEntity);
			}
		}
		CollectionEntity rackCollection = rackEntity.getCollection();
		// The totals are set on a DTO of the rack's collection and copied back onto the entity.
		// The collection is then saved and the rack's component sent to the station.
		CollectionDto rackCollectionDto = collectionService.convertToDto(rackCollection, false);
		rackCircuitAssociationService.setTotalOutputs(rackCollectionDto, rackCircuits);
		collectionService.convertToExistingEntity(rackCollectionDto, rackCollection);
		collectionService.updateCollectionInTransaction(rackCollection, em);
		niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rackEntity));
	}

	/**
	 * Removes the tags and input links of other collections that refer to the points of the given
	 * collection, so those points can be deleted.
	 */
	@SuppressWarnings("unchecked")
	private void removePointReferences(CollectionEntity collectionEntity, EntityManager em) {
		// A set makes the contains checks below fast for circuits with many points.
		Set<String> pointIds = new HashSet<>(BeanMappingUtils.getIdsFromBaseIdentifierEntityList(collectionEntity.getOutputPoints()));
		if (pointIds.isEmpty()) {
			return;
		}

		// Finds the other collections that have a tag on any of these points. The circuit's own
		// collection is excluded.
		List<CollectionEntity> taggingCollections = em.createQuery(
				"SELECT DISTINCT collection FROM CollectionEntity collection JOIN collection.taggedPoints tag " +
						"WHERE tag.point.id IN :pointIds AND collection.id <> :collectionId")
				.setParameter("pointIds", pointIds)
				.setParameter("collectionId", collectionEntity.getId())
				.getResultList();
		for (CollectionEntity taggingCollection : taggingCollections) {
			// Only the tags on the deleted points are removed; the collection's other tags stay.
			taggingCollection.getTaggedPoints().removeIf(
					collectionTag -> collectionTag.getPoint() != null && pointIds.contains(collectionTag.getPoint().getId()));
			BeanMappingUtils.setDefaultUpdatedFields(taggingCollection);
		}

		// Finds the other collections that take any of these points as inputs.
		List<CollectionEntity> linkingCollections = em.createQuery(
				"SELECT DISTINCT collection FROM CollectionEntity collection JOIN collection.inputPoints point " +
						"WHERE point.id IN :pointIds AND collection.id <> :collectionId")
				.setParameter("pointIds", pointIds)
				.setParameter("collectionId", collectionEntity.getId())
				.getResultList();
		for (CollectionEntity linkingCollection : linkingCollections) {
			linkingCollection.getInputPoints().removeIf(pointEntity -> pointIds.contains(pointEntity.getId()));
			BeanMappingUtils.setDefaultUpdatedFields(linkingCollection);
		}
		// The flush writes the removals before the points are deleted, so no stored reference to
		// them is left.
		em.flush();
	}

	/**
	 * The device's point ids mapped to their names, read once per device.
	 */
	private Map<String, String> getDevicePointIdToNameMap(DeviceEntity deviceEntity, Map<String, Map<String, String>> maps) {
		if (deviceEntity == null || deviceEntity.getCollection() == null) {
			// A device without a collection gets a new empty map, which is not kept.
			return new HashMap<>();
		}
		// Keyed by the device's collection id, so each device's points are read once per export.
		return maps.computeIfAbsent(deviceEntity.getCollection().getId(), collectionId -> {
			Map<String, String> pointIdToNameMap = new HashMap<>();
			if (deviceEntity.getCollection().getOutputPoints() != null) {
				for (PointEntity pointEntity : deviceEntity.getCollection().getOutputPoints()) {
					pointIdToNameMap.put(pointEntity.getId(), pointEntity.getName());
				}
			}
			return pointIdToNameMap;
		});
	}

	private void importRow(CircuitCsvRow row, boolean updateExisting) {
		CircuitDto rowDto = row.circuitDto;
		// The name, site and device cells are checked here because the parser stores them even
		// when blank.
		if (StringUtils.isNullOrBlank(rowDto.getName())) {
			throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_NAME);
		}
		if (StringUtils.isNullOrBlank(row.siteName)) {
			throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SITE);
		}
		if (StringUtils.isNullOrBlank(row.deviceName)) {
			throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
		}

		// Device, existing circuit and rack are looked up by name before the circuit is saved.
		String[] deviceAndCircuitIds = new String[3];
		// The name lookups run in their own short transaction, before the save, which runs in
		// another.
		String deviceCollectionId = HibernateTransactionManager.executeAndReturn(em -> {
			LocationEntity location = hibernateLocationDao.findByName(row.siteName, em);
			// An unknown site is reported like an unknown device, with Site/Device in the message.
			DeviceEntity deviceEntity = (location != null)
					? hibernateDeviceDao.findByNameAndLocation(row.deviceName, location.getId(), em) : null;
			if (deviceEntity == null) {
				throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND,
						row.siteName + PATH_SEPARATOR + row.deviceName);
			}
			deviceAndCircuitIds[0] = deviceEntity.getId();
			CircuitEntity existingCircuit = hibernateCircuitDao.findByNameAndDevice(rowDto.getName(), deviceEntity.getId(), em);
			deviceAndCircuitIds[1] = (existingCircuit != null) ? existingCircuit.getId() : null;

			if (row.rackColumn && !StringUtils.isNullOrBlank(row.rackName)) {
				// A blank Rack Site cell means the rack is on the circuit's site.
				String rackSiteName = StringUtils.isNullOrBlank(row.rackSiteName) ? row.siteName : row.rackSiteName;
				LocationEntity rackLocation = hibernateLocationDao.findByName(rackSiteName, em);
				RackEntity rackEntity = (rackLocation != null)
						? hibernateRackDao.findByNameAndLocation(row.rackName, rackLocation.getId(), em) : null;
				if (rackEntity == null) {
					throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND,
							rackSiteName + PATH_SEPARATOR + row.rackName);
				}
				deviceAndCircuitIds[2] = rackEntity.getId();
			}
			// The device's collection id is returned so its point names can be resolved below.
			return deviceEntity.getCollection() != null ? deviceEntity.getCollection().getId() : null;
		});

		CircuitDto circuitDto;
		if (deviceAndCircuitIds[1] != null) {
			// A circuit that already exists is refused unless updateExisting is set.
			if (!updateExisting) {
				throw new InvalidParameterException(MessageKeys.CIRCUIT_NAME_EXISTS, rowDto.getName());
			}
			// An update starts from the stored circuit. The row's blank cells were never set, so
			// they stay null and the stored values remain.
			circuitDto = getCircuit(deviceAndCircuitIds[1]);
			templateChangesSvc.setValue(rowDto.getCircuitType(), circuitDto::setCircuitType);
			templateChangesSvc.setValue(rowDto.getPhase(), circuitDto::setPhase);
			templateChangesSvc.setValue(rowDto.getIsInput(), circuitDto::setIsInput);
			templateChangesSvc.setValue(rowDto.getPosition(), circuitDto::setPosition);
		} else {
			circuitDto = rowDto;
			// A new circuit gets an empty device DTO to carry the device id.
			circuitDto.setDevice(new DeviceDto());
		}
		circuitDto.getDevice().setId(deviceAndCircuitIds[0]);

		// Only when the file has a Rack column: an empty cell gives a null rack id, which clears
		// the rack.
		if (row.rackColumn) {
			circuitDto.setRackId(deviceAndCircuitIds[2]);
		}
		if (row.rackFeedColumn) {
			// The feed goes by name. The id is cleared so the name decides, and an empty cell
			// clears the feed.
			circuitDto.setRackFeedId(null);
			circuitDto.setRackFeedName(StringUtils.isNullOrBlank(row.rackFeedName) ? null : row.rackFeedName);
		}

		if (!row.pointValues.isEmpty()) {
			// Point names are resolved against the device's points. Without a device collection
			// the map is empty, and only ids in braces can resolve.
			CaseInsensitiveMap<String, String> pointNameToIdMap = (deviceCollectionId != null)
					? pointService.getPointNameToIdMapForCollection(deviceCollectionId) : new CaseInsensitiveMap<>();
			CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
			for (Map.Entry<CircuitField, String> pointValue : row.pointValues.entrySet()) {
				ElectricalProperty electricalProperty = pointValue.getKey().getElectricalProperty();
				// A stored point in the slot keeps its id, so the update changes its formula.
				// Otherwise a new numeric point is named after the column header.
				PointDto pointDto = circuitPointMapper.get(electricalProperty);
				if (pointDto == null) {
					pointDto = new PointDto();
					pointDto.setName(pointValue.getKey().getHeader());
					pointDto.setType(PointType.NUMERIC);
					pointDto.setElectricalProperty(electricalProperty);
				}
				if (pointDto.getProxyConfig() == null) {
					// The formula lives in the proxy configuration, so one is created when the
					// point has none.
					pointDto.setProxyConfig(new PointDto.ProxyConfig());
				}
				setCsvFormula(pointDto.getProxyConfig(), pointValue.getValue(), pointNameToIdMap);
				circuitPointMapper.set(electricalProperty, pointDto);
			}
		}

		// Both paths go through the same validation, lock and transactions as the API.
		if (deviceAndCircuitIds[1] != null) {
			updateCircuit(circuitDto);
		} else {
			createCircuit(circuitDto);
		}
	}

	/**
	 * A number makes a constant point. Otherwise names in braces (or the whole value, when it has
	 * no braces) are device point names, replaced with the points' ids; ids stay as they are. A
	 * single point reference makes a proxy point, anything else a derived point.
	 */
	private void setCsvFormula(PointDto.ProxyConfig proxyConfig, String value, CaseInsensitiveMap<String, String> pointNameToIdMap) {
		String trimmedValue = value.trim();
		try {
			// Anything Double.parseDouble accepts counts as a number. Example: 12.5 or 1e3 makes a
			// constant point with that text as its formula.
			Double.parseDouble(trimmedValue);
			proxyConfig.setValueSource(PointValueSource.CONSTANT);
			proxyConfig.setDerivedFormula(trimmedValue);
			return;
		} catch (NumberFormatException e) {
			// not a constant
		}

		// A value without braces is taken whole as one reference. A value with braces is used as
		// written.
		String formula = (trimmedValue.indexOf(CollectionToken.POINT_REFERENCE_START_CHAR) < 0)
				? CollectionToken.createPointReference(trimmedValue) : trimmedValue;
		Matcher matcher = POINT_REFERENCE_PATTERN.matcher(formula);
		StringBuffer resolvedFormula = new StringBuffer();
		int references = 0;
		while (matcher.find()) {
			String reference = matcher.group(1).trim();
			// A UUID is taken as a point id. Anything else is looked up as a device point name,
			// ignoring case, and an unknown name fails the row.
			String pointId = CommonUtils.isValidUUID(reference) ? reference : pointNameToIdMap.get(reference);
			if (pointId == null) {
				throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, reference);
			}
			// quoteReplacement keeps any $ or \ in the reference from being read as a group
			// reference.
			matcher.appendReplacement(resolvedFormula, Matcher.quoteReplacement(CollectionToken.createPointReference(pointId)));
			references++;
		}
		matcher.appendTail(resolvedFormula);

		String resolved = resolvedFormula.toString().trim();
		// Example: {Amps A} alone makes a proxy. {Amps A}*2, {A}+{B}, or one reference with other
		// text around it makes a derived point.
		boolean singleReference = references == 1 && resolved.startsWith(String.valueOf(CollectionToken.POINT_REFERENCE_START_CHAR))
				&& resolved.endsWith(String.valueOf(CollectionToken.POINT_REFERENCE_END_CHAR));
		proxyConfig.setValueSource(singleReference ? PointValueSource.PROXY : PointValueSource.DERIVED);
		proxyConfig.setDerivedFormula(resolved);
	}

	/**
	 * One row of a circuit CSV file: the circuit's own fields in a DTO, and the names and point
	 * cells that are resolved when the row is saved.
	 */
	private static class CircuitCsvRow {
		/**
		 * The row's number in the file, with the header as row 1, and whether it failed to parse,
		 * with the message.
		 */
		private int rowNumber;
		private boolean failed;
		private String message;
		private final CircuitDto circuitDto = new CircuitDto();
		private String siteName;
		private String deviceName;
		/**
		 * Set when the file has a Rack column. It separates an empty cell, which clears the rack,
		 * from a missing column, which keeps it.
		 */
		private boolean rackColumn;
		private String rackName;
		private String rackSiteName;
		/**
		 * The same for the Rack Feed column.
		 */
		private boolean rackFeedColumn;
		private String rackFeedName;
		/**
		 * Only non-blank point cells, keyed by their column, in CircuitField order.
		 */
		private final Map<CircuitField, String> pointValues = new EnumMap<>(CircuitField.class);
	}

	/**
	 * Reads and writes the CircuitField columns. Headers match ignoring case; unknown columns are
	 * ignored. Circuit Display Name, Site and Device are required columns.
	 */
	private static class CircuitCsvParser extends CommonCsvParser<CircuitDto> {

		/**
		 * The headers validateHeaderRow requires.
		 */
		private final String[] requiredHeaders = {
				CircuitField.CIRCUIT_DISPLAY_NAME.getHeader(), CircuitField.SITE.getHeader(), CircuitField.DEVICE.getHeader() };

		/**
		 * The header row is every CircuitField in enum order, so an export always has every
		 * column, and createRow must fill them in the same order.
		 */
		String writeCsv(List<String[]> rows) throws IOException {
			List<String[]> csvRows = new ArrayList<>();
			List<String> headers = new ArrayList<>();
			for (CircuitField circuitField : CircuitField.values()) {
				headers.add(circuitField.getHeader());
			}
			csvRows.add(headers.toArray(new String[0]));
			csvRows.addAll(rows);
			return toCsv(csvRows);
		}

		String[] createRow(CircuitDto circuitDto, CircuitEntity circuitEntity, Map<String, String> pointIdToNameMap) {
			DeviceEntity deviceEntity = circuitEntity.getDevice();
			RackEntity rackEntity = circuitEntity.getRack();
			CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
			List<String> row = new ArrayList<>();
			for (CircuitField circuitField : CircuitField.values()) {
				switch (circuitField) {
					case CIRCUIT_DISPLAY_NAME:
						row.add(getCsvValue(circuitDto.getName()));
						break;
					case SITE:
						// Site and device come from the entity, because the DTO converted for
						// export is not guaranteed to carry them.
						row.add((deviceEntity != null && deviceEntity.getLocation() != null)
								? getCsvValue(deviceEntity.getLocation().getName()) : "");
						break;
					case DEVICE:
						row.add(deviceEntity != null ? getCsvValue(deviceEntity.getName()) : "");
						break;
					case CIRCUIT_TYPE:
						row.add(circuitDto.getCircuitType() != null ? circuitDto.getCircuitType().name() : "");
						break;
					case DIRECTION:
						// A null direction gives an empty cell, which import reads as unset.
						row.add(circuitDto.getIsInput() == null ? ""
								: (circuitDto.getIsInput() ? DIRECTION_INPUT : DIRECTION_OUTPUT));
						break;
					case PHASE:
						row.add(circuitDto.getPhase() != null ? circuitDto.getPhase().name() : "");
						break;
					case ENCLOSURE_POSITION:
						row.add(getCsvValue(circuitDto.getPosition()));
						break;
					case RACK:
						row.add(rackEntity != null ? getCsvValue(rackEntity.getName()) : "");
						break;
					case RACK_SITE:
						row.add((rackEntity != null && rackEntity.getLocation() != null)
								? getCsvValue(rackEntity.getLocation().getName()) : "");
						break;
					case RACK_FEED:
						// The feed is written by name, which is how import finds or creates it.
						row.add(getCsvValue(circuitDto.getRackFeedName()));
						break;
					default:
						// Every other field is a point column, written through getPointCsvValue.
						row.add(getPointCsvValue(circuitPointMapper.get(circuitField.getElectricalProperty()), pointIdToNameMap));
				}
			}
			return row.toArray(new String[0]);
		}

		private String getPointCsvValue(PointDto pointDto, Map<String, String> pointIdToNameMap) {
			if (pointDto == null || pointDto.getProxyConfig() == null
					|| StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
				return "";
			}
			String formula = pointDto.getProxyConfig().getDerivedFormula();
			Matcher matcher = POINT_REFERENCE_PATTERN.matcher(formula);
			StringBuffer namedFormula = new StringBuffer();
			while (matcher.find()) {
				// Ids with no known name are left as they were, braces included.
				String pointName = pointIdToNameMap.get(matcher.group(1));
				String reference = (pointName != null) ? CollectionToken.createPointReference(pointName) : matcher.group();
				matcher.appendReplacement(namedFormula, Matcher.quoteReplacement(reference));
			}
			matcher.appendTail(namedFormula);
			String value = namedFormula.toString();
			// A proxy written as exactly one reference loses its braces. Example: {Amps A} becomes
			// Amps A, which import reads back as the same proxy.
			if (pointDto.getProxyConfig().getValueSource() == PointValueSource.PROXY && value.startsWith("{")
					&& value.endsWith("}") && value.indexOf('}') == value.length() - 1) {
				value = value.substring(1, value.length() - 1);
			}
			return value;
		}

		/**
		 * Row numbers count the header as row 1. A row that cannot be read is returned failed, with
		 * its message.
		 */
		List<CircuitCsvRow> parseRows(String csv) throws IOException {
			if (csv == null) {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE);
			} else if (csv.trim().isEmpty()) {
				throw new InvalidParameterException(MessageKeys.CSV_PARSE_EMPTY_FILE);
			}
			List<String[]> csvRows = fromCsv(csv);
			// The first record is the header. Each data cell is later mapped by the header at its
			// index.
			String[] headerRow = csvRows.get(0);
			validateHeaderRow(headerRow, requiredHeaders);

			List<CircuitCsvRow> rows = new ArrayList<>();
			for (int rowNum = 1; rowNum < csvRows.size(); rowNum++) {
				CircuitCsvRow row = new CircuitCsvRow();
				// Example: index 1 of csvRows is the first data row, reported as row 2.
				row.rowNumber = rowNum + 1;
				try {
					String[] csvRow = csvRows.get(rowNum);
					// Cells beyond the header are ignored, and a short row leaves its missing
					// fields unset.
					for (int i = 0; i < Math.min(csvRow.length, headerRow.length); i++) {
						try {
							setRowField(row, headerRow[i], csvRow[i]);
						} catch (NumberFormatException ex) {
							// A bad number, from the Enclosure Position column, is reported with
							// that column's header.
							throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_NUMBER, ex, headerRow[i]);
						}
					}
				} catch (Exception e) {
					// A failed row is still returned, so importFromCsv can report it by number.
					row.failed = true;
					row.message = e.getLocalizedMessage();
					EvoLogger.warning("Could not import row: " + row.rowNumber + "; " + e.getMessage(), e);
				}
				rows.add(row);
			}
			return rows;
		}

		private void setRowField(CircuitCsvRow row, String fieldName, String fieldValue) {
			// Headers that match no CircuitField are skipped.
			CircuitField circuitField = CircuitField.getCircuitField(fieldName);
			if (circuitField == null) {
				return;
			}
			boolean blank = StringUtils.isNullOrBlank(fieldValue);
			switch (circuitField) {
				case CIRCUIT_DISPLAY_NAME:
					// Name, site and device are stored even when blank; importRow refuses them
					// there.
					row.circuitDto.setName(fieldValue);
					break;
				case SITE:
					row.siteName = fieldValue;
					break;
				case DEVICE:
					row.deviceName = fieldValue;
					break;
				case CIRCUIT_TYPE:
					if (!blank) {
						row.circuitDto.setCircuitType(lookup(fieldValue, CircuitType.class, fieldName));
					}
					break;
				case DIRECTION:
					if (!blank) {
						if (fieldValue.trim().equalsIgnoreCase(DIRECTION_INPUT)) {
							row.circuitDto.setIsInput(true);
						} else if (fieldValue.trim().equalsIgnoreCase(DIRECTION_OUTPUT)) {
							row.circuitDto.setIsInput(false);
						} else {
							throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
						}
					}
					break;
				case PHASE:
					if (!blank) {
						row.circuitDto.setPhase(lookup(fieldValue, Phase.class, fieldName));
					}
					break;
				case ENCLOSURE_POSITION:
					if (!blank) {
						row.circuitDto.setPosition(Integer.parseInt(fieldValue.trim()));
					}
					break;
				case RACK:
					// The column flag is set even for an empty cell, which then clears the rack.
					row.rackColumn = true;
					row.rackName = fieldValue;
					break;
				case RACK_SITE:
					row.rackSiteName = fieldValue;
					break;
				case RACK_FEED:
					row.rackFeedColumn = true;
					row.rackFeedName = fieldValue;
					break;
				default:
					if (!blank) {
						row.pointValues.put(circuitField, fieldValue);
					}
			}
		}

		private <E extends Enum<E>> E lookup(String fieldValue, Class<E> enumClass, String fieldName) {
			// A null lookup result is refused with the column's header in the message.
			E value = CommonUtils.enumLookup(fieldValue, enumClass);
			if (value == null) {
				throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
			}
			return value;
		}
	}

	public CircuitService(HibernateCircuitDao hibernateCircuitDao, HibernateDeviceDao hibernateDeviceDao,
			HibernateLocationDao hibernateLocationDao, HibernateRackDao hibernateRackDao,
			HibernateTenantDao hibernateTenantDao,
			NiagaraComponentService niagaraComponentService, RackFeedService rackFeedService,
			TemplateChangesService templateChangesSvc, @Lazy AlarmClassService alarmClassService,
			@Lazy CollectionService collectionService,
			@Lazy DeviceService deviceService, @Lazy PointService pointService, @Lazy TenantService tenantService,
			@Lazy RackService rackService, @Lazy RackCircuitAssociationService rackCircuitAssociationService) {
		this.hibernateCircuitDao = hibernateCircuitDao;
		this.hibernateDeviceDao = hibernateDeviceDao;
		this.hibernateLocationDao = hibernateLocationDao;
		this.hibernateRackDao = hibernateRackDao;
		this.hibernateTenantDao = hibernateTenantDao;
		this.niagaraComponentService = niagaraComponentService;
		this.rackFeedService = rackFeedService;
		this.templateChangesSvc = templateChangesSvc;
		this.alarmClassService = alarmClassService;
		this.collectionService = collectionService;
		this.deviceService = deviceService;
		this.pointService = pointService;
		this.tenantService = tenantService;
		this.rackService = rackService;
		this.rackCircuitAssociationService = rackCircuitAssociationService;
	}
}
