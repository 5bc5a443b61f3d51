package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto.DataPoint;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto.Series;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto.DataDefinition;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.jaxrs.FileRenderingException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Picture;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Renders a report, or a single reportlet, as an old-format Excel (HSSF) workbook returned as
 * bytes. Every chart type is flattened into plain cells, except user images, which are embedded as
 * pictures.
 */
@Service
public class XlsReportRenderer
{
   private final RendererDataHelper rendererDataHelper;
   private final RendererImageHelper rendererImageHelper;
   /**
    * The data service is resolved on first use rather than at construction. The constructor
    * parameter carries the same annotation.
    */
   @Lazy
   private final ReportletDataService reportletDataService;

   /**
    * Predefined palette colours. Only their palette indices are used, as cell fill colours.
    */
   private static final HSSFColor BLACK = HSSFColor.HSSFColorPredefined.BLACK.getColor();
   private static final HSSFColor BLUE = HSSFColor.HSSFColorPredefined.BLUE.getColor();
   private static final HSSFColor GREY_50_PERCENT = HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getColor();
   private static final HSSFColor GREEN = HSSFColor.HSSFColorPredefined.GREEN.getColor();
   private static final HSSFColor ORANGE = HSSFColor.HSSFColorPredefined.ORANGE.getColor();
   private static final HSSFColor RED = HSSFColor.HSSFColorPredefined.RED.getColor();
   private static final HSSFColor VIOLET = HSSFColor.HSSFColorPredefined.VIOLET.getColor();
   private static final HSSFColor WHITE = HSSFColor.HSSFColorPredefined.WHITE.getColor();
   private static final HSSFColor YELLOW = HSSFColor.HSSFColorPredefined.YELLOW.getColor();

   /**
    * One sheet per reportlet, in the order returned by sortReportletContainers. QUICK_LABEL
    * reportlets get no sheet. Chart types without a branch below get an empty sheet.
    */
   public byte[] createXlsForReport(ReportDto reportDto)
   {
      ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
      try(HSSFWorkbook workbook = new HSSFWorkbook())
      {
         // Advanced only when a sheet is actually created, so fallback names stay consecutive:
         // Sheet 1, Sheet 2, and so on.
         int sheetNumber = 1;
         final ArrayList<String> sheetNames = new ArrayList<>();
         // Keyed by the cleaned and cut base name, so two long titles that differ only after
         // character 31 count as duplicates.
         final HashMap<String, Integer> duplicateSheetNamesCountMap = new HashMap<>();

         List<ReportletContainerDto> sortedContainerList = rendererDataHelper.sortReportletContainers(reportDto);
         for(ReportletContainerDto container : sortedContainerList)
         {
            ReportletDto reportletDto = container.getReportlet();
            ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);

            if(!ReportletChartType.QUICK_LABEL.equals(chartType))
            {
               String sheetName = reportletDto.getTitle();
               if(sheetName != null)
               {
                  sheetName = sheetName.replaceAll("[^A-Za-z0-9 !@#$%&()_\\-+=,.]", ""); //<- Order matters. Must happen before string cut.
                  if(sheetName.trim().equals("")) sheetName = "Sheet " + sheetNumber;
               }
               else
               {
                  sheetName = "Sheet " + sheetNumber;
               }

               // Sheet names in this format are limited to 31 characters.
               if(sheetName.length() > 31)
               {
                  sheetName = sheetName.substring(0, 31);
               }

               // detect duplicate names so every sheet gets a unique one
               //  unique names have a count of 1 others are 2 and higher
               int count = 1;
               // The first use of a base name stores 1, the next 2, and so on. The stored count is
               // the first suffix tried when that name collides.
               if(duplicateSheetNamesCountMap.containsKey(sheetName))
               {
                  count = duplicateSheetNamesCountMap.get(sheetName) + 1;
               }
               duplicateSheetNamesCountMap.put(sheetName, count);

               String tempSheetName = sheetName;
               // Tries "name (n)" until the name is unused, raising n after each collision. For
               // example, a third "Power" becomes "Power (3)".
               while(sheetNames.contains(tempSheetName.toLowerCase(Locale.ROOT)))
               {
                  tempSheetName = sheetName + " (" + count + ")";

                  int countRemoved = 1;
                  // Shortens the base, not the suffix, so the result stays at 31 characters. A
                  // 31-character base with " (2)" loses its last 4 characters.
                  while(tempSheetName.length() > 31)
                  {
                     tempSheetName = sheetName.substring(0, sheetName.length() - countRemoved++) + " (" + count + ")";
                  }
                  count++;
               }
               sheetName = tempSheetName;
               sheetNames.add(sheetName.toLowerCase(Locale.ROOT));
               sheetNumber++;

               HSSFSheet sheet = workbook.createSheet(sheetName);
               if(chartType.equals(ReportletChartType.TABLE))
               {
                  String[][] fullContent = rendererDataHelper.getTableContent(reportletDto);
                  create2DContent(sheet, fullContent);
               }
               else if(chartType.equals(ReportletChartType.SIMPLE_VALUE))
               {
                  createSimpleValueContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.USER_TEXT))
               {
                  createUserTextContent(reportDto.getTitle(), reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.BAR_CHART))
               {
                  createBarChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.GAUGE))
               {
                  createGaugeContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.TIME_SERIES))
               {
                  createTimeSeriesChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.PIE_CHART))
               {
                  createPieChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.SCATTER_PLOT))
               {
                  createScatterPlotContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.USER_IMAGE))
               {
                  createUserImageContent(reportletDto, workbook, sheet);
               }
            }
         }

         // Keeps the written file from having zero sheets when every reportlet was QUICK_LABEL or
         // the report had none.
         if(workbook.getNumberOfSheets() == 0) workbook.createSheet("No Content");
         // Written inside the try-with-resources block, before the workbook is closed.
         workbook.write(fileBytes);
      }
      catch(IOException e)
      {
         throw new FileRenderingException("Error creating XLS file.", e);
      }
      return fileBytes.toByteArray();
   }

   /**
    * Returns an empty byte array when the reportlet is null or is a QUICK_LABEL.
    */
   public byte[] createXlsForReportlet(ReportletDto reportletDto)
   {
      ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
      if(reportletDto != null)
      {
         ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
         if(!chartType.equals(ReportletChartType.QUICK_LABEL))
         {
            HSSFWorkbook workbook = new HSSFWorkbook();
            String sheetName = reportletDto.getTitle();
            if(sheetName != null)
            {
               sheetName = sheetName.replaceAll("[^A-Za-z0-9 !@#$%&()_\\-+=,.]", ""); //<- Order matters. Must happen before string cut.
               if(sheetName.trim().equals("")) sheetName = "Sheet 1";
            }
            else
            {
               sheetName = "Sheet 1";
            }

            // Only one sheet exists here, so there is no duplicate-name handling.
            if(sheetName.length() > 31) sheetName = sheetName.substring(0, 31);

            HSSFSheet sheet = workbook.createSheet(sheetName); // maximum allowed length of a sheet name is 31 characters

            try
            {
               if(chartType.equals(ReportletChartType.TABLE))
               {
                  String[][] fullContent = rendererDataHelper.getTableContent(reportletDto);
                  create2DContent(sheet, fullContent);
               }
               else if(chartType.equals(ReportletChartType.SIMPLE_VALUE))
               {
                  createSimpleValueContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.USER_TEXT))
               {
                  // There is no enclosing report here, so the report title passed on is empty.
                  createUserTextContent("", reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.BAR_CHART))
               {
                  createBarChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.GAUGE))
               {
                  createGaugeContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.TIME_SERIES))
               {
                  createTimeSeriesChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.PIE_CHART))
               {
                  createPieChartContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.SCATTER_PLOT))
               {
                  createScatterPlotContent(reportletDto, sheet);
               }
               else if(chartType.equals(ReportletChartType.USER_IMAGE))
               {
                  createUserImageContent(reportletDto, workbook, sheet);
               }
               workbook.write(fileBytes);
            }
            catch(IOException e)
            {
               throw new FileRenderingException("Error creating XLS file.", e);
            }
            finally
            {
               try
               {
                  // A failure to close is ignored, because the bytes have already been written by
                  // then.
                  workbook.close();
               }
               catch(IOException e)
               {
               }
            }
         }
      }
      return fileBytes.toByteArray();
   }

   /**
    * The number is parsed before any labels are added. With an x label "Temp" and a y label "C",
    * "21.5" can still be coloured, but the cell then holds the text "Temp 21.5 C" rather than a
    * number.
    */
   private void createSimpleValueContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      //   SIMPLE VALUE
      //  Content: ReportletData (from reportlet data service) =>  string data value (If the string can be parsed as a number, then display as color for error/warning range.)
      //           Include labels of any kind.

      if(sheet == null)
         throw new FileRenderingException("Sheet cannot be null.");

      if(reportletDto != null)
      {
         ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
         String textContent = reportletDataDto.getStringData();
         if(textContent != null)
         {
            HSSFRow row = sheet.createRow(0);
            HSSFCell cell = row.createCell(0);
            // A new style is created for this cell, so the fill set below affects only this
            // cell.
            HSSFCellStyle cellStyle = sheet.getWorkbook().createCellStyle();

            try
            {
               double numericValue = Double.parseDouble(textContent);

               ReportletDataDto.Range range = reportletDataDto.getRange();
               if(range != null)
               {
                  // Error bounds are checked before warning bounds, so a value below both errorLow
                  // and warnLow is red. Null bounds are skipped. A value inside all bounds keeps
                  // the existing style.
                  if(range.getErrorLow() != null && numericValue < range.getErrorLow())
                  {
                     cellStyle.setFillForegroundColor(RED.getIndex());
                  }
                  else if(range.getErrorHigh() != null && numericValue > range.getErrorHigh())
                  {
                     cellStyle.setFillForegroundColor(RED.getIndex());
                  }
                  else if(range.getWarnLow() != null && numericValue < range.getWarnLow())
                  {
                     cellStyle.setFillForegroundColor(ORANGE.getIndex());
                  }
                  else if(range.getWarnHigh() != null && numericValue > range.getWarnHigh())
                  {
                     cellStyle.setFillForegroundColor(ORANGE.getIndex());
                  }
                  if(cellStyle.getFillForegroundColor() == RED.getIndex() || cellStyle.getFillForegroundColor() == ORANGE.getIndex())
                  {
                     cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                     cell.setCellStyle(cellStyle);
                  }
               }
            }
            catch(NumberFormatException e)
            {
               // Ignore, because value cannot be parsed into double for error/warning range
            }

            if(reportletDto.getXAxisLabel() != null && !reportletDto.getXAxisLabel().trim().isEmpty())
            {
               textContent = reportletDto.getXAxisLabel() + " " + textContent;
            }

            if(reportletDto.getYAxis1Label() != null && !reportletDto.getYAxis1Label().trim().isEmpty())
            {
               textContent += " " + reportletDto.getYAxis1Label();
            }

            setCellValue(cell, textContent);
         }
      }
   }

   /**
    * Only text wrapped in exactly this span form is written. Any other content leaves the sheet
    * empty.
    */
   private void createUserTextContent(String reportTitle, ReportletDto reportletDto, HSSFSheet sheet)
   {
      //   USER TEXT
      //  Content: ReportletData (from reportlet data service) =>  string data value (does not add error/warning colors, regardless of whether it can be parsed as a number.)
      //           Set fill color on cell when a font color is specified. If fontColor==White then also set fill background color to Black.
      //           Split user text by <br/> as newlines replace with new cells. Ignore any other formatting.
      if(sheet == null)
         throw new FileRenderingException("Sheet cannot be null.");

      if(reportletDto != null)
      {
         ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto, reportTitle);
         String textContent = reportletDataDto.getStringData() != null ? reportletDataDto.getStringData() : "";
         // '.' does not match line breaks, so the whole span must be on one line, with breaks
         // given as <br/> or <br>. The groups are greedy: with several spans on one line, group 6
         // runs to the last </span> and keeps the inner markup.
         String regex = "<span style=\"font-family: '(.*)', font-size: (.*), color: (.*), font-weight: (.*), font-style: (.*)\">(.*)</span>";
         Pattern pattern = Pattern.compile(regex);
         Matcher matcher = pattern.matcher(textContent);
         if(matcher.find() && matcher.groupCount() == 6)
         {
            String fontColor = matcher.group(3); // possibilities: Gray, White, Red, Orange, Yellow, Green, Blue, Purple
            textContent = matcher.group(6); // text with formatting removed
            textContent = textContent.replace("<br/>", "\n");
            textContent = textContent.replace("<br>", "\n");
            textContent = textContent.replace("\r", "");

            // split drops trailing empty strings, so a trailing <br/> adds no row, while two
            // breaks in a row give an empty row.
            String[] textContentParts = textContent.split("\n");
            HSSFCellStyle cellStyle = sheet.getWorkbook().createCellStyle();
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            for(int i = 0; i < textContentParts.length; i++)
            {
               String cellText = textContentParts[i] != null ? textContentParts[i] : "";

               // One row per text line, starting at row 0, all in column A.
               HSSFRow row = sheet.createRow(i);
               HSSFCell cell = row.createCell(0);

               // Colour names outside these cases get no fill. "White" also sets a
               // black background.
               switch(fontColor)
               {
                  case "Gray":
                     cellStyle.setFillForegroundColor(GREY_50_PERCENT.getIndex());
                     break;
                  case "White":
                     cellStyle.setFillBackgroundColor(BLACK.getIndex());
                     cellStyle.setFillForegroundColor(WHITE.getIndex());
                     break;
                  case "Red":
                     cellStyle.setFillForegroundColor(RED.getIndex());
                     break;
                  case "Orange":
                     cellStyle.setFillForegroundColor(ORANGE.getIndex());
                     break;
                  case "Yellow":
                     cellStyle.setFillForegroundColor(YELLOW.getIndex());
                     break;
                  case "Green":
                     cellStyle.setFillForegroundColor(GREEN.getIndex());
                     break;
                  case "Blue":
                     cellStyle.setFillForegroundColor(BLUE.getIndex());
                     break;
                  case "Purple":
                     cellStyle.setFillForegroundColor(VIOLET.getIndex());
                     break;
                  default:
                     cellStyle.setFillPattern(FillPatternType.NO_FILL);
                     break;
               }
               cell.setCellStyle(cellStyle);
               setCellValue(cell, cellText);
            }
         }
      }
   }

   /**
    * Column A holds the series name. Row 0 holds the category names from column B onward. The
    * top-left cell stays empty.
    */
   private void createBarChartContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      //    BAR CHART
      //  Content: ReportletData (from reportlet data service)
      //             a row is a data series.
      //             each series has a name. It goes in column A of each row.
      //             The categories are in row 0, starting in column B.
      //             each data point's x value is its category index; its y value goes in that category's column.
      if(reportletDto == null || sheet == null) return;

      ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
      if(reportletDataDto.getSeries() != null && !reportletDataDto.getSeries().isEmpty())
      {
         // Categories must be non-null. Cells with no data point stay null and are written as
         // empty.
         String[][] fullContent = new String[reportletDataDto.getSeries().size() + 1][reportletDataDto.getCategories().size() + 1];
         for(int j = 0; j < reportletDataDto.getCategories().size(); j++)
         {
            fullContent[0][j + 1] = reportletDataDto.getCategories().get(j);
         }
         for(int i = 0; i < reportletDataDto.getSeries().size(); i++)
         {
            Series series = reportletDataDto.getSeriesAtIndex(i);
            fullContent[i + 1][0] = series.getName();
            for(DataPoint dataPoint : series.getData())
            {
               // x is the category index, so x = 2 lands in column D. x must lie between 0 and the
               // category count minus 1.
               fullContent[i + 1][(int)(dataPoint.getX() + 1)] = String.valueOf(dataPoint.getY());
            }
         }
         create2DContent(sheet, fullContent);
      }
   }

   private void createGaugeContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      //        GAUGE
      //  Content: ReportletData (from reportlet data service)
      //             a single row for the first data series.
      //             the series name goes in column A.
      //             the value of its first data point goes in column B.
      if(reportletDto == null || sheet == null) return;

      ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
      // One row: the series name in A, and the first point's y in B. B is empty when the series
      // has no points.
      final int numColumns = 2;
      Series series = reportletDataDto.getSeriesAtIndex(0);
      if(series != null)
      {
         String[][] fullContent = new String[1][numColumns];
         fullContent[0][0] = series.getName();
         DataPoint dataPoint = series.getDataPointAtIndex(0);

         if(dataPoint != null)
         {
            fullContent[0][1] = String.valueOf(dataPoint.getY());
         }
         create2DContent(sheet, fullContent);
      }
   }

   /**
    * The header row sits under key -1, so after sorting it comes before any non-negative timestamp
    * key.
    */
   private void createTimeSeriesChartContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      //    TIME SERIES CHART
      //  Content: ReportletData (from reportlet data service)
      // The *first row* is headers ("Timestamp", then the series names).
      // The *first column* is a formatted timestamp string.
      // Each row is a unique timestamp string.
      // Columns are the series values with that timestamp.
      if(reportletDto == null || sheet == null) return;

      ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
      // With no series this stays 0x0, and the sheet is left empty.
      String[][] fullContent = new String[0][0];

      // The map keeps a list of TIMESTAMP rows
      // the first row's is the headers row
      if(CollectionUtils.isNotEmpty(reportletDataDto.getSeries()))
      {
         Map<Long, List<String>> rowMap = new HashMap<>();
         long headerRowKey = -1;
         rowMap.put(headerRowKey, makeHeaderRow(reportletDataDto.getSeries()));

         for(int i = 0; i < reportletDataDto.getSeries().size(); i++)
         {
            Series series = reportletDataDto.getSeriesAtIndex(i);
            if(CollectionUtils.isNotEmpty(series.getData()))
            {
               for(int j = 0; j < series.getData().size(); j++)
               {
                  DataPoint dataPoint = series.getDataPointAtIndex(j);
                  // The fractional part is dropped. Points whose x truncates to the same key share
                  // a row, and within one series a later point overwrites the earlier value.
                  long key = (long)dataPoint.getX().doubleValue();
                  List<String> columns = rowMap.get(key);
                  if(columns == null)
                  {
                     columns = new ArrayList<>();
                     columns.add(DateTimeUtils.getGuiDisplayDateToSeconds(key));  // add new date string
                     // Every row gets series count + 1 entries, the same width as the header row.
                     // The toArray below relies on this so each row fills its slot exactly.
                     for(int k = 0; k < reportletDataDto.getSeries().size(); k++) // add an empty spot for each series in the row
                        columns.add("");
                     // => So there is a spot for each series, (all will start as blank), and the one spot that matches the series index will be filled with the Y value
                     rowMap.put(key, columns);
                  }

                  String cellValue = String.valueOf(dataPoint.getY());
                  // Offset by one because column 0 holds the timestamp text.
                  columns.set(i + 1, cellValue);
               }
            }
         }

         // put the row data into the full content
         fullContent = new String[rowMap.size()][rowMap.get(headerRowKey).size()];
         // Orders rows by ascending key, so the header comes first and timestamps follow in time
         // order.
         TreeMap<Long, List<String>> tm = new TreeMap<>(rowMap); // sorted by key

         Iterator<Entry<Long, List<String>>> iterator = tm.entrySet().iterator();
         int row = 0;
         while(iterator.hasNext())
         {
            Map.Entry<Long, List<String>> entry = iterator.next();
            fullContent[row] = entry.getValue().toArray(fullContent[row]);
            row++;
         }
      }
      create2DContent(sheet, fullContent);
   }

   private List<String> makeHeaderRow(List<Series> seriesList)
   {
      ArrayList<String> headerRow = new ArrayList<>();
      headerRow.add("Timestamp");
      for(Series series : seriesList)
      {
         headerRow.add(series.getName());
      }
      return headerRow;
   }

   /**
    * The percentage column is based on the sum of all y values. For values 1 and 3, the total is
    * 4, the header reads "Percentage of total (4.000)", and the rows read 25.000 and 75.000.
    */
   private void createPieChartContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      //    PIE CHART
      //  Content: ReportletData (from reportlet data service)
      //            First row is headers.
      //            First col is category string.
      //            Second col is value of the chart.
      //            Third col is % of total.
      // Use the first series in ReportletData.
      if(reportletDto == null || sheet == null) return;

      String[][] fullContent;
      ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
      Series series = reportletDataDto.getSeriesAtIndex(0);

      if(series != null && series.getData() != null)
      {
         final int numRows = series.getData().size() + 1; // +1 for header row
         final int numColumns = 3; // see description above, too
         fullContent = new String[numRows][numColumns];

         DataDefinition dataDef = null;
         if(reportletDto.getDataDefinitions() != null && !reportletDto.getDataDefinitions().isEmpty())
            dataDef = reportletDto.getDataDefinitions().get(0);
         // Empty when the reportlet has no data definitions.
         fullContent[0][0] = (dataDef != null ? dataDef.getCategory() : ""); // Header for column 0
         fullContent[0][1] = series.getName(); // Header for column 1

         //get total
         double total = 0;
         for(int i = 0; i < series.getData().size(); i++)
         {
            DataPoint dataPoint = series.getDataPointAtIndex(i);
            total += dataPoint.getY();
         }
         fullContent[0][2] = String.format("Percentage of total (%.3f)", total); // Header for column 2

         //build data rows
         for(int i = 0; i < series.getData().size(); i++)
         {
            DataPoint dataPoint = series.getDataPointAtIndex(i);

            final String key = dataPoint.getName();
            final String num = String.valueOf(dataPoint.getY());
            fullContent[i + 1][0] = key;
            fullContent[i + 1][1] = num;

            // A zero total leaves every percentage blank instead of dividing.
            if(total == 0)
            {
               fullContent[i + 1][2] = ""; // Avoid dividing by zero
            }
            else
            {
               final double percent = (dataPoint.getY() / total) * 100.0;
               fullContent[i + 1][2] = String.format("%.3f", percent);
            }
         }
      }
      else
      {
         fullContent = new String[0][0];
      }
      create2DContent(sheet, fullContent);
   }

   /**
    * The series name must contain " - ". "Temp - Humidity" gives the x label "Temp" and the y
    * label "Humidity". Without the separator, reading part 1 throws.
    */
   private void createScatterPlotContent(ReportletDto reportletDto, HSSFSheet sheet)
   {
      // Uses the first series. The header row holds a blank cell and the X and Y axis labels taken from the series name.
      // Each following row is one data point: [label] [X value] [Y value]
      // If some data sets were ignored, one more row lists them:
      // [Items not included due to missing data: ...]

      if(reportletDto == null || sheet == null) return;

      ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
      Series series = reportletDataDto.getSeriesAtIndex(0);

      if(series != null && series.getData() != null)
      {
         List<String> xValues = new ArrayList<>();
         List<String> yValues = new ArrayList<>();
         List<String> labels = new ArrayList<>();
         String[] seriesNameParts = series.getName().split(" - ");
         String xLabel = seriesNameParts[0];
         String yLabel = seriesNameParts[1];

         for(int j = 0; j < series.getData().size(); j++)
         {
            DataPoint dataPoint = series.getDataPointAtIndex(j);
            xValues.add(String.valueOf(dataPoint.getX()));
            yValues.add(String.valueOf(dataPoint.getY()));
            labels.add(dataPoint.getName());
         }

         final int numRows = xValues.size() + 1;
         final int numColumns = 3; // A label column plus one column each for the X and Y values

         // Create the full content array, with an extra row for the ignored data sets if there are any
         String[][] fullContent;
         if(reportletDataDto.getIgnoredDataSets() == null || reportletDataDto.getIgnoredDataSets().isEmpty())
         {
            fullContent = new String[numRows][numColumns];
         }
         else
         {
            // The extra last row holds only the ignored-items message, in column A.
            fullContent = new String[numRows + 1][numColumns];
         }

         // Fill content array
         fullContent[0][0] = "";
         fullContent[0][1] = xLabel;
         fullContent[0][2] = yLabel;

         for(int i = 0; i < xValues.size(); i++)
         {
            fullContent[i + 1][0] = labels.get(i);
            fullContent[i + 1][1] = xValues.get(i);
            fullContent[i + 1][2] = yValues.get(i);
         }

         if(reportletDataDto.getIgnoredDataSets() != null && !reportletDataDto.getIgnoredDataSets().isEmpty())
         {
            String message = "Items not included due to missing data: " + StringUtils.join(reportletDataDto.getIgnoredDataSets(), ", ", true);
            fullContent[numRows][0] = message;
         }

         create2DContent(sheet, fullContent);
      }
   }

   // Takes a two dimensional string array and write it to the spreadsheet
   // Dimension 1 is [row][].
   // Dimension 2 is [][column].
   private void create2DContent(HSSFSheet sheet, String[][] fullContent)
   {
      if(sheet == null) return;
      if(fullContent == null || fullContent.length <= 0) return;
      // Only the first row is checked for emptiness. Later rows are written at whatever length
      // they have. Row i of the array becomes sheet row i.
      if(fullContent[0].length <= 0) return;

      for(int i = 0; i < fullContent.length; i++)
      {
         HSSFRow row = sheet.createRow(i);
         for(int j = 0; j < fullContent[i].length; j++)
         {
            HSSFCell cell = row.createCell(j);
            String value = fullContent[i][j];
            setCellValue(cell, value);
         }
      }
   }

   /**
    * Null becomes an empty text cell. Anything Double.parseDouble accepts becomes a numeric cell,
    * including forms like " 12 " or "12d". Everything else is stored as text.
    */
   private void setCellValue(HSSFCell cell, String value)
   {
      if(value == null)
      {
         cell.setCellValue("");
      }
      else if(value.matches("^0[^.].*$"))        // keep leading zero, treat as string. e.g. 01234 => "01234", while 0.1234 stays a number
      {
         // "0" alone and "-01" do not match, so they still become the numbers 0 and -1.
         cell.setCellValue(value);
      }
      else
      {
         try
         {
            double doubleValue = Double.parseDouble(value);
            cell.setCellValue(doubleValue);
         }
         catch(NumberFormatException ignored)
         {
            cell.setCellValue(value);
         }
      }
   }

   /**
    * The image goes in at cell B2 at its native size.
    */
   private void createUserImageContent(ReportletDto reportletDto, HSSFWorkbook workbook, HSSFSheet sheet)
         throws IOException
   {
      if(reportletDto == null || workbook == null || sheet == null) return;

      BufferedImage bufferedImage = rendererImageHelper.createUserImageForReportlet(reportletDto);
      if(bufferedImage != null)
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // ImageIO.write returns false and writes nothing when no JPEG writer fits the image. The
         // picture bytes are then empty.
         ImageIO.write(bufferedImage, "jpg", baos);
         byte[] bytes = baos.toByteArray();
         int pictureIdx = workbook.addPicture(bytes, HSSFWorkbook.PICTURE_TYPE_JPEG);

         CreationHelper helper = workbook.getCreationHelper();
         Drawing<HSSFShape> drawing = sheet.createDrawingPatriarch();
         ClientAnchor anchor = helper.createClientAnchor();
         anchor.setCol1(1);
         anchor.setRow1(1);
         Picture pict = drawing.createPicture(anchor, pictureIdx);
         pict.resize();
      }
   }

   public XlsReportRenderer(RendererDataHelper rendererDataHelper,
         RendererImageHelper rendererImageHelper,
         @Lazy ReportletDataService reportletDataService)
   {
      this.rendererDataHelper = rendererDataHelper;
      this.rendererImageHelper = rendererImageHelper;
      this.reportletDataService = reportletDataService;
   }
}
