/*
 * Turns firmware uploads into a saved file plus a database row, and reads rows back as Firmware
 * entities. createFirmware picks a parser from the type, validates the parsed entity, saves the
 * decoded bytes through FileStore, and only then inserts a FirmwareDto. Each method opens its own
 * HibernateTransactionManager transaction, commits on success, and rolls back and rethrows on any
 * Throwable. convertToNewDto and convertToEntity translate between the entity's strings and the
 * DTO's DeviceModel and DeviceManufacturer values.
 */
package com.fendenex.environet.evo.firmware.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.firmware.data.HibernateFirmwareDao;
import com.fendenex.environet.evo.firmware.data.dto.FirmwareDto;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.firmware.svc.FirmwareParser.FirmwareType;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

public class FirmwareService {

	private HibernateFirmwareDao dao = new HibernateFirmwareDao();

	
	public Firmware createFirmware(Firmware firmwareEntity, EvoContext context) {
		
		// A missing or unknown type gives null here and falls to the else branch, whose error
		// message tells the two cases apart.
		FirmwareType firmwareType = FirmwareType.lookup(firmwareEntity.getFirmwareType());

		// Use the appropriate parser 
		if (FirmwareType.GEIST.equals(firmwareType)) {
			FirmwareParser parser = new GeistFirmwareParser();
			// The client's filename is copied before the parser runs, so originalFilename keeps it
			// whatever the parser does to filename.
			firmwareEntity.setOriginalFilename(firmwareEntity.getFilename());
			// The checks below see the values the parser left on the entity. A blank name, an
			// empty model set or a blank version is rejected before any file is written.
			parser.parseFirmwareFile(firmwareEntity);
			
			// Do some basic firmware validation
			if (firmwareEntity.getFilename() == null || firmwareEntity.getFilename().trim().equals("")) {
				throw new InvalidParameterException("Firmware must have a name.");
			}
			if (firmwareEntity.getModels() == null || firmwareEntity.getModels().isEmpty()) {
				throw new InvalidParameterException("Firmware must have at least one model.");
			}
			if (firmwareEntity.getFirmwareVersion() == null || firmwareEntity.getFirmwareVersion().trim().equals("")) {
				throw new InvalidParameterException("Firmware must have a valid firmware version.");
			}

			// Save the firmware file
			EntityManager em = null;
			// The extension is taken from the current filename, but the base name from
			// originalFilename, so the two can differ if the parser changed filename.
			String fileExt = FileStore.getFileExtension(firmwareEntity.getFilename());
			String fileName = FileStore.getFileNameWithoutExtension(firmwareEntity.getOriginalFilename());
			try {
				String physicalFileName = FileStore.saveFirmwareFile(fileName, fileExt, FileStore.getFileBytesFromBase64(firmwareEntity.getUploadBytes()));
				firmwareEntity.setFilename(physicalFileName);
			} catch(Exception e) {
				throw new EvoIOException("Error saving firmware file", e);
			}
			
			// If successfully written, store in DB
			try {
				// The file is already saved at this point; this transaction covers only the row
				// insert.
				em = HibernateTransactionManager.startTransaction();
				FirmwareDto dto = convertToNewDto(firmwareEntity, context);
				dao.create(dto, em);
				// The result is converted from the DTO after dao.create, so it reflects the DTO's
				// state rather than the request entity, and it does not carry uploadBytes or
				// firmwareType.
				Firmware result = convertToEntity(dto);
				HibernateTransactionManager.commitTransaction(em);
				return result;
			} catch (Throwable caughtThrowable) {
				HibernateTransactionManager.rollbackTransaction(em);
				throw caughtThrowable;	
			}

		} else {
			if (firmwareEntity.getFirmwareType() == null) {
				throw new InvalidParameterException("Firmware type not set");
			}
			else {
				throw new InvalidParameterException("Invalid firmware type: " + firmwareEntity.getFirmwareType());	
			}
		}
	}

	
	public Firmware getFirmware(long id) {
		EntityManager em = null;
		try {
			em = HibernateTransactionManager.startTransaction();
			// An unknown id gives a null DTO and so a null result, which the resource turns into a
			// not-found error.
			FirmwareDto dto = dao.findById(id, em);
			Firmware entity = convertToEntity(dto);
			HibernateTransactionManager.commitTransaction(em);
			return entity;
		} catch (Throwable caughtThrowable) {
			HibernateTransactionManager.rollbackTransaction(em);
			throw caughtThrowable;	
		}
	}
	
	
	public List<Firmware> getFirmwareList() {
		EntityManager em = null;
		List<Firmware> result = new ArrayList<Firmware>();
		try {
			em = HibernateTransactionManager.startTransaction();
			List<FirmwareDto> dtoList = dao.find(em);
			for (FirmwareDto dto : dtoList) {
				result.add(convertToEntity(dto));
			}
			HibernateTransactionManager.commitTransaction(em);
			return result;
		} catch (Throwable caughtThrowable) {
			HibernateTransactionManager.rollbackTransaction(em);
			throw caughtThrowable;	
		}
	}

	
	public void deleteFirmware(long id) {
		EntityManager em = null;
		try {
			em = HibernateTransactionManager.startTransaction();

			// Load the firmware to get the filename
			FirmwareDto dto = dao.findById(id, em);
			// A missing id skips both deletes and still commits, so the call returns without
			// effect.
			if (dto != null) {
				// The filename is read before the row is deleted, because the row is where the
				// service finds it.
				String filename = dto.getFilename();

				// Delete the firmware from the DB
				dao.delete(id, em);

				// Now delete the firmware file
				if (filename != null && !filename.isEmpty()) {
					// The file is removed while the transaction is still open; if deleteFile
					// throws, the catch rolls back the row delete.
					FileStore.deleteFile(filename);
				}
			}

			HibernateTransactionManager.commitTransaction(em);
		} catch (Throwable caughtThrowable) {
			HibernateTransactionManager.rollbackTransaction(em);
			throw caughtThrowable;	
		}
	}
	

	//
	// Helper methods
	//

	private FirmwareDto convertToNewDto(Firmware entity, EvoContext svcContext) {
		FirmwareDto dto = null;
		if (entity != null) {
			dto = new FirmwareDto();

			dto.setId(0L);

			// Base data
			Date now = new Date();
			// Creator and last updater are both the context principal's name, and both timestamps
			// come from one Date, so a new record has equal created and updated times. The context
			// must carry a principal for getName to succeed.
			dto.setCreatedBy(svcContext.getUserPrincipal().getName());
			dto.setCreatedDateTime(now.getTime());
			dto.setLastUpdatedBy(svcContext.getUserPrincipal().getName());
			dto.setUpdatedDateTime(now.getTime());
			dto.setFilename(entity.getFilename());
			dto.setOriginalFilename(entity.getOriginalFilename());
			dto.setFirmwareVersion(entity.getFirmwareVersion());
			
			// Models
			Set<DeviceModel> models = new HashSet<DeviceModel>();
			// Each model string must resolve through DeviceModel.lookup, or the create fails with
			// InvalidParameterException. Strings that resolve to the same model collapse into one
			// entry of the set. Manufacturers below follow the same rule.
			for (String modelStr : entity.getModels()) {
				DeviceModel model = DeviceModel.lookup(modelStr);
				if (model == null) {
					throw new InvalidParameterException("Firmware Model '" + modelStr + "' is invalid.");
				}
				models.add(model);
			}
			dto.setModels(models);

			// Manufacturers
			Set<DeviceManufacturer> manufacturers = new HashSet<DeviceManufacturer>();
			for (String manuStr : entity.getManufacturers()) {
				DeviceManufacturer manu = DeviceManufacturer.lookup(manuStr);
				if (manu == null) {
					throw new InvalidParameterException("Firmware Manufacturer '" + manuStr + "' is invalid.");
				}
				manufacturers.add(manu);
			}
			dto.setManufacturers(manufacturers);
		}
		return dto;
	}
	

	/**
	 * Maps a stored DTO to a response entity, returning null for a null DTO; the epoch-millisecond
	 * times are rebuilt as Date objects.
	 */
	public Firmware convertToEntity(FirmwareDto dto) {
		Firmware entity = null;
		if (dto != null) {
			entity = new Firmware();

			// Base data
			entity.setId(dto.getId());
			entity.setCreatedBy(dto.getCreatedBy());
			entity.setCreatedDateTime(new Date(dto.getCreatedDateTime()));
			entity.setLastUpdatedBy(dto.getLastUpdatedBy());
			entity.setUpdatedDateTime(new Date(dto.getUpdatedDateTime()));
			entity.setVersion(dto.getVersion());
			entity.setFilename(dto.getFilename());
			entity.setOriginalFilename(dto.getOriginalFilename());

			// Models
			Set<String> models = new HashSet<String>();
			for (DeviceModel model : dto.getModels()) {
				// Models and manufacturers come back as display names, which may differ from the
				// strings the client sent.
				models.add(model.getDisplayName());
			}
			entity.setModels(models);
			
			// Manufacturers
			Set<String> manuList = new HashSet<String>();
			for (DeviceManufacturer manu : dto.getManufacturers()) {
				manuList.add(manu.getDisplayName());
			}
			entity.setManufacturers(manuList);

			entity.setFirmwareVersion(dto.getFirmwareVersion());
		}
		return entity;
	}
	
}
