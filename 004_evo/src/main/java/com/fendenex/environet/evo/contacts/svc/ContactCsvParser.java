/*
 * Converts contact DTOs to CSV text and back on top of the generic CommonCsvParser. Export builds
 * a header row from the four column names, then one row per contact with values in the same column
 * order, and hands the rows to the inherited toCsv. Import delegates to the inherited parseCsv,
 * passing an array that holds only the Name header and setDtoField as the callback that writes
 * each parsed cell onto a ContactDto.
 */
package com.fendenex.environet.evo.contacts.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContactCsvParser
        extends CommonCsvParser<ContactDto>
{

    private static final String NAME = "Name";
    private static final String COMPANY = "Company";
    private static final String PHONE = "Phone";
    private static final String EMAIL = "Email";

    /**
     * Column order for export; the value order in convertToCsv must match it, or cells land under
     * the wrong headers.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static
    {
        HEADERS.add(NAME);
        HEADERS.add(COMPANY);
        HEADERS.add(PHONE);
        HEADERS.add(EMAIL);
    }

    public String convertToCsv(List<ContactDto> contactDtoList)
            throws IOException
    {
        List<String[]> csvRows = new ArrayList<>();
        // Works on a copy so the shared static list is never changed by callers of this method.
        List<String> headers = new ArrayList<>(HEADERS);
        csvRows.add(headers.toArray(new String[0]));
        // A null or empty list still yields a CSV containing only the header row.
        if (contactDtoList != null && contactDtoList.size() > 0)
        {
            for (ContactDto contactDto : contactDtoList)
            {
                List<String> row = new ArrayList<>();
                row.add(contactDto.getName());
                row.add(contactDto.getCompany());
                row.add(contactDto.getPhone());
                row.add(contactDto.getEmail());
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    public CsvParseResult<ContactDto> parseCsv(String csv) throws IOException
    {
        return parseCsv(ContactDto.class, csv, new String[] { NAME }, this::setDtoField);
    }

    /**
     * Column names match case-insensitively, so "email" and "EMAIL" both fill the email field; a
     * column with any other name is silently ignored.
     */
    private void setDtoField(ContactDto contactDto, String fieldName, String fieldValue)
    {
        if (fieldName.equalsIgnoreCase(NAME))
        {
            contactDto.setName(fieldValue);
        }
        else if (fieldName.equalsIgnoreCase(COMPANY))
        {
            contactDto.setCompany(fieldValue);
        }
        else if (fieldName.equalsIgnoreCase(PHONE))
        {
            contactDto.setPhone(fieldValue);
        }
        else if (fieldName.equalsIgnoreCase(EMAIL))
        {
            contactDto.setEmail(fieldValue);
        }
    }
}
