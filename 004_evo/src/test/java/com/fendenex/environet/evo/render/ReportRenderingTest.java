/*
 * Checks the helpers behind PDF reports. RendererDataHelper sorts a report's reportlet containers
 * and builds the cells of a table, adding summary rows. RendererImageHelper wraps text and draws
 * it into an image, and PdfTableRenderer shares a table's width among its columns. A full
 * PdfReportRenderer run, with a fixed ReportletDataService, checks that a long table spans two
 * pages and that a second report from the same renderer comes out the same.
 */
package com.fendenex.environet.evo.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

/**
 * The rules the report renderers rest on: the order of the reportlets, the cells of a table with
 * its summary rows, the table's layout over pages and the wrapping of text.
 */
class ReportRenderingTest {

    /**
     * Both constructor arguments are null; the calls in these tests run without them.
     */
    private static final RendererImageHelper IMAGES = new RendererImageHelper(null, null);

    @Test
    void containersAreTakenPageByPageFromTopToBottomAndLeftToRight() {
        ReportDto report = new ReportDto();
        // The expected order is page first, then y, then x: "b" at y 40 comes before "c" at y 300
        // despite its larger x. The untitled container on page 1 at 0,0 would sort first, yet it
        // is left out, since it has no reportlet.
        report.setReportletContainers(Arrays.asList(container(2, 0, 0, "d"), container(1, 300, 10, "c"),
                container(1, 40, 300, "b"), container(1, 40, 10, "a"), container(1, 0, 0, null)));
        List<String> titles = new ArrayList<>();
        new RendererDataHelper(null).sortReportletContainers(report).forEach(c -> titles.add(c.getReportlet().getTitle()));
        assertEquals(List.of("a", "b", "c", "d"), titles);
    }

    @Test
    void tableSummaryRowsCalculateTheirColumn() {
        ReportletDataDto data = table(new String[] {"Temp", "State"}, new String[][] {{"a", "20", "NORMAL"}, {"b", "23.5", null}, {"c", "n/a", "ALARM"}});
        // Each summary is "label,function,column", separated by ';', and function names match
        // regardless of case. Row 0 is the header, with a blank first cell; the data rows come at
        // 1 to 3 and the summary rows from index 4 on.
        String[][] cells = RendererDataHelper.getTableContent(data, "Mean,average,Temp;Top,MAX,Temp;Odd,median,Temp;None,sum,State;Short,sum");
        assertArrayEquals(new String[] {"", "Temp", "State"}, cells[0]);
        // A null cell in the data stays null.
        assertArrayEquals(new String[] {"b", "23.5", null}, cells[2]);
        // text that is no number is left out; an unknown function or a column without numbers gives a blank
        assertArrayEquals(new String[] {"Mean", "21.75", null}, cells[4]);
        assertArrayEquals(new String[] {"Top", "23.5", null}, cells[5]);
        assertArrayEquals(new String[] {"Odd", null, null}, cells[6]);
        assertArrayEquals(new String[] {"None", null, null}, cells[7]);
        // a definition of fewer than three parts adds no row
        assertEquals(8, cells.length);
    }

    @Test
    void textWrapsBetweenWordsThenBetweenCharacters() {
        // A monospaced font gives every ten characters the same width, so the limit below is
        // exactly ten characters.
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
                .getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        int tenCharacters = metrics.stringWidth("0123456789");
        // "one two" is 7 characters, and adding " three" would make 13, so the line breaks at the
        // space. "abcdefghijklm" has no space and is cut after 10 characters. An empty line stays
        // as an empty line.
        assertEquals(List.of("one two", "three", "abcdefghij", "klm", ""),
                RendererImageHelper.wrap(List.of("one two three", "abcdefghijklm", ""), metrics, tenCharacters));

        // getScale(144) gives 144 / 72 = 2 pixels per point, so a limit of 40 points is 80 pixels.
        BufferedImage image = IMAGES.createImageFromText(List.of("a few words that wrap"), new Font(Font.SANS_SERIF, Font.PLAIN, 10),
                Color.BLACK, IMAGES.getScale(144), 40);
        assertTrue(image.getWidth() <= 80, "at most 40 points at 2 pixels a point: " + image.getWidth());
        // The image must be taller than two single-line images, so the text must have wrapped onto
        // at least three lines.
        assertTrue(image.getHeight() > 2 * IMAGES.createImageFromText(List.of("a"), new Font(Font.SANS_SERIF, Font.PLAIN, 10),
                Color.BLACK, IMAGES.getScale(144), 40).getHeight());
    }

    @Test
    void columnsShareTheTableByTheirWidestText() {
        // The widths must add up to exactly the 300 given, and the longer heading makes its column
        // the wider one.
        float[] widths = PdfTableRenderer.getColumnWidths(new String[] {"", "A much longer heading"}, new String[][] {{"a long row name", "1"}}, 300);
        assertEquals(300, widths[0] + widths[1], 0.01);
        assertTrue(widths[1] > widths[0]);
    }

    @Test
    void aTableLongerThanItsPageGoesOnOnTheNextWithItsHeader() throws Exception {
        // 60 rows, more than fit on one page.
        String[][] rows = new String[60][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] {"device " + i, String.valueOf(i)};
        }
        ReportletDataDto data = table(new String[] {"Temp"}, rows);
        // The data service always returns the same table, whatever reportlet it is asked about, so
        // no data store is needed and null is passed.
        ReportletDataService dataService = new ReportletDataService(null) {
            @Override
            public ReportletDataDto getReportletData(ReportletDto reportletDto) {
                return data;
            }
        };
        PdfReportRenderer renderer = new PdfReportRenderer(new PdfTableRenderer(IMAGES), new RendererDataHelper(dataService), IMAGES, dataService);
        ReportDto report = new ReportDto();
        ReportletContainerDto container = container(1, 40, 36, "Temperatures");
        // The chart type "table" makes the reportlet render as a table.
        container.getReportlet().setChartType("table");
        report.setReportletContainers(List.of(container));

        try (PDDocument pdf = PDDocument.load(renderer.createPdfForReport(report))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        // the renderer starts afresh for the next report
        try (PDDocument pdf = PDDocument.load(renderer.createPdfForReport(report))) {
            // Still 2 pages, not more, so no pages or positions left over from the first report
            // carry into this one.
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    /**
     * Every container is 300 by 100. A null title leaves the container with no reportlet, as the
     * sorting test needs.
     */
    private static ReportletContainerDto container(int page, int y, int x, String title) {
        ReportletContainerDto container = new ReportletContainerDto();
        container.setPageNumber(page);
        container.setYLocation(y);
        container.setXLocation(x);
        container.setWidth(300);
        container.setHeight(100);
        if (title != null) {
            ReportletDto reportlet = new ReportletDto();
            reportlet.setTitle(title);
            container.setReportlet(reportlet);
        }
        return container;
    }

    /** Table data as the reportlet data service gives it: a row (series) per data set, a point per cell. */
    private static ReportletDataDto table(String[] columns, String[][] rows) {
        ReportletDataDto data = new ReportletDataDto();
        data.setCategories(Arrays.asList(columns));
        data.setSeries(new ArrayList<>());
        for (String[] row : rows) {
            ReportletDataDto.Series series = new ReportletDataDto.Series();
            series.setName(row[0]);
            series.setData(new ArrayList<>());
            for (int i = 1; i < row.length; i++) {
                ReportletDataDto.DataPoint point = new ReportletDataDto.DataPoint();
                point.setName(row[i]);
                // x is the column index, counting from 0 at the first data column.
                point.setX((double) (i - 1));
                // name keeps the text as shown; y holds the number, or null for null or text that
                // does not parse, such as "n/a".
                try {
                    point.setY(row[i] == null ? null : Double.valueOf(row[i]));
                } catch (NumberFormatException e) {
                    point.setY(null);
                }
                series.getData().add(point);
            }
            data.getSeries().add(series);
        }
        return data;
    }
}
