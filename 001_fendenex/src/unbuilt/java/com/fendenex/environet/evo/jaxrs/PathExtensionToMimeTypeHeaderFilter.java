package com.fendenex.environet.evo.jaxrs;

import java.io.IOException;
import java.util.HashMap;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Turns a known path extension (such as ".json") into the matching Accept or Content-Type header and removes the extension from the
 * request URI.
 *
 */
@PreMatching
@Provider
public class PathExtensionToMimeTypeHeaderFilter implements ContainerRequestFilter {

    /** A map of file name extensions to the MIME body types. */
    private static final HashMap<String, String> formatMap = new HashMap<String, String>();
    static {
        // Keys are compared exactly, so "JSON" or "Json" matches no entry.
        formatMap.put("csv", "text/csv");
        formatMap.put("xls", "application/vnd.ms-excel");
        formatMap.put("json", "application/json");
        formatMap.put("xml", "application/xml");
    }

    /**
     * This runs before resource matching (PreMatching), so the shortened URI is the one that gets
     * matched.
     */
    @Override
    public void filter(ContainerRequestContext context) throws IOException {
        UriInfo uriInfo = context.getUriInfo();
        String path = uriInfo.getPath();
        // The extension is everything after the first dot, so "a.v2.json" yields "v2.json". That
        // matches no entry, and the request is left unchanged.
        int dotPos = path.indexOf('.');
        // A dot at position 0 is not treated as an extension.
        if (dotPos > 0) {
            String extension = path.substring(dotPos + 1);
            String mime = formatMap.get(extension);
            if (mime != null) {
                // Set the Accept header for GET, the Content-Type header for POST and PUT.
                if (context.getMethod().equals("GET")) {
                    // Overwrites any Accept header the client sent.
                    context.getHeaders().putSingle("Accept", mime);
                } else if (context.getMethod().equals("POST")) {
                    context.getHeaders().putSingle("Content-Type", mime);
                } else if (context.getMethod().equals("PUT")) {
                    // Methods other than GET, POST and PUT get no header change, but the extension
                    // is still removed below.
                    context.getHeaders().putSingle("Content-Type", mime);
                }

                // Path extension found and mime type found. Rebuild the path so it
                // doesn't contain the requested mime extension.
                UriBuilder requestUriBuilder = uriInfo.getRequestUriBuilder();
                // Path of the full request URI.
                String requestPath = uriInfo.getRequestUri().getPath();
                // Remove the extension from the Uri path.
                requestUriBuilder.replacePath(requestPath.substring(0, requestPath.length() - (extension.length() + 1)));
                // Replace the Uri with the changed one.
                context.setRequestUri(requestUriBuilder.build());
            }
        }

    }

}
