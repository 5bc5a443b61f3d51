/*
 * Lets clients choose a format by adding .csv, .xls, .json or .xml to the path. Running before
 * resource matching, it maps the suffix to a MIME type and sets Accept for GET or Content-Type for
 * POST and PUT. It then removes the suffix from the request URI so the resource path matches
 * without it. An unknown suffix leaves the request untouched.
 */
package com.fendenex.environet.evo.jaxrs;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Priority;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Priority(1)
@PreMatching
@Provider
public class PathExtensionToMimeTypeHeaderFilter implements ContainerRequestFilter
{
  private static final HashMap<String, String> formatMap;
  static
  {
    formatMap = new HashMap<String, String>();
    formatMap.put("csv", "text/csv");
    formatMap.put("xls", "application/vnd.ms-excel");
    formatMap.put("json", "application/json");
    formatMap.put("xml", "application/xml");
  }

  @Override
  public void filter(ContainerRequestContext crc) throws IOException
  {
    UriInfo uriInfo = crc.getUriInfo();
    String path = uriInfo.getPath();
    // The first dot is used, so everything after it counts as the extension. "feeds.json" gives
    // "json", but "a.b/c.csv" gives "b/c.csv", which matches no format and is ignored. A dot at
    // index 0 is ignored too.
    int extensionIndex = path.indexOf('.');

    if (extensionIndex > 0)
    {
      String formatRequested = path.substring(extensionIndex + 1);
      String mimeType = formatMap.get(formatRequested);

      if (mimeType != null)
      {
        // Other methods, such as DELETE, still have the suffix stripped, with no header change.
        if (crc.getMethod().equals(HttpMethod.GET))
        {
          // Only one value so we can put it instead of add it.
          crc.getHeaders().putSingle(HttpHeaders.ACCEPT, mimeType);
        }
        else if (crc.getMethod().equals(HttpMethod.POST))
        {
          crc.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mimeType);
        }
        else if (crc.getMethod().equals(HttpMethod.PUT))
        {
          crc.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mimeType);
        }

        UriBuilder requestUriBuilder = uriInfo.getRequestUriBuilder();

        // Strip the extension from the request path
        path = uriInfo.getRequestUri().getPath();
        // The suffix length plus one for the dot is cut from the end of the full request path.
        // This works because the extension runs to the end of the relative path. Example:
        // /rest/v1/feeds.csv minus 4 characters gives /rest/v1/feeds.
        String newPath = path.substring(0, path.length() - (formatRequested.length() + 1));
        requestUriBuilder.replacePath(newPath);

        crc.setRequestUri(requestUriBuilder.build());
      }
    }
  }

}
