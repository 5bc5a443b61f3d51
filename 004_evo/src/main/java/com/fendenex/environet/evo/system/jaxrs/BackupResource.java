/*
 * Exposes backups as JSON under a versioned path such as /v1/backup: GET lists the backup files
 * and POST starts a backup job, both delegating straight to BackupService.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.system.svc.BackupService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The path segment must be v followed by digits, for example v2, or the request does not match
 * this resource.
 */
@Controller
@Path("/{v: v\\d+}/backup")
@AllArgsConstructor
public class BackupResource {

    private final BackupService backupService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<BackupDto> getBackupFiles(){
        return backupService.getBackupFiles();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public JobBatchDto createBackup(BackupJobDto backupJobDto, @Context UriInfo uriInfo){
        return backupService.createBackupJob(backupJobDto);
    }

}
