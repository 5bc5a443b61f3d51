/*
 * Reads and saves point collections through the Hibernate DAOs, converts them to and from DTOs,
 * and sends the owning component to the station after a change. Reads run inside
 * HibernateTransactionManager and convert every entity against one snapshot of cached point
 * values. Writes are serialized on this instance; each loads the collection (failing if it is
 * absent), changes its point lists and tags, flushes, and only then calls
 * updateOwnerNiagaraComponent. DTO-to-entity conversion resolves each referenced point in a fixed
 * order: the converted DTO, then a point already held, then a lookup. On save,
 * attachPointReferences swaps id-only references for stored points before the final flush.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCollectionDao;
import com.fendenex.environet.evo.facilities.data.HibernatePointDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The points of a device, circuit, rack, group or tenant: output points (the collection's own),
 * input points (points of other collections linked to it), and tags that give points a role in
 * the collection (KPI, tenant power, rack totals...). Saving a collection adds and updates
 * points but never deletes one. The owner's station component is updated by the public update
 * methods here; the in-transaction variants leave that to their callers.
 */
@Service
public class CollectionService {

	private final HibernateCollectionDao hibernateCollectionDao;
	private final HibernatePointDao hibernatePointDao;
	private final NiagaraComponentService niagaraComponentService;
	@Lazy private final PointService pointService;
	@Lazy private final AlarmClassService alarmClassService;
	@Lazy private final DeviceService deviceService;
	@Lazy private final CircuitService circuitService;
	@Lazy private final TenantService tenantService;
	@Lazy private final RackService rackService;
	/**
	 * This service comes from a singleton rather than by injection.
	 */
	private final CachedValueService cachedValueService = CachedValueService.getInstance();

	/**
	 * Precision sent with a formula test when the caller gives none.
	 */
	private static final int DEFAULT_FORMULA_TEST_PRECISION = 2;

	/**
	 * Opens its own transaction, so removeInputPointAssociations can call it before any
	 * transaction of its own exists.
	 */
	public boolean collectionExists(String collectionId) {
		return HibernateTransactionManager.executeAndReturn(em -> hibernateCollectionDao.existsById(collectionId, em));
	}

	/**
	 * The ids of the collections that belong to no circuit: devices, racks, groups and tenants.
	 */
	public List<String> getCollectionIdsNoCircuits() {
		return HibernateTransactionManager.executeAndReturn(em -> hibernateCollectionDao.getCollectionIdsNoCircuits(em));
	}

	/**
	 * Returns null when no collection has the id.
	 */
	public CollectionDto getCollection(String collectionId, boolean getMinimalData) {
		// An unknown id makes findById give null, and convertToDto passes that null through;
		// conversion uses the same em as the lookup.
		return HibernateTransactionManager.executeAndReturn(em -> {
			CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
			return convertToDto(collectionEntity, getMinimalData);
		});
	}

	/**
	 * An id filter loads only those collections; otherwise every collection is loaded and
	 * converted, and the query is then applied in memory.
	 */
	public QueryResult<CollectionDto> getCollections(Query query, boolean getMinimalData) {
		List<CollectionDto> collectionDtos = HibernateTransactionManager.executeAndReturn(em -> {
			// A null query, or a prefilter that yields a null or empty id list, falls back to
			// loading every collection.
			List<String> filterIds = (query == null ? null : query.getAllowedPrefilterValues("id", String.class));
			List<CollectionEntity> collectionEntities = CollectionUtils.isNotEmpty(filterIds)
					? hibernateCollectionDao.findByIdList(filterIds, em)
					: hibernateCollectionDao.find(em);

			List<CollectionDto> dtos = new ArrayList<>();
			if (CollectionUtils.isNotEmpty(collectionEntities)) {
				// The cache is read once for the whole list, and not at all when there are no
				// entities.
				CachedValuesDto cachedValues = getPointCachedValues();
				for (CollectionEntity collectionEntity : collectionEntities) {
					dtos.add(convertToDtoUsingCachedValues(collectionEntity, getMinimalData, cachedValues));
				}
			}
			return dtos;
		});
		// Runs after the transaction lambda has returned, on DTOs only.
		return Query.executeQuery(query, collectionDtos);
	}

	/**
	 * The output points followed by the input points, converted in full. An unknown collection
	 * has no points.
	 */
	public QueryResult<PointDto> getInputAndOutputPoints(String collectionId, Query query) {
		List<PointDto> pointDtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<PointEntity> pointEntities = new ArrayList<>();
			CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
			if (collectionEntity != null) {
				if (collectionEntity.getOutputPoints() != null) {
					pointEntities.addAll(collectionEntity.getOutputPoints());
				}
				if (collectionEntity.getInputPoints() != null) {
					pointEntities.addAll(collectionEntity.getInputPoints());
				}
			}
			// The id map that convertPointsToDtos builds covers both lists, so each point is
			// converted against its output and input neighbours.
			return convertPointsToDtos(pointEntities);
		});
		return Query.executeQuery(query, pointDtos);
	}

	/**
	 * The input points only, converted in full. An unknown collection has no points.
	 */
	public QueryResult<PointDto> getInputPoints(String collectionId, Query query) {
		List<PointDto> pointDtos = HibernateTransactionManager.executeAndReturn(em -> {
			CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
			// An unknown collection gives an empty list here rather than an error;
			// removeInputPointAssociations checks existence itself for that reason.
			List<PointEntity> inputPoints = (collectionEntity == null || collectionEntity.getInputPoints() == null)
					? new ArrayList<>() : collectionEntity.getInputPoints();
			return convertPointsToDtos(inputPoints);
		});
		return Query.executeQuery(query, pointDtos);
	}

	/**
	 * Links the DTO's input points, by id, to the collection. Points already linked are skipped.
	 * Every point must exist and belong to another collection; the first one that does not fails
	 * the whole call and nothing is linked. This only adds links, so no version check is made.
	 * The owner's station component is updated afterwards.
	 */
	public void addInputPointAssociations(CollectionDto collectionDto) {
		// Checked before taking the lock so a null DTO never waits on other writers.
		if (collectionDto == null) {
			throw new InvalidParameterException(MessageKeys.COLLECTION_NULL_DEFINITION);
		}
		// Locking on this serializes every write method of this instance in this JVM; the read
		// methods do not take the lock.
		synchronized (this) {
			HibernateTransactionManager.execute(em -> {
				CollectionEntity collectionEntity = findExistingCollection(collectionDto.getId(), em);
				// A stored collection may have a null input list; it is created so the add below
				// cannot fail.
				if (collectionEntity.getInputPoints() == null) {
					collectionEntity.setInputPoints(new ArrayList<>());
				}

				if (collectionDto.getInputPoints() != null) {
					for (PointDto inputPointDto : collectionDto.getInputPoints()) {
						// A null DTO or a blank id is reported with an empty string in place of
						// the id.
						if (inputPointDto == null || StringUtils.isNullOrBlank(inputPointDto.getId())) {
							throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, "");
						}
						PointEntity pointEntity = hibernatePointDao.findById(inputPointDto.getId(), em);
						if (pointEntity == null) {
							throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND,
									inputPointDto.getId());
						}
						// A point with no collection passes this check; only a point owned by this
						// same collection is refused.
						if (pointEntity.getCollection() != null
								&& collectionEntity.getId().equals(pointEntity.getCollection().getId())) {
							throw new InvalidParameterException(MessageKeys.COLLECTION_INVALID_INPUT_POINT,
									pointEntity.getName());
						}
						// Ids are compared, so a point already linked, or listed twice in the DTO,
						// is added once and does not fail the call.
						if (!containsPoint(collectionEntity.getInputPoints(), pointEntity.getId())) {
							collectionEntity.getInputPoints().add(pointEntity);
						}
					}
				}

				BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);
				hibernateCollectionDao.update(collectionEntity, em);
				// Flushing before the station call makes pending database writes fail before
				// anything is sent to the station.
				em.flush();
				updateOwnerNiagaraComponent(collectionEntity);
			});
		}
	}

	/**
	 * Unlinks one input point. An unknown collection, or a point that is not linked to it, is
	 * refused.
	 */
	public void removeInputPointAssociation(String collectionId, String inputPointId) {
		synchronized (this) {
			HibernateTransactionManager.execute(em -> {
				CollectionEntity collectionEntity = findExistingCollection(collectionId, em);
				PointEntity linkedPoint = null;
				if (collectionEntity.getInputPoints() != null) {
					for (PointEntity pointEntity : collectionEntity.getInputPoints()) {
						// Matching by id removes the very entity object held in the list, which
						// remove relies on.
						if (pointEntity.getId().equals(inputPointId)) {
							linkedPoint = pointEntity;
							break;
						}
					}
				}
				if (linkedPoint == null) {
					// A point that exists but is not linked to this collection gets the same
					// not-found error as an unknown point.
					throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, inputPointId);
				}

				collectionEntity.getInputPoints().remove(linkedPoint);
				BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);
				hibernateCollectionDao.update(collectionEntity, em);
				em.flush();
				updateOwnerNiagaraComponent(collectionEntity);
			});
		}
	}

	/**
	 * Unlinks every input point the query matches, each in its own transaction. A filter is
	 * required, and the collection must exist.
	 */
	public BatchResultDto removeInputPointAssociations(String collectionId, Query query) {
		// A null query or one with no filter is refused before any lookup is made.
		if ((query == null) || (query.getFilter() == null)) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}
		// getInputPoints returns an empty result for an unknown collection, so without this check
		// such an id would report zero matches instead of failing.
		if (!collectionExists(collectionId)) {
			throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, collectionId);
		}

		BatchResultDto batchResultDto = new BatchResultDto();
		// Matching runs in one read transaction. Each removal then takes the lock and its own
		// transaction, so one failure does not undo the others, and a point unlinked meanwhile by
		// another caller shows up as an error.
		QueryResult<PointDto> queryResult = getInputPoints(collectionId, query);
		batchResultDto.setNumberMatched(queryResult.getTotalCount());
		for (PointDto pointDto : queryResult.getResults()) {
			try {
				removeInputPointAssociation(collectionId, pointDto.getId());
				batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
			} catch (Exception e) {
				// String.valueOf turns a null id into the text "null" instead of failing inside
				// the catch.
				batchResultDto.addErrorMessage(String.valueOf(pointDto.getId()), pointDto.getPointPath(), e.getMessage());
			}
		}
		return batchResultDto;
	}

	/**
	 * Evaluates a formula on the station, in the context of the collection's component. The
	 * formula must be given and must parse, the points it refers to by id must exist, and the
	 * collection must exist. A missing type means NUMERIC and a missing precision
	 * DEFAULT_FORMULA_TEST_PRECISION.
	 */
	public FormulaTestResultDto testCollectionFormula(String collectionId, String formula, PointType type,
			Integer pointPrecisionOverride) {
		if (StringUtils.isNullOrBlank(formula)) {
			throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_FORMULA);
		}
		// Only INVALID and UUID tokens are collected; a single INVALID token anywhere rejects the
		// whole formula.
		Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
				formula, CollectionToken.INVALID, CollectionToken.UUID);
		if (formulaTokens.containsKey(CollectionToken.INVALID)) {
			throw new InvalidParameterException(MessageKeys.COLLECTION_INVALID_FORMULA, formula);
		}
		// Zero is accepted; only negative precisions are refused.
		if (pointPrecisionOverride != null && pointPrecisionOverride < 0) {
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_PRECISION, pointPrecisionOverride);
		}

		// All checks finish and the transaction closes before the station is asked to evaluate
		// anything.
		HibernateTransactionManager.execute(em -> {
			if (!hibernateCollectionDao.existsById(collectionId, em)) {
				throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, collectionId);
			}
			// The UUID key is absent when the formula refers to no point by id, which leaves
			// nothing to check.
			List<CollectionToken> pointReferences = formulaTokens.get(CollectionToken.UUID);
			if (pointReferences != null) {
				for (CollectionToken pointReference : pointReferences) {
					if (!hibernatePointDao.existsById(pointReference.getName(), em)) {
						throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND,
								pointReference.getName());
					}
				}
			}
		});

		// With no type and no precision the station receives NUMERIC and 2.
		PointType formulaType = (type != null) ? type : PointType.NUMERIC;
		int precision = (pointPrecisionOverride != null) ? pointPrecisionOverride : DEFAULT_FORMULA_TEST_PRECISION;
		return niagaraComponentService.testComponentFormula(collectionId, formula, formulaType.name(), precision);
	}

	/**
	 * Saves the DTO's points and tags (see updateCollectionInTransaction) in one transaction and
	 * updates the owner's station component. Returns the saved collection.
	 */
	public CollectionDto updateCollection(CollectionDto collectionDto) {
		if (collectionDto == null) {
			throw new InvalidParameterException(MessageKeys.COLLECTION_NULL_DEFINITION);
		}
		synchronized (this) {
			return HibernateTransactionManager.executeAndReturn(em -> {
				CollectionDto savedCollectionDto = updateCollectionInTransaction(collectionDto, em);
				// The collection is looked up again by id because the save returns a DTO, while
				// updateOwnerNiagaraComponent needs the entity; it was already found in this
				// transaction.
				updateOwnerNiagaraComponent(hibernateCollectionDao.findById(collectionDto.getId(), em));
				return savedCollectionDto;
			});
		}
	}

	/**
	 * Saves a collection DTO onto the stored collection: output points with a known id are
	 * updated, the others are created, a non-null input point list replaces the links, and a
	 * non-null tag list replaces the tags. The collection's version is checked. Each output point
	 * is checked with PointService.validatePoint, and an alarm or warning configuration without
	 * an alarm class gets the default class. Returns the saved collection, with the ids of new
	 * points. The station is not updated here.
	 */
	public CollectionDto updateCollectionInTransaction(CollectionDto collectionDto, EntityManager em) {
		if (collectionDto == null) {
			throw new InvalidParameterException(MessageKeys.COLLECTION_NULL_DEFINITION);
		}
		// The collection is looked up before validation, so an unknown id fails before any point
		// is validated or any DTO alarm class is filled in.
		CollectionEntity collectionEntity = findExistingCollection(collectionDto.getId(), em);

		if (collectionDto.getOutputPoints() != null) {
			for (PointDto pointDto : collectionDto.getOutputPoints()) {
				// Every output point is validated before the entity is touched, so one invalid
				// point leaves the stored collection unchanged. setDefaultAlarmClasses writes into
				// the caller's DTOs.
				pointService.validatePoint(pointDto);
				setDefaultAlarmClasses(pointDto);
			}
		}

		// Here the lookup reads from the database, so an input or tag point id with no stored
		// point resolves to null and is silently dropped. The public convertToExistingEntity
		// variant keeps such ids as references, and attachPoint refuses them when saving.
		convertToExistingEntity(collectionDto, collectionEntity, pointId -> hibernatePointDao.findById(pointId, em));
		return updateCollectionInTransaction(collectionEntity, em);
	}

	/**
	 * Saves a collection entity that the caller has changed: new points and tags get their ids,
	 * points referenced only by id are replaced with the stored points, and the changes are
	 * flushed. Returns the saved collection. The station is not updated here.
	 */
	public CollectionDto updateCollectionInTransaction(CollectionEntity collectionEntity, EntityManager em) {
		CollectionEntity savedEntity = collectionEntity;
		// An entity without an id is created. A detached one is merged through update, flushed and
		// re-read so the managed copy is used from here on. One already managed by em needs no
		// call, since the flush below writes its changes.
		if (collectionEntity.getId() == null) {
			hibernateCollectionDao.create(collectionEntity, em);
		} else if (!em.contains(collectionEntity)) {
			hibernateCollectionDao.update(collectionEntity, em);
			em.flush();
			savedEntity = hibernateCollectionDao.findById(collectionEntity.getId(), em);
		}
		// Id-only point references must be replaced by stored points before the flush writes the
		// tags and input links that point to them.
		attachPointReferences(savedEntity, em);
		em.flush();
		// The result is always converted in full, whatever the caller asked for elsewhere.
		return convertToDto(savedEntity, false);
	}

	/**
	 * A null entity gives null. Output, input and tagged points are always included; minimal
	 * data converts them with minimal data. The owning device, if any, is always converted with
	 * minimal data. A tag whose point is an output or input point shares that point's DTO.
	 */
	public CollectionDto convertToDto(CollectionEntity collectionEntity, boolean getMinimalData) {
		if (collectionEntity == null) {
			return null;
		}
		// The point cache is read anew on every call.
		return convertToDtoUsingCachedValues(collectionEntity, getMinimalData, getPointCachedValues());
	}

	/**
	 * Copies the DTO onto an existing or new collection entity: output points with a known id are
	 * updated and the others are created, a non-null input point list replaces the links, and a
	 * non-null tag list replaces the tags. Points referenced only by id (tag or input points of
	 * other collections) are referenced by id until the collection is saved. The collection's
	 * version is checked first.
	 */
	public void convertToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity) {
		// getTransientEntity yields a point that carries only its id, with no database read, so
		// this variant can run outside a transaction; ids are checked when the collection is
		// saved.
		convertToExistingEntity(collectionDto, collectionEntity,
				pointId -> BeanMappingUtils.getTransientEntity(PointEntity.class, pointId));
	}

	/**
	 * The collection's points that carry a tag of the given type, keyed by tag. Never null.
	 */
	public Map<String, PointEntity> getCollectionTagPointEntityMap(CollectionEntity collectionEntity,
			CollectionTagType collectionTagType) {
		Map<String, PointEntity> tagPointMap = new HashMap<>();
		if (collectionEntity != null && collectionEntity.getTaggedPoints() != null) {
			for (CollectionEntity.CollectionTag collectionTag : collectionEntity.getTaggedPoints()) {
				if (collectionTag.getTagType() == collectionTagType) {
					// Two tags of the same type and name map to the later tag's point.
					tagPointMap.put(collectionTag.getTag(), collectionTag.getPoint());
				}
			}
		}
		return tagPointMap;
	}

	/**
	 * The DTO's points that carry a tag of the given type, keyed by tag. Never null.
	 */
	public Map<String, PointDto> getCollectionTagPointMap(CollectionDto collectionDto, CollectionTagType collectionTagType) {
		Map<String, PointDto> tagPointMap = new HashMap<>();
		if (collectionDto != null && collectionDto.getTaggedPoints() != null) {
			for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
				if (collectionTagDto.getTagType() == collectionTagType) {
					// As with the entity variant, a repeated tag name keeps the later point.
					tagPointMap.put(collectionTagDto.getTag(), collectionTagDto.getPoint());
				}
			}
		}
		return tagPointMap;
	}

	/**
	 * The entity's points that carry a tag of the given type, converted and keyed by tag. Never
	 * null. cachedValues may be null.
	 */
	public Map<String, PointDto> getCollectionTagPointMap(CollectionEntity collectionEntity, CollectionTagType collectionTagType,
			boolean getMinimalData, CachedValuesDto cachedValues) {
		Map<String, PointDto> tagPointMap = new HashMap<>();
		for (Map.Entry<String, PointEntity> entry : getCollectionTagPointEntityMap(collectionEntity, collectionTagType).entrySet()) {
			tagPointMap.put(entry.getKey(),
					pointService.convertToDtoUsingCachedValues(entry.getValue(), getMinimalData, null, cachedValues));
		}
		return tagPointMap;
	}

	public CollectionEntity.CollectionTag createCollectionTagEntity(CollectionTagType collectionTagType, PointEntity pointEntity,
			String tag) {
		CollectionEntity.CollectionTag collectionTag = new CollectionEntity.CollectionTag();
		collectionTag.setTagType(collectionTagType);
		collectionTag.setPoint(pointEntity);
		collectionTag.setTag(tag);
		return collectionTag;
	}

	/**
	 * Creates a derived, numeric system point with the given formula and name, adds it to
	 * outputPoints and adds a tag of the given type and name for it to collectionTags. Both lists
	 * are changed in place and must not be null. The point has no collection id yet.
	 */
	public PointDto createTaggedSystemPoint(String formula, String name, String tag,
			List<CollectionDto.CollectionTagDto> collectionTags, List<PointDto> outputPoints,
			CollectionTagType collectionTagType) {
		// The new DTO has no id, so a later save matches its tag to it by object identity (see
		// convertToExistingEntity).
		PointDto pointDto = pointService.createSystemPointDto(name, formula, PointType.NUMERIC);
		outputPoints.add(pointDto);

		CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
		collectionTagDto.setTagType(collectionTagType);
		collectionTagDto.setPoint(pointDto);
		collectionTagDto.setTag(tag);
		collectionTags.add(collectionTagDto);
		return pointDto;
	}

	/**
	 * Removes every tag of the given type from the collection's tag list and adds the given tags,
	 * in place, so removed tags are deleted when the collection is saved.
	 */
	public void replaceCollectionTagsByType(CollectionEntity collectionEntity, CollectionTagType collectionTagType,
			List<CollectionEntity.CollectionTag> collectionTags) {
		if (collectionEntity.getTaggedPoints() == null) {
			collectionEntity.setTaggedPoints(new ArrayList<>());
		}
		// The copy is taken before removeIf, so passing the entity's own tag list still adds the
		// intended tags instead of an emptied list.
		List<CollectionEntity.CollectionTag> replacementTags = (collectionTags == null)
				? new ArrayList<>() : new ArrayList<>(collectionTags);
		collectionEntity.getTaggedPoints().removeIf(collectionTag -> collectionTag.getTagType() == collectionTagType);
		collectionEntity.getTaggedPoints().addAll(replacementTags);
	}

	/**
	 * Makes the given points the collection's KPI1, KPI2 and KPI3, replacing its KPI tags. A null
	 * point leaves that KPI unset.
	 */
	public void tagKpiPointEntities(CollectionEntity collectionEntity, PointEntity kpi1, PointEntity kpi2, PointEntity kpi3) {
		// Nulls are skipped, so for example kpi1=P, kpi2=null, kpi3=Q gives tags KPI1 and KPI3
		// only, and the old KPI2 tag is removed.
		List<CollectionEntity.CollectionTag> kpiTags = new ArrayList<>();
		addKpiTag(kpiTags, KpiTag.KPI1, kpi1);
		addKpiTag(kpiTags, KpiTag.KPI2, kpi2);
		addKpiTag(kpiTags, KpiTag.KPI3, kpi3);
		replaceCollectionTagsByType(collectionEntity, CollectionTagType.KPI, kpiTags);
	}

	/**
	 * Same as tagKpiPointEntities, with the points given as DTOs by id. A point the collection
	 * already holds (as output, input or tagged point) is used as it is; any other is referenced
	 * by id. A null DTO or one without id leaves that KPI unset.
	 */
	public void convertPointDtosToCollectionKpiEntities(CollectionEntity collectionEntity, PointDto kpi1, PointDto kpi2,
			PointDto kpi3) {
		// The known points are gathered before any KPI tag is replaced, so a point held only
		// through an old KPI tag is still reused as it is.
		Map<String, PointEntity> knownPoints = getKnownPoints(collectionEntity);
		tagKpiPointEntities(collectionEntity,
				getKpiPointEntity(kpi1, knownPoints),
				getKpiPointEntity(kpi2, knownPoints),
				getKpiPointEntity(kpi3, knownPoints));
	}

	/* Private Methods */

	private CollectionEntity findExistingCollection(String collectionId, EntityManager em) {
		// Every write path loads its collection here, so an unknown id always fails with the same
		// not-found error.
		CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
		if (collectionEntity == null) {
			throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, collectionId);
		}
		return collectionEntity;
	}

	private void convertToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity,
			Function<String, PointEntity> pointLookup) {
		if (collectionDto == null) {
			return;
		}
		BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);
		// The version is checked before anything is copied.
		OptimisticLockingHelper.validateVersion(collectionDto, collectionEntity);

		// Null lists are replaced with empty ones so the adds and clears below can run.
		if (collectionEntity.getOutputPoints() == null) {
			collectionEntity.setOutputPoints(new ArrayList<>());
		}
		if (collectionEntity.getTaggedPoints() == null) {
			collectionEntity.setTaggedPoints(new ArrayList<>());
		}

		// Gathered before new output points are added; new points have no id and could not be
		// keyed anyway.
		Map<String, PointEntity> knownPoints = getKnownPoints(collectionEntity);
		Map<String, PointEntity> outputPointsById = new HashMap<>();
		for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
			if (pointEntity.getId() != null) {
				outputPointsById.put(pointEntity.getId(), pointEntity);
			}
		}

		// New points have no id yet, so tags find them through the DTO object they were made from.
		Map<PointDto, PointEntity> convertedPoints = new IdentityHashMap<>();
		if (collectionDto.getOutputPoints() != null) {
			for (PointDto pointDto : collectionDto.getOutputPoints()) {
				// A DTO whose id is not among this collection's output points, including another
				// collection's point id, goes to convertToNewEntity like a point with no id.
				PointEntity pointEntity = (pointDto.getId() != null) ? outputPointsById.get(pointDto.getId()) : null;
				if (pointEntity != null) {
					pointService.convertToExistingEntity(pointDto, pointEntity);
				} else {
					pointEntity = pointService.convertToNewEntity(pointDto, collectionEntity);
					collectionEntity.getOutputPoints().add(pointEntity);
				}
				// Keyed by object identity: a tag or input DTO must be the very object listed in
				// outputPoints to find a new point. An equal copy without id is not found, and
				// that tag is skipped.
				convertedPoints.put(pointDto, pointEntity);
			}
		}

		if (collectionDto.getInputPoints() != null) {
			// The entity's own list is cleared and refilled, keeping the list instance it already
			// holds.
			List<PointEntity> inputPoints = new ArrayList<>();
			for (PointDto inputPointDto : collectionDto.getInputPoints()) {
				PointEntity pointEntity = resolvePoint(inputPointDto, convertedPoints, knownPoints, pointLookup);
				// Unresolved points and repeated ids are dropped, so an input list of P, P,
				// unknown-id gives just P.
				if (pointEntity != null && !containsPoint(inputPoints, pointEntity.getId())) {
					inputPoints.add(pointEntity);
				}
			}
			if (collectionEntity.getInputPoints() == null) {
				collectionEntity.setInputPoints(inputPoints);
			} else {
				collectionEntity.getInputPoints().clear();
				collectionEntity.getInputPoints().addAll(inputPoints);
			}
		}

		if (collectionDto.getTaggedPoints() != null) {
			List<CollectionEntity.CollectionTag> collectionTags = new ArrayList<>();
			for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
				PointEntity pointEntity = resolvePoint(collectionTagDto.getPoint(), convertedPoints, knownPoints, pointLookup);
				if (pointEntity == null) {
					// A tag without a point has nothing to mark.
					continue;
				}
				// A stored tag of the same type and name is kept and repointed, so unchanged tags
				// keep their rows.
				CollectionEntity.CollectionTag collectionTag = null;
				for (CollectionEntity.CollectionTag existingTag : collectionEntity.getTaggedPoints()) {
					// The identity check stops one stored tag from being reused twice. For two DTO
					// tags KPI/"KPI1", the first takes the stored row and the second gets a new
					// tag entity.
					if (existingTag.getTagType() == collectionTagDto.getTagType()
							&& Objects.equals(existingTag.getTag(), collectionTagDto.getTag())
							&& collectionTags.stream().noneMatch(addedTag -> addedTag == existingTag)) {
						collectionTag = existingTag;
						break;
					}
				}
				if (collectionTag == null) {
					collectionTag = createCollectionTagEntity(collectionTagDto.getTagType(), pointEntity, collectionTagDto.getTag());
				} else {
					collectionTag.setPoint(pointEntity);
				}
				collectionTags.add(collectionTag);
			}
			// Stored tags not matched by any DTO tag fall out of the list here.
			collectionEntity.getTaggedPoints().clear();
			collectionEntity.getTaggedPoints().addAll(collectionTags);
		}
	}

	/**
	 * A point converted from this DTO, else a point the collection holds with the same id, else
	 * the lookup's point for the id. Null for a null DTO, a DTO without id that was not
	 * converted, or an id the lookup does not find.
	 */
	private PointEntity resolvePoint(PointDto pointDto, Map<PointDto, PointEntity> convertedPoints,
			Map<String, PointEntity> knownPoints, Function<String, PointEntity> pointLookup) {
		PointEntity pointEntity = null;
		if (pointDto != null) {
			pointEntity = convertedPoints.get(pointDto);
			// A blank id counts as no id, so a new point reached only by a copied DTO resolves to
			// null.
			if (pointEntity == null && !StringUtils.isNullOrBlank(pointDto.getId())) {
				pointEntity = knownPoints.get(pointDto.getId());
				if (pointEntity == null) {
					pointEntity = pointLookup.apply(pointDto.getId());
				}
			}
		}
		return pointEntity;
	}

	/**
	 * The stored points the collection holds, as output, input or tagged points, keyed by id.
	 */
	private Map<String, PointEntity> getKnownPoints(CollectionEntity collectionEntity) {
		Map<String, PointEntity> knownPoints = new HashMap<>();
		// Lists are read as tagged, then input, then output, so for a shared id the output list's
		// entity overwrites the others.
		if (collectionEntity.getTaggedPoints() != null) {
			for (CollectionEntity.CollectionTag collectionTag : collectionEntity.getTaggedPoints()) {
				if (collectionTag.getPoint() != null && collectionTag.getPoint().getId() != null) {
					knownPoints.put(collectionTag.getPoint().getId(), collectionTag.getPoint());
				}
			}
		}
		if (collectionEntity.getInputPoints() != null) {
			for (PointEntity pointEntity : collectionEntity.getInputPoints()) {
				knownPoints.put(pointEntity.getId(), pointEntity);
			}
		}
		if (collectionEntity.getOutputPoints() != null) {
			for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
				if (pointEntity.getId() != null) {
					knownPoints.put(pointEntity.getId(), pointEntity);
				}
			}
		}
		return knownPoints;
	}

	private PointEntity getKpiPointEntity(PointDto kpi, Map<String, PointEntity> knownPoints) {
		PointEntity pointEntity = null;
		// A null DTO or blank id yields null, which addKpiTag treats as unset.
		if (kpi != null && !StringUtils.isNullOrBlank(kpi.getId())) {
			pointEntity = knownPoints.get(kpi.getId());
			if (pointEntity == null) {
				// An id the collection does not hold becomes an id-only reference, resolved or
				// refused by attachPoint when the collection is saved.
				pointEntity = BeanMappingUtils.getTransientEntity(PointEntity.class, kpi.getId());
			}
		}
		return pointEntity;
	}

	private void addKpiTag(List<CollectionEntity.CollectionTag> kpiTags, KpiTag kpiTag, PointEntity pointEntity) {
		if (pointEntity != null) {
			kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, pointEntity, kpiTag.name()));
		}
	}

	private boolean containsPoint(List<PointEntity> pointEntities, String pointId) {
		for (PointEntity pointEntity : pointEntities) {
			// A null pointId never matches, because equals(null) is false.
			if (pointEntity.getId() != null && pointEntity.getId().equals(pointId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces tag and input points that are only references by id (not managed by em) with the
	 * stored points. An id with no stored point is refused.
	 */
	private void attachPointReferences(CollectionEntity collectionEntity, EntityManager em) {
		if (collectionEntity.getTaggedPoints() != null) {
			for (CollectionEntity.CollectionTag collectionTag : collectionEntity.getTaggedPoints()) {
				// Every tag is given the result, which is the same object for points that need no
				// replacing.
				collectionTag.setPoint(attachPoint(collectionTag.getPoint(), em));
			}
		}
		if (collectionEntity.getInputPoints() != null) {
			// The index loop replaces elements in place, keeping the list instance and its order.
			for (int i = 0; i < collectionEntity.getInputPoints().size(); i++) {
				PointEntity pointEntity = collectionEntity.getInputPoints().get(i);
				PointEntity attachedPoint = attachPoint(pointEntity, em);
				if (attachedPoint != pointEntity) {
					collectionEntity.getInputPoints().set(i, attachedPoint);
				}
			}
		}
	}

	private PointEntity attachPoint(PointEntity pointEntity, EntityManager em) {
		// Null points, new points without id and points em already manages pass through unchanged;
		// only id-only references are looked up.
		if (pointEntity == null || pointEntity.getId() == null || em.contains(pointEntity)) {
			return pointEntity;
		}
		PointEntity storedPoint = hibernatePointDao.findById(pointEntity.getId(), em);
		if (storedPoint == null) {
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, pointEntity.getId());
		}
		return storedPoint;
	}

	/**
	 * Alarm and warning configurations need an alarm class before PointService copies them onto
	 * an entity; a missing one is set to the default class, as PointService does on its own
	 * create and update.
	 */
	private void setDefaultAlarmClasses(PointDto pointDto) {
		// The default class is written into the caller's DTO, once for the alarm and once for the
		// warning configuration.
		if (pointDto.getAlarmConfig() != null && pointDto.getAlarmConfig().getAlarmClass() == null) {
			pointDto.getAlarmConfig().setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
		}
		if (pointDto.getWarningConfig() != null && pointDto.getWarningConfig().getAlarmClass() == null) {
			pointDto.getWarningConfig().setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
		}
	}

	private CollectionDto convertToDtoUsingCachedValues(CollectionEntity collectionEntity, boolean getMinimalData,
			CachedValuesDto cachedValues) {
		CollectionDto collectionDto = new CollectionDto();
		BeanMappingUtils.convertBaseEntityToBaseDto(collectionEntity, collectionDto);

		if (collectionEntity.getDevice() != null) {
			// The same cache snapshot serves the device and every point, so all values in one
			// result come from one read.
			collectionDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getDevice(), true, cachedValues));
		}

		// One id map over all three lists is handed to PointService for each point's conversion.
		Map<String, PointEntity> pointEntityIdMap = getKnownPoints(collectionEntity);
		// Shared by id across the three lists, so a KPI tag on output point P returns P's own DTO
		// object, and a change to one shows in the other.
		Map<String, PointDto> convertedPoints = new HashMap<>();

		List<PointDto> outputPoints = new ArrayList<>();
		if (collectionEntity.getOutputPoints() != null) {
			for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
				outputPoints.add(convertPoint(pointEntity, getMinimalData, pointEntityIdMap, cachedValues, convertedPoints));
			}
		}
		collectionDto.setOutputPoints(outputPoints);

		List<PointDto> inputPoints = new ArrayList<>();
		if (collectionEntity.getInputPoints() != null) {
			for (PointEntity pointEntity : collectionEntity.getInputPoints()) {
				inputPoints.add(convertPoint(pointEntity, getMinimalData, pointEntityIdMap, cachedValues, convertedPoints));
			}
		}
		collectionDto.setInputPoints(inputPoints);

		List<CollectionDto.CollectionTagDto> taggedPoints = new ArrayList<>();
		if (collectionEntity.getTaggedPoints() != null) {
			for (CollectionEntity.CollectionTag collectionTag : collectionEntity.getTaggedPoints()) {
				CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
				collectionTagDto.setTagType(collectionTag.getTagType());
				collectionTagDto.setTag(collectionTag.getTag());
				// A tag without a point keeps a null point in its DTO rather than being dropped.
				if (collectionTag.getPoint() != null) {
					collectionTagDto.setPoint(convertPoint(collectionTag.getPoint(), getMinimalData, pointEntityIdMap,
							cachedValues, convertedPoints));
				}
				taggedPoints.add(collectionTagDto);
			}
		}
		collectionDto.setTaggedPoints(taggedPoints);
		return collectionDto;
	}

	private PointDto convertPoint(PointEntity pointEntity, boolean getMinimalData, Map<String, PointEntity> pointEntityIdMap,
			CachedValuesDto cachedValues, Map<String, PointDto> convertedPoints) {
		// Points without id are converted every time they appear and never shared.
		PointDto pointDto = (pointEntity.getId() != null) ? convertedPoints.get(pointEntity.getId()) : null;
		if (pointDto == null) {
			pointDto = pointService.convertToDtoUsingCachedValues(pointEntity, getMinimalData, pointEntityIdMap, cachedValues);
			if (pointEntity.getId() != null) {
				convertedPoints.put(pointEntity.getId(), pointDto);
			}
		}
		return pointDto;
	}

	/**
	 * Full conversion of a point list with one read of the cache, as PointService does for its
	 * lists.
	 */
	private List<PointDto> convertPointsToDtos(List<PointEntity> pointEntities) {
		List<PointDto> pointDtos = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(pointEntities)) {
			Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
			// A point present twice, as in the combined output and input list, keeps one map
			// entry, and the later copy wins.
			pointEntities.forEach(pointEntity -> pointEntityIdMap.put(pointEntity.getId(), pointEntity));
			CachedValuesDto cachedValues = getPointCachedValues();
			for (PointEntity pointEntity : pointEntities) {
				pointDtos.add(pointService.convertToDtoUsingCachedValues(pointEntity, false, pointEntityIdMap, cachedValues));
			}
		}
		return pointDtos;
	}

	private CachedValuesDto getPointCachedValues() {
		// All four cache types come from one call, so values, statuses and last poll times belong
		// to the same snapshot.
		return cachedValueService.getCachedValues(
				CachedValueService.CacheType.POINT_VALUE, CachedValueService.CacheType.POINT_STATUS,
				CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.LAST_POLL);
	}

	/**
	 * Sends the owner's component to the station: the device (without its circuits), circuit,
	 * rack or tenant that holds the collection. A group's collection has no component converter
	 * and is not sent.
	 */
	private void updateOwnerNiagaraComponent(CollectionEntity collectionEntity) {
		NiagaraComponentDto niagaraComponentDto = null;
		// The first non-null owner wins, in the order device, circuit, rack, tenant.
		if (collectionEntity.getDevice() != null) {
			niagaraComponentDto = deviceService.convertToNiagaraComponentDtoWithoutCircuits(collectionEntity.getDevice());
		} else if (collectionEntity.getCircuit() != null) {
			niagaraComponentDto = circuitService.convertToNiagaraComponentDto(collectionEntity.getCircuit());
		} else if (collectionEntity.getRack() != null) {
			niagaraComponentDto = rackService.convertToNiagaraComponentDto(collectionEntity.getRack());
		} else if (collectionEntity.getTenant() != null) {
			niagaraComponentDto = tenantService.convertToNiagaraComponent(collectionEntity.getTenant());
		}
		if (niagaraComponentDto != null) {
			niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
		}
	}

	public CollectionService(HibernateCollectionDao hibernateCollectionDao, HibernatePointDao hibernatePointDao,
			NiagaraComponentService niagaraComponentService, @Lazy PointService pointService,
			@Lazy AlarmClassService alarmClassService, @Lazy DeviceService deviceService,
			@Lazy CircuitService circuitService, @Lazy TenantService tenantService, @Lazy RackService rackService) {
		this.hibernateCollectionDao = hibernateCollectionDao;
		this.hibernatePointDao = hibernatePointDao;
		this.niagaraComponentService = niagaraComponentService;
		this.pointService = pointService;
		this.alarmClassService = alarmClassService;
		this.deviceService = deviceService;
		this.circuitService = circuitService;
		this.tenantService = tenantService;
		this.rackService = rackService;
	}
}
