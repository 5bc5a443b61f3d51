/*
 * Writes and reads asset CSV through the shared CommonCsvParser helpers, using a single Path
 * column. Parsing fills each AssetDto's path and name but leaves its parent unset for AssetService
 * to resolve.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * CSV parser for assets: one row per asset, named by its path. The path is the path of the
 * asset's rack ("Site/Rack") or enclosure and the asset's name, joined with "/"; an asset with no
 * parent has just its name.
 */
@Service
public class AssetCsvParser extends CommonCsvParser<AssetDto>
{
    /**
     * The only column written, and the only header setDtoField acts on.
     */
    private static final String PATH = "Path";

    @Override
    public String convertToCsv(List<AssetDto> assetDtoList) throws IOException
    {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(new String[] { PATH });
        // A null or empty list still yields the header row.
        if (assetDtoList != null)
        {
            for (AssetDto assetDto : assetDtoList)
            {
                csvRows.add(new String[] { getCsvValue(assetDto.getPath()) });
            }
        }
        return toCsv(csvRows);
    }

    @Override
    public CsvParseResult<AssetDto> parseCsv(String csv) throws IOException
    {
        // setDtoField is the callback that fills each DTO from a column name and its value.
        return parseCsv(AssetDto.class, csv, new String[] { PATH }, this::setDtoField);
    }

    /**
     * Header names match without regard to case; other columns are ignored. The name is the last
     * path segment: "Lab/Rack 1/Server 2" gives "Server 2". The parent is found by the service.
     */
    private void setDtoField(AssetDto assetDto, String fieldName, String fieldValue)
    {
        if (fieldName.equalsIgnoreCase(PATH))
        {
            assetDto.setPath(fieldValue);
            // With no '/', lastIndexOf returns -1 and the whole value becomes the name. A trailing
            // '/', as in "Lab/", leaves an empty name, which importFromCsv rejects.
            assetDto.setName(fieldValue.substring(fieldValue.lastIndexOf('/') + 1));
        }
    }
}
