/*
 * Lists the MIB files in the mibs folder under the Niagara home and checks uploaded text before it
 * becomes one there. A GET turns each plain file of the folder into a file DTO through
 * StationService and lets the query filter, order and page them. A POST strips comments, requires
 * a module header followed by END, settles on a plain file name, and hands the name, folder and
 * Base64 content to the same StationService method.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.StationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.Sys;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * The SNMP MIB files the station knows: the files in its mibs folder. An import is checked to be
 * a MIB module here; the web application, on the same host, writes the file at the path given back.
 */
@Path("/mib-files")
public class MibFileResource extends BaseResource
{
    /**
     * Folder name that both methods pass to StationService; for the listing it is also resolved
     * under the Niagara home.
     */
    static final String MIBS_DIRECTORY = "mibs";

    /**
     * The module header, "NAME DEFINITIONS ::= BEGIN", possibly with a tagging default between.
     */
    private static final Pattern MODULE_HEADER = Pattern.compile(
            "(?m)^\\s*([A-Za-z][A-Za-z0-9-]*)\\s+DEFINITIONS\\s+(?:[A-Z]+\\s+TAGS\\s+)?::=\\s*BEGIN\\b");
    /**
     * Matches a line holding only END, with optional spaces; importMib searches for it only after
     * the header.
     */
    private static final Pattern MODULE_END = Pattern.compile("(?m)^\\s*END\\s*$");

    private final StationService stationService = new StationService();

    @GET
    public QueryResult<StationFileDto> getMibFiles(Query query)
    {
        List<StationFileDto> mibFiles = new ArrayList<>();
        // Only plain files count, so subfolders are skipped; listFiles gives null when the folder
        // is missing or unreadable, which leaves the list empty.
        File[] files = new File(Sys.getNiagaraHome(), MIBS_DIRECTORY).listFiles(File::isFile);
        if (files != null)
        {
            // Sorting by path gives a stable order, which is by file name within the one folder.
            Arrays.sort(files);
            for (File file : files)
            {
                // Null stands where importMib passes the Base64 content.
                mibFiles.add(stationService.getStationFileDto(file.getName(), MIBS_DIRECTORY, null));
            }
        }
        return Query.executeQuery(query, mibFiles);
    }

    /**
     * @param mibFile the module's text in rawFileData; the file is named fileName, or after the
     *        module when no name is given
     * @return the file: its name, path and content as Base64
     */
    @POST
    public StationFileDto importMib(StationFileDto mibFile)
    {
        if (mibFile == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_MIB_FILE);
        }
        String text = mibFile.getRawFileData();
        if (text == null || text.trim().isEmpty())
        {
            throw new InvalidParameterException(MessageKeys.STATION_EMPTY_MIB_FILE);
        }
        // Drops everything from "--" to the end of each line, so that a header or END inside a
        // comment is not matched; only the matching uses this stripped text.
        String withoutComments = text.replaceAll("--[^\\n]*", "");
        Matcher header = MODULE_HEADER.matcher(withoutComments);
        // The END search starts at the header's end, so an END above the header does not count.
        if (!header.find() || !MODULE_END.matcher(withoutComments.substring(header.end())).find())
        {
            throw new InvalidParameterException(MessageKeys.STATION_INVALID_MIB_FILE, "it has no \"DEFINITIONS ::= BEGIN ... END\" module");
        }
        // A blank name falls back to the module name: a header "IF-MIB DEFINITIONS ::= BEGIN"
        // gives "IF-MIB.mib".
        String fileName = mibFile.getFileName() == null || mibFile.getFileName().trim().isEmpty()
                ? header.group(1) + ".mib" : mibFile.getFileName().trim();
        // Refuses names such as "a/b.mib", "a\b.mib" or ".x.mib"; a given name is only trimmed,
        // not otherwise changed.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.startsWith("."))
        {
            throw new InvalidParameterException(MessageKeys.STATION_INVALID_MIB_FILE, "its name '" + fileName + "' is not a plain file name");
        }
        // The content sent back is the text as uploaded, comments included, encoded from UTF-8.
        return stationService.getStationFileDto(fileName, MIBS_DIRECTORY,
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }
}
