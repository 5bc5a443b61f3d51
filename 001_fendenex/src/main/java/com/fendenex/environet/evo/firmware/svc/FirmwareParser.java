/*
 * Base for type-specific parsers that read the uploaded file out of a Firmware entity.
 * parseFirmwareFile is package-private, so subclasses must sit in this package. They share a
 * stream over the base64-decoded bytes and a zip probe, and FirmwareType turns the entity's type
 * string into a parser choice.
 */
package com.fendenex.environet.evo.firmware.svc;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public abstract class FirmwareParser {

	abstract void parseFirmwareFile(Firmware firmwareEntity);
	
	
	protected boolean isZipFile(Firmware firmwareEntity) {
		boolean zipFileFlag = false;
		ZipInputStream zin = new ZipInputStream(getFirmwareInputStream(firmwareEntity));

		try {
			// The bytes count as a zip only if a first entry can be read; an IOException while
			// reading is treated as not a zip.
			zipFileFlag = (zin.getNextEntry() != null);
		} catch (IOException ex) {
			;  // do nothing
		} finally {
			try {
				zin.close();   // get rid of the input stream
			} catch (IOException ex1) {
				; // nothing to do
			}
		}
		return zipFileFlag;
	}
	
	
	protected InputStream getFirmwareInputStream(Firmware firmwareEntity) {
		// get the file contents
		String base64FileContent = firmwareEntity.getUploadBytes();
		byte[] fileBytes = FileStore.getFileBytesFromBase64(base64FileContent);
		
		return new ByteArrayInputStream(fileBytes);
	}
	
	
	enum FirmwareType {
		GEIST;

		public static FirmwareType lookup(String typeValue) {
			FirmwareType result = null;
			try {
				if (typeValue != null) {
					// Upper-casing makes the match case-insensitive, so "geist" gives GEIST;
					// unknown names and null give null.
					result = FirmwareType.valueOf(typeValue.toUpperCase());
				}
			} catch (Throwable t) { /* Not found - do nothing */ } 
			return result;
		}	
	}
}
