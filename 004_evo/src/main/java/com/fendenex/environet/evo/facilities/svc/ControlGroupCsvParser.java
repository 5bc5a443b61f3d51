/*
 * Converts control groups to and from CSV text. Export writes a header row, then one row per
 * group, joining each group's point paths and rack paths into single comma-separated cells. Import
 * hands the text to the inherited generic parser along with setDtoField, which routes each named
 * cell to a setter or to a list helper. Each list helper splits the cell with
 * getListValuesFromCsvFieldValue and builds one child DTO per path. The header list is static,
 * filled once when the class loads and read by every export.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ControlGroupCsvParser extends CommonCsvParser<ControlGroupDto>{

    /**
     * Column names shared by the export header row and by the case-insensitive matching on import.
     */
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String POINTS = "Points";
    private static final String ASSETS = "Assets";
    private static final String RACKS = "Racks";

    // Assets are accepted on import but not written on export
    private static final List<String> HEADERS = new ArrayList<>();

    static{
        HEADERS.add(NAME);
        HEADERS.add(DESCRIPTION);
        HEADERS.add(POINTS);
        HEADERS.add(RACKS);
    }

    @Override
    public String convertToCsv(List<ControlGroupDto> controlGroupDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        List<String> headers = new ArrayList<>(HEADERS);
        csvRows.add(headers.toArray(new String[0]));

        //add rows
        if(controlGroupDtoList != null && controlGroupDtoList.size() > 0){
            for(ControlGroupDto controlGroupDto : controlGroupDtoList){
                List<String> row = new ArrayList<>();
                // Cells are added in the same order as HEADERS (Name, Description, Points, Racks),
                // so the two must be changed together.
                row.add(controlGroupDto.getName());
                row.add(controlGroupDto.getDescription());
                row.add(pointPathsToCsvString(controlGroupDto));
                row.add(rackPathsToCsvString(controlGroupDto));
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    @Override
    public CsvParseResult<ControlGroupDto> parseCsv(String csv) throws IOException {
        // The base parser drives the read and passes each cell to setDtoField with its column name
        // and value.
        return parseCsv(ControlGroupDto.class, csv, new String[]{NAME}, this::setDtoField);
    }

    /**
     * Joins point paths with a bare comma and no spaces, e.g. paths a/b and c/d give "a/b,c/d"; a
     * null or empty list gives an empty string.
     */
    private String pointPathsToCsvString(ControlGroupDto controlGroupDto) {
        String csvStr = "";

        List<PointDto> pointDtos = controlGroupDto.getPoints();

        if(pointDtos != null && !pointDtos.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for(PointDto pointDto : pointDtos){
                if(sb.length() > 0){
                    sb.append(",");
                }
                sb.append(pointDto.getPointPath());
            }
            csvStr = sb.toString();
        }

        return csvStr;
    }

    /**
     * Same joining rule as for points, using each rack's path.
     */
    private String rackPathsToCsvString(ControlGroupDto controlGroupDto) {
        String csvStr = "";

        List<RackDto> rackDtos = controlGroupDto.getRacks();

        if(rackDtos != null && !rackDtos.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for(RackDto rackDto : rackDtos){
                if(sb.length() > 0){
                    sb.append(",");
                }
                sb.append(rackDto.getPath());
            }
            csvStr = sb.toString();
        }

        return csvStr;
    }

    /**
     * Column names match ignoring case, so "name" and "NAME" both set the name; a column matching
     * none of the five constants is ignored without error. A blank Name cell throws.
     */
    private void setDtoField(ControlGroupDto controlGroupDto, String fieldName, String fieldValue) {
        if(fieldName.equalsIgnoreCase(NAME)){
            if(StringUtils.isNullOrBlank(fieldValue)){
                throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_NAME);
            }

            controlGroupDto.setName(fieldValue);

        }
        else if(fieldName.equalsIgnoreCase(DESCRIPTION)){
            controlGroupDto.setDescription(fieldValue);

        }
        else if(fieldName.equalsIgnoreCase(POINTS)){
            setPointsField(controlGroupDto, fieldValue);
        }
        else if(fieldName.equalsIgnoreCase(ASSETS)){
            setAssetsField(controlGroupDto, fieldValue);
        }
        else if(fieldName.equalsIgnoreCase(RACKS)){
            setRacksField(controlGroupDto, fieldValue);
        }
    }

    private void setPointsField(ControlGroupDto controlGroupDto, String fieldValue) {

        List<PointDto> pointDtos = new ArrayList<>();
        List<String> values = getListValuesFromCsvFieldValue(fieldValue);

        if(values != null && !values.isEmpty()){

            // A list whose only entry is blank counts as no values, so an empty cell yields an
            // empty list instead of an error. With two or more entries, any blank one throws, e.g.
            // values ["", "x"] have size 2 and fail on the first entry.
            boolean hasValuesDefined = ((!StringUtils.isNullOrBlank(values.get(0))) || values.size() > 1);

            if(hasValuesDefined){
                for(String pointPath : values){
                    if(StringUtils.isNullOrBlank(pointPath)){
                        throw new InvalidParameterException(MessageKeys.POINT_MISSING_PATH);
                    }

                    PointDto pointDto = new PointDto();
                    pointDto.setPointPath(pointPath);
                    pointDtos.add(pointDto);
                }
            }
        }
        // A list is always set, never null, so an empty Points cell leaves the group with no
        // points.
        controlGroupDto.setPoints(pointDtos);
    }

    private void setAssetsField(ControlGroupDto controlGroupDto, String fieldValue) {

        List<AssetDto> assetDtos = new ArrayList<>();

        List<String> values = getListValuesFromCsvFieldValue(fieldValue);

        if(values != null && !values.isEmpty()){

            // Same empty-cell rule as for points; here a blank path inside a longer list throws
            // the asset message key.
            boolean hasValuesDefined = ((!StringUtils.isNullOrBlank(values.get(0))) || values.size() > 1);

            if(hasValuesDefined){
                for(String assetPath : values){
                    if(StringUtils.isNullOrBlank(assetPath)){
                        throw new InvalidParameterException(MessageKeys.ASSET_MISSING_PATH);
                    }

                    AssetDto assetDto = new AssetDto();
                    assetDto.setPath(assetPath);
                    assetDtos.add(assetDto);
                }
            }
        }
        // Assets get an empty list when the cell holds no paths.
        controlGroupDto.setAssets(assetDtos);
    }

    private void setRacksField(ControlGroupDto controlGroupDtoList, String fieldValue) {

        List<RackDto> rackDtos = new ArrayList<>();

        List<String> values = getListValuesFromCsvFieldValue(fieldValue);

        if(values != null && !values.isEmpty()){

            // Same empty-cell rule again; a blank entry among several throws the rack message key.
            boolean hasValuesDefined = ((!StringUtils.isNullOrBlank(values.get(0))) || values.size() > 1);

            if(hasValuesDefined){
                for(String rackPath : values){
                    if(StringUtils.isNullOrBlank(rackPath)){
                        throw new InvalidParameterException(MessageKeys.RACK_MISSING_PATH);
                    }
                    RackDto rackDto = new RackDto();
                    rackDto.setPath(rackPath);
                    rackDtos.add(rackDto);
                }
            }
        }
        // The racks list is replaced outright, empty when the cell held no paths.
        controlGroupDtoList.setRacks(rackDtos);
    }
}
