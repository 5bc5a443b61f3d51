package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraMibFileDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Provides facilities for MIB file management
 */
@Service
public class MibFileService {

    private final NiagaraMibFileDao niagaraMibFileDao;

    private final StationService stationService;

    /**
     * Returns a query of mibs
     * @param query used to search for MIB files
     * @return matching MIB files
     */
    public QueryResult<StationFileDto> getMibFiles(Query query) {
        return niagaraMibFileDao.getMibFiles(query);
    }

    /**
     * Loads a MIB file contents via Niagara
     * @param mibFile file contents
     * @return StationFileDto with imported Mib description
     * @throws IOException if writing the imported file fails
     */
    public StationFileDto importMib(StationFileDto mibFile) throws IOException {
        if (mibFile == null) {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_MIB_FILE);
        }
        // A missing or empty raw payload is rejected before any import is attempted.
        if (mibFile.getRawFileData() == null || mibFile.getRawFileData().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.STATION_EMPTY_MIB_FILE);
        }

        StationFileDto stationFileDto = niagaraMibFileDao.importMib(mibFile);
        // The file is written to the path that the import returned. If the write throws, the
        // import has already been done.
        stationService.writeFile(stationFileDto.getPath(), stationFileDto.getBytesAsBase64());

        return stationFileDto;
    }

    /* Constructor */

    public MibFileService(NiagaraMibFileDao niagaraMibFileDao, StationService stationService) {
        this.niagaraMibFileDao = niagaraMibFileDao;
        this.stationService = stationService;
    }
}
