/*
 * Turns a report into PDF bytes with PDFBox. createPdfForReport walks the report's sorted
 * containers and opens a new page whenever a container's page number changes. It then sends each
 * reportlet to a table, simple-value, user-text or image drawer. Text is drawn by rasterizing it
 * through the image helper and embedding the result as an image. The document, current page, open
 * content stream and table overflow offset are instance fields shared by all these methods, so a
 * render must run start to finish on one thread. addPage must run before any drawing, because it
 * creates the content stream that every drawer writes to.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.jaxrs.FileRenderingException;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.util.Matrix;
import org.springframework.stereotype.Service;

@Service
public class PdfReportRenderer {

    private final PdfTableRenderer pdfTableRenderer;
    private final RendererDataHelper rendererDataHelper;
    private final RendererImageHelper rendererImageHelper;
    private final ReportletDataService reportletDataService;
    /**
     * Per-render state: the document, current page and open content stream are read and replaced
     * by the drawing methods and by addPage, and are only meaningful during one synchronized
     * createPdfForReport call.
     */
    private PDDocument doc;

    private PDPage currentPage;
    private PDPageContentStream contentStream;
    /**
     * Every page uses the US Letter media box of 612 by 792 points, and landscape is produced by
     * rotation rather than by a wider box.
     */
    final PDRectangle PAGE_RECTANGLE = PDRectangle.LETTER;
    /**
     * Half-inch margin of 36 points, used for the page number baseline and the left offset of
     * simple values.
     */
    final static float PAGE_MARGIN = 36;
    private final static PDFont TITLE_FONT = PDType1Font.HELVETICA_BOLD;
    final static String DEFAULT_FONT_NAME = "SansSerif";
    private final static float TITLE_FONT_SIZE = 14;
    /**
     * The font bounding box is in glyph units per 1000, so dividing by 1000 and multiplying by the
     * point size gives the line height in points.
     */
    final static float TITLE_FONT_HEIGHT = (TITLE_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000f) * TITLE_FONT_SIZE;
    /**
     * Text is rasterized at this resolution, and the helper's scale for it converts image pixels
     * back into PDF points.
     */
    private final static int TEXT_IMAGE_DPI = 300;
    private final float LARGE_BODY_FONT_SIZE = 14;
    // the calculated body font height is scaled by 0.67
    private final PDFont DEFAULT_BODY_FONT = PDType1Font.HELVETICA_BOLD;
    private final float DEFAULT_BODY_FONT_SIZE = 10;
    private final float DEFAULT_BODY_FONT_HEIGHT = (DEFAULT_BODY_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000f)
            * DEFAULT_BODY_FONT_SIZE * 0.67f;
    /**
     * The gap between lines is 37.5% of the scaled body font height.
     */
    private final float DEFAULT_BODY_INTER_LINE_SPACING = DEFAULT_BODY_FONT_HEIGHT * 0.375f;
    private final float DEFAULT_LINE_THICKNESS = 0.2f;
    private final float SMALL_BODY_FONT_SIZE = 6;

    /**
     * Written only by createTableContent: a positive value means the title and table ran below the
     * container's bottom, and the main loop then starts a new page.
     */
    private float offsetYInContainerCoordinates = 0f;

    /**
     * Create a pdf file for the given report, returned in a byte array
     */
    public synchronized byte[] createPdfForReport(ReportDto reportDto) {

        // Byte array of file for response
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        // The finally block closes the last open stream and saves the document even when rendering
        // fails, and then the original exception still propagates.
        try {
            // For a null report no document is created here, so nothing is rendered.
            if (reportDto != null) {
                createPdfDocument();
                List<ReportletContainerDto> sortedContainerList = rendererDataHelper.sortReportletContainers(reportDto);
                int previousPageNumber = 0;
                if (sortedContainerList != null) {
                    for (int i = 0; i < sortedContainerList.size(); i++) {
                        boolean hasMoreReportletsToRender = i < (sortedContainerList.size() - 1);
                        ReportletContainerDto container = sortedContainerList.get(i);
                        ReportletDto reportletDto = container.getReportlet();
                        float xLocation = container.getXLocation();
                        float yLocation = container.getYLocation();
                        // previousPageNumber starts at 0, so the first container with a nonzero
                        // page number opens the first page, and each later change of page number
                        // opens another.
                        if (container.getPageNumber() != previousPageNumber) {
                            addPage(reportDto.isLandscape());
                        }
                        // Landscape pages keep the portrait media box and are rotated, so the
                        // usable height is the rectangle's width (612 rather than 792).
                        float pageHeight = reportDto.isLandscape() ? PAGE_RECTANGLE.getWidth() : PAGE_RECTANGLE.getHeight();
                        // Container y values run top-down across the whole report, so the
                        // remainder gives the position on the current page: portrait y 900 gives
                        // 108.
                        float yLocationInContainerCoordinatesForCurrentPage = yLocation % pageHeight;
                        // PDF coordinates grow upward from the bottom edge, so the top-down offset
                        // is flipped: 792 - 108 = 684.
                        float yLocationInPdfCoordinates = pageHeight - yLocationInContainerCoordinatesForCurrentPage;
                        ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
                        if (chartType.equals(ReportletChartType.TABLE)) {
                            createTableContent(container, xLocation, yLocationInPdfCoordinates, reportDto.isLandscape());
                            // The extra page is skipped after the last reportlet so that no empty
                            // trailing page is produced.
                            if (offsetYInContainerCoordinates > 0 && hasMoreReportletsToRender) {
                                addPage(reportDto.isLandscape());
                            }
                        } else if (chartType.equals(ReportletChartType.SIMPLE_VALUE)) {
                            createSimpleValueContent(container, xLocation, yLocationInPdfCoordinates);
                        } else if (chartType.equals(ReportletChartType.USER_TEXT) || chartType.equals(ReportletChartType.QUICK_LABEL)) {
                            createUserTextContent(reportDto, container, xLocation, yLocationInPdfCoordinates);
                        } else {
                            // Every other chart type is drawn as a raster chart image sized to its
                            // container.
                            createImageContent(container, xLocation, yLocationInPdfCoordinates);
                        }
                        previousPageNumber = container.getPageNumber();
                    }
                }
            }
        } catch (IOException e) {
            throw new FileRenderingException("Error creating PDF file.", e);
        } finally {
            try {
                if (contentStream != null) {
                    contentStream.close();
                }
                if (doc != null) {
                    // The document is saved before it is closed, because it cannot be written once
                    // it is closed.
                    doc.save(fileBytes);
                    doc.close();
                }
            } catch (IOException e) {
                throw new FileRenderingException("Error saving created PDF file.", e);
            }
        }
        return fileBytes.toByteArray();
    }

    /**
     * Add a page to the document
     *
     * @return the PDPage that was created
     */
    PDPage addPage(final boolean isLandscape) throws IOException {
        // Creates the document lazily, so pages can be added even if no document exists yet.
        if (doc == null) {
            createPdfDocument();
        }
        currentPage = new PDPage();
        currentPage.setMediaBox(PAGE_RECTANGLE);
        // Landscape pages get a /Rotate of 90 on the portrait box, and getContentStreamForPage
        // compensates with a matching transform.
        currentPage.setRotation(isLandscape ? 90 : 0);
        doc.addPage(currentPage);

        // Create a PDPageContentStream which has methods to allow drawing elements on a content stream
        contentStream = getContentStreamForPage(currentPage, isLandscape);

        // add the page number
        String pageNumber = "- " + doc.getNumberOfPages() + " -";
        float numWidth = RendererTextHelper.getInstance().getStringWidth(pageNumber, DEFAULT_BODY_FONT, DEFAULT_BODY_FONT_SIZE);
        float nextX = PAGE_RECTANGLE.getWidth() / 2 - numWidth / 2;
        // The baseline sits below the bottom margin by one body line height plus the inter-line
        // gap.
        float nextY = PAGE_MARGIN - DEFAULT_BODY_FONT_HEIGHT - DEFAULT_BODY_INTER_LINE_SPACING;
        contentStream.beginText();
        contentStream.newLineAtOffset(nextX, nextY);
        contentStream.showText(pageNumber);
        contentStream.endText();

        return currentPage;
    }

    /**
     * Get a content stream for current page, set default font and default line properties.
     * Closes any currently open content stream.
     */
    PDPageContentStream getContentStreamForPage(final PDPage page, final boolean isLandscape) throws IOException {
        if (doc == null) {
            createPdfDocument();
        }
        // Only one content stream is kept open at a time, and closing the previous one finishes
        // that page's drawing before the new page is written.
        if (contentStream != null) {
            contentStream.close();
        }
        contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false);
        if (isLandscape) {
            // The matrix maps (x, y) to (612 - y, x), so landscape coordinates map onto the
            // portrait box: (0,0) goes to (612,0) and (792,612) to (0,792).
            Matrix transformMatrix = new Matrix(0, 1, -1, 0, PAGE_RECTANGLE.getWidth(), 0);
            contentStream.transform(transformMatrix);
        }
        // This default font and line width apply to the page number text and to any lines the
        // table renderer draws on this stream.
        contentStream.setFont(DEFAULT_BODY_FONT, DEFAULT_BODY_FONT_SIZE);
        contentStream.setLineWidth(DEFAULT_LINE_THICKNESS);
        return contentStream;
    }

    /**
     * Configure the PDF.
     * 1. Set document to open at the page number and zoom factor
     */
    private void createPdfDocument() {
        doc = new PDDocument();
        // Set document to open at the given page number, with zoom = 1 and top of at top of page
        PDPageXYZDestination dest = new PDPageXYZDestination();
        // The open action shows the first page (index 0) at zoom 1, with the view top at the
        // Letter height of 792.
        dest.setPageNumber(0);
        dest.setZoom(1.0f);
        dest.setTop(new Float(PDRectangle.LETTER.getHeight()).intValue());
        doc.getDocumentCatalog().setOpenAction(dest);
    }

    private void createSimpleValueContent(final ReportletContainerDto container, float xLocation, float yLocation) throws IOException {
        if (container != null && container.getReportlet() != null) {
            ReportletDto reportletDto = container.getReportlet();
            // The text comes from the reportlet data service, and any numeric range bounds travel
            // with it.
            ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);
            String textContent = reportletDataDto.getStringData();
            Color color = Color.BLACK;
            // check to see if need to highlight in color if out of range
            try {
                // Non-numeric text throws here, so it skips the range check and stays black.
                double numericValue = Double.parseDouble(textContent);
                ReportletDataDto.Range range = reportletDataDto.getRange();
                if (range != null) {
                    // Error bounds are checked before warning bounds, so red wins: with errorLow
                    // 10 and warnLow 20, a value of 5 is red and 15 is dark yellow.
                    if (range.getErrorLow() != null && numericValue < range.getErrorLow()) {
                        color = Color.RED;
                    } else if (range.getErrorHigh() != null && numericValue > range.getErrorHigh()) {
                        color = Color.RED;
                    } else if (range.getWarnLow() != null && numericValue < range.getWarnLow()) {
                        color = new Color(238, 204, 0);// dark yellow
                    } else if (range.getWarnHigh() != null && numericValue > range.getWarnHigh()) {
                        color = new Color(238, 204, 0);// dark yellow
                    }
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            // Optional labels frame the value, giving for example "Temp 21.5 C".
            if (reportletDto.getXAxisLabel() != null) {
                textContent = reportletDto.getXAxisLabel() + ' ' + textContent;
            }
            if (reportletDto.getYAxis1Label() != null) {
                textContent = textContent + ' ' + reportletDto.getYAxis1Label();
            }
            // Only simple values are shifted right by the page margin, and the other types use the
            // container x as given.
            xLocation = PAGE_MARGIN + xLocation;
            Font font = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 10);
            // Drawn left-aligned with no padding, split on newlines and wrapped at the container
            // width.
            createTextContent(textContent, xLocation, yLocation, 0, false, font, color, "\n", container.getWidth());
        }
    }

    /**
     * Handle quick label and user defined text together, being the same thing.
     */
    private void createUserTextContent(final ReportDto reportDto, final ReportletContainerDto container, float xLocation,
            float yLocation) throws IOException {
        if (container != null && container.getReportlet() != null) {
            ReportletDto reportletDto = container.getReportlet();
            // The report title is passed along with the reportlet when its text data is fetched.
            ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto, reportDto.getTitle());
            String textContent = (reportletDataDto.getStringData() != null) ? reportletDataDto.getStringData() : "";
            float fontSize = DEFAULT_BODY_FONT_SIZE;
            // The text may carry one styling span whose six groups give the font family, size,
            // colour, weight, style and inner text. Text that does not match keeps the default
            // font, size and black colour.
            final String regex =
                    "<span style=\"font-family: \'(.*)\', font-size: (.*), color: (.*), font-weight: (.*), font-style: (.*)\">(.*)</span>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(textContent);
            Color color = Color.BLACK;
            int style = Font.PLAIN;
            String fontFamily = DEFAULT_FONT_NAME;
            if (matcher.find()) {
                if (matcher.groupCount() == 6) {
                    fontFamily = matcher.group(1);
                    String fontSizeStr = matcher.group(2);
                    String fontColor = matcher.group(3);
                    String fontWeight = matcher.group(4);
                    String fontStyle = matcher.group(5);
                    textContent = matcher.group(6);
                    // Bold and italic are separate flags combined by bitwise OR, so a span can set
                    // both.
                    if (fontWeight.equals("bold")) {
                        style |= Font.BOLD;
                    }
                    if (fontStyle.equals("italic")) {
                        style |= Font.ITALIC;
                    }
                    // An unparsable size keeps the default of 10.
                    try {
                        fontSize = Float.parseFloat(fontSizeStr);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    // Colour names map to AWT constants, with Purple mapped to magenta and any
                    // unknown name to black.
                    switch (fontColor) {
                    case "Gray":
                        color = Color.GRAY;
                        break;
                    case "White":
                        color = Color.WHITE;
                        break;
                    case "Red":
                        color = Color.RED;
                        break;
                    case "Orange":
                        color = Color.ORANGE;
                        break;
                    case "Yellow":
                        color = Color.YELLOW;
                        break;
                    case "Green":
                        color = Color.GREEN;
                        break;
                    case "Blue":
                        color = Color.BLUE;
                        break;
                    case "Purple":
                        color = Color.MAGENTA;
                        break;
                    default:
                        color = Color.BLACK;
                    }
                }
            }
            // The AWT font takes an integer size, so 12.5 becomes 12.
            Font imageFont = new Font(fontFamily, style, (int) fontSize);
            // Lines are split on "<br/>" rather than newlines, and no page margin is added.
            createTextContent(textContent, xLocation, yLocation, 0, false, imageFont, color, "<br/>", container.getWidth());
        }
    }

    private void createTableContent(final ReportletContainerDto container, float xLocation, float yLocation, final boolean isLandscape)
            throws IOException {

        if (container != null && container.getReportlet() != null) {
            ReportletDto reportletDto = container.getReportlet();
            String title = reportletDto.getTitle() != null ? reportletDto.getTitle() : "";
            String[][] fullContent = rendererDataHelper.getTableContent(reportletDto);
            if (fullContent != null && fullContent.length > 0) {
                // Row 0 holds the column headers and the remaining rows the body, and the header
                // row's length sets the column count.
                int cols = fullContent[0].length;
                int totalRows = fullContent.length;
                String[] columnHeaders = new String[cols];
                System.arraycopy(fullContent[0], 0, columnHeaders, 0, cols);
                String[][] content = new String[totalRows - 1][cols];
                // The copy moves row array references and does not duplicate the cells.
                System.arraycopy(fullContent, 1, content, 0, totalRows - 1);
                float tableHeight;
                float tableRenderHeight = 0;
                int width = container.getWidth();
                List<String> summaryRowLabels = new ArrayList<>();
                // User data holds summary definitions separated by semicolons, each with
                // comma-separated parts. Only a definition with at least three parts adds its
                // first part as a label, so "Total,sum,2;Avg,avg" yields just ["Total"].
                String calculationsDef = reportletDto.getUserData();
                if (calculationsDef != null && calculationsDef.trim().length() > 0) {
                    String[] calculationsDefParts = calculationsDef.split(";");
                    for (String calcDef : calculationsDefParts) {
                        String[] calcDefParts = calcDef.split(",");
                        if (calcDefParts.length > 2) {
                            String label = calcDefParts[0];
                            summaryRowLabels.add(label);
                        }
                    }
                }
                // render title
                float titleXCenterLocation = xLocation + (container.getWidth()/2);
                Font titleFont = new Font(DEFAULT_FONT_NAME, Font.BOLD, (int)TITLE_FONT_SIZE);
                float titleHeightUsed = createTextContent(title, titleXCenterLocation, yLocation , 0, true, titleFont, Color.BLACK, "\n", width);
                // The table starts directly under the title, so the height returned for the title
                // moves the start point down.
                yLocation = yLocation - titleHeightUsed;

                PdfTableRenderer.PdfTableProperties tableProperties = new PdfTableRenderer.PdfTableProperties();
                tableProperties.setDoc(doc);
                tableProperties.setCurrentPage(currentPage);
                tableProperties.setTableWidth(width);
                tableProperties.setColumnHeaders(columnHeaders);
                tableProperties.setContent(content);
                tableProperties.setSummaryRowLabels(summaryRowLabels);
                tableProperties.setLandscape(isLandscape);
                // The table renderer receives this renderer, the document and the current page,
                // and returns the total height it drew.
                tableRenderHeight = pdfTableRenderer.render(this, tableProperties, xLocation, yLocation, rendererImageHelper.getScale(TEXT_IMAGE_DPI));
                tableHeight = tableRenderHeight;
                // Worked example: page 792, table 300, title 20, y after title 600, container 200
                // gives actual 492, theoretical 372 and an offset of 120. A positive offset (the
                // title and table are taller than the container) makes the caller start a new page.
                float actualEndYInContainerCoordinates = PAGE_RECTANGLE.getHeight() - (yLocation - tableHeight);
                // The theoretical end adds the title height back so it measures from the container
                // top, while the actual end uses the start point after the title.
                float theoreticalEndYInContainerCoordinates = PAGE_RECTANGLE.getHeight() - (yLocation + titleHeightUsed - container.getHeight());
                offsetYInContainerCoordinates = actualEndYInContainerCoordinates - theoreticalEndYInContainerCoordinates;
            }
        }
    }

    /**
     * Create other image-based content, not tables
     */
    private void createImageContent(final ReportletContainerDto container, float xLocation, float yLocation) throws IOException {
        ReportletDto reportletDto = container.getReportlet();
        if (reportletDto != null) {
            // The chart image is built at the container's pixel size and drawn at the same size in
            // points.
            BufferedImage bufferedImage = rendererImageHelper.createReportletImage(reportletDto, container.getWidth(), container.getHeight());
            if (bufferedImage != null) {
                PDImageXObject ximage = LosslessFactory.createFromImage(doc, bufferedImage);
                float imageXLocation = xLocation;
                // drawImage places an image by its lower-left corner, so the container height is
                // subtracted from the top y.
                float imageYLocation = yLocation - container.getHeight();
                float width = container.getWidth();
                float height = container.getHeight();
                // draw the image
                contentStream.drawImage(ximage, imageXLocation, imageYLocation, width, height);
            }
        }
    }

    /**
     * Create a text type element as an image then embed as image into the pdf, returns the total height used.
     * Use TEXT_IMAGE_DPI as the scale.
     *
     * @param text the text to be written
     * @param xLocation x starting location
     * @param yLocation top y location (goes up as it increases)
     * @param padding space to add above and below text
     * @param centerX true if xLocation is center of bounding box of text, false if it is left edge
     * @param font font
     * @param color font color
     * @param lineBreak string for producing a line break
     * @param maxWidth images will wrap when the text is more than this, in px
     * @return height of rendered text, including padding above and below, in pdf coordinates (pixels at 72 dpi)
     * @throws IOException if the image cannot be written to the pdf
     */
    private float createTextContent(String text, float xLocation, float yLocation, float padding, boolean centerX, Font font, Color color,
            final String lineBreak, final int maxWidth) throws IOException {
        // Null text is drawn as an empty line instead of failing.
        if (text == null) {
            text = "";
        }
        float scale = rendererImageHelper.getScale(TEXT_IMAGE_DPI);
        List<String> lines = new ArrayList<>();
        // String.split treats the break string as a regular expression, which is why both "\n" and
        // "<br/>" work as literal separators.
        if (lineBreak != null && text.contains(lineBreak)) {
            lines.addAll(Arrays.asList(text.split(lineBreak)));
        } else {
            lines.add(text);
        }
        BufferedImage textImage = rendererImageHelper.createImageFromText(lines, font, color, scale, maxWidth);
        if (centerX) {
            // When centring, half the image width in points is taken off so that xLocation becomes
            // the left edge.
            xLocation = xLocation - ((float)textImage.getWidth() / scale / 2);
        }
        // The image is placed by its lower-left corner: with scale 4, a 600-pixel-high image is
        // 150 points tall, so a top of 700 with no padding gives 550.
        yLocation = yLocation - ((float)textImage.getHeight() / scale) - padding;
        PDImageXObject ximage = LosslessFactory.createFromImage(doc, textImage);
        contentStream.drawImage(ximage, xLocation, yLocation, (float)textImage.getWidth()/scale, (float)textImage.getHeight()/scale);
        // The returned height counts the padding twice, once above and once below, although only
        // the top padding moves the image.
        return ((float)textImage.getHeight() / scale) + (padding * 2);
    }

    /**
     * The collaborators are supplied by Spring constructor injection, and the drawing state is
     * created per render and not here.
     */
    public PdfReportRenderer(PdfTableRenderer pdfTableRenderer, RendererDataHelper rendererDataHelper,
                             RendererImageHelper rendererImageHelper, ReportletDataService reportletDataService) {
        this.pdfTableRenderer = pdfTableRenderer;
        this.rendererDataHelper = rendererDataHelper;
        this.rendererImageHelper = rendererImageHelper;
        this.reportletDataService = reportletDataService;
    }

}
