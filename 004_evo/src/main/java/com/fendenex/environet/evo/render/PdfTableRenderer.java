/*
 * Draws each cell's text as an image made by RendererImageHelper and places it with PDFBox. A
 * row's height is that of its tallest cell image, so each cell is rendered once to measure the row
 * and again to draw it. Column widths are worked out once, before any row is drawn. In render, y
 * is the top edge of the next row and drops by each row's height; a new page resets it to the top
 * margin.
 */
package com.fendenex.environet.evo.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.springframework.stereotype.Service;

import lombok.Data;

/**
 * Draws a table of a PDF report: a header row, the content rows, and the summary rows (those whose
 * first cell is one of the summary labels), the header and summary rows in bold on grey. The
 * columns share the table's width in proportion to their widest text; text wider than its column
 * wraps. A row that no longer fits above the page's bottom margin starts a new page, where the
 * header row is drawn again.
 */
@Service
public class PdfTableRenderer {

    /**
     * Space in points between a cell's border and its text, on each side.
     */
    static final float CELL_PADDING = 2;
    /**
     * Font size in points, used both to measure column widths and to render cell text.
     */
    static final int FONT_SIZE = 8;
    /**
     * Grey fill behind header and summary cells.
     */
    private static final Color HEADER_FILL = new Color(0xDD, 0xDD, 0xDD);

    private final RendererImageHelper rendererImageHelper;

    /**
     * Draws the table with its top left corner at x, y (PDF coordinates of the renderer's current
     * page), the text as images of the given scale (pixels a point).
     *
     * @return the height of the rows drawn, on all pages, in points
     */
    public float render(PdfReportRenderer renderer, PdfTableProperties properties, float x, float y, float scale)
            throws IOException {
        String[] headers = properties.getColumnHeaders();
        String[][] content = properties.getContent();
        // Null labels mean that no row is a summary.
        List<String> summaryRowLabels = properties.getSummaryRowLabels() != null
                ? properties.getSummaryRowLabels() : Collections.emptyList();
        float[] widths = getColumnWidths(headers, content, properties.getTableWidth());
        // In landscape the page lies on its side, so its vertical extent is the rectangle's width.
        float pageTop = (properties.isLandscape() ? renderer.PAGE_RECTANGLE.getWidth() : renderer.PAGE_RECTANGLE.getHeight())
                - PdfReportRenderer.PAGE_MARGIN;
        PDDocument doc = properties.getDoc();
        // Drawing starts on the properties' current page; pages added below are not written back
        // to properties.
        PDPageContentStream stream = renderer.getContentStreamForPage(properties.getCurrentPage(), properties.isLandscape());

        // The header row counts toward the returned height like any other row.
        float height = drawRow(stream, doc, headers, widths, x, y, true, scale);
        y -= height;
        for (String[] row : content) {
            // An empty row is never a summary; with labels ["Total"], the row ["Total", "12"] is
            // drawn bold on grey.
            boolean summary = row.length > 0 && summaryRowLabels.contains(row[0]);
            // Measured before drawing so the page break can be decided first.
            float rowHeight = getRowHeight(row, widths, summary, scale);
            // A row taller than a page is drawn on its new page all the same.
            if (y - rowHeight < PdfReportRenderer.PAGE_MARGIN) {
                PDPage page = renderer.addPage(properties.isLandscape());
                stream = renderer.getContentStreamForPage(page, properties.isLandscape());
                y = pageTop;
                float headerHeight = drawRow(stream, doc, headers, widths, x, y, true, scale);
                // Repeated header rows add to the total height as well.
                height += headerHeight;
                y -= headerHeight;
            }
            float drawn = drawRow(stream, doc, row, widths, x, y, summary, scale);
            height += drawn;
            y -= drawn;
        }
        return height;
    }

    /**
     * The columns' widths: the table's width shared in proportion to each column's widest text,
     * unwrapped, with its padding.
     */
    static float[] getColumnWidths(String[] headers, String[][] content, int tableWidth) {
        // Bold metrics measure every cell, header and content alike, so a column's width does not
        // depend on which rows turn out to be bold.
        FontMetrics bold = getFontMetrics(new Font(PdfReportRenderer.DEFAULT_FONT_NAME, Font.BOLD, FONT_SIZE));
        float[] widths = new float[headers.length];
        float total = 0;
        for (int column = 0; column < headers.length; column++) {
            float widest = bold.stringWidth(text(headers[column]));
            for (String[] row : content) {
                // Rows shorter than the header are skipped for the columns they lack.
                if (column < row.length) {
                    widest = Math.max(widest, bold.stringWidth(text(row[column])));
                }
            }
            // Text 40 wide with padding 2 on each side gives a natural width of 44.
            widths[column] = widest + 2 * CELL_PADDING;
            total += widths[column];
        }
        for (int column = 0; column < widths.length; column++) {
            // Natural widths 44 and 116 (total 160) at tableWidth 400 become 110 and 290; total is
            // never zero when there is a column, since each width includes padding.
            widths[column] = widths[column] * tableWidth / total;
        }
        return widths;
    }

    /**
     * Pixels are turned into points by dividing by scale: at scale 2 a 30-pixel image is 15
     * points, and padding makes the row 19.
     */
    private float getRowHeight(String[] row, float[] widths, boolean bold, float scale) {
        float height = 0;
        for (int column = 0; column < widths.length; column++) {
            // Every column is rendered, so a cell missing from a short row still gets its empty
            // image.
            BufferedImage image = cellImage(row, column, widths, bold, scale);
            height = Math.max(height, image.getHeight() / scale);
        }
        return height + 2 * CELL_PADDING;
    }

    private float drawRow(PDPageContentStream stream, PDDocument doc, String[] row, float[] widths, float x, float y,
            boolean bold, float scale) throws IOException {
        float height = getRowHeight(row, widths, bold, scale);
        float cellX = x;
        for (int column = 0; column < widths.length; column++) {
            // The fill comes before the outline, so the border is drawn on top of the grey.
            if (bold) {
                stream.setNonStrokingColor(HEADER_FILL);
                stream.addRect(cellX, y - height, widths[column], height);
                stream.fill();
            }
            stream.setStrokingColor(Color.BLACK);
            stream.addRect(cellX, y - height, widths[column], height);
            stream.stroke();
            BufferedImage image = cellImage(row, column, widths, bold, scale);
            float imageHeight = image.getHeight() / scale;
            // Placed a padding in from the left and top edges; PDF y grows upward, so the image's
            // bottom edge is y minus padding minus its height.
            stream.drawImage(LosslessFactory.createFromImage(doc, image), cellX + CELL_PADDING,
                    y - CELL_PADDING - imageHeight, image.getWidth() / scale, imageHeight);
            cellX += widths[column];
        }
        return height;
    }

    private BufferedImage cellImage(String[] row, int column, float[] widths, boolean bold, float scale) {
        Font font = new Font(PdfReportRenderer.DEFAULT_FONT_NAME, bold ? Font.BOLD : Font.PLAIN, FONT_SIZE);
        String text = column < row.length ? text(row[column]) : "";
        return rendererImageHelper.createImageFromText(Collections.singletonList(text), font, Color.BLACK, scale,
                (int) (widths[column] - 2 * CELL_PADDING));
    }

    private static String text(String cell) {
        return cell == null ? "" : cell;
    }

    private static FontMetrics getFontMetrics(Font font) {
        // A 1x1 image exists only to supply a Graphics2D for the metrics; it is disposed straight
        // after.
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            return graphics.getFontMetrics(font);
        } finally {
            graphics.dispose();
        }
    }

    public PdfTableRenderer(RendererImageHelper rendererImageHelper) {
        this.rendererImageHelper = rendererImageHelper;
    }

    /**
     * What to draw: the document and its page to start on, the table's width in points, the
     * header cells, the content rows and the first cells of the summary rows among them.
     */
    @Data
    public static class PdfTableProperties {
        private PDDocument doc;
        private PDPage currentPage;
        /**
         * In points; split among the columns by getColumnWidths.
         */
        private int tableWidth;
        private String[] columnHeaders;
        private String[][] content;
        /**
         * May be null, in which case no row is a summary.
         */
        private List<String> summaryRowLabels;
        /**
         * Picks the orientation of the pages added and the page top used after a break.
         */
        private boolean landscape;
    }
}
