/*
 * Converts LocationDto lists to CSV text with a fixed seven-column header, and parses CSV back
 * into LocationDto objects. The actual CSV reading and writing is delegated to CommonCsvParser's
 * toCsv and parseCsv. The order of HEADERS must match the order of the row.add calls in
 * convertToCsv so values line up under their columns. Parsing maps each column header back to a
 * DTO setter through setDtoField.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LocationCsvParser extends CommonCsvParser<LocationDto> {

	private static final String NAME = "Name";
	private static final String DESCRIPTION = "Description";
	private static final String ADDRESS = "Address";
	private static final String CITY = "City";
	private static final String STATE = "State";
	private static final String ZIP = "Zip";
	private static final String CONTACT_NAME = "Contact Name";


	/**
	 * List order fixes the column order of the exported header row and must stay in step with the
	 * row-building order in convertToCsv.
	 */
	private static final List<String> HEADERS = new ArrayList<>();
	static {
		HEADERS.add(NAME);
		HEADERS.add(DESCRIPTION);
		HEADERS.add(ADDRESS);
		HEADERS.add(CITY);
		HEADERS.add(STATE);
		HEADERS.add(ZIP);
		HEADERS.add(CONTACT_NAME);

	}

	@Override
	public String convertToCsv(List<LocationDto> locationDtoList) throws IOException {

		List<String[]> rows = new ArrayList<>();

		List<String> headersCopy = new ArrayList<>(HEADERS);
		// The header row is always written first, so a null or empty input still produces a CSV
		// containing only the header.
		rows.add(headersCopy.toArray(new String[0]));

		if (locationDtoList != null && locationDtoList.size() > 0) {
			for(LocationDto locationDto: locationDtoList){
				List<String> row = new ArrayList<>();

				row.add(locationDto.getName());
				row.add(locationDto.getDescription());
				row.add(locationDto.getAddress());
				row.add(locationDto.getCity());
				row.add(locationDto.getState());
				row.add(locationDto.getZip());

				// Locations without a contact get an empty cell; a contact whose name is null
				// passes that null through to the row.
				String contactName = "";
				if(locationDto.getContact() != null) {
					contactName = locationDto.getContact().getName();
				}
				row.add(contactName);

				rows.add(row.toArray(new String[0]));
			}
		}

		return toCsv(rows);
	}

	@Override
	public CsvParseResult<LocationDto> parseCsv(String csvString) throws IOException {
		// Only Name is given in the header-name array argument; this::setDtoField is the callback
		// that assigns each named column value to a LocationDto.
		return parseCsv(LocationDto.class, csvString, new String[]{NAME}, this::setDtoField);
	}

	private void setDtoField(LocationDto dto, String name, String stringValue) {
		// Header names match regardless of case, so "name" or "NAME" set the name, and
		// unrecognized headers are silently ignored.
		if(name.equalsIgnoreCase(NAME)){
			dto.setName(stringValue);
		} else if(name.equalsIgnoreCase(DESCRIPTION)){
			dto.setDescription(stringValue);
		} else if(name.equalsIgnoreCase(ADDRESS)){
			dto.setAddress(stringValue);
		} else if(name.equalsIgnoreCase(CITY)){
			dto.setCity(stringValue);
		} else if(name.equalsIgnoreCase(STATE)){
			dto.setState(stringValue);
		} else if(name.equalsIgnoreCase(ZIP)){
			dto.setZip(stringValue);
		} else if(name.equalsIgnoreCase(CONTACT_NAME)){
			// Each Contact Name value creates a new ContactDto that holds only the name, replacing
			// any contact already on the DTO.
			dto.setContact(new ContactDto());
			dto.getContact().setName(stringValue);
		}
	}
}
