/*
 * JAX-RS endpoints under a versioned path that store view images and read them back by relative
 * file path, with storage handled by ViewImageService. A POST returns 201 with a Location made
 * from the request URL plus the created image's relative path, with spaces encoded. A GET first
 * checks that the path stays inside the folder it is resolved against, then asks the service for
 * the bytes and serves them with a MIME type guessed from the file name.
 */
package com.fendenex.environet.evo.views.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewImageDto;
import com.fendenex.environet.evo.views.svc.ViewImageService;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/view-images")
public class ViewImageResource {
    private final ViewImageService viewImageService;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createViewImage(ViewImageDto viewImageDto, @Context UriInfo uriInfo) {
        if (viewImageDto == null) {
            // A missing body is rejected before the service is called.
            throw new InvalidParameterException(MessageKeys.VIEW_IMAGE_NULL_DEFINITION, new Object[0]);
        }

        final ViewImageDto createdViewImageDto = viewImageService.createViewImage(viewImageDto);

        // For example, an absolute path ending in /v1/view-images and a relative path 'a b/c.png'
        // give a URL ending in /v1/view-images/a%20b/c.png.
        final LinkDto selfLinkDto = new LinkDto(LinkDto.Relationship.self, uriInfo.getAbsolutePath() + "/" + encodeRelativeFilePath(createdViewImageDto.getRelativeFilePath()));
        viewImageDto.addLink(selfLinkDto);
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdViewImageDto).build();
    }

    @GET
    @Path("{relative-file-path : .+}")
    public Response getViewImage(@PathParam("relative-file-path") String relativeFilePath, @Context UriInfo uriInfo) {
        // Absolute or escaping paths get the same not-found error as an image that does not exist.
        if (!isContainedRelativePath(relativeFilePath)) {
            throw new EntityNotFoundException("A view image with relative path '" + relativeFilePath + "' was not found.");
        }
        final byte[] image = viewImageService.getViewImage(relativeFilePath);
        // A null result from the service is treated as a missing image.
        if (image == null) {
            throw new EntityNotFoundException("A view image with relative path '" + relativeFilePath + "' was not found.");
        }
        return Response.ok(image, FileStore.guessMimeTypeForFile(relativeFilePath)).build();
    }

    /**
     * Returns true if the given path is relative and does not leave the folder it is resolved against.
     */
    private static boolean isContainedRelativePath(String relativeFilePath) {
        if (relativeFilePath == null) {
            return false;
        }
        try {
            // Normalizing first collapses inner '..' segments, so 'a/../../b' becomes '../b' and
            // fails the startsWith check, 'a/../b' becomes 'b' and passes, and 'a/..' becomes
            // empty and fails.
            final java.nio.file.Path path = Paths.get(relativeFilePath).normalize();
            return !path.isAbsolute() && path.getRoot() == null && !path.toString().isEmpty() && !path.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Encodes spaces in the given path as '%20' for use in a URL path; other characters are left unchanged.
     * Returns null for a null path.
     */
    private static String encodeRelativeFilePath(String relativeFilePath) {
        String encodedPath = null;
        if (relativeFilePath != null) {
            // replaceAll reads the space as a regex, which matches only a literal space.
            encodedPath = relativeFilePath.replaceAll(" ", "%20");
        }

        return encodedPath;
    }

    public ViewImageResource(ViewImageService viewImageService) {
        this.viewImageService = viewImageService;
    }
}
