package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * CSV parser for groups
 */
@Service
public class GroupCsvParser extends CommonCsvParser<GroupDto> {

    private static final String DESCRIPTION = "Description";
    private static final String PATH = "Path";
    private static final String SITE = "Site";
    private static final String CONTACT_NAME = "Contact Name";

    /**
     * Takes one or more group definitions and generates CSV output of the string
     *
     * @param groupList the list of groups to convert to CSV
     * @return the string in CSV format
     * @throws IOException on error accessing stream
     */
    public String convertToCsv(List<GroupDto> groupList) throws IOException {

        List<String[]> rows = new ArrayList<>();
        // Header order must match the order values are added for each row below.
        String[] headers = new String[]{PATH, DESCRIPTION, SITE, CONTACT_NAME};
        rows.add(headers);
        if (groupList != null) {
            for (GroupDto groupDto : groupList) {
                List<String> values = new ArrayList<>();
                values.add(groupDto.getPath());
                values.add(groupDto.getDescription());
                // A missing site or contact is written as an empty cell. Path and description go
                // in as they are.
                values.add(groupDto.getLocation() == null ? "" : groupDto.getLocation().getName());
                values.add(groupDto.getContact() == null ? "" : groupDto.getContact().getName());
                rows.add(values.toArray(new String[0]));
            }
        }
        return toCsv(rows);
    }

    /**
     * Parses one or more group definitions from CSV.
     *
     * @param csv source CSV
     * @return the list of zero or more group definitions, and csv rows with errors
     * @throws IOException on error reading stream
     */
    public CsvParseResult<GroupDto> parseCsv(String csv) throws IOException {
        // Each column is handed to setDtoField by name.
        return parseCsv(GroupDto.class, csv, new String[]{PATH}, this::setDtoField);
    }

    /**
     * Column names match case-insensitively. Unknown columns are ignored.
     */
    private void setDtoField(GroupDto groupDto, String fieldName, String fieldValue) {

        if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            groupDto.setDescription(fieldValue);
        } else if (fieldName.equalsIgnoreCase(PATH)) {
            // The name is the last path segment: "Campus/Floor1/RowA" gives "RowA". A trailing
            // slash is dropped by split, so "a/b/" gives "b".
            String[] hierarchy = fieldValue.split("/");
            groupDto.setName(hierarchy[hierarchy.length - 1]);
            groupDto.setPath(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SITE)) {
            // Only the name is set on the location and contact built from CSV.
            LocationDto location = new LocationDto();
            location.setName(fieldValue);
            groupDto.setLocation(location);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            ContactDto contact = new ContactDto();
            contact.setName(fieldValue);
            groupDto.setContact(contact);
        }
    }
}
