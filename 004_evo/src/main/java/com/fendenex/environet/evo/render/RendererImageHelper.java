/*
 * Produces the images that report renderers place: text drawn at a DPI-derived scale, charts, and
 * the pictures of image reportlets. createImageFromText measures text with font metrics taken from
 * a throwaway 1x1 image, wraps it with wrap, then draws each line on a transparent ARGB image.
 * createReportletImage chooses by chart type. USER_IMAGE decodes the reportlet's base64 userData;
 * any other type has HighchartsService turn the reportlet and its data into chart options.
 * exportChart posts those options as JSON to JndiService.HIGHCHARTS_LOCATION and reads the PNG
 * that comes back. Failures while reading an image or talking to the server surface as
 * FileRenderingException.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;
import com.fendenex.environet.evo.charts.svc.HighchartsService;
import com.fendenex.environet.evo.jaxrs.FileRenderingException;
import com.fendenex.environet.evo.svc.JndiService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/**
 * The images of a report: text set as an image, charts drawn by the chart export server
 * (JndiService.HIGHCHARTS_LOCATION) and the images of image reportlets.
 */
@Service
public class RendererImageHelper {

    private final HighchartsService highchartsService;
    private final ReportletDataService reportletDataService;
    /**
     * Serializes fields only, ignoring getters, and omits null fields, so the export request
     * carries just the chart DTO's set fields.
     */
    private final ObjectMapper chartMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * Image pixels per PDF point (1/72 inch) at the given resolution.
     */
    public float getScale(int dpi) {
        // For example, 300 dpi gives about 4.167 pixels per point, and 72 dpi gives 1.
        return dpi / 72f;
    }

    /**
     * The lines of text as an image, on a transparent ground, at the given scale: the font's
     * size is in points, and the image is scale pixels a point. A line wider than maxWidth points
     * wraps between words, and a word wider than that between characters; the image is as wide as
     * the widest line after wrapping, and one line high for no text.
     */
    public BufferedImage createImageFromText(List<String> lines, Font font, Color color, float scale, int maxWidth) {
        // The point size is turned into a pixel size; a 10-point font at scale 2 is drawn at 20.
        Font scaledFont = font.deriveFont(font.getSize2D() * scale);
        FontMetrics metrics = getFontMetrics(scaledFont);
        // maxWidth is converted from points to pixels, for example 200 points at scale 2 is 400
        // pixels, with a floor of 1 so a zero or negative width still wraps.
        List<String> wrapped = wrap(lines, metrics, Math.max(1, (int) (maxWidth * scale)));
        // BufferedImage needs positive dimensions, so the width starts at 1 and text of only empty
        // lines still yields a 1-pixel-wide image.
        int width = 1;
        for (String line : wrapped) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        int height = Math.max(1, wrapped.size()) * metrics.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(scaledFont);
        graphics.setColor(color);
        for (int i = 0; i < wrapped.size(); i++) {
            // The y coordinate is the baseline, so adding the ascent puts the top of the first
            // line at 0 and stacks each following line one font height lower.
            graphics.drawString(wrapped.get(i), 0, i * metrics.getHeight() + metrics.getAscent());
        }
        graphics.dispose();
        return image;
    }

    /**
     * The lines wrapped to maxWidth pixels of the font: between words where a line is too wide,
     * between characters where a word is (a line keeps at least one character).
     */
    static List<String> wrap(List<String> lines, FontMetrics metrics, int maxWidth) {
        // Each input line yields at least one output line. Splitting with limit -1 keeps empty
        // strings, so repeated or trailing spaces survive as empty words, and an empty line stays
        // one empty line.
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            String current = "";
            for (String word : line.split(" ", -1)) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (metrics.stringWidth(candidate) <= maxWidth) {
                    current = candidate;
                    continue;
                }
                // current is empty only at the start of a line, so a first word that is too wide
                // goes straight to character breaking without emitting an empty line.
                if (!current.isEmpty()) {
                    wrapped.add(current);
                }
                current = word;
                // Each pass cuts the longest prefix that fits, shrinking end from length - 1 down
                // to 1, so every piece keeps at least one character and the loop always advances.
                // For example, "abcdef" where three characters fit gives "abc" and leaves "def" as
                // current, and following words may still join it.
                while (metrics.stringWidth(current) > maxWidth && current.length() > 1) {
                    int end = current.length() - 1;
                    while (end > 1 && metrics.stringWidth(current.substring(0, end)) > maxWidth) {
                        end--;
                    }
                    wrapped.add(current.substring(0, end));
                    current = current.substring(end);
                }
            }
            // The remainder of the line is always emitted, even when it is empty.
            wrapped.add(current);
        }
        return wrapped;
    }

    /**
     * The reportlet's chart, width by height pixels, from the chart export server; the image of
     * an image reportlet; null for a reportlet that is no chart.
     */
    public BufferedImage createReportletImage(ReportletDto reportletDto, int width, int height) {
        // Only USER_IMAGE takes the decoding path; every other type, including one enumLookup does
        // not recognise, goes to the chart service, and a null chart from it yields null.
        if (CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class) == ReportletChartType.USER_IMAGE) {
            return createUserImageForReportlet(reportletDto);
        }
        HighchartsDto chart = highchartsService.convertToHighchart(reportletDto,
                reportletDataService.getReportletData(reportletDto), width, height);
        return chart == null ? null : exportChart(chart);
    }

    /**
     * The image of an image reportlet: its userData, an image in base64 (a data URL or the bare
     * base64); null when there is none.
     */
    public BufferedImage createUserImageForReportlet(ReportletDto reportletDto) {
        String userData = reportletDto.getUserData();
        if (userData == null || userData.trim().isEmpty()) {
            return null;
        }
        // In a data URL, everything after the first "base64," (7 characters) is taken; otherwise
        // the whole userData is treated as base64.
        String base64 = userData.contains("base64,") ? userData.substring(userData.indexOf("base64,") + 7) : userData;
        try {
            // ImageIO.read returns null when no installed reader recognises the bytes, so an
            // undecodable image gives null rather than an exception.
            return ImageIO.read(new ByteArrayInputStream(FileStore.getFileBytesFromBase64(base64.trim())));
        } catch (IOException e) {
            throw new FileRenderingException("Cannot read the image of reportlet " + reportletDto.getTitle() + ".", e);
        }
    }

    /**
     * Posts the chart's options to the export server ({"infile": options, "type": "png"}) and
     * reads the PNG it answers.
     */
    private BufferedImage exportChart(HighchartsDto chart) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("infile", chart);
        request.put("type", "png");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(JndiService.HIGHCHARTS_LOCATION).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body must be written before getResponseCode, which sends the request and
                // waits for the answer.
                chartMapper.writeValue(out, request);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FileRenderingException("The chart export server answered " + connection.getResponseCode() + ".");
            }
            try (InputStream in = connection.getInputStream()) {
                // ImageIO.read does not close the stream it reads, so the try-with-resources
                // closes it.
                return ImageIO.read(in);
            }
        } catch (IOException e) {
            throw new FileRenderingException("Cannot get the chart from the chart export server.", e);
        }
    }

    private static FontMetrics getFontMetrics(Font font) {
        // Text metrics depend on the antialiasing hint, so the hint here matches the one used when
        // drawing, keeping measured widths equal to drawn widths.
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            return graphics.getFontMetrics(font);
        } finally {
            graphics.dispose();
        }
    }

    public RendererImageHelper(HighchartsService highchartsService, ReportletDataService reportletDataService) {
        this.highchartsService = highchartsService;
        this.reportletDataService = reportletDataService;
    }
}
