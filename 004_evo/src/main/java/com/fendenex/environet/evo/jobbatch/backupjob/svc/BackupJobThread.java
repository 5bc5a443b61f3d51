/*
 * Runs one backup as a background job. BackupService does the work of each step; this class fixes
 * their order, checks for interruption between them and cleans up afterwards. If the admin login
 * fails, the job ends before the progress flag or any file is touched. An IOException or
 * RuntimeException from any step becomes a JobThreadException that carries its message, and a
 * successful run reports the backup's name.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.svc;

import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThreadException;
import com.fendenex.environet.evo.security.EnvironetLoginModule;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.system.svc.BackupService;

import java.io.File;
import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.context.ApplicationContext;

/**
 * 
 * This is the thread for the backup job. It gathers the version, the station, the file store and a
 * database dump in a folder of the backups location, then zips the folder into the backup's file
 * beside it and removes the folder. While it runs, BackupService.IS_BACKUP_IN_PROGRESS is set.
 *
 */
public class BackupJobThread extends JobThread {

	private final BackupService backupService;

	private final BackupJobDto backupJobDto;

	/**
	 * Instantiates a new backup job thread.
	 *
	 * @param job the job
	 * @param applicationContext the application context
	 */
	public BackupJobThread(BackupJobDto job, ApplicationContext applicationContext) {
		super(job, true, applicationContext);
		this.backupJobDto = (BackupJobDto) getJob();
		// Looked up in the context because the service creates this thread with new, not as a
		// Spring bean.
		this.backupService = applicationContext.getBean(BackupService.class);
	}

	/**
	 * Do run.
	 *
	 * @throws InterruptedException the interrupted exception
	 */
	@Override
	protected void doRun() throws InterruptedException {

		try {
			// The station is asked to save through Niagara, which needs a session.
			new EnvironetLoginModule().loginAsAdmin();
		} catch (LoginException ex) {
			// Thrown before the try below, so it is not wrapped in a JobThreadException and no
			// cleanup runs.
			throw new RuntimeException("Evo admin login failed.", ex);
		}

		// The backup name ends in ".zip"; the folder is named without it, so zipping it writes the
		// backup's file.
		File backupDir = new File(JndiService.BACKUPS_LOCATION, FilenameUtils.removeExtension(backupJobDto.getBackupName()));
		// Set only after zipping has returned, so the finally block can tell a finished zip from a
		// partial one.
		boolean isZipped = false;

		// Static state shared with the rest of the application; it is set just before the try, so
		// the finally block clears it on every path out.
		BackupService.IS_BACKUP_IN_PROGRESS = true;
		try {
			// Saved first, so the station files copied below hold its current state.
			backupService.saveStation();
			// An InterruptedException from a step or a check is not caught below; it leaves doRun
			// unwrapped, after the finally block has cleaned up.
			checkInterrupted();

			// Also creates the backups location if it is missing; it throws IOException if a plain
			// file already has the folder's name.
			FileUtils.forceMkdir(backupDir);
			backupService.backupEnvironetVersion(backupDir);
			backupService.backupNiagara(backupDir, backupJobDto.isIncludeHistories());
			checkInterrupted();

			backupService.backupFileStore(backupDir);
			checkInterrupted();

			// The dump holds this batch as IN_PROGRESS; RestoreService deletes it after a restore.
			backupService.backupDatabase(backupDir);
			checkInterrupted();

			backupService.zipBackupFolder(backupDir);
			isZipped = true;
		} catch (IOException | RuntimeException e) {
			// The job's message then says which step failed, e.g. "Backup failed: Error creating
			// database backup."
			throw new JobThreadException("Backup failed: " + e.getMessage(), e);
		} finally {
			// deleteQuietly swallows its own errors, so cleanup never replaces the exception that
			// ended the try.
			FileUtils.deleteQuietly(backupDir);
			// A cancelled or failed backup leaves no partial zip to be listed or restored.
			if (!isZipped) {
				// For a backup named "nightly.zip", the folder is "nightly" and the file removed
				// here is "nightly" with BACKUP_FILE_TYPE appended.
				FileUtils.deleteQuietly(new File(backupDir.getPath() + BackupService.BACKUP_FILE_TYPE));
			}
			BackupService.IS_BACKUP_IN_PROGRESS = false;
		}

		// Reached only when the try completed, because the catch always rethrows.
		setSuccessMessage(backupJobDto.getBackupName());
	}
}
