/*
 * Saves uploaded view images and reads them back from the view_images store. createViewImage
 * checks the extension and content, saves the base64 bytes through FileStore, and returns the same
 * DTO holding a path relative to view_images/ with the bytes cleared. getViewImage takes such a
 * relative path, confirms it stays inside view_images, then reads the file.
 */
package com.fendenex.environet.evo.views.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewImageDto;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Service;

@Service
public class ViewImageService {

    public ViewImageDto createViewImage(ViewImageDto viewImageDto) {

        // make sure this is an acceptable file extension, save the file, and return the new path

        ViewImageFileExtension fileExt = CommonUtils.enumLookup(
                viewImageDto.getFileExtension(),
                ViewImageFileExtension.class);

        // A null from the enum lookup means the extension is not listed in ViewImageFileExtension.
        if (fileExt == null) {
            throw new InvalidParameterException(
                    MessageKeys.FILE_UNSUPPORTED_EXTENSION,
                    viewImageDto.getFileExtension());
        }

        if (viewImageDto.getFileBytes() == null || viewImageDto.getFileBytes().isEmpty()) {
            throw new InvalidParameterException(
                    MessageKeys.VIEW_IMAGE_EMPTY_FILE);
        }

        final String relativeFilePath = FileStore.saveBase64ViewImage(
                viewImageDto.getName(),
                viewImageDto.getFileExtension(),
                viewImageDto.getFileBytes());

        // Drops the 12-character prefix, so "view_images/a.png" becomes "a.png", matching what
        // getViewImage expects.
        final String pathPrefix = "view_images/";
        viewImageDto.setRelativeFilePath(relativeFilePath.substring(pathPrefix.length()));

        // don't return the bytes, along with the path
        viewImageDto.setFileBytes(null);

        return viewImageDto;
    }

    public byte[] getViewImage(String relativeFilePath) {
        final Path baseDir = Paths.get("view_images").normalize();
        final Path resolved = baseDir.resolve(relativeFilePath).normalize();
        // For example, "../x" normalizes to "x", which lies outside view_images and is rejected
        // here before any read.
        if (!resolved.startsWith(baseDir)) {
            throw new IllegalArgumentException("Invalid view image path: " + relativeFilePath);
        }
        return FileStore.retrieveFileBytes("view_images/" + relativeFilePath);
    }
}
