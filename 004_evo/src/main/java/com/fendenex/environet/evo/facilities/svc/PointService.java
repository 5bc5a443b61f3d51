/*
 * Keeps point records and their runtime mirror in step. Each create or update validates a
 * PointDto, copies it onto a PointEntity with defaults filled in, writes it through
 * HibernatePointDao and then passes the resulting DTO to NiagaraPointDao, all inside one
 * HibernateTransactionManager call. Reads query the DAO and convert entities to DTOs that carry
 * cached live values and status plus the owning device, circuit, rack, group or tenant, and then
 * apply the caller's Query to that list. Batch update and delete first run getPoints as a preview
 * and then process each match in its own transaction, recording per-point failures in a
 * BatchResultDto. createPoint and updatePoint synchronize on the service instance, so on one
 * instance they never run at the same time; methods ending in InTransaction work in an
 * EntityManager the caller supplies.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernatePointDao;
import com.fendenex.environet.evo.facilities.data.NiagaraPointDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class PointService
{
	/**
	 * All database access goes through this DAO, always with the EntityManager of the surrounding
	 * HibernateTransactionManager call.
	 */
	private final HibernatePointDao hibernatePointDao;
	/**
	 * Receives the DTO built from the stored entity after every create and update, and the id on
	 * every delete; it is called inside the same transaction lambda as the database write.
	 */
	private final NiagaraPointDao niagaraPointDao;
	/**
	 * Used both to merge template DTOs onto existing points (setValue, setupDto) and to fill
	 * entity defaults (setDefaultValue).
	 */
	private final TemplateChangesService templateChangesSvc;
	@Lazy
	private final AlarmClassService alarmClassService;
	@Lazy
	private final RackService rackService;
	@Lazy
	private final CircuitService circuitService;
	@Lazy
	private final DeviceService deviceService;
	@Lazy
	private final GroupService groupService;
	@Lazy
	private final TenantService tenantService;
	/**
	 * Taken from the CachedValueService singleton when the service is built, not injected; it
	 * supplies live values, point status, component status and last-poll times to the DTO
	 * conversion.
	 */
	private final CachedValueService cachedValueService = CachedValueService.getInstance();

	/**
	 * The DEFAULT_ constants are the values handed to templateChangesSvc.setDefaultValue in
	 * setDefaultEntityValues, together with the entity's current value for each field.
	 */
	private static final boolean DEFAULT_ENABLED_STATE = false;
	/**
	 * Id of the alarm class used as the fallback alarm and warning class; only a transient
	 * reference with this id is built, and the record itself is not looked up here.
	 */
	private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";
	private static final boolean DEFAULT_ALARM_ENABLED_STATE = false;
	private static final Double DEFAULT_ALARM_DEADBAND = 0.0;
	private static final boolean DEFAULT_HISTORY_ENABLED_STATE = false;
	/**
	 * Package-visible default for the history force interval, 900000 as written 15 * 60 * 1000;
	 * the long arithmetic stays well inside the range of a long.
	 */
	static final long DEFAULT_HISTORY_FORCE_INTERVAL = 15 * 60 * 1000;
	/**
	 * Stored as a string in the same textual form getDoubleValue accepts, so a defaulted point
	 * still passes the change-tolerance checks in validatePoint.
	 */
	private static final String DEFAULT_HISTORY_CHANGE_TOLERANCE = "Infinity";
	private static final int DEFAULT_HISTORY_RECORD_CAPACITY = 40000;
	private static final boolean DEFAULT_HISTORY_UNLIMITED_CAPACITY = false;
	/**
	 * Modbus defaults are applied only to Modbus points, and each only to the point types that use
	 * it; see the type checks in setDefaultEntityValues.
	 */
	private static final int DEFAULT_MODBUS_BEGINNING_BIT = 0;
	private static final int DEFAULT_MODBUS_BIT_NUMBER = 0;
	private static final ModbusDataType DEFAULT_MODBUS_DATA_TYPE = ModbusDataType.INTEGER_TYPE;
	private static final int DEFAULT_MODBUS_NUMBER_OF_BITS = 1;
	private static final BacnetObjectType DEFAULT_BACNET_OBJECT_TYPE = BacnetObjectType.ANALOG_INPUT;
	private static final int DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER = 0;
	/**
	 * Open-ended default range for SNMP points; since -Infinity is below Infinity it satisfies the
	 * min < max rule validatePoint enforces.
	 */
	private static final String DEFAULT_NORMAL_RANGE_MIN = "-Infinity";
	private static final String DEFAULT_NORMAL_RANGE_MAX = "Infinity";
	/**
	 * Unlike the other boolean defaults, error propagation defaults to on.
	 */
	private static final boolean DEFAULT_PROPAGATE_ERRORS = true;

	/**
	 * Opens its own transaction; code already inside a transaction should call
	 * pointExistsInTransaction with its EntityManager instead.
	 */
	boolean pointExists(String pointId)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			return pointExistsInTransaction(pointId, em);
		});
	}

	boolean pointExistsInTransaction(String pointId, EntityManager em)
	{
		return hibernatePointDao.existsById(pointId, em);
	}

	/**
	 * Keys are point names of one collection, looked up without regard to case, so "Temp" and
	 * "temp" find the same id.
	 */
	public CaseInsensitiveMap<String, String> getPointNameToIdMapForCollection(String collectionId)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			return hibernatePointDao.getPointNameToIdMapForCollection(collectionId, em);
		});
	}

	/**
	 * Validation order matters: the name check also rejects a blank collection id, and
	 * validateCreateUpdate may replace a missing or unknown alarm class on the DTO before
	 * convertToNewEntity dereferences it.
	 */
	public PointDto createPoint(PointDto pointDto)
	{
		// Shares its monitor with updatePoint, so the name-uniqueness check and the insert of one
		// call cannot interleave with another create or update on this instance.
		synchronized (this)
		{
			return HibernateTransactionManager.executeAndReturn(em -> {

				// point must have a unique name within a collection
				validateUniquePointName(pointDto, null, em);

				validateCreateUpdate(pointDto, null, em);

				// The collection is referenced by a transient entity built from the DTO's
				// collection id alone; validateUniquePointName has already rejected a blank id.
				PointEntity pointEntity = convertToNewEntity(pointDto, BeanMappingUtils.<CollectionEntity>getTransientEntity(CollectionEntity.class, pointDto.getCollectionId()));
				hibernatePointDao.create(pointEntity, em);

				// Built from the stored entity rather than the input, so the returned DTO and the
				// one sent to Niagara carry the defaults setDefaultEntityValues filled in.
				PointDto createdPointDto = convertToDto(pointEntity, false);

				// Runs inside the transaction lambda, so an exception from Niagara propagates out
				// of executeAndReturn and from createPoint.
				niagaraPointDao.createPoint(createdPointDto);

				return createdPointDto;
			});
		}
	}

	/**
	 * A null query means no prefilters, so every point is loaded and converted before the query
	 * step.
	 */
	public QueryResult<PointDto> getPoints(Query query)
	{
		List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<String> filterIds = (query == null ? null : query.getAllowedPrefilterValues("id", String.class));
			List<String> collectionIds = (query == null ? null : query.getAllowedPrefilterValues("collectionId", String.class));

			List<PointEntity> pointEntities;
			// Prefilters are tried in order: an id list wins over collection ids, and only with
			// neither are all points loaded.
			if (CollectionUtils.isNotEmpty(filterIds))
				pointEntities = hibernatePointDao.findByIdList(filterIds, em);
			else if (CollectionUtils.isNotEmpty(collectionIds))
				pointEntities = hibernatePointDao.findByCollection(collectionIds, em);
			else
				pointEntities = hibernatePointDao.find(em);
			// Conversion runs inside the transaction so lazily loaded associations such as the
			// collection and its owner can still be read.
			return convertToDtoListUsingCachedValues(pointEntities, false);
		});
		// The full query, including any filter the prefilters did not cover, is applied to the
		// already converted DTO list.
		return Query.executeQuery(query, dtos);
	}

	/**
	 * Returns the device's own points plus the points of circuits belonging to that device, as one
	 * list.
	 */
	public QueryResult<PointDto> getPointsByDeviceId(String deviceId, Query query)
	{
		List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
			pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
			return convertToDtoListUsingCachedValues(pointEntities, false);
		});
		return Query.executeQuery(query, dtos);
	}

	public QueryResult<PointDto> getPointsByTenantId(String tenantId, Query query)
	{
		List<PointDto> pointDtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<PointEntity> pointEntities = hibernatePointDao.findByTenant(tenantId, em);
			return convertToDtoListUsingCachedValues(pointEntities, false);
		});
		return Query.executeQuery(query, pointDtos);
	}

	/**
	 * Keys are the point name, or for circuit points the circuit name, a space and the point name;
	 * when two points give the same key, the later one in the list replaces the earlier.
	 */
	public Map<String, PointEntity> getDeviceAndCircuitPointEntryNameMap(String deviceId)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			Map<String, PointEntity> deviceAndCircuitPointEntryNameMap = new HashMap<String, PointEntity>();
			List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
			pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
			for (PointEntity pointEntity : pointEntities)
			{
				String entryName = pointEntity.getName();
				// Example: point "Amps" in a collection of circuit "C1" gets the key "C1 Amps",
				// while a device point "Amps" keeps the key "Amps".
				if (pointEntity.getCollection().getCircuit() != null)
					entryName = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
				deviceAndCircuitPointEntryNameMap.put(entryName, pointEntity);
			}
			return deviceAndCircuitPointEntryNameMap;
		});
	}

	/**
	 * Builds the same entry names as getDeviceAndCircuitPointEntryNameMap but compares them
	 * without regard to case and returns the first match as a full DTO, or null when none matches.
	 */
	public PointDto getDeviceEntryPoint(String deviceId, String entryName)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			PointDto pointDto = null;
			List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
			pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
			for (PointEntity pointEntity : pointEntities)
			{
				String nameToMatch = pointEntity.getName();
				if (pointEntity.getCollection().getCircuit() != null)
					nameToMatch = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
				// entryName is dereferenced for every candidate, so callers must pass a non-null
				// name when the device has points.
				if (entryName.equalsIgnoreCase(nameToMatch))
				{
					pointDto = convertToDto(pointEntity, false);
					break;
				}
			}
			return pointDto;
		});
	}

	/**
	 * Same pattern as getPoints: DAO lookup and batch conversion inside the transaction, then the
	 * query applied to the DTO list.
	 */
	public QueryResult<PointDto> getPointsByRackId(String rackId, Query query)
	{
		List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<PointEntity> pointEntities = hibernatePointDao.findByRack(rackId, em);
			return convertToDtoListUsingCachedValues(pointEntities, false);
		});
		return Query.executeQuery(query, dtos);
	}

	public QueryResult<PointDto> getPointsByGroupId(String groupId, Query query)
	{
		List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<PointEntity> pointEntities = hibernatePointDao.findByGroup(groupId, em);
			return convertToDtoListUsingCachedValues(pointEntities, false);
		});
		return Query.executeQuery(query, dtos);
	}

	/**
	 * Returns null when no point has the id; getMinimalData skips owner, proxy, alarm, warning and
	 * protocol details.
	 */
	public PointDto getPoint(String id, boolean getMinimalData)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			return getPointInTransaction(id, getMinimalData, em);
		});
	}

	/**
	 * Shared by getPoint and the formula reference checks, which need lookups inside the
	 * transaction they already hold.
	 */
	private PointDto getPointInTransaction(String id, boolean getMinimalData, EntityManager em)
	{
		PointDto pointDto = null;
		PointEntity pointEntity = hibernatePointDao.findById(id, em);
		if (pointEntity != null)
			pointDto = convertToDto(pointEntity, getMinimalData);
		return pointDto;
	}

	/**
	 * Builds each point's path with buildPointPath; paths are matched without regard to case, and
	 * two points with the same path leave only the later id.
	 */
	public CaseInsensitiveMap<String, String> getPointPathToIdMap()
	{
		CaseInsensitiveMap<String, String> pointPathToIdMap = new CaseInsensitiveMap<>();
		HibernateTransactionManager.execute(em -> {
			List<PointEntity> pointEntities = hibernatePointDao.find(em);
			if (CollectionUtils.isNotEmpty(pointEntities))
				pointEntities.forEach(pointEntity -> pointPathToIdMap.put(buildPointPath(pointEntity), pointEntity.getId()));
		});
		return pointPathToIdMap;
	}

	/**
	 * Values are minimal DTOs, so owner, alarm and protocol configs are absent; keys are
	 * case-sensitive paths, unlike getPointPathToIdMap.
	 */
	Map<String, PointDto> getPointPathToDtoByCollection(List<String> collectionIds)
	{
		return HibernateTransactionManager.executeAndReturn(em -> {
			Map<String, PointDto> pointPathToDtoMap = new HashMap<>();
			List<PointEntity> pointEntities = hibernatePointDao.findByCollection(collectionIds, em);
			for (PointEntity entity : pointEntities)
				pointPathToDtoMap.put(buildPointPath(entity), convertToDto(entity, true));
			return pointPathToDtoMap;
		});
	}

	/**
	 * Only the write is synchronized; the returned DTO comes from a fresh full read in a separate
	 * transaction after the lock is released.
	 */
	public PointDto updatePoint(PointDto pointDto)
	{
		synchronized (this)
		{
			HibernateTransactionManager.execute(em -> {
				updatePointInTransaction(pointDto, em);
			});
		}
		// The re-read gives the stored state, so the returned DTO does not carry the setLiveValue
		// request that was passed to Niagara.
		return getPoint(pointDto.getId(), false);
	}

	/**
	 * Not synchronized itself; callers that need the name check and write to stay exclusive must
	 * hold the lock, as updatePoint does.
	 */
	public void updatePointInTransaction(PointDto pointDto, EntityManager em)
	{
		// ensure record being updated exists
		PointEntity pointEntity = hibernatePointDao.findById(pointDto.getId(), em);
		if (pointEntity == null)
			throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, pointDto.getId());

		// point must have a unique name within a collection
		validateUniquePointName(pointDto, pointEntity, em);

		validateCreateUpdate(pointDto, pointEntity, em);

		// Also checks the DTO's version against the entity through OptimisticLockingHelper before
		// copying fields; the point type is never copied here, so an update keeps the type given
		// at creation.
		convertToExistingEntity(pointDto, pointEntity);
		hibernatePointDao.update(pointEntity, em);

		PointDto updatedPointDto = convertToDto(pointEntity, false);

		// The live value reaches Niagara only when setLiveValue is TRUE; otherwise the DTO carries
		// whatever convertToDto filled in.
		if (Boolean.TRUE.equals(pointDto.getSetLiveValue()))
		{
			updatedPointDto.setLiveValue(pointDto.getLiveValue());
			updatedPointDto.setSetLiveValue(true);
		}

		niagaraPointDao.updatePoint(updatedPointDto);
	}

	/**
	 * pointDto is a template: only the fields templateChangesSvc merges are applied to each
	 * matched point, so a partial DTO updates just those fields.
	 */
	public BatchResultDto updatePoints(Query query, PointDto pointDto)
	{
		BatchResultDto result = new BatchResultDto();
		// The null-template check comes before the filter check, so a call with both missing
		// reports the template error.
		if (pointDto == null)
			throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);

		// we *must* have a filter!
		if (query == null || query.getFilter() == null)
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);

		// do a preview to get the list of all points to update
		QueryResult<PointDto> queryResult = getPoints(query);
		// numberMatched is the preview's total count, while numberProcessed counts only updates
		// that finished without an exception.
		result.setNumberMatched(queryResult.getTotalCount());

		// now do the update
		for (PointDto pointDtoToUpdate : queryResult.getResults())
		{
			try
			{
				// The template is merged onto the preview DTO, which is then saved through
				// updatePoint, so each point gets its own lock, transaction, validation and
				// version check.
				applyTemplateChanges(pointDtoToUpdate, pointDto);
				updatePoint(pointDtoToUpdate);
				result.setNumberProcessed(result.getNumberProcessed() + 1);
			}
			catch (Exception e)
			{
				// A failure is recorded against the point's id and path and the loop moves on to
				// the next point.
				result.addErrorMessage(String.valueOf(pointDtoToUpdate.getId()), pointDtoToUpdate.getPointPath(), e.getMessage());
			}
		}
		return result;
	}

	/**
	 * A missing point is not an error: the database delete is skipped but Niagara is still told to
	 * drop the id.
	 */
	public void deletePoint(String pointId)
	{
		HibernateTransactionManager.execute(em -> {
			PointEntity pointEntity = hibernatePointDao.findById(pointId, em);
			if (pointEntity != null)
			{
				// points associated with a circuit or derived points (except writable)
				// cannot be deleted directly
				if (pointEntity.getCollection().getCircuit() != null
						|| (pointEntity.getValueSource() == PointValueSource.DERIVED
						&& Boolean.FALSE.equals(pointEntity.getWritable())))
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_DELETE);

				// delete the point
				hibernatePointDao.delete(pointId, em);
			}

			// remove the Niagara references to this point even if the point record was not found
			niagaraPointDao.deletePoint(pointId);
		});
	}

	/**
	 * Same preview-then-loop pattern as updatePoints, with each deletePoint call in its own
	 * transaction.
	 */
	public BatchResultDto deletePoints(Query query)
	{
		BatchResultDto batchResultDto = new BatchResultDto();

		// we *must* have a filter!
		if (query == null || query.getFilter() == null)
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);

		// do a preview to get the list of all points to delete
		QueryResult<PointDto> queryResult = getPoints(query);
		batchResultDto.setNumberMatched(queryResult.getTotalCount());

		// now delete the points 1 by 1, recording any failure per point
		for (PointDto pointDto : queryResult.getResults())
		{
			try
			{
				deletePoint(pointDto.getId());
				batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
			}
			catch (Exception e)
			{
				// Failures are recorded with the point name, whereas updatePoints records the
				// point path.
				batchResultDto.addErrorMessage(String.valueOf(pointDto.getId()), pointDto.getName(), e.getMessage());
			}
		}
		return batchResultDto;
	}

	/**
	 * Returns an empty list for non-enum points or a blank enum string; the values come from the
	 * map EnumValuesUtils parses.
	 */
	public List<String> getPointEnumValues(PointDto pointDto)
	{
		List<String> enumValues = new ArrayList<>();
		if (PointType.ENUM == pointDto.getType() && !StringUtils.isNullOrBlank(pointDto.getEnumValues()))
		{
			enumValues.addAll(EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues()).values());
		}
		return enumValues;
	}

	/**
	 * Returns null for any point type other than BOOLEAN.
	 */
	public PointStatusBooleanState getStatusBooleanState(PointDto pointDto)
	{
		PointStatusBooleanState state = null;
		if (PointType.BOOLEAN == pointDto.getType())
		{
			// parseBoolean is true only for "true" in any case; null or any other text counts as
			// false.
			boolean liveValue = Boolean.parseBoolean(pointDto.getLiveValue());
			PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
			if (alarmConfig != null)
			{
				Boolean enabled = alarmConfig.getEnabled();
				List<String> alarmValues = alarmConfig.getAlarmValues();
				// Only the first alarm value is compared; with no alarm values, or no alarm
				// config, the state is just ON or OFF from the live value.
				if (alarmValues != null && alarmValues.size() > 0)
				{
					boolean alarmValue = Boolean.parseBoolean(alarmValues.get(0));
					if (liveValue == alarmValue)
					{
						// Example: live "true", alarm values ["true"]: enabled TRUE gives ALERT,
						// enabled false or null gives ON; live "false" with the same alarm values
						// gives NORMAL or OFF.
						state = (enabled != null && enabled == true) ? PointStatusBooleanState.ALERT : PointStatusBooleanState.ON;
					}
					else
					{
						state = (enabled != null && enabled == true) ? PointStatusBooleanState.NORMAL : PointStatusBooleanState.OFF;
					}
				}
				else
				{
					state = (liveValue) ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
				}
			}
			else
			{
				state = (liveValue) ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
			}
		}
		return state;
	}

	/**
	 * Returns an empty map when none of the ids exist; ids that are not found are simply absent
	 * from the map.
	 */
	Map<String, PointEntity> getPointEntityIdMapInTransaction(List<String> pointIds, EntityManager em)
	{
		Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
		List<PointEntity> pointEntities = hibernatePointDao.findByIdList(pointIds, em);
		if (CollectionUtils.isNotEmpty(pointEntities))
			pointEntities.forEach(pointEntity -> pointEntityIdMap.put(pointEntity.getId(), pointEntity));
		return pointEntityIdMap;
	}

	void validateCreateUpdate(PointDto pointDto, PointEntity pointEntity, EntityManager em)
	{
		// validatePoint throws when the proxy config or its value source is missing, so the
		// dereferences below are reached only with both present.
		validatePoint(pointDto);

		PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();

		// For SNMP and Modbus points a live-value write is checked against the point type and the
		// formula reference checks are skipped; in every other case references are checked only
		// for a new point, a stored formula of null, or a formula that differs from the stored
		// one.
		if (PointValueSource.SNMP == proxyConfig.getValueSource() ||
				PointValueSource.MODBUS == proxyConfig.getValueSource())
		{
			// if modifying the live value of an SNMP or Modbus point, we need to validate that
			// it is an appropriate value
			if (Boolean.TRUE.equals(pointDto.getSetLiveValue()))
				validateWritableValue(pointDto, pointDto.getLiveValue());
			else
			{
				// check if the formula is being modified and if so, validate the formula
				if (pointEntity == null || pointEntity.getDerivedFormula() == null
						|| !pointEntity.getDerivedFormula().equals(proxyConfig.getDerivedFormula()))
					validatePointFormulaReferences(pointDto, proxyConfig.getValueSource(), em);
			}
		}
		else
		{
			// check if the formula is being modified and if so, validate the formula
			if (pointEntity == null || pointEntity.getDerivedFormula() == null
					|| !pointEntity.getDerivedFormula().equals(proxyConfig.getDerivedFormula()))
				validatePointFormulaReferences(pointDto, proxyConfig.getValueSource(), em);
		}

		// if point specifies a template alarm class, ensure it is a valid reference,
		// otherwise fall back to the default alarm class
		if (pointDto.getAlarmConfig() != null)
		{
			// The fallback changes the caller's DTO, which convertToExistingEntity relies on
			// because it reads the alarm class id without a null check.
			PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
			AlarmClassDto alarmClass = alarmConfig.getAlarmClass();
			if (alarmClass == null ||
					!alarmClassService.alarmClassExists(alarmClass.getId(), em))
			{
				EvoLogger.warning("Incorrect or missing alarm class in template, setting alarm config for point " + pointDto.getName() + " to default alarm class");
				// A missing class and an unknown class id are treated alike: a warning is logged
				// and the default class DTO is set.
				alarmConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
			}
		}

		// if point specifies a template warning class, ensure it is a valid reference,
		// otherwise fall back to the default alarm class
		if (pointDto.getWarningConfig() != null)
		{
			// Same fallback as the alarm config, applied to the warning config.
			PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
			AlarmClassDto warningClass = warningConfig.getAlarmClass();
			if (warningClass == null ||
					!alarmClassService.alarmClassExists(warningClass.getId(), em))
			{
				EvoLogger.warning("Incorrect or missing alarm class in template, setting warning config for point " + pointDto.getName() + " to default alarm class");
				warningConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
			}
		}
	}

	/**
	 * Checks only the DTO itself and needs no EntityManager; the name must not contain '/', '\',
	 * '{' or '}', so "Rack/1" is rejected.
	 */
	public void validatePoint(PointDto pointDto)
	{
		// check if name matches invalid pattern
		if (pointDto.getName() != null && pointDto.getName().matches(".*[/\\\\}{].*"))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_NAME);

		// must have a type
		if (pointDto.getType() == null)
			throw new InvalidParameterException(MessageKeys.POINT_MISSING_TYPE);

		// can only set precision for numeric or bitset types
		if (pointDto.getPrecision() != null)
		{
			// Precision is allowed only on NUMERIC and NUMERIC_BITS points and must be zero or
			// more.
			if (PointType.NUMERIC != pointDto.getType() && PointType.NUMERIC_BITS != pointDto.getType())
				throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_PRECISION);
			else if (pointDto.getPrecision() < 0)
				throw new InvalidParameterException(MessageKeys.POINT_INVALID_PRECISION, pointDto.getPrecision());
		}

		// can only set enumerated value for enum type
		// validate the enum string is properly formatted if set
		if (pointDto.getEnumValues() != null)
		{
			// Enum values are allowed only on ENUM points and must be non-blank and parseable by
			// EnumValuesUtils.
			if (PointType.ENUM != pointDto.getType())
				throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_ENUMERATED_RANGE);
			validateEnumValues(pointDto.getEnumValues());
		}

		PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
		PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
		PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
		PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
		SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
		ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
		BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();

		// Each limit string stays null unless its enabled flag is TRUE, so disabled limits are
		// never parsed or range-checked.
		String alarmLowLimitValue = null;
		String alarmHighLimitValue = null;
		String warningLowLimitValue = null;
		String warningHighLimitValue = null;
		String historyChangeToleranceValue = null;

		// validate alarm low/hi limits are doubles within correct range
		if (alarmConfig != null)
		{
			if (Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled()))
			{
				alarmLowLimitValue = alarmConfig.getLowLimit();
				// A NUMERIC point with an enabled limit must supply that limit; other types may
				// enable a limit with no value and skip the later checks.
				if (pointDto.getType() == PointType.NUMERIC && alarmLowLimitValue == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
			}
			if (Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled()))
			{
				alarmHighLimitValue = alarmConfig.getHighLimit();
				if (pointDto.getType() == PointType.NUMERIC && alarmHighLimitValue == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
			}
		}

		// validate warning low/hi limits
		if (warningConfig != null)
		{
			if (Boolean.TRUE.equals(warningConfig.getLowLimitEnabled()))
			{
				warningLowLimitValue = warningConfig.getLowLimit();
				if (pointDto.getType() == PointType.NUMERIC && warningLowLimitValue == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
			}
			if (Boolean.TRUE.equals(warningConfig.getHighLimitEnabled()))
			{
				warningHighLimitValue = warningConfig.getHighLimit();
				if (pointDto.getType() == PointType.NUMERIC && warningHighLimitValue == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
			}
		}

		// The change tolerance is checked only when history is enabled.
		if (historyConfig != null && Boolean.TRUE.equals(historyConfig.getEnabled()))
			historyChangeToleranceValue = historyConfig.getChangeTolerance();

		// parse the limits and change tolerance
		Double warningLowLimit = getDoubleValue(warningLowLimitValue);
		// getDoubleValue returns null for text it cannot parse, which the next checks turn into
		// errors because the raw string was non-null.
		Double warningHighLimit = getDoubleValue(warningHighLimitValue);
		Double alarmLowLimit = getDoubleValue(alarmLowLimitValue);
		Double alarmHighLimit = getDoubleValue(alarmHighLimitValue);
		Double historyChangeTolerance = getDoubleValue(historyChangeToleranceValue);

		// low limits cannot be Infinity, high limits cannot be -Infinity,
		// history change tolerance cannot be 0 or -Infinity
		if (warningLowLimitValue != null && (warningLowLimit == null || warningLowLimitValue.equalsIgnoreCase("Infinity")))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
		// A low limit of "Infinity" or a high limit of "-Infinity" is rejected, while "-Infinity"
		// low and "Infinity" high are allowed as open bounds.
		if (warningHighLimitValue != null && (warningHighLimit == null || warningHighLimitValue.equalsIgnoreCase("-Infinity")))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
		if (alarmLowLimitValue != null && (alarmLowLimit == null || alarmLowLimitValue.equalsIgnoreCase("Infinity")))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
		if (alarmHighLimitValue != null && (alarmHighLimit == null || alarmHighLimitValue.equalsIgnoreCase("-Infinity")))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
		// The tolerance must parse, must not be 0 and must not be "-Infinity"; "Infinity", the
		// default, is accepted.
		if (historyChangeToleranceValue != null && (historyChangeTolerance == null || historyChangeTolerance == 0 || historyChangeToleranceValue.equalsIgnoreCase("-Infinity")))
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_HISTORY_CHANGE);

		// validate low limit < high limit
		if (warningConfig != null && warningConfig.getHighLimitEnabled() != null && warningConfig.getLowLimitEnabled() != null &&
				warningConfig.getHighLimitEnabled() && warningConfig.getLowLimitEnabled() &&
				warningLowLimit != null && warningHighLimit != null &&
				warningLowLimit >= warningHighLimit)
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LIMITS);
		// Both limits must be enabled and parsed for the order check; equal limits fail, so low 10
		// with high 10 is rejected while low 5 with high 10 passes.
		if (alarmConfig != null && alarmConfig.getHighLimitEnabled() != null && alarmConfig.getLowLimitEnabled() != null &&
				alarmConfig.getHighLimitEnabled() && alarmConfig.getLowLimitEnabled() &&
				alarmLowLimit != null && alarmHighLimit != null &&
				alarmLowLimit >= alarmHighLimit)
			throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LIMITS);

		// validation for the value source
		if (proxyConfig != null && proxyConfig.getValueSource() != null)
		{
			// convert, offset, scale
			ValueConversion valueConversion = proxyConfig.getValueConversion();
			// Offset and scale may be non-zero only when the conversion is null or LINEAR; for
			// example a non-linear conversion with scale 2 is rejected, while scale 0 or null
			// passes.
			Double valueOffset = proxyConfig.getValueOffset();
			Double valueScale = proxyConfig.getValueScale();
			if (valueConversion != null && valueConversion != ValueConversion.LINEAR &&
					((valueOffset != null && valueOffset != 0) || (valueScale != null && valueScale != 0)))
				throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_SCALE_OR_OFFSET);

			// bit set point types should only be from Modbus
			if (PointValueSource.MODBUS != proxyConfig.getValueSource() && 
					(PointType.NUMERIC_BITS == pointDto.getType() ||
					 PointType.REGISTER_BIT == pointDto.getType()))
				throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POINT_TYPE);

			// validate derived formula
			// note: validation of referenced points occurs later in validateCreateUpdate method
			validatePointFormula(pointDto, proxyConfig.getValueSource());

			// SNMP, Modbus, and BACnet config should not be defined at same time
			if (snmpConfig != null ? (modbusConfig != null || bacnetConfig != null) :
									  (modbusConfig != null && bacnetConfig != null))
				throw new InvalidParameterException(MessageKeys.POINT_INVALID_SNMP_MODBUS_BACNET);

			// SNMP config
			if (snmpConfig != null)
			{
				// data source must be "SNMP" or "SNMP Get Table"
				if (PointValueSource.SNMP != proxyConfig.getValueSource() &&
						PointValueSource.SNMP_GET_TABLE != proxyConfig.getValueSource())
					throw new InvalidParameterException(MessageKeys.SNMP_INVALID_CONFIGURATION);

				// validate normal range min/max are doubles and max > min
				String normalRangeMinValue = snmpConfig.getNormalRangeMin();
				// Reaching here the source is SNMP or SNMP_GET_TABLE, and the ternary above has
				// allowed at most one of the SNMP, Modbus and BACnet configs.
				String normalRangeMaxValue = snmpConfig.getNormalRangeMax();
				Double normalRangeMin = getDoubleValue(normalRangeMinValue);
				Double normalRangeMax = getDoubleValue(normalRangeMaxValue);

				// The order check runs first and only when both values parse, so min "10" with max
				// "5" gives NORMAL_RANGE, while an unparseable value falls through to the MIN or
				// MAX error below.
				if (normalRangeMin != null && normalRangeMax != null && normalRangeMin >= normalRangeMax)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_RANGE);

				// Blank range strings are allowed and parse to null, leaving that end open.
				if (!StringUtils.isNullOrBlank(normalRangeMinValue) && normalRangeMin == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MIN);

				if (!StringUtils.isNullOrBlank(normalRangeMaxValue) && normalRangeMax == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MAX);
			}

			// Modbus config
			if (modbusConfig != null)
			{
				// data source must be "Modbus"
				if (PointValueSource.MODBUS != proxyConfig.getValueSource())
					throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_CONFIGURATION);

				// NUMERIC_BITS and REGISTER_BIT types have already been limited to Modbus above;
				// here the point type decides which Modbus fields may be set.
				PointType pointType = pointDto.getType();

				// validate data address
				if (modbusConfig.getDataAddressValue() != null)
				{
					String address = modbusConfig.getDataAddressValue();
					// The address must be exactly five digits with a first digit from 0 to 4, so
					// "40001" passes while "4001" and "50001" fail.
					if (!address.matches("^[0-4][0-9]{4}$"))
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_ADDRESS, address);

					// A null writable flag is handled as read-only.
					boolean isWritable = (pointDto.getWritable() != null && pointDto.getWritable());
					if (isWritable)
					{
						// Writable BOOLEAN points need an address starting with "0" and other
						// writable points one starting with "4"; "40010" is refused for a writable
						// BOOLEAN but accepted for a writable NUMERIC.
						if (PointType.BOOLEAN == pointType && !address.startsWith("0"))
							throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BOOLEAN_WRITABLE_ADDRESS, address);
						if (PointType.BOOLEAN != pointType && !address.startsWith("4"))
							throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_WRITABLE_ADDRESS, address);
					}
					else
					{
						// Read-only BOOLEAN points accept addresses starting with "0", "1" or "2";
						// read-only points of other types accept any address that passed the
						// pattern.
						if (PointType.BOOLEAN == pointType && !address.startsWith("0") && !address.startsWith("1") && !address.startsWith("2"))
							throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BOOLEAN_ADDRESS, address);
					}
				}

				// validate data type is for numeric type
				if (modbusConfig.getDataType() != null && PointType.NUMERIC != pointType)
					throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_TYPE);

				// validate beginning bit value is between 0 and 15 and points is enumerated or bitset type
				if (modbusConfig.getBeginningBit() != null)
				{
					// The beginning bit is valid only for ENUM and NUMERIC_BITS points and must
					// lie from 0 to 15 inclusive.
					if (PointType.ENUM != pointType && PointType.NUMERIC_BITS != pointType)
							throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT_TYPE);

					if (modbusConfig.getBeginningBit() < 0 || modbusConfig.getBeginningBit() > 15)
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT);
				}

				// validate number of bits value is between 1 and 16 and points is enumerated or bitset type
				if (modbusConfig.getNumberOfBits() != null)
				{
					// The number of bits uses the same types and must lie from 1 to 16 inclusive.
					if (PointType.ENUM != pointType && PointType.NUMERIC_BITS != pointType)
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS_TYPE);

					if (modbusConfig.getNumberOfBits() < 1 || modbusConfig.getNumberOfBits() > 16)
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS);
				}

				// validate bit number value
				if (modbusConfig.getBitNumber() != null)
				{
					// The bit number is valid only for REGISTER_BIT points and must lie from 0 to
					// 15 inclusive.
					if (PointType.REGISTER_BIT != pointType)
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER_TYPE);

					if (modbusConfig.getBitNumber() < 0 || modbusConfig.getBitNumber() > 15)
						throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER);
				}
			}

			// BACnet config
			if (bacnetConfig != null)
			{
				// A BACnet config requires the BACNET value source; the instance number is
				// optional but, when given, must lie from 0 to 4194302 inclusive.
				if (PointValueSource.BACNET != proxyConfig.getValueSource())
					throw new InvalidParameterException(MessageKeys.BACNET_INVALID_CONFIGURATION);

				if (bacnetConfig.getObjectInstanceNumber() != null)
				{
					if (bacnetConfig.getObjectInstanceNumber() < 0 ||
							bacnetConfig.getObjectInstanceNumber() > 4194302)
						throw new InvalidParameterException(MessageKeys.BACNET_INVALID_INSTANCE_NUMBER);
				}
			}
		}
		else
			throw new InvalidParameterException(MessageKeys.POINT_MISSING_VALUE_SOURCE);
	}

	/**
	 * A blank string is rejected before parsing, so callers always get the MISSING error rather
	 * than a parse failure for "" or spaces.
	 */
	private void validateEnumValues(String enumValues)
	{
		if (StringUtils.isNullOrBlank(enumValues))
			throw new InvalidParameterException(MessageKeys.POINT_MISSING_ENUMERATED_RANGE);

		// will throw an exception if invalid
		EnumValuesUtils.getEnumValuesMap(enumValues);
	}

	/**
	 * Also rejects a blank collection id, which createPoint relies on before building the
	 * transient collection reference.
	 */
	private void validateUniquePointName(PointDto pointDto, PointEntity pointEntity, EntityManager em)
	{
		if (StringUtils.isNullOrBlank(pointDto.getCollectionId()))
			throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_MISSING_ID);

		// point must have a unique name within a collection
		PointEntity existingPoint = hibernatePointDao.findByNameAndCollection(pointDto.getName(), pointDto.getCollectionId(), em);
		// On create any point with the same name in the collection is a clash; on update the clash
		// is ignored when the found point is the one being updated, so keeping a point's own name
		// passes.
		if (existingPoint != null &&
				(pointEntity == null ||
						!existingPoint.getId().equals(pointEntity.getId())))
		{
			throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_NAME_EXISTS, pointDto.getName());
		}
	}

	/**
	 * Checks the formula's own shape, without database lookups; value sources without a case here,
	 * such as SNMP or MODBUS, pass unchecked.
	 */
	private void validatePointFormula(PointDto pointDto, PointValueSource pointValueSource)
	{
		switch (pointValueSource)
		{
			// A constant point's formula is its value, so it must be non-blank and free of the
			// token types listed in the parser call.
			case CONSTANT:

				// constant points must have a value!
				// also validate the formula to ensure only a single constant value is given
				if (StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula()))
					throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_NOT_SET, pointDto.getName());
				else
				{
					// the formula should contain none of these token types
					Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
							pointDto.getProxyConfig().getDerivedFormula(), 0, 37, 4, 9);
					if (formulaTokens.size() > 0)
						throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());

					// validate string values are surrounded by quotes
					String formula = pointDto.getProxyConfig().getDerivedFormula();
					// String constants must be at least two characters and start and end with the
					// same quote mark: "'abc'" passes, "abc" and "'abc\"" are rejected.
					if (PointType.STRING == pointDto.getType())
					{
						// A one-character formula such as a single quote mark would count as both
						// the opening and closing quote, so length 2 is the minimum.
						if (formula.length() < 2)
							throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
						else if (!(formula.startsWith("\"") || formula.startsWith("'")) || !(formula.endsWith("\"") || formula.endsWith("'")))
							throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
						else if ((formula.startsWith("\"") && !formula.endsWith("\"")) ||
								(formula.startsWith("'") && !formula.endsWith("'")))
							throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
						else
						{
							// remove beginning and end quotes
							formula = formula.substring(1, formula.length() - 1);

							// ensure no other quotes are in the string that are not escaped or not a pair
							// note - don't need to worry about an escaped quote at the end of the string (\" or \')
							// because we removed the begin and end quote
							if (formula.matches("\"(?:\\\\\"|[^\"])*\""))
								throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
							else if (formula.matches("'(?:\\\\'|[^'])*'"))
								throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
						}
					}

					// treat the formula as the live value, which is therefore writable
					pointDto.setWritable(true);
					// writable is forced to TRUE first so validateWritableValue checks the value
					// by type instead of refusing it; string constants arrive without their outer
					// quotes and are not checked further there.
					validateWritableValue(pointDto, formula);
				}
				break;

			// A proxy formula must reference exactly one point, through a single token of type 9
			// or a single token of type 4, never both.
			case PROXY:

				// proxy points must have a formula!
				// also validate the formula to ensure that only a single proxy point is 
				// returned and it doesn't reference the proxied point
				if (StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula()))
					throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
				else
				{
					// we should have exactly 1 point token
					Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
							pointDto.getProxyConfig().getDerivedFormula(), 9, 4);
					List<CollectionToken> uuidTokens = formulaTokens.get(9);
					List<CollectionToken> nameTokens = formulaTokens.get(4);
					// Example outcomes: no token of either type gives NOT_SET; one of each, or two
					// of one type, gives INVALID_FORMULA.
					if (CollectionUtils.isEmpty(uuidTokens) && CollectionUtils.isEmpty(nameTokens))
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
					else if (CollectionUtils.isNotEmpty(uuidTokens) && CollectionUtils.isNotEmpty(nameTokens))
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
					else if (CollectionUtils.isNotEmpty(uuidTokens) && uuidTokens.size() != 1)
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
					else if (CollectionUtils.isNotEmpty(nameTokens) && nameTokens.size() != 1)
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());

					// we should have no operators or other characters - only a single point referenced in the formula
					String searchFor;
					// The token is put back in braces to rebuild the text it came from, so it can
					// be cut out of the formula in the next check.
					if (CollectionUtils.isNotEmpty(uuidTokens))
						searchFor = '{' + uuidTokens.get(0).getName() + '}';
					else
						searchFor = '{' + nameTokens.get(0).getName() + '}';
					// Example: "{abc}" leaves nothing once "{abc}" is removed and passes, while
					// "{abc} + 1" leaves "+ 1" and is rejected.
					if (pointDto.getProxyConfig().getDerivedFormula().replace(searchFor, "").trim().length() > 0)
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());

					// should not reference itself
					if (CollectionUtils.isNotEmpty(uuidTokens) && uuidTokens.get(0).getName().equals(pointDto.getId()))
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_SELF_REFERENCE, pointDto.getName());
				}
				break;

			// Derived formulas are optional; a non-blank one must contain no token of type 0.
			case DERIVED:

				// formula doesn't have to be set here, but if it is, we still need to validate its tokens
				String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
				if (!StringUtils.isNullOrBlank(derivedFormula))
				{
					Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(derivedFormula, 0);
					if (formulaTokens.containsKey(0))
						throw new InvalidParameterException(MessageKeys.POINT_INVALID_FORMULA, pointDto.getName());
				}
				break;
		}
	}

	/**
	 * Runs the database checks on formula references for PROXY points always and for DERIVED
	 * points only when a formula is set; other sources are not checked.
	 */
	private void validatePointFormulaReferences(PointDto pointDto, PointValueSource pointValueSource, EntityManager em)
	{
		switch (pointValueSource)
		{
			case PROXY:

				// need to validate the points included in the formula to ensure they exist
				// and are the same type as the original point
				validatePointsReferencedInFormula(pointDto, em);

				break;

			case DERIVED:

				// formula doesn't have to be set here, but if it is, we need to validate the
				// points included in the formula to ensure they exist and are the same type as the original point
				String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
				if (!StringUtils.isNullOrBlank(derivedFormula))
					validatePointsReferencedInFormula(pointDto, em);
				break;
		}
	}

	/**
	 * Nothing is checked when the value is null or writable is null; writable FALSE refuses any
	 * value, and with TRUE the value is checked against the point type.
	 */
	private void validateWritableValue(PointDto pointDto, String writableValue)
	{
		if (writableValue != null)
		{
			if (Boolean.FALSE.equals(pointDto.getWritable()))
				throw new InvalidParameterException(MessageKeys.POINT_NOT_WRITABLE);
			else if (Boolean.TRUE.equals(pointDto.getWritable()))
			{
				// NUMERIC values must parse with Double.parseDouble, so "12.5" and "1e3" pass and
				// "abc" raises POINT_INVALID_NUMERIC_VALUE.
				if (PointType.NUMERIC == pointDto.getType())
				{
					try
					{
						Double.parseDouble(writableValue);
					}
					catch (NumberFormatException e)
					{
						throw new InvalidParameterException(MessageKeys.POINT_INVALID_NUMERIC_VALUE, e);
					}
				}
				else if (PointType.ENUM == pointDto.getType() && !StringUtils.isNullOrBlank(pointDto.getEnumValues()))
				{
					// ENUM values must match one of the parsed enum values without regard to case;
					// an ENUM point without enum values accepts any value.
					Map<Integer, String> enumValuesMap = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
					boolean matched = false;
					for (String part : enumValuesMap.values())
					{
						if (part.equalsIgnoreCase(writableValue))
						{
							matched = true;
							break;
						}
					}
					if (!matched)
						throw new InvalidParameterException(MessageKeys.POINT_INVALID_VALUE, writableValue);
				}
				else if (PointType.BOOLEAN == pointDto.getType())
				{
					// BOOLEAN values must be "true" or "false" in any case; STRING and other types
					// are not checked.
					if (!"true".equalsIgnoreCase(writableValue) && !"false".equalsIgnoreCase(writableValue))
						throw new InvalidParameterException(MessageKeys.POINT_INVALID_BOOLEAN_VALUE);
				}
			}
		}
	}

	/**
	 * Returns null for null or unparseable text, so callers can tell a missing or bad value from a
	 * number; "INFINITY" and "-infinity" map to the infinities regardless of case, and "1e3" gives
	 * 1000.0.
	 */
	private Double getDoubleValue(String alarmLimit)
	{
		Double value = null;
		if (alarmLimit != null)
		{
			if (alarmLimit.equalsIgnoreCase("Infinity"))
				value = Double.POSITIVE_INFINITY;
			else if (alarmLimit.equalsIgnoreCase("-Infinity"))
				value = Double.NEGATIVE_INFINITY;
			else
			{
				try
				{
					value = Double.parseDouble(alarmLimit);
				}
				catch (NumberFormatException e)
				{
					// ignore - return null
				}
			}
		}
		return value;
	}

	/**
	 * Each token of type 9 is looked up as a point id in the caller's transaction; a point
	 * referring to itself is skipped here and handled by the proxy self-reference rule.
	 */
	private void validatePointsReferencedInFormula(PointDto pointDto, EntityManager em)
	{
		Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
				pointDto.getProxyConfig().getDerivedFormula(), 9);
		List<CollectionToken> uuidTokens = formulaTokens.get(9);
		if (CollectionUtils.isNotEmpty(uuidTokens))
		{
			for (CollectionToken uuidToken : uuidTokens)
			{
				// if referencing same id of point being updated
				if (uuidToken.getName().equals(pointDto.getId()))
					continue;

				// The referenced point must exist and have the same point type as the point being
				// saved; then, unless it is an SNMP point, its own formula is walked for a path
				// back to this point.
				PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
				if (referencedPoint == null)
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, uuidToken.getName());
				else if (pointDto.getType() != referencedPoint.getType())
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_TYPE, pointDto.getType());

				// if reference is an SNMP point, then we don't validate any deeper. Otherwise,
				// we need to continue to drill down any additional proxy/derived points to
				// ensure they don't reference the original point and create a circular reference.
				if (PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource())
					validateCircularFormulaReferences(pointDto.getId(), referencedPoint, em);
			}
		}
	}

	/**
	 * Walks the reference graph depth-first from a referenced point, failing as soon as any
	 * formula refers to basePointId. Example: A's formula uses B, B's uses C and C's uses A;
	 * validating A visits B, then C, and finds A in C's formula.
	 */
	private void validateCircularFormulaReferences(String basePointId, PointDto pointDto, EntityManager em)
	{
		Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
				pointDto.getProxyConfig().getDerivedFormula(), 9);
		List<CollectionToken> uuidTokens = formulaTokens.get(9);
		if (CollectionUtils.isNotEmpty(uuidTokens))
		{
			for (CollectionToken uuidToken : uuidTokens)
			{
				// if referencing same id of point passed in
				if (uuidToken.getName().equals(pointDto.getId()))
					continue;

				// if referencing base point, that means we have a circular reference
				if (uuidToken.getName().equals(basePointId))
					throw new InvalidParameterException(MessageKeys.POINT_INVALID_CIRCULAR_REFERENCE, basePointId, pointDto.getPointPath());

				// if reference isn't an SNMP point, then we need to continue to drill down
				// any additional proxy/derived points to ensure they don't reference the
				// original point and create a circular reference.
				PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
				// Below the first level a reference to a point that does not exist is ignored
				// instead of rejected, and SNMP points end the walk.
				if (referencedPoint != null && PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource())
					validateCircularFormulaReferences(basePointId, referencedPoint, em);
			}
		}
	}

	/**
	 * Does nothing if either DTO is null; plain fields go through templateChangesSvc.setValue,
	 * while nested configs are rebuilt through setupDto and set back on the point.
	 */
	void applyTemplateChanges(PointDto dtoToUpdate, PointDto dtoTemplate)
	{
		// these are the values that can be set by the template
		if (dtoToUpdate != null && dtoTemplate != null)
		{
			templateChangesSvc.setValue(dtoTemplate.getName(), dtoToUpdate::setName);
			templateChangesSvc.setValue(dtoTemplate.getUnits(), dtoToUpdate::setUnits);
			templateChangesSvc.setValue(dtoTemplate.getPrecision(), dtoToUpdate::setPrecision);
			templateChangesSvc.setValue(dtoTemplate.getEnumValues(), dtoToUpdate::setEnumValues);
			templateChangesSvc.setValue(dtoTemplate.getEnabled(), dtoToUpdate::setEnabled);
			templateChangesSvc.setValue(dtoTemplate.getPropagateErrors(), dtoToUpdate::setPropagateErrors);
			templateChangesSvc.setValue(dtoTemplate.getConfidence(), dtoToUpdate::setConfidence);

			// The live value and its set flag are copied directly, not through setValue, so every
			// matched point gets the template's live-value request, even a null one.
			dtoToUpdate.setLiveValue(dtoTemplate.getLiveValue());
			dtoToUpdate.setSetLiveValue(dtoTemplate.getSetLiveValue());

			// nested config changes
			dtoToUpdate.setAlarmConfig(applyTemplateChangesToAlarmConfig(dtoToUpdate.getAlarmConfig(), dtoTemplate.getAlarmConfig()));
			// Each nested config is replaced by what setupDto returns for the template config, the
			// point's current config and a fresh instance, after the lambda copies the listed
			// fields.
			dtoToUpdate.setWarningConfig(applyTemplateChangesToAlarmConfig(dtoToUpdate.getWarningConfig(), dtoTemplate.getWarningConfig()));
			dtoToUpdate.setHistoryConfig(applyTemplateChangesToHistoryConfig(dtoToUpdate.getHistoryConfig(), dtoTemplate.getHistoryConfig()));
			dtoToUpdate.setProxyConfig(applyTemplateChangesToProxyConfig(dtoToUpdate.getProxyConfig(), dtoTemplate.getProxyConfig()));
			dtoToUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(dtoToUpdate.getSnmpConfig(), dtoTemplate.getSnmpConfig()));
			dtoToUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(dtoToUpdate.getModbusConfig(), dtoTemplate.getModbusConfig()));
			dtoToUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(dtoToUpdate.getBacnetConfig(), dtoTemplate.getBacnetConfig()));
		}
	}

	/**
	 * The alarm helper serves both the alarm and the warning config, which share the AlarmConfig
	 * type.
	 */
	private PointDto.AlarmConfig applyTemplateChangesToAlarmConfig(PointDto.AlarmConfig toUpdate, PointDto.AlarmConfig template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new PointDto.AlarmConfig(), alarmConfig -> {
			templateChangesSvc.setValue(template.getEnabled(), alarmConfig::setEnabled);
			templateChangesSvc.setValue(template.getAlarmValues(), alarmConfig::setAlarmValues);
			templateChangesSvc.setValue(template.getLowLimitEnabled(), alarmConfig::setLowLimitEnabled);
			templateChangesSvc.setValue(template.getHighLimitEnabled(), alarmConfig::setHighLimitEnabled);
			templateChangesSvc.setValue(template.getLowLimit(), alarmConfig::setLowLimit);
			templateChangesSvc.setValue(template.getHighLimit(), alarmConfig::setHighLimit);
			templateChangesSvc.setValue(template.getAlarmClass(), alarmConfig::setAlarmClass);
			templateChangesSvc.setValue(template.getTimeDelay(), alarmConfig::setTimeDelay);
			templateChangesSvc.setValue(template.getDeadband(), alarmConfig::setDeadband);
			templateChangesSvc.setValue(template.getAlarmMessage(), alarmConfig::setAlarmMessage);
			templateChangesSvc.setValue(template.getNormalMessage(), alarmConfig::setNormalMessage);
			templateChangesSvc.setValue(template.getInstructions(), alarmConfig::setInstructions);
		});
	}

	/**
	 * Same setupDto pattern for the five history fields.
	 */
	private PointDto.HistoryConfig applyTemplateChangesToHistoryConfig(PointDto.HistoryConfig toUpdate, PointDto.HistoryConfig template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new PointDto.HistoryConfig(), historyConfig -> {
			templateChangesSvc.setValue(template.getEnabled(), historyConfig::setEnabled);
			templateChangesSvc.setValue(template.getForceInterval(), historyConfig::setForceInterval);
			templateChangesSvc.setValue(template.getChangeTolerance(), historyConfig::setChangeTolerance);
			templateChangesSvc.setValue(template.getRecordCapacity(), historyConfig::setRecordCapacity);
			templateChangesSvc.setValue(template.getUnlimitedRecordCapacity(), historyConfig::setUnlimitedRecordCapacity);
		});
	}

	/**
	 * Same pattern for the value source fields; a template can therefore change a point's value
	 * source and formula.
	 */
	private PointDto.ProxyConfig applyTemplateChangesToProxyConfig(PointDto.ProxyConfig toUpdate, PointDto.ProxyConfig template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new PointDto.ProxyConfig(), proxyConfig -> {
			templateChangesSvc.setValue(template.getValueSource(), proxyConfig::setValueSource);
			templateChangesSvc.setValue(template.getDerivedFormula(), proxyConfig::setDerivedFormula);
			templateChangesSvc.setValue(template.getValueConversion(), proxyConfig::setValueConversion);
			templateChangesSvc.setValue(template.getValueOffset(), proxyConfig::setValueOffset);
			templateChangesSvc.setValue(template.getValueScale(), proxyConfig::setValueScale);
		});
	}

	/**
	 * Same pattern for the SNMP fields.
	 */
	private SnmpPointConfigDto applyTemplateChangesToSnmpConfig(SnmpPointConfigDto toUpdate, SnmpPointConfigDto template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new SnmpPointConfigDto(), snmpConfig -> {
			templateChangesSvc.setValue(template.getNormalRangeMax(), snmpConfig::setNormalRangeMax);
			templateChangesSvc.setValue(template.getNormalRangeMin(), snmpConfig::setNormalRangeMin);
			templateChangesSvc.setValue(template.getOutOfNormalLimit(), snmpConfig::setOutOfNormalLimit);
			templateChangesSvc.setValue(template.getOid(), snmpConfig::setOid);
			templateChangesSvc.setValue(template.getDataType(), snmpConfig::setDataType);
		});
	}

	/**
	 * Same pattern for the Modbus fields.
	 */
	private ModbusPointConfigDto applyTemplateChangesToModbusConfig(ModbusPointConfigDto toUpdate, ModbusPointConfigDto template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new ModbusPointConfigDto(), modbusConfig -> {
			templateChangesSvc.setValue(template.getDataAddressValue(), modbusConfig::setDataAddressValue);
			templateChangesSvc.setValue(template.getDataType(), modbusConfig::setDataType);
			templateChangesSvc.setValue(template.getBeginningBit(), modbusConfig::setBeginningBit);
			templateChangesSvc.setValue(template.getNumberOfBits(), modbusConfig::setNumberOfBits);
			templateChangesSvc.setValue(template.getBitNumber(), modbusConfig::setBitNumber);
		});
	}

	/**
	 * Same pattern for the BACnet fields.
	 */
	private BacnetPointConfigDto applyTemplateChangesToBacnetConfig(BacnetPointConfigDto toUpdate, BacnetPointConfigDto template)
	{
		return templateChangesSvc.setupDto(template, toUpdate, new BacnetPointConfigDto(), bacnetConfig -> {
			templateChangesSvc.setValue(template.getObjectType(), bacnetConfig::setObjectType);
			templateChangesSvc.setValue(template.getObjectInstanceNumber(), bacnetConfig::setObjectInstanceNumber);
			templateChangesSvc.setValue(template.getPropertyId(), bacnetConfig::setPropertyId);
		});
	}

	/**
	 * The collection and type are set first because convertToExistingEntity reads them. Value source and
	 * writability are set after that call, because the value source only exists on the entity once
	 * it has been copied from the dto.
	 */
	public PointEntity convertToNewEntity(PointDto pointDto, CollectionEntity collectionEntity)
	{
		PointEntity pointEntity = new PointEntity();
		pointEntity.setCollection(collectionEntity);
		pointEntity.setType(pointDto.getType());
		convertToExistingEntity(pointDto, pointEntity);
		// The created fields are set after convertToExistingEntity has already set the updated
		// fields.
		BeanMappingUtils.setDefaultCreatedFields(pointEntity);
		// The electrical property is copied only here, never by convertToExistingEntity. In the
		// writable rules below, constant points become writable, derived points are writable
		// unless the DTO says FALSE (null gives true), and other points copy the DTO value, which
		// may be null.
		pointEntity.setElectricalProperty(pointDto.getElectricalProperty());

		//creating a constant point?
		if (PointValueSource.CONSTANT == pointEntity.getValueSource())
			pointEntity.setWritable(true);
		//creating a derived point?
		else if (PointValueSource.DERIVED == pointEntity.getValueSource())
			//derived points always default to writable
			pointEntity.setWritable(!Boolean.FALSE.equals(pointDto.getWritable()));
		else
			pointEntity.setWritable(pointDto.getWritable());

		// must have a collection
		if (collectionEntity == null)
			throw new InvalidParameterException(MessageKeys.POINT_MISSING_COLLECTION, pointDto.getName());
		pointEntity.setCollection(collectionEntity);
		return pointEntity;
	}

	/**
	 * Copies every DTO field onto the entity and finishes with setDefaultEntityValues; nested
	 * configs that are null leave the entity's stored values for that section untouched.
	 */
	public void convertToExistingEntity(PointDto pointDto, PointEntity pointEntity)
	{
		BeanMappingUtils.setDefaultUpdatedFields(pointEntity);
		// The version check runs before any field is copied from the DTO.
		OptimisticLockingHelper.validateVersion(pointDto, pointEntity);
		pointEntity.setName(pointDto.getName());
		pointEntity.setGddId(pointDto.getGddId());
		// A null enabled flag is copied as null here and settled later by the value-source rules
		// below or by setDefaultEntityValues.
		pointEntity.setEnabled(pointDto.getEnabled());
		pointEntity.setPropagateErrors(pointDto.getPropagateErrors());
		pointEntity.setUnits(pointDto.getUnits());
		pointEntity.setPointPrecision(pointDto.getPrecision());
		pointEntity.setEnumValues(pointDto.getEnumValues());
		pointEntity.setConfidence(pointDto.getConfidence());

		// config for high/low alarm
		PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
		if (alarmConfig != null)
		{
			pointEntity.setAlarmEnabled(alarmConfig.getEnabled());
			pointEntity.setAlarmLowEnabled(alarmConfig.getLowLimitEnabled());
			pointEntity.setAlarmHighEnabled(alarmConfig.getHighLimitEnabled());
			// For NUMERIC points the enabled flag is derived from the limit flags and overrides
			// the DTO: low TRUE with high null enables the alarm even when the DTO's enabled is
			// false.
			if (PointType.NUMERIC == pointEntity.getType())
			{
				// if either low or hi alarm limit enabled, enable the alarm
				boolean alarmEnabled = (Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled()));
				pointEntity.setAlarmEnabled(alarmEnabled);
			}
			// Alarm values are stored comma-joined and split on commas when read back, so a value
			// that itself contains a comma comes back as several values.
			pointEntity.setAlarmValues(StringUtils.join(alarmConfig.getAlarmValues(), ",", false));
			// Only limits that getDoubleValue can parse are stored; null or bad text leaves the
			// entity's previous limit in place.
			if (getDoubleValue(alarmConfig.getHighLimit()) != null)
				pointEntity.setAlarmHighLimit(alarmConfig.getHighLimit());
			if (getDoubleValue(alarmConfig.getLowLimit()) != null)
				pointEntity.setAlarmLowLimit(alarmConfig.getLowLimit());
			// Assumes the alarm class is set, which validateCreateUpdate's fallback ensures before
			// any save in this class.
			pointEntity.setAlarmClass(BeanMappingUtils.<AlarmClassEntity>getTransientEntity(AlarmClassEntity.class, alarmConfig.getAlarmClass().getId()));
			pointEntity.setAlarmTimeDelay(alarmConfig.getTimeDelay());
			pointEntity.setAlarmDeadband(alarmConfig.getDeadband());
			pointEntity.setAlarmMessage(alarmConfig.getAlarmMessage());
			pointEntity.setAlarmNormalMessage(alarmConfig.getNormalMessage());
			pointEntity.setAlarmInstructions(alarmConfig.getInstructions());
		}

		// config for high/low warning
		PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
		if (warningConfig != null)
		{
			pointEntity.setWarningEnabled(warningConfig.getEnabled());
			pointEntity.setWarningLowEnabled(warningConfig.getLowLimitEnabled());
			pointEntity.setWarningHighEnabled(warningConfig.getHighLimitEnabled());
			// Same rules as the alarm config, applied to the warning fields.
			if (PointType.NUMERIC.equals(pointEntity.getType()))
			{
				// if either low or hi warning limit enabled, enable the warning
				boolean warningEnabled = (Boolean.TRUE.equals(warningConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(warningConfig.getHighLimitEnabled()));
				pointEntity.setWarningEnabled(warningEnabled);
			}
			pointEntity.setWarningValues(StringUtils.join(warningConfig.getAlarmValues(), ",", false));
			if (getDoubleValue(warningConfig.getHighLimit()) != null)
				pointEntity.setWarningHighLimit(warningConfig.getHighLimit());
			if (getDoubleValue(warningConfig.getLowLimit()) != null)
				pointEntity.setWarningLowLimit(warningConfig.getLowLimit());
			pointEntity.setWarningClass(BeanMappingUtils.<AlarmClassEntity>getTransientEntity(AlarmClassEntity.class, warningConfig.getAlarmClass().getId()));
			pointEntity.setWarningTimeDelay(warningConfig.getTimeDelay());
			pointEntity.setWarningDeadband(warningConfig.getDeadband());
			pointEntity.setWarningMessage(warningConfig.getAlarmMessage());
			pointEntity.setWarningNormalMessage(warningConfig.getNormalMessage());
			pointEntity.setWarningInstructions(warningConfig.getInstructions());
		}

		// config for history
		PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
		if (historyConfig != null)
		{
			pointEntity.setHistoryEnabled(historyConfig.getEnabled());
			pointEntity.setHistoryForceInterval(historyConfig.getForceInterval());
			// change tolerance should not be set if history is not enabled
			if (Boolean.TRUE.equals(historyConfig.getEnabled()))
				pointEntity.setHistoryChangeTolerance(historyConfig.getChangeTolerance());
			// With history disabled the entity keeps its previous change tolerance, or gets the
			// default when it has none.
			pointEntity.setHistoryRecordCapacity(historyConfig.getRecordCapacity());
			pointEntity.setUnlimitedRecordCapacity(historyConfig.getUnlimitedRecordCapacity());
		}

		// config for value source
		PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
		if (proxyConfig != null)
		{
			pointEntity.setValueSource(proxyConfig.getValueSource());
			pointEntity.setDerivedFormula(proxyConfig.getDerivedFormula());
			pointEntity.setValueConversion(proxyConfig.getValueConversion());
			pointEntity.setValueOffset(proxyConfig.getValueOffset());
			pointEntity.setValueScale(proxyConfig.getValueScale());
			// Only when the DTO leaves enabled null: constant, proxy and derived points are
			// enabled exactly when their formula is non-blank, SNMP points start disabled, and
			// other sources are left to setDefaultEntityValues.
			if (proxyConfig.getValueSource() != null && pointDto.getEnabled() == null)
			{
				switch (proxyConfig.getValueSource())
				{
					case CONSTANT:
					case PROXY:
					case DERIVED:

						// enabled should only be true if the formula has value
						pointEntity.setEnabled(!StringUtils.isNullOrBlank(proxyConfig.getDerivedFormula()));
						break;

					case SNMP:

						// default enabled to false for SNMP points
						pointEntity.setEnabled(false);
						break;
				}
			}
		}

		// config for snmp data
		SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
		// The SNMP, Modbus and BACnet blocks copy only the configs that were supplied;
		// validatePoint allows at most one of them.
		if (snmpConfig != null)
		{
			pointEntity.setSnmpOid(snmpConfig.getOid());
			pointEntity.setSnmpDataType(snmpConfig.getDataType());
			pointEntity.setNormalRangeMax(snmpConfig.getNormalRangeMax());
			pointEntity.setNormalRangeMin(snmpConfig.getNormalRangeMin());
			pointEntity.setOutOfNormalLimit(snmpConfig.getOutOfNormalLimit());
		}

		// config for Modbus data
		ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
		if (modbusConfig != null)
		{
			pointEntity.setDataAddressValue(modbusConfig.getDataAddressValue());
			pointEntity.setModbusDataType(modbusConfig.getDataType());
			pointEntity.setBeginningBit(modbusConfig.getBeginningBit());
			pointEntity.setNumberOfBits(modbusConfig.getNumberOfBits());
			pointEntity.setBitNumber(modbusConfig.getBitNumber());
		}

		// config for BACnet data
		BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();
		if (bacnetConfig != null)
		{
			pointEntity.setObjectType(bacnetConfig.getObjectType());
			pointEntity.setObjectInstanceNumber(bacnetConfig.getObjectInstanceNumber());
			pointEntity.setPropertyId(bacnetConfig.getPropertyId());
		}

		// set default values for any missing point, alarm, history, SNMP, Modbus and BACnet settings
		setDefaultEntityValues(pointEntity);
	}

	/**
	 * Depends on convertToExistingEntity having already set the value source and on the entity
	 * type, since both decide which protocol defaults apply.
	 */
	private void setDefaultEntityValues(PointEntity pointEntity)
	{
		// alarm config defaults
		String defaultAlarmMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_MESSAGE);
		String defaultAlarmRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_RETURN_TO_NORMAL_MESSAGE);

		// warning config defaults
		String defaultWarningMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_MESSAGE);
		String defaultWarningRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_RETURN_TO_NORMAL_MESSAGE);

		// default point settings
		templateChangesSvc.setDefaultValue(pointEntity::setEnabled, pointEntity.getEnabled(), DEFAULT_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setPropagateErrors, pointEntity.getPropagateErrors(), DEFAULT_PROPAGATE_ERRORS);

		// default alarm settings
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmEnabled, pointEntity.getAlarmEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmLowEnabled, pointEntity.getAlarmLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmHighEnabled, pointEntity.getAlarmHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmDeadband, pointEntity.getAlarmDeadband(), DEFAULT_ALARM_DEADBAND);
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmClass, pointEntity.getAlarmClass(), BeanMappingUtils.<AlarmClassEntity>getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmMessage, pointEntity.getAlarmMessage(), defaultAlarmMessage);
		templateChangesSvc.setDefaultValue(pointEntity::setAlarmNormalMessage, pointEntity.getAlarmNormalMessage(), defaultAlarmRtnMessage);

		// default warning settings
		templateChangesSvc.setDefaultValue(pointEntity::setWarningEnabled, pointEntity.getWarningEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setWarningLowEnabled, pointEntity.getWarningLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setWarningHighEnabled, pointEntity.getWarningHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setWarningDeadband, pointEntity.getWarningDeadband(), DEFAULT_ALARM_DEADBAND);
		templateChangesSvc.setDefaultValue(pointEntity::setWarningClass, pointEntity.getWarningClass(), BeanMappingUtils.<AlarmClassEntity>getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
		templateChangesSvc.setDefaultValue(pointEntity::setWarningMessage, pointEntity.getWarningMessage(), defaultWarningMessage);
		templateChangesSvc.setDefaultValue(pointEntity::setWarningNormalMessage, pointEntity.getWarningNormalMessage(), defaultWarningRtnMessage);

		// default SNMP settings
		templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMax, pointEntity.getNormalRangeMax(), DEFAULT_NORMAL_RANGE_MAX);
		templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMin, pointEntity.getNormalRangeMin(), DEFAULT_NORMAL_RANGE_MIN);

		// default history settings
		templateChangesSvc.setDefaultValue(pointEntity::setHistoryEnabled, pointEntity.getHistoryEnabled(), DEFAULT_HISTORY_ENABLED_STATE);
		templateChangesSvc.setDefaultValue(pointEntity::setHistoryForceInterval, pointEntity.getHistoryForceInterval(), DEFAULT_HISTORY_FORCE_INTERVAL);
		templateChangesSvc.setDefaultValue(pointEntity::setHistoryChangeTolerance, pointEntity.getHistoryChangeTolerance(), DEFAULT_HISTORY_CHANGE_TOLERANCE);
		templateChangesSvc.setDefaultValue(pointEntity::setHistoryRecordCapacity, pointEntity.getHistoryRecordCapacity(), DEFAULT_HISTORY_RECORD_CAPACITY);
		templateChangesSvc.setDefaultValue(pointEntity::setUnlimitedRecordCapacity, pointEntity.getUnlimitedRecordCapacity(), DEFAULT_HISTORY_UNLIMITED_CAPACITY);

		// default Modbus settings
		if (pointEntity.getValueSource() == PointValueSource.MODBUS)
		{
			// Modbus bit defaults apply to ENUM and NUMERIC_BITS points, the data type to NUMERIC
			// points and the bit number to REGISTER_BIT points, matching the field-per-type rules
			// in validatePoint.
			if (PointType.ENUM == pointEntity.getType() || PointType.NUMERIC_BITS == pointEntity.getType())
			{
				templateChangesSvc.setDefaultValue(pointEntity::setBeginningBit, pointEntity.getBeginningBit(), DEFAULT_MODBUS_BEGINNING_BIT);
				templateChangesSvc.setDefaultValue(pointEntity::setNumberOfBits, pointEntity.getNumberOfBits(), DEFAULT_MODBUS_NUMBER_OF_BITS);
			}
			if (PointType.NUMERIC == pointEntity.getType())
				templateChangesSvc.setDefaultValue(pointEntity::setModbusDataType, pointEntity.getModbusDataType(), DEFAULT_MODBUS_DATA_TYPE);
			if (PointType.REGISTER_BIT == pointEntity.getType())
				templateChangesSvc.setDefaultValue(pointEntity::setBitNumber, pointEntity.getBitNumber(), DEFAULT_MODBUS_BIT_NUMBER);
		}

		// default BACnet settings
		if (pointEntity.getValueSource() == PointValueSource.BACNET)
		{
			// BACnet defaults apply only to BACnet points; the property id has no default.
			templateChangesSvc.setDefaultValue(pointEntity::setObjectType, pointEntity.getObjectType(), DEFAULT_BACNET_OBJECT_TYPE);
			templateChangesSvc.setDefaultValue(pointEntity::setObjectInstanceNumber, pointEntity.getObjectInstanceNumber(), DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER);
		}
	}

	/**
	 * Returns null, not an empty list, for a null or empty input, unlike
	 * convertToDtoListUsingCachedValues.
	 */
	List<PointDto> convertToDtoList(List<PointEntity> pointEntityList, boolean getMinimalData)
	{
		List<PointDto> pointDtos = null;
		if (CollectionUtils.isNotEmpty(pointEntityList))
		{
			pointDtos = new ArrayList<>();
			for (PointEntity pointEntity : pointEntityList)
				pointDtos.add(convertToDto(pointEntity, getMinimalData));
		}
		return pointDtos;
	}

	/**
	 * Loads the four cache types once for the whole batch and indexes the entities by id, so proxy
	 * points found in the same batch need no extra database read.
	 */
	private List<PointDto> convertToDtoListUsingCachedValues(List<PointEntity> pointEntities, boolean getMinimalData)
	{
		List<PointDto> pointDtos = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(pointEntities))
		{
			Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
			pointEntities.forEach(pointEntity -> pointEntityIdMap.put(pointEntity.getId(), pointEntity));

			CachedValuesDto cachedValues = cachedValueService.getCachedValues(
					CachedValueService.CacheType.POINT_VALUE, CachedValueService.CacheType.POINT_STATUS,
					CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.LAST_POLL);

			for (PointEntity pointEntity : pointEntities)
				pointDtos.add(convertToDtoUsingCachedValues(pointEntity, getMinimalData, pointEntityIdMap, cachedValues));
		}
		return pointDtos;
	}

	/**
	 * Passes no id map and no preloaded cache, so the proxy point, if any, is read in a separate
	 * transaction.
	 */
	public PointDto convertToDto(PointEntity pointEntity, boolean getMinimalData)
	{
		return convertToDtoUsingCachedValues(pointEntity, getMinimalData, null, null);
	}

	/**
	 * Points using the removed class for either the alarm or the warning get the given default
	 * class.
	 */
	void resetAlarmClassInTransaction(AlarmClassEntity removedClass, AlarmClassEntity defaultAlarmClass, EntityManager em)
	{
		hibernatePointDao.resetAlarmClass(removedClass, defaultAlarmClass, em);
		hibernatePointDao.resetWarningClass(removedClass, defaultAlarmClass, em);
	}

	/**
	 * Returns null for a null entity. With getMinimalData the DTO stops after the general
	 * settings; otherwise the owner, proxy point, alarm and warning configs, last poll and the
	 * config of the point's protocol are added.
	 */
	PointDto convertToDtoUsingCachedValues(PointEntity pointEntity, boolean getMinimalData,
										   Map<String, PointEntity> pointEntityIdMap, CachedValuesDto cachedValues)
	{
		PointDto pointDto = null;
		if (pointEntity != null)
		{
			pointDto = new PointDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(pointEntity, pointDto);

			// retrieve the collection entity, which may be null
			CollectionEntity collectionEntity = pointEntity.getCollection();

			// The path is always built, even for minimal DTOs.
			pointDto.setPointPath(buildPointPath(pointEntity));
			pointDto.setName(pointEntity.getName());
			pointDto.setGddId(pointEntity.getGddId());
			pointDto.setCollectionId(collectionEntity != null ? collectionEntity.getId() : null);
			pointDto.setType(pointEntity.getType());
			pointDto.setElectricalProperty(pointEntity.getElectricalProperty());
			pointDto.setEnabled(pointEntity.getEnabled());
			pointDto.setWritable(pointEntity.getWritable());
			// Live value and status come from the cache service, with the batch's preloaded values
			// when cachedValues is given.
			pointDto.setLiveValue(cachedValueService.getPointLiveValue(pointEntity.getId(), cachedValues));
			PointStatusDto pointStatus = cachedValueService.getPointStatus(pointEntity.getId(), cachedValues);
			if (pointStatus != null)
			{
				pointDto.setStatus(pointStatus.getStatus());
				// The fault cause is copied only when the status is FAULT.
				if (ComponentStatus.FAULT == pointStatus.getStatus())
					pointDto.setFaultCause(pointStatus.getFaultCause());
			}
			// A stored confidence is used as is; otherwise it is derived from the value source by
			// getPointConfidence.
			pointDto.setConfidence(getPointConfidence(pointEntity));

			// Set point history configuration
			PointDto.HistoryConfig historyConfig = new PointDto.HistoryConfig();
			pointDto.setHistoryConfig(historyConfig);
			historyConfig.setEnabled(pointEntity.getHistoryEnabled());
			historyConfig.setForceInterval(pointEntity.getHistoryForceInterval());
			historyConfig.setChangeTolerance(pointEntity.getHistoryChangeTolerance());
			historyConfig.setRecordCapacity(pointEntity.getHistoryRecordCapacity());
			historyConfig.setUnlimitedRecordCapacity(pointEntity.getUnlimitedRecordCapacity());

			// Set point value source config
			PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
			pointDto.setProxyConfig(proxyConfig);
			proxyConfig.setValueSource(pointEntity.getValueSource());
			proxyConfig.setDerivedFormula(pointEntity.getDerivedFormula());
			proxyConfig.setValueConversion(pointEntity.getValueConversion());
			proxyConfig.setValueOffset(pointEntity.getValueOffset());
			proxyConfig.setValueScale(pointEntity.getValueScale());

			// Set general point settings
			pointDto.setUnits(pointEntity.getUnits());
			pointDto.setPrecision(pointEntity.getPointPrecision());
			pointDto.setEnumValues(pointEntity.getEnumValues());
			pointDto.setPropagateErrors(pointEntity.getPropagateErrors());

			// If not getting minimal data, set extra associated fields
			if (!getMinimalData)
			{
				// Owners are checked in the order circuit, device, rack, group, tenant; circuit
				// points also get the circuit's device and its location.
				if (collectionEntity != null)
				{
					if (collectionEntity.getCircuit() != null)
					{
						// set circuit and parent device for points associated with circuit
						pointDto.setCircuit(circuitService.convertToDtoUsingCachedValues(
								collectionEntity.getCircuit(), true, pointEntityIdMap, cachedValues));
						pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(
								collectionEntity.getCircuit().getDevice(), true, cachedValues));
						pointDto.setLocation(pointDto.getDevice().getLocation());
					}
					else if (collectionEntity.getDevice() != null)
					{
						// set device for points associated with device
						pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(
								collectionEntity.getDevice(), true, cachedValues));
						pointDto.setLocation(pointDto.getDevice().getLocation());
					}
					else if (collectionEntity.getRack() != null)
					{
						// set rack for points associated with rack
						pointDto.setRack(rackService.convertToDtoUsingCachedValues(collectionEntity.getRack(), true, cachedValues));
						pointDto.setLocation(pointDto.getRack().getLocation());
					}
					else if (collectionEntity.getGroup() != null)
					{
						// set group for points associated with group
						pointDto.setGroup(groupService.convertToDtoUsingCachedValues(collectionEntity.getGroup(), true, cachedValues));
						// Tenant-owned points get no location, since only the device, rack and
						// group branches set one.
						pointDto.setLocation(pointDto.getGroup().getLocation());
					}
					else if (collectionEntity.getTenant() != null)
					{
						// set tenant for points associated with tenant
						pointDto.setTenant(tenantService.convertToDtoUsingCachedValues(collectionEntity.getTenant(), true, cachedValues));
					}
				}

				// set proxy point if present
				proxyConfig.setProxyPoint(convertProxyPointToDto(pointEntity, pointEntityIdMap, cachedValues));

				// Set point alarm config
				PointDto.AlarmConfig alarmConfig = new PointDto.AlarmConfig();
				// The proxy point set just above is converted as minimal data, which skips proxy
				// resolution, so a proxy of a proxy is not expanded.
				pointDto.setAlarmConfig(alarmConfig);
				alarmConfig.setEnabled(pointEntity.getAlarmEnabled());
				// Example: stored values "a,b" come back as ["a", "b"], and null stays null.
				alarmConfig.setAlarmValues(pointEntity.getAlarmValues() != null ? Arrays.asList(pointEntity.getAlarmValues().split(",")) : null);
				alarmConfig.setLowLimitEnabled(pointEntity.getAlarmLowEnabled());
				alarmConfig.setHighLimitEnabled(pointEntity.getAlarmHighEnabled());
				alarmConfig.setLowLimit(pointEntity.getAlarmLowLimit());
				alarmConfig.setHighLimit(pointEntity.getAlarmHighLimit());
				// The class DTO is set only when a class is stored; otherwise the alarm class
				// stays unset.
				if (pointEntity.getAlarmClass() != null)
					alarmConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getAlarmClass()));
				alarmConfig.setTimeDelay(pointEntity.getAlarmTimeDelay());
				alarmConfig.setDeadband(pointEntity.getAlarmDeadband());
				alarmConfig.setAlarmMessage(pointEntity.getAlarmMessage());
				alarmConfig.setNormalMessage(pointEntity.getAlarmNormalMessage());
				alarmConfig.setInstructions(pointEntity.getAlarmInstructions());

				// Set point warning config
				PointDto.AlarmConfig warningConfig = new PointDto.AlarmConfig();
				pointDto.setWarningConfig(warningConfig);
				warningConfig.setEnabled(pointEntity.getWarningEnabled());
				warningConfig.setAlarmValues(pointEntity.getWarningValues() != null ? Arrays.asList(pointEntity.getWarningValues().split(",")) : null);
				warningConfig.setLowLimitEnabled(pointEntity.getWarningLowEnabled());
				warningConfig.setHighLimitEnabled(pointEntity.getWarningHighEnabled());
				warningConfig.setLowLimit(pointEntity.getWarningLowLimit());
				warningConfig.setHighLimit(pointEntity.getWarningHighLimit());
				if (pointEntity.getWarningClass() != null)
					warningConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getWarningClass()));
				warningConfig.setTimeDelay(pointEntity.getWarningTimeDelay());
				warningConfig.setDeadband(pointEntity.getWarningDeadband());
				warningConfig.setAlarmMessage(pointEntity.getWarningMessage());
				warningConfig.setNormalMessage(pointEntity.getWarningNormalMessage());
				warningConfig.setInstructions(pointEntity.getWarningInstructions());

				// for applicable types of points, we should set the last successful poll
				if (PointValueSource.SNMP == proxyConfig.getValueSource() || PointValueSource.MODBUS == proxyConfig.getValueSource() ||
						PointValueSource.BACNET == proxyConfig.getValueSource())
				{
					if (pointDto.getDevice() != null)
					{
						// The last poll applies to SNMP, Modbus and BACnet points and needs a
						// device, so it is set only for device- or circuit-owned points and is
						// keyed by the device's collection id.
						proxyConfig.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(pointDto.getDevice().getCollectionId(), cachedValues));
					}
				}

				// Set point SNMP config if appropriate
				if (PointValueSource.SNMP == proxyConfig.getValueSource())
				{
					SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
					pointDto.setSnmpConfig(snmpConfig);
					snmpConfig.setNormalRangeMax(pointEntity.getNormalRangeMax());
					snmpConfig.setNormalRangeMin(pointEntity.getNormalRangeMin());
					snmpConfig.setOutOfNormalLimit(pointEntity.getOutOfNormalLimit());
					snmpConfig.setOid(pointEntity.getSnmpOid());
					snmpConfig.setDataType(pointEntity.getSnmpDataType());
				}

				// Set point SNMP table OID config if appropriate
				else if (PointValueSource.SNMP_GET_TABLE == proxyConfig.getValueSource())
				{
					// SNMP_GET_TABLE points expose only their OID.
					SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
					pointDto.setSnmpConfig(snmpConfig);
					snmpConfig.setOid(pointEntity.getSnmpOid());
				}

				// Set point Modbus config if appropriate
				else if (PointValueSource.MODBUS == proxyConfig.getValueSource())
				{
					ModbusPointConfigDto modbusConfig = new ModbusPointConfigDto();
					pointDto.setModbusConfig(modbusConfig);
					modbusConfig.setDataAddressValue(pointEntity.getDataAddressValue());
					modbusConfig.setDataType(pointEntity.getModbusDataType());
					modbusConfig.setBeginningBit(pointEntity.getBeginningBit());
					modbusConfig.setNumberOfBits(pointEntity.getNumberOfBits());
					modbusConfig.setBitNumber(pointEntity.getBitNumber());
				}

				// Set point BACnet config if appropriate
				else if (PointValueSource.BACNET == proxyConfig.getValueSource())
				{
					BacnetPointConfigDto bacnetConfig = new BacnetPointConfigDto();
					pointDto.setBacnetConfig(bacnetConfig);
					bacnetConfig.setObjectType(pointEntity.getObjectType());
					bacnetConfig.setObjectInstanceNumber(pointEntity.getObjectInstanceNumber());
					bacnetConfig.setPropertyId(pointEntity.getPropertyId());
				}
			}
		}
		return pointDto;
	}

	/**
	 * Without a stored confidence, constant points report CONSTANT, derived points CALCULATED, and
	 * other sources null.
	 */
	private ValueConfidence getPointConfidence(PointEntity pointEntity)
	{
		ValueConfidence confidence = null;
		if (pointEntity != null)
		{
			confidence = pointEntity.getConfidence();
			if (confidence == null)
			{
				// default confidence to constant or calculated
				switch (pointEntity.getValueSource())
				{
					case CONSTANT:
						confidence = ValueConfidence.CONSTANT;
						break;

					case DERIVED:
						confidence = ValueConfidence.CALCULATED;
						break;
				}
			}
		}
		return confidence;
	}

	/**
	 * Returns null unless the point is a proxy whose formula has a token of type 9; a point found
	 * in the batch map avoids a database read.
	 */
	PointDto convertProxyPointToDto(PointEntity pointEntity, Map<String, PointEntity> pointEntityIdMap,
	                                CachedValuesDto cachedValues)
	{
		PointDto proxyPoint = null;
		String proxyId = getProxyPointId(pointEntity);
		if (proxyId != null)
		{
			if (pointEntityIdMap != null && pointEntityIdMap.containsKey(proxyId))
			{
				proxyPoint = convertToDtoUsingCachedValues(pointEntityIdMap.get(proxyId), true, null, cachedValues);
			}
			else
			{
				// Not in the batch, so the proxy is read in its own HibernateTransactionManager
				// call; a missing id yields null through convertToDtoUsingCachedValues.
				proxyPoint = HibernateTransactionManager.executeAndReturn(em -> {
					PointEntity proxyPointEntity = hibernatePointDao.findById(proxyId, em);
					return convertToDtoUsingCachedValues(proxyPointEntity, true, null, cachedValues);
				});
			}
		}
		return proxyPoint;
	}

	/**
	 * Only PROXY points with a collection qualify, and only the first type-9 token is used; a
	 * proxy formula built from a type-4 token yields null.
	 */
	String getProxyPointId(PointEntity pointEntity)
	{
		String proxyId = null;
		if (PointValueSource.PROXY == pointEntity.getValueSource() && pointEntity.getCollection() != null)
		{
			String proxyFormula = pointEntity.getDerivedFormula();
			if (proxyFormula != null)
			{
				Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
						proxyFormula, 9);
				if (CollectionUtils.isNotEmpty(formulaTokens.get(9)))
					proxyId = formulaTokens.get(9).get(0).getName();
			}
		}
		return proxyId;
	}

	/**
	 * The prefix follows the owner order device, rack, circuit, group, tenant, which differs from
	 * the order the DTO conversion uses for owners.
	 */
	private String buildPointPath(PointEntity pointEntity)
	{
		String path = "";
		CollectionEntity collectionEntity = pointEntity.getCollection();
		if (collectionEntity.getDevice() != null)
			path += deviceService.buildDevicePath(collectionEntity.getDevice());
		else if (collectionEntity.getRack() != null)
			path += rackService.buildRackPath(collectionEntity.getRack());
		else if (collectionEntity.getCircuit() != null)
			path += circuitService.buildCircuitPath(collectionEntity.getCircuit());
		else if (collectionEntity.getGroup() != null)
			path += groupService.buildGroupPath(collectionEntity.getGroup());
		else if (collectionEntity.getTenant() != null)
			path += collectionEntity.getTenant().getName();
		// Example: a rack path "R1" and point "Temp" give "R1/Temp"; with no owner the path is
		// just "Temp", without a slash.
		if (!StringUtils.isNullOrBlank(path))
			path += "/";
		path += pointEntity.getName();
		return path;
	}

	/**
	 * System points are derived, enabled, read-only, propagate errors and have precision 0.
	 */
	public PointDto createSystemPointDto(String name, String formula, PointType type)
	{
		PointDto pointDto = new PointDto();
		pointDto.setName(name);
		pointDto.setType(type);
		pointDto.setEnabled(true);
		pointDto.setWritable(false);
		pointDto.setPropagateErrors(true);
		pointDto.setPrecision(0);

		// system points are derived from the given formula
		PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
		proxyConfig.setValueSource(PointValueSource.DERIVED);
		proxyConfig.setDerivedFormula(formula);
		pointDto.setProxyConfig(proxyConfig);

		return pointDto;
	}

	/**
	 * Not stored here; the entity goes through convertToNewEntity's mapping and defaults but not
	 * through validatePoint or the name check. writable FALSE keeps the derived point read-only.
	 */
	public PointEntity createSystemPointEntity(String name, String formula, PointType type, CollectionEntity collection)
	{
		PointDto pointDto = createSystemPointDto(name, formula, type);
		return convertToNewEntity(pointDto, collection);
	}


	/**
	 * Returns "0" whenever the DTO, its proxy config or its formula is null; a blank formula is
	 * returned unchanged.
	 */
	public String getFormulaWithDefault(PointDto pointDto)
	{
		if (pointDto != null && pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getDerivedFormula() != null)
		{
			return pointDto.getProxyConfig().getDerivedFormula();
		}
		else
		{
			return "0";
		}
	}

	public PointService(HibernatePointDao hibernatePointDao, NiagaraPointDao niagaraPointDao, TemplateChangesService templateChangesSvc, @Lazy AlarmClassService alarmClassService, @Lazy RackService rackService, @Lazy CircuitService circuitService, @Lazy DeviceService deviceService, @Lazy GroupService groupService, @Lazy TenantService tenantService) {
		this.hibernatePointDao = hibernatePointDao;
		this.niagaraPointDao = niagaraPointDao;
		this.templateChangesSvc = templateChangesSvc;
		this.alarmClassService = alarmClassService;
		this.rackService = rackService;
		this.circuitService = circuitService;
		this.deviceService = deviceService;
		this.groupService = groupService;
		this.tenantService = tenantService;
	}
}
