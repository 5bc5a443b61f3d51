/*
 * Manages rack feed records: each public entry point runs its work inside a transaction from
 * HibernateTransactionManager, checks the incoming DTO against stored data through
 * hibernateRackFeedDao, and maps between RackFeedDto and RackFeedEntity. Create, find-or-create
 * and update share validateCreateUpdate, which requires a non-blank unique name and blocks
 * renaming a feed that still has circuits. Deletion is also blocked while circuits remain. All
 * entity mapping goes through convertToExistingEntity, which stamps update fields and checks the
 * optimistic-lock version before copying the name, so new entities pass through it before their
 * created fields are set.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateRackFeedDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class RackFeedService
{
  private final HibernateRackFeedDao hibernateRackFeedDao;

  public RackFeedDto createFeed(RackFeedDto rackFeedDto)
  {
    // Validation runs before conversion, so a null DTO, a blank name or a duplicate name throws
    // before anything is created. The returned DTO is built from the entity after the create call.
    return HibernateTransactionManager.executeAndReturn((em) ->
    {
      validateCreateUpdate(rackFeedDto, null, em);

      RackFeedEntity rackFeedEntity = convertToNewEntity(rackFeedDto);

      hibernateRackFeedDao.create(rackFeedEntity, em);
      RackFeedDto dtoToReturn = convertToDto(rackFeedEntity);

      return dtoToReturn;
    });
  }

  public QueryResult<RackFeedDto> getFeeds(Query query)
  {
    return HibernateTransactionManager.executeAndReturn(em ->
    {
      // Every feed is loaded and converted, and Query.executeQuery applies the query to that
      // in-memory list. A null or empty DAO result gives an empty list, not an error.
      List<RackFeedDto> rackFeedDtos = new ArrayList<>();

      List<RackFeedEntity> rackFeedEntities = hibernateRackFeedDao.find(em);

      if(rackFeedEntities != null && !rackFeedEntities.isEmpty())
      {
        for (RackFeedEntity entity : rackFeedEntities)
        {
          RackFeedDto rackFeedDto = convertToDto(entity);
          rackFeedDtos.add(rackFeedDto);
        }
      }

      return Query.executeQuery(query, rackFeedDtos);
    });
  }

  /**
   * Lookup order: a non-blank id wins and is looked up directly, with no creation if absent. The
   * name is used only when the id is blank, and a name with no match is created after full
   * validation. Example: id blank and name "A" not stored gives a newly created feed "A". If the
   * id lookup yields null, convertToDto returns null.
   */
  public RackFeedDto findOrCreateFeedFromDto(RackFeedDto rackFeedDto)
  {
    // These checks run before the transaction opens, so a null DTO, or one with neither id nor
    // name, fails without touching the database.
    if (rackFeedDto == null) throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);

    if (StringUtils.isNullOrBlank(rackFeedDto.getId()) && StringUtils.isNullOrBlank(rackFeedDto.getName()))
    {
      throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME_AND_ID);
    }

    return HibernateTransactionManager.executeAndReturn((em) ->
    {
      RackFeedEntity rackFeedEntity;

      // find RackFeed
      if (!StringUtils.isNullOrBlank(rackFeedDto.getId()))
      {
        rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(), em);
      }
      else // okay to get by name
      {
        rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(), em);

        // create if we need to
        if (rackFeedEntity == null)
        {
          // Passing null as the existing entity makes validation treat this as a create, so the
          // duplicate-name check applies.
          validateCreateUpdate(rackFeedDto, null, em);

          rackFeedEntity = convertToNewEntity(rackFeedDto);
          hibernateRackFeedDao.create(rackFeedEntity, em);
        }
      }

      RackFeedDto dtoToReturn = convertToDto(rackFeedEntity);

      return dtoToReturn;
    });
  }

  public RackFeedDto updateFeed(RackFeedDto rackFeedDto)
  {
    return HibernateTransactionManager.executeAndReturn(em ->
    {
      if (rackFeedDto == null)
      {
        throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
      }

      // The id is used as given. A missing record throws with that id as the message argument,
      // before any name validation runs.
      RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(), em);

      if (rackFeedEntity == null)
      {
        throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, rackFeedDto.getId());
      }

      // The stored entity is passed so validation can detect a rename and let the feed keep its
      // own name.
      validateCreateUpdate(rackFeedDto, rackFeedEntity, em);

      // Mapping changes the looked-up entity in place, including the version check, before the DAO
      // update is issued.
      convertToExistingEntity(rackFeedDto, rackFeedEntity);
      hibernateRackFeedDao.update(rackFeedEntity, em);

      RackFeedDto dtoToReturn = convertToDto(rackFeedEntity);

      return dtoToReturn;
    });
  }

  public void deleteFeed(String id)
  {
    HibernateTransactionManager.execute(em ->
    {
      RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(id, em);

      // A missing id is ignored. A feed with linked circuits throws instead of being deleted, so
      // its circuits must be detached first.
      if(rackFeedEntity != null)
      {
        if(CollectionUtils.isNotEmpty(rackFeedEntity.getCircuits()))
        {
          throw new InvalidParameterException(MessageKeys.RACK_FEED_DELETE_CIRCUIT_STILL_ASSOCIATED);
        }

        hibernateRackFeedDao.delete(id, em);
      }
    });
  }

  /**
   * Returns null for a null entity. Otherwise it copies the base entity fields through
   * BeanMappingUtils, then the name.
   */
  public RackFeedDto convertToDto(RackFeedEntity rackFeedEntity)
  {
    RackFeedDto rackFeedDto = null;

    if (rackFeedEntity != null)
    {
      rackFeedDto = new RackFeedDto();
      BeanMappingUtils.convertBaseEntityToBaseDto(rackFeedEntity, rackFeedDto);
      rackFeedDto.setName(rackFeedEntity.getName());
    }

    return rackFeedDto;
  }

  /**
   * Update fields and the version check come from convertToExistingEntity first, then created
   * fields are set, so a new entity carries both.
   */
  private RackFeedEntity convertToNewEntity(RackFeedDto rackFeedDto)
  {
    RackFeedEntity rackFeedEntity = new RackFeedEntity();

    convertToExistingEntity(rackFeedDto, rackFeedEntity);
    BeanMappingUtils.setDefaultCreatedFields(rackFeedEntity);

    return rackFeedEntity;
  }

  /**
   * The version check runs on every create and update. If validateVersion throws, the name is not
   * copied.
   */
  private void convertToExistingEntity(RackFeedDto rackFeedDto, RackFeedEntity rackFeedEntity)
  {
    BeanMappingUtils.setDefaultUpdatedFields(rackFeedEntity);
    OptimisticLockingHelper.validateVersion(rackFeedDto, rackFeedEntity);
    rackFeedEntity.setName(rackFeedDto.getName());
  }

  /**
   * A null existingEntity means a create; a non-null one means an update of that stored feed.
   */
  private void validateCreateUpdate(RackFeedDto rackFeedDto, RackFeedEntity existingEntity, EntityManager em)
  {
    if (rackFeedDto == null)
    {
      throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
    }

    if (StringUtils.isNullOrBlank(rackFeedDto.getName()))
    {
      throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME);
    }

    // A rename is refused only when the name differs and circuits are attached. The comparison is
    // case-sensitive. Example: stored "A" with two circuits and DTO name "B" is rejected, while
    // DTO name "A" continues.
    if (existingEntity != null && !rackFeedDto.getName().equals(existingEntity.getName()) && CollectionUtils.isNotEmpty(existingEntity.getCircuits()))
    {
      throw new InvalidParameterException(MessageKeys.RACK_FEED_RENAME_CIRCUIT_STILL_ASSOCIATED);
    }

    // check for duplicate names
    RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(), em);

    // if we're creating, and it already exists
    if (existingEntity == null && rackFeedEntity != null)
    {
      throw new InvalidParameterException(MessageKeys.RACK_FEED_DUPLICATE_NAME);
    }

    // if we're updating, and the name belongs to a different feed
    if (existingEntity != null && rackFeedEntity != null && !rackFeedEntity.getId().equals(existingEntity.getId()))
    {
      // Ids are compared, so an update that keeps its own name finds itself and passes.
      throw new InvalidParameterException(MessageKeys.RACK_FEED_DUPLICATE_NAME);
    }
  }

  /**
   * The DAO arrives through the only constructor and is held in a final field.
   */
  public RackFeedService(HibernateRackFeedDao hibernateRackFeedDao)
  {
    this.hibernateRackFeedDao = hibernateRackFeedDao;
  }

}
