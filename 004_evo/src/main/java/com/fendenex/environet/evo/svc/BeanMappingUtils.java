package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Utilities for mapping beans.
 *
 */
public class BeanMappingUtils
{
	/**
	 * Converts null to 0.0, otherwise returns the double value.
	 *
	 * @param in
	 * @return
	 */
	public static double toDouble(Double in)
	{
		// Mapping helpers that turn null wrappers into zero and fill the audit fields shared by
		// entities and DTOs.
		return in == null ? 0.0 : in;
	}

	/**
	 * Converts null to 0, otherwise return the long value.
	 *
	 * @param in
	 * @return
	 */
	public static long toLong(Long in)
	{
		return in == null ? 0 : in;
	}

	/**
	 * Converts null to 0, otherwise return the int value.
	 *
	 * @param in
	 * @return
	 */
	public static int toInt(Integer in)
	{
		return in == null ? 0 : in;
	}

	/**
	 * Converts null to 0, otherwise return the long time value.
	 *
	 * @param in
	 * @return
	 */
	public static long toTime(Date in)
	{
		// A null date becomes 0 epoch milliseconds.
		return in == null ? 0 : in.getTime();
	}

	/**
	 * Set default created fields.
	 *
	 * @param entity
	 */
	public static void setDefaultCreatedFields(BaseEntity entity)
	{
		entity.setCreatedBy(EvoContext.getUserPrincipal().getName());
		entity.setCreatedDateTime(new Date().getTime());
	}

	/**
	 * Set default updated fields.
	 *
	 * @param entity
	 */
	public static void setDefaultUpdatedFields(BaseEntity entity)
	{
		entity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
		entity.setUpdatedDateTime(new Date().getTime());
	}

	/**
	 * Copy fields from an entity to its corresponding Dto object.
	 *
	 * @param entity
	 * @param dto
	 */
	public static void convertBaseEntityToBaseDto(BaseEntity entity, BaseDto dto)
	{
		if (entity != null && dto != null)
		{
			dto.setId(entity.getId());
			dto.setVersion(entity.getVersion());
			dto.setCreatedBy(entity.getCreatedBy());
			dto.setCreatedDateTime(new Date(entity.getCreatedDateTime()));
			dto.setLastUpdatedBy(entity.getLastUpdatedBy());
			dto.setUpdatedDateTime(new Date(entity.getUpdatedDateTime()));
			dto.setVersionValidated(true);
		}
	}

	/**
	 * Extract a list of ID values from a list of DTO objects.
	 *
	 * @param baseDtos
	 * @return
	 */
	public static List<String> getIdsFromBaseDtoList(List<? extends BaseDto> baseDtos)
	{
		List<String> ids = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(baseDtos))
		{
			for (BaseDto baseDto : baseDtos)
			{
				if (!StringUtils.isNullOrBlank(baseDto.getId()))
				{
					ids.add(baseDto.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * Extract a list of ID values from a list of BaseIdentifierEntity objects.
	 *
	 * @param baseIdentifierEntities
	 * @return
	 */
	public static List<String> getIdsFromBaseIdentifierEntityList(List<? extends BaseIdentifierEntity> baseIdentifierEntities)
	{
		List<String> ids = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(baseIdentifierEntities))
		{
			for (BaseIdentifierEntity baseIdentifierEntity : baseIdentifierEntities)
			{
				if (!StringUtils.isNullOrBlank(baseIdentifierEntity.getId()))
				{
					ids.add(baseIdentifierEntity.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * Get a transient entity.  This creates a new instance and sets the id.
	 *
	 * @param clazz
	 * @param id
	 * @return
	 */
	public static <T extends BaseIdentifierEntity> T getTransientEntity(Class<T> clazz, String id)
	{
		T entity = null;
		if (!StringUtils.isNullOrBlank(id))
		{
			try
			{
				entity = clazz.newInstance();
				entity.setId(id);
			}
			catch (final Exception e)
			{
				throw new RuntimeException("Cannot create an instance of class '" + clazz.getName() + "'.", e);
			}
		}
		return entity;
	}

	/**
	 * Get an updated DTO one-to-one association.
	 *
	 * @param existing
	 * @param update
	 * @return
	 */
	public static <T extends BaseDto> T getUpdatedDtoAssociation(T existing, T update)
	{
		T updatedAssociation;
		if (update == null)
		{
			updatedAssociation = existing;
		}
		else if (StringUtils.isNullOrBlank(update.getId()))
		{
			updatedAssociation = null;
		}
		else
		{
			updatedAssociation = update;
		}

		return updatedAssociation;
	}
}
