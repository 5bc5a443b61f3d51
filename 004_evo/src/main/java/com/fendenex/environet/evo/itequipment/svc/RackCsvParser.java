/*
 * Converts racks to and from CSV text with four columns: site name, rack name, and front and rear
 * rack units. Export builds a list of string arrays, header row first, and hands it to the
 * inherited toCsv. Import passes the DTO class, the text, an array holding Site and Name, and
 * setDtoField to the inherited parseCsv, which fills one DTO per row through setDtoField. The site
 * travels by name only in both directions, never by id.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * CSV parser for racks: one row per rack, naming its site and its size in rack units.
 */
@Service
public class RackCsvParser extends CommonCsvParser<RackDto>
{
    /**
     * These header texts are written on export and matched on import, so changing one changes both
     * sides of the format.
     */
    private static final String SITE = "Site";
    private static final String NAME = "Name";
    private static final String RACK_UNITS_FRONT = "Front Rack Units";
    private static final String RACK_UNITS_REAR = "Rear Rack Units";

    /**
     * Column order for export; convertToCsv adds row values in this same order.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static
    {
        HEADERS.add(SITE);
        HEADERS.add(NAME);
        HEADERS.add(RACK_UNITS_FRONT);
        HEADERS.add(RACK_UNITS_REAR);
    }

    @Override
    public String convertToCsv(List<RackDto> rackDtoList) throws IOException
    {
        List<String[]> csvRows = new ArrayList<>();
        // The header row is always first, so even an export of no racks gives a one-line CSV.
        csvRows.add(HEADERS.toArray(new String[0]));
        // A null or empty list still yields the header row.
        if (rackDtoList != null)
        {
            for (RackDto rackDto : rackDtoList)
            {
                List<String> row = new ArrayList<>();
                // A rack without a site gets an empty first cell instead of failing on the name
                // lookup.
                row.add(rackDto.getLocation() == null ? "" : getCsvValue(rackDto.getLocation().getName()));
                row.add(getCsvValue(rackDto.getName()));
                // The rack units pass through getCsvValue like the text fields, so each row keeps
                // exactly four cells in header order.
                row.add(getCsvValue(rackDto.getRackUnitsFront()));
                row.add(getCsvValue(rackDto.getRackUnitsRear()));
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    @Override
    public CsvParseResult<RackDto> parseCsv(String csv) throws IOException
    {
        // Only Site and Name go into the array handed to the inherited parser; setDtoField still
        // handles all four headers.
        return parseCsv(RackDto.class, csv, new String[] { SITE, NAME }, this::setDtoField);
    }

    /**
     * Header names match without regard to case; other columns are ignored. A blank rack-unit cell
     * leaves the count unset; any other value must be a whole number.
     */
    private void setDtoField(RackDto rackDto, String fieldName, String fieldValue)
    {
        if (fieldName.equalsIgnoreCase(SITE))
        {
            // Only the name is set; the service looks the site up by it.
            LocationDto locationDto = new LocationDto();
            // The name is stored as given, blank or not; importFromCsv in the service refuses a
            // blank site afterwards.
            locationDto.setName(fieldValue);
            rackDto.setLocation(locationDto);
        }
        else if (fieldName.equalsIgnoreCase(NAME))
        {
            rackDto.setName(fieldValue);
        }
        else if (fieldName.equalsIgnoreCase(RACK_UNITS_FRONT))
        {
            // Integer.valueOf throws NumberFormatException for text such as "4.5" or "42 "; "-1"
            // parses here and is refused later by the service's validation.
            rackDto.setRackUnitsFront(StringUtils.isNullOrBlank(fieldValue) ? null : Integer.valueOf(fieldValue));
        }
        else if (fieldName.equalsIgnoreCase(RACK_UNITS_REAR))
        {
            rackDto.setRackUnitsRear(StringUtils.isNullOrBlank(fieldValue) ? null : Integer.valueOf(fieldValue));
        }
    }
}
