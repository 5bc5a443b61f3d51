/*
 * Stores device templates as JSON files whose paths, names, versions and protocols are kept in
 * database entities, and turns them back into device DTOs. A JSON mapper set up in init serializes
 * device DTOs into new system templates and parses stored or uploaded template bytes, with
 * migrators chosen by template version passed to the DeviceDto deserializer as injectable values.
 * Create, import and update calls validate the parsed device, its points, its circuits and its
 * dashboard before persisting. Create and update hold this instance's monitor, which
 * getDeviceDtoFromTemplateFile also holds, so they never overlap with each other or with parsing.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitPointMapper;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.templates.data.HibernateDeviceTemplateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Serves for creating, updating and retrieving device templates.
 */
@Service
public class DeviceTemplateService
{
	private final HibernateDeviceTemplateDao hibernateDeviceTemplateDao;
	private final DeviceTemplateJsonMigratorV3 deviceTemplateJsonMigratorV3;
	@Lazy
	private final CircuitService circuitService;
	@Lazy
	private final DashboardService dashboardService;
	@Lazy private final DeviceService deviceService;
	@Lazy private final PointService pointService;


	/**
	 * Stamped onto system templates built from live device DTOs. Because 4 is not below 3,
	 * getMigrators returns no migrators for them.
	 */
	private static final int CURRENT_TEMPLATE_VERSION = 4;

	/**
	 * Key under which getDeviceDtoFromTemplateFile puts the migrator list into the mapper's
	 * injectable values for each parse.
	 */
	static final String MIGRATORS_KEY = "migrators";

	/**
	 * Shared by every serialization and parse in this class. Its injectable values are replaced on
	 * each parse, so all reads go through the synchronized getDeviceDtoFromTemplateFile.
	 */
	private final ObjectMapper jsonTemplateMapper = new ObjectMapper();
	private final SimpleModule module = new SimpleModule();

	/**
	 * Runs once after construction, before any template is read or written. It applies JAXB
	 * annotations, omits null properties and indents output. The modifier wraps only the DeviceDto
	 * deserializer in DeviceTemplateDeserializer; every other type keeps Jackson's default
	 * deserializer.
	 */
	@PostConstruct
	public void init()
	{
		jsonTemplateMapper.registerModule(new JaxbAnnotationModule());
		jsonTemplateMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		jsonTemplateMapper.enable(SerializationFeature.INDENT_OUTPUT);

		// Attach the modifier to the mapper through the module
		module.setDeserializerModifier(new BeanDeserializerModifier()
		{
			@Override
			public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
				BeanDescription beanDesc, JsonDeserializer<?> deserializer)
			{
				if (beanDesc.getBeanClass() == DeviceDto.class)
				{
					return new DeviceTemplateDeserializer(deserializer);
				} else
				{
					return deserializer;
				}
			}
		});
		jsonTemplateMapper.registerModule(module);
	}

	/**
	 * Picks migrators from the stored file version. Version 1 or 2 gives the V3 migrator alone;
	 * version 3 or 4, or anything higher, gives an empty list, so the JSON is read as it is.
	 */
	List<DeviceTemplateJsonMigrator> getMigrators (int fileVersion){
		List<DeviceTemplateJsonMigrator> migrators = new ArrayList<>();
		if(fileVersion < 3)
		{
			//This migrator takes care of templates that are version < 2 as well
			migrators.add(deviceTemplateJsonMigratorV3);
		}
		return migrators;
	}

	public DeviceTemplateService(HibernateDeviceTemplateDao hibernateDeviceTemplateDao,
		DeviceTemplateJsonMigratorV3 deviceTemplateJsonMigratorV3,
		@Lazy CircuitService circuitService,
		@Lazy DashboardService dashboardService,
		@Lazy DeviceService deviceService,
		@Lazy PointService pointService)
	{
		this.hibernateDeviceTemplateDao = hibernateDeviceTemplateDao;
		this.deviceTemplateJsonMigratorV3 = deviceTemplateJsonMigratorV3;
		this.circuitService = circuitService;
		this.dashboardService = dashboardService;
		this.deviceService = deviceService;
		this.pointService = pointService;
	}


	public boolean deviceTemplateExists(String deviceTemplateId)
	{

		return HibernateTransactionManager.executeAndReturn(em ->
			hibernateDeviceTemplateDao.existsById(deviceTemplateId,em));
	}

	/**
	 * Loads every entity, converts each to a DTO, then applies the query in memory through
	 * Query.executeQuery. A null or empty entity list yields an empty list that is still passed to
	 * the query.
	 */
	public QueryResult<DeviceTemplateDto> getDeviceTemplates(final Query query)
	{
		List<DeviceTemplateDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<DeviceTemplateDto> deviceTemplateDtos = new ArrayList<DeviceTemplateDto>();

			// Get all entities and convert to list of dtos.
			List<DeviceTemplateEntity> deviceTemplateEntities = hibernateDeviceTemplateDao.find(em);
			if (deviceTemplateEntities != null && !deviceTemplateEntities.isEmpty())
			{
				for (DeviceTemplateEntity entity : deviceTemplateEntities)
				{
					DeviceTemplateDto deviceDto = convertToDto(entity);
					deviceTemplateDtos.add(deviceDto);
				}
			}
			return deviceTemplateDtos;
		});

		// Execute the query.
		return Query.executeQuery(query, dtos);
	}

	/**
	 * Returns null when no entity has this id.
	 */
	public DeviceTemplateDto getDeviceTemplate(final String templateId)
	{
		return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateInTransaction(templateId, em));
	}

	public DeviceTemplateDto getDeviceTemplateByName(final String templateName)
	{
		return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateByNameInTransaction(templateName,em));
	}

	private DeviceTemplateDto getDeviceTemplateByNameInTransaction(final String templateName, EntityManager em)
	{
		DeviceTemplateDto deviceTemplateDto = null;
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findByName(templateName, em);
		if (deviceTemplateEntity != null)
		{
			deviceTemplateDto = convertToDto(deviceTemplateEntity);
		}
		return deviceTemplateDto;
	}

	/**
	 * Runs in the caller's EntityManager, so callers that already hold a transaction can use it
	 * without opening another one.
	 */
	public DeviceTemplateDto getDeviceTemplateInTransaction(String templateId, EntityManager em)
	{
		DeviceTemplateDto deviceTemplateDto = null;
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
		if (deviceTemplateEntity != null)
		{
			deviceTemplateDto = convertToDto(deviceTemplateEntity);
		}
		return deviceTemplateDto;
	}

	/**
	 * Import the list of templates and report status.
	 * @param deviceTemplateDtos
	 */
	public BatchResultDto importDeviceTemplates(List<DeviceTemplateDto> deviceTemplateDtos)
	{
		// Each template is created in its own createDeviceTemplate call, so a failure affects only
		// that template. For example, three DTOs where the second fails give numberMatched 3,
		// numberProcessed 2 and one error entry. A null or empty list returns a result with
		// nothing set.
		BatchResultDto batchResultDto = new BatchResultDto();
		if (CollectionUtils.isNotEmpty(deviceTemplateDtos))
		{
			batchResultDto.setNumberMatched(deviceTemplateDtos.size());

			for (DeviceTemplateDto deviceTemplateDto : deviceTemplateDtos)
			{
				try
				{
					createDeviceTemplate(deviceTemplateDto);
					batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
				} catch (Exception e)
				{
					// The failure is logged and recorded with the DTO's id, name and localized
					// message, and the loop goes on to the next template.
					EvoLogger.warning("Could not import template file.", e);
					batchResultDto.addErrorMessage(deviceTemplateDto.getId(), deviceTemplateDto.getName(), e.getLocalizedMessage());
				}
			}
		}

		return batchResultDto;
	}

	/**
	 * Create device template. If device template name is same as existing name, then update.
	 * @param deviceTemplateDto template object
	 * @return created/updated template
	 */
	public DeviceTemplateDto createDeviceTemplate(DeviceTemplateDto deviceTemplateDto)
	{
		// Holding the instance monitor serializes the name lookup and the create-or-update step.
		// Two concurrent calls through this instance with the same name therefore cannot both take
		// the create branch.
		synchronized(this)
		{
			return HibernateTransactionManager.executeAndReturn(em -> {
				// Validate the passed in definition.
				validateDeviceTemplate(deviceTemplateDto);

				// Templates are matched by name, not id. The id in the DTO plays no part in
				// choosing between create and update.
				DeviceTemplateEntity deviceTemplateEntity =
					hibernateDeviceTemplateDao.findByName(deviceTemplateDto.getName(),em);

				if (deviceTemplateEntity == null)
				{
					// Set entity fields.
					deviceTemplateEntity = convertToNewEntity(deviceTemplateDto);

					hibernateDeviceTemplateDao.create(deviceTemplateEntity,em);
				}
				else
				{
					// On a name match, the new file is saved before the entity is changed, and the
					// old file is deleted only after update returns. Only the file path, template
					// version and updated fields change; name, network protocol and systemManaged
					// keep their stored values.
					String oldPath = deviceTemplateEntity.getFilePath();
					String newPath = FileStore.saveBase64DeviceTemplate(deviceTemplateDto.getName(),"json",  deviceTemplateDto.getTemplateBytesAsBase64() );
					deviceTemplateEntity.setFilePath(newPath);
					deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());
					BeanMappingUtils.setDefaultUpdatedFields(deviceTemplateEntity);
					hibernateDeviceTemplateDao.update(deviceTemplateEntity,em);
					FileStore.deleteFile(oldPath);
				}

				return convertToDto(deviceTemplateEntity);
			});
		}
	}

	/**
	 * Validation checks that the name is present and not used by another id. The entity must
	 * already exist under the DTO's id, or GENERAL_RECORD_NOT_FOUND is thrown. Only name and
	 * network protocol are copied, after the optimistic version check; the stored file and
	 * template version stay as they are.
	 */
	public DeviceTemplateDto updateDeviceTemplate(DeviceTemplateDto deviceTemplateDto)
	{
		synchronized(this)
		{
			HibernateTransactionManager.execute(em -> {
				// Validate the passed in definition.
				validateDeviceTemplateUpdate(deviceTemplateDto,em);

				DeviceTemplateEntity deviceTemplateEntity =
					hibernateDeviceTemplateDao.findById(deviceTemplateDto.getId(),em);

				if (deviceTemplateEntity == null)
				{
					throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND,
						deviceTemplateDto.getId());
				}

				// Set entity fields.
				convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);
				hibernateDeviceTemplateDao.update(deviceTemplateEntity,em);
			});
		}
		// Return updated template.
		return getDeviceTemplate(deviceTemplateDto.getId());
	}

	/**
	 * An id with no entity is silently ignored. Otherwise the record is deleted first, then the
	 * file at its stored path.
	 */
	public void deleteDeviceTemplate(String templateId)
	{
		HibernateTransactionManager.execute(em->{
			DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId,em);

			if (deviceTemplateEntity != null)
			{
				hibernateDeviceTemplateDao.delete(templateId,em);
				FileStore.deleteFile(deviceTemplateEntity.getFilePath());
			}
		});
	}

	/**
	 * Matching templates come from getDeviceTemplates, so the same in-memory query rules apply.
	 * Each match is deleted through its own deleteDeviceTemplate call, and a failure records the
	 * exception message without stopping the rest.
	 */
	public BatchResultDto deleteDeviceTemplates(final Query query)
	{
		BatchResultDto batchResultDto = new BatchResultDto();

		//Get all matching templates.
		QueryResult<DeviceTemplateDto> queryResult = getDeviceTemplates(query);
		batchResultDto.setNumberMatched(queryResult.getResults().size());

		for (DeviceTemplateDto deviceTemplateDto : queryResult.getResults())
		{
			//Delete each template individually.
			try
			{
				deleteDeviceTemplate(deviceTemplateDto.getId());
				batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
			} catch (Exception ex)
			{
				batchResultDto.addErrorMessage(String.valueOf(deviceTemplateDto.getId()), deviceTemplateDto.getName(), ex.getMessage());
			}
		}

		return batchResultDto;
	}


	/////////////////////
	// System template //
	/////////////////////


	/**
	 * Create a system template instance from supplied device dto.
	 * @param deviceDto the device dto
	 * @return the template dto
	 */
	public DeviceTemplateDto createSystemTemplateFromDeviceDto(DeviceDto deviceDto)
	{
		// The template takes the device's name, so createDeviceTemplate overwrites the file and
		// version of any existing template with that name.
		DeviceTemplateDto deviceTemplateDto = new DeviceTemplateDto();
		deviceTemplateDto.setName(deviceDto.getName());
		if (deviceDto.getNetworkConfig() != null)
		{
			deviceTemplateDto.setNetworkProtocol(deviceDto.getNetworkConfig().getNetworkProtocol());
		}
		// Marshal device dto to file content.
		byte[] fileBytes = null;
		try
		{
			// Serialized with the shared mapper, so null properties are left out and the JSON is
			// indented. On create, validateDeviceTemplate decodes these bytes and parses them back
			// through the DeviceDto deserializer.
			fileBytes = jsonTemplateMapper.writeValueAsBytes(deviceDto);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error marshalling template file.", e);
		}
		deviceTemplateDto.setTemplateBytesAsBase64(Base64.encodeBase64String(fileBytes));
		deviceTemplateDto.setSystemManaged(true);
		deviceTemplateDto.setTemplateVersion(CURRENT_TEMPLATE_VERSION);
		// Create template from supplied device dto.
		deviceTemplateDto = createDeviceTemplate(deviceTemplateDto);
		return deviceTemplateDto;
	}

	/**
	 * Parses the stored file using the version recorded on the entity, so older files pass through
	 * the migrators from getMigrators. Any validation failure is rewrapped as
	 * DEVICE_TEMPLATE_INVALID naming the template. Returns null when no entity has this id.
	 */
	public DeviceDto getDeviceDtoFromTemplateInTransaction(String templateId, EntityManager em)
	{
		DeviceDto deviceDtoFromTemplate = null;
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
		if (deviceTemplateEntity != null)
		{
			byte[] fileBytes = FileStore.retrieveFileBytes(deviceTemplateEntity.getFilePath());
			//Check version and use migration if necessary.
			deviceDtoFromTemplate = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateEntity.getTemplateVersion());
			try
			{
				validateTemplateDevice(deviceDtoFromTemplate);
			}
			catch (InvalidParameterException e)
			{
				throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID, e,
					deviceTemplateEntity.getName());
			}
		}
		return deviceDtoFromTemplate;
	}



	/**
	 * Validate a device template.
	 *
	 * @param deviceTemplateDto the device template dto object
	 *
	 * @throws InvalidParameterException if device template is invalid
	 */
	private void validateDeviceTemplate(DeviceTemplateDto deviceTemplateDto)
	{
		// Validate the device template.
		if (deviceTemplateDto == null)
		{
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
		}
		// A null, empty or whitespace-only Base64 string is rejected before any decoding.
		if (deviceTemplateDto.getTemplateBytesAsBase64() == null || deviceTemplateDto.getTemplateBytesAsBase64().trim().isEmpty())
		{
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_BASE64_FILE);
		}

		DeviceDto deviceDto;
		// Marshall the file content into a device dto.
		try
		{
			byte[] fileBytes = Base64.decodeBase64(deviceTemplateDto.getTemplateBytesAsBase64());

			//Check version and use migration if necessary.
			deviceDto = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateDto.getTemplateVersion());
		}
		catch (Exception e)
		{
			// Any failure in decoding or parsing, including the RuntimeException from
			// getDeviceDtoFromTemplateFile, becomes DEVICE_TEMPLATE_INVALID_FORMAT. Failures from
			// the later device validation are not rewrapped.
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID_FORMAT, e);
		}
		// Validate the device dto.
		validateTemplateDevice(deviceDto);
	}

	/**
	 * Validate devices stored as template.
	 *
	 * @param deviceDto the device dto
	 *
	 * @throws InvalidParameterException if device template is invalid
	 */
	private void validateTemplateDevice(DeviceDto deviceDto)
	{
		// Validate device.
		deviceService.validateDeviceTemplate(deviceDto);
		// Validate output points.
		if (deviceDto.getCollection() != null)
		{
			validatePoints(deviceDto.getCollection().getOutputPoints());
		}
		// Validate circuit points if any.
		if (CollectionUtils.isNotEmpty(deviceDto.getCircuits()))
		{
			for (CircuitDto circuitDto : deviceDto.getCircuits())
			{
				try
				{
					circuitService.validateCircuit(circuitDto);
				}
				catch (InvalidParameterException e)
				{
					// The circuit's own error is kept as the cause, and the new exception names
					// the circuit.
					throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID, e,
						circuitDto.getName());
				}

				// Validate circuit points
				CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
				// Each call to validatePoints starts with empty name and OID sets. Uniqueness is
				// therefore checked within the output points and within each circuit separately,
				// never across them.
				validatePoints(circuitPointMapper.getCircuitPoints());
			}
		}
		// Validate dashboard.
		dashboardService.validateDeviceTemplateDashboard(deviceDto.getDashboard());
	}

	/**
	 * For each point, the name must be non-blank, the point must pass PointService, and the name
	 * must not repeat an earlier point in the list. Names are compared as exact strings. A null or
	 * empty list passes without any checks.
	 */
	private void validatePoints(List<PointDto> pointDtos)
	{
		if (CollectionUtils.isNotEmpty(pointDtos))
		{
			Set<String> pointOids = new HashSet<>();
			Set<String> pointNames = new HashSet<>();
			for (PointDto pointDto : pointDtos)
			{
				// Verify that point has name.
				if (StringUtils.isNullOrBlank(pointDto.getName()))
				{
					throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_POINT_NAME);
				}
				// Validate point definition.
				try
				{
					pointService.validatePoint(pointDto);
				}
				catch (InvalidParameterException e)
				{
					throw new InvalidParameterException(MessageKeys.POINT_INVALID, e,
						pointDto.getName());
				}
				// Validate point names to avoid point duplication.
				if (pointNames.contains(pointDto.getName()))
				{
					throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_DUPLICATE_POINT_NAME,
						pointDto.getName());
				}
				pointNames.add(pointDto.getName());
				// The OID check applies only to points with an SNMP config and a non-blank OID.
				// OIDs are compared after normalization, so two spellings that
				// CommonUtils.normalizeOid maps to the same value count as duplicates.
				if (pointDto.getSnmpConfig() != null &&
					!StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid()))
				{
					// Normalize OID and make sure remoteOid is unique
					String normalizedOid = CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid());
					if (pointOids.contains(normalizedOid))
					{
						throw new InvalidParameterException(MessageKeys.POINT_PROXY_DUPLICATE_OID,
							normalizedOid);
					}
					pointOids.add(normalizedOid);
				}
			}
		}
	}

	/**
	 * Return the device dto from the supplied template file. If the version of the file is outside of the current template version, perform migration
	 * by invoking the migrators.
	 * @param fileBytes the file content
	 * @param templateVersion the version of the template file
	 * @return the device dto
	 */
	synchronized DeviceDto getDeviceDtoFromTemplateFile(byte[] fileBytes, int templateVersion)
	{
		DeviceDto deviceDtoFromTemplate = null;
		try
		{
			//Check version and use migration if necessary.
			InjectableValues injectableValues = new InjectableValues.Std().addValue(MIGRATORS_KEY, getMigrators(templateVersion));

			deviceDtoFromTemplate = jsonTemplateMapper.setInjectableValues(injectableValues).readValue(fileBytes, DeviceDto.class);
		}
		catch (IOException e)
		{
			// IOException from Jackson is wrapped in an unchecked exception, so callers need no
			// checked handling.
			throw new RuntimeException("Error unmarshalling template file.", e);
		}
		return deviceDtoFromTemplate;
	}

	/**
	 * Validate a device template.
	 *
	 * @param deviceTemplateDto the device template dto object
	 *
	 * @throws InvalidParameterException if device template is invalid
	 */
	private void validateDeviceTemplateUpdate(DeviceTemplateDto deviceTemplateDto, EntityManager em)
	{
		// Validate the device template.
		if (deviceTemplateDto == null)
		{
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
		}

		// Validate the device template name.
		if (StringUtils.isNullOrBlank(deviceTemplateDto.getName()))
		{
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_NAME);
		}
		// Verify that another device template with same name does not exist.
		DeviceTemplateDto deviceTemplateByName = getDeviceTemplateByNameInTransaction(deviceTemplateDto.getName(), em);
		if (deviceTemplateByName != null &&
			!deviceTemplateByName.getId().equals(deviceTemplateDto.getId()))
		{
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ALREADY_EXISTS);
		}
	}

	private DeviceTemplateEntity convertToNewEntity(DeviceTemplateDto deviceTemplateDto)
	{
		DeviceTemplateEntity deviceTemplateEntity = null;
		if (deviceTemplateDto != null)
		{

			// The file is written before the entity is built, and its returned path is stored on
			// the entity.
			String filePath = FileStore.saveBase64DeviceTemplate(deviceTemplateDto.getName(),"json",deviceTemplateDto.getTemplateBytesAsBase64());

			// Convert base entity fields.
			deviceTemplateEntity = new DeviceTemplateEntity();

			// Shared with the update path, so a new entity also gets the name, network protocol
			// and updated fields. Version, file path, systemManaged and created fields are set
			// after it.
			convertToExistingEntity(deviceTemplateDto,deviceTemplateEntity);
			deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());
			deviceTemplateEntity.setFilePath(filePath);
			deviceTemplateEntity.setSystemManaged(deviceTemplateDto.getSystemManaged());

			// Set default created fields.
			BeanMappingUtils.setDefaultCreatedFields(deviceTemplateEntity);
		}
		return deviceTemplateEntity;
	}

	private void convertToExistingEntity(DeviceTemplateDto deviceTemplateDto, DeviceTemplateEntity deviceTemplateEntity)
	{
		// Verify the version of the entity to prevent stale updates.
		OptimisticLockingHelper.validateVersion(deviceTemplateDto, deviceTemplateEntity);
		// Set default updated fields.
		BeanMappingUtils.setDefaultUpdatedFields(deviceTemplateEntity);

		deviceTemplateEntity.setName(deviceTemplateDto.getName());
		deviceTemplateEntity.setNetworkProtocol(deviceTemplateDto.getNetworkProtocol());
	}

	/**
	 * Copies base fields, name, version, protocol and the systemManaged flag. The file path and
	 * the template's bytes are not set on the DTO. A null entity gives null.
	 */
	public DeviceTemplateDto convertToDto(DeviceTemplateEntity deviceTemplateEntity)
	{
		DeviceTemplateDto deviceTemplateDto = null;
		if (deviceTemplateEntity != null)
		{
			// Convert base dto fields.
			deviceTemplateDto = new DeviceTemplateDto();
			BeanMappingUtils.convertBaseEntityToBaseDto(deviceTemplateEntity, deviceTemplateDto);

			deviceTemplateDto.setName(deviceTemplateEntity.getName());
			deviceTemplateDto.setTemplateVersion(deviceTemplateEntity.getTemplateVersion());
			deviceTemplateDto.setNetworkProtocol(deviceTemplateEntity.getNetworkProtocol());
			deviceTemplateDto.setSystemManaged(deviceTemplateEntity.getSystemManaged());
		}
		return deviceTemplateDto;
	}
}
