/*
 * Maps the root path to RootPage rendering for both GET and POST, using the injected FreeMarker
 * configuration and security flag. It also adds small diagnostic endpoints: a header and body
 * echo, a fixed greeting and a fixed JSON sample. Each request builds a new RootPage, so login
 * state is read fresh every time.
 */
package com.melritix.lanet.server.websecurity;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.web.views.RootPage;

import freemarker.template.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/")
public class RootResource {

    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    /**
     * This value is unboxed when passed to RootPage, so the context must supply a non-null value
     * or page creation throws NullPointerException.
     */
    @Context
    Boolean secure;

    @Context
    UriInfo uriInfo;

    @Context
    Request request;

    @Context
    HttpServletRequest servletRequest;

    private static final Logger LOGGER = LogManager.getLogger();

    @GET
    public String getIndex() {
        RootPage page = new RootPage(freeMarkerConfig, secure);
        return page.generatePage();
    }

    @POST
    public String getPostBack() {
        // The POST handler does not read the submitted form itself. It returns the same rendering
        // as GET, whose status block reflects whatever authentication state the subject has by
        // then.
        RootPage page = new RootPage(freeMarkerConfig, secure);
        return page.generatePage();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/echopost")
    public String echoJsonPost(@Context HttpHeaders headers, String body) {
        StringBuilder builder = new StringBuilder();
        MultivaluedMap<String, String> headerStrings = headers.getRequestHeaders();
        if (headerStrings.isEmpty()) {
            builder.append("No headers");
            builder.append("\r\n");
        } else {
            builder.append("\r\n");
            builder.append("Headers: ");
            builder.append("\r\n");
            // Each header takes one line, and every value, including the last, is followed by a
            // comma; for example, Accept with values a and b gives "Accept: a,b,".
            for (Map.Entry<String, List<String>> entry : headerStrings.entrySet()) {
                String headerKey = entry.getKey();
                List<String> headerValues = entry.getValue();
                builder.append(headerKey + ": ");
                for (String headerValue : headerValues) {
                    builder.append(headerValue);
                    builder.append(",");
                }
                builder.append("\r\n");
            }
        }
        builder.append("\r\n");
        builder.append("Body: ");
        builder.append("\r\n");
        // The raw request body is appended unchanged after a blank line and the Body label.
        builder.append(body);
        return builder.toString();
    }

    @GET
    @Path("/helloworld")
    public String helloWorld() {
        return "Hello LiveAction - \"Sam Example\"";
    }

    @GET
    @Path("/get_json")
    @Produces(MediaType.APPLICATION_JSON)
    public List<LinkedHashMap<String, String>> testfujjson() {
        // Returns a one-element list, and LinkedHashMap keeps key1 before key2 in the serialized
        // output.
        List<LinkedHashMap<String, String>> emptyData = new ArrayList<LinkedHashMap<String, String>>();

        LinkedHashMap<String, String> someValues = new LinkedHashMap<String, String>();
        someValues.put("key1", "value1");
        someValues.put("key2", "value2");

        emptyData.add(someValues);
        return emptyData;
    }

}
