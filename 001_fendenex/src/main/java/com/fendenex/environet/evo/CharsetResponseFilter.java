/*
 * Adds a UTF-8 charset to a response's Content-Type when the media type names none, replacing the
 * header with a single value. For example, "application/json" becomes
 * "application/json;charset=utf-8", while a null media type leaves the headers untouched.
 */
package com.fendenex.environet.evo;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;

public class CharsetResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        MediaType contentType = responseContext.getMediaType();
        if (contentType != null) {
            String mediaType = contentType.toString();
            if (!mediaType.contains("charset")) {
                // no charset given, so declare utf-8
                mediaType += ";charset=utf-8";
                responseContext.getHeaders().putSingle("Content-Type", mediaType);
            }
        }
    }
}
