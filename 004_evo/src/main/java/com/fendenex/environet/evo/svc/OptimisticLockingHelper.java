package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.persistence.OptimisticLockException;

/**
 * Compares the version a client sent with the stored entity version before an update.
 */
public abstract class OptimisticLockingHelper
{

	/**
	 *	Validate the version of the DTO compared to the version of the entity for the purposes of optimistic locking.
	 *
	 * 	@param dto - The DTO data object
	 * 	@param entity
	 * 	    The entity that represents the data as persisted in the Environet database (and retrieved from the database).
	 */
	public static void validateVersion(BaseDto dto, BaseEntity entity)
	{
		// No need to perform this validation logic if it already has been performed.
		// Only perform on updates (not creates) where an ID has been specified.
		if (!dto.isVersionValidated() && entity != null && !StringUtils.isNullOrBlank(entity.getId()))
		{
			validateVersion(dto.getVersion(), entity.getVersion());
			// Set only after a match, so a mismatch is reported again on the next call.
			dto.setVersionValidated(true);
		}
	}


	/**
	 *	Validate the data (param) version against the expected version in the database.
	 */
	public static void validateVersion(int requestedVersion, int expectedVersion)
	{
		// Example: a DTO at version 3 against a stored version 4 throws "Requested version: 3.
		// Expected version: 4".
		if (requestedVersion != expectedVersion)
		{
			throw new OptimisticLockException("Requested version: " + requestedVersion + ".  Expected version: " + expectedVersion);
		}
	}

}
