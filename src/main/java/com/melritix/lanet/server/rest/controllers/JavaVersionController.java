/*
 * Serves, as JSON, the version string of the Java runtime the server is running on. The string is
 * read from Runtime.version() on each request and wrapped in a metadata response.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/system/javaVersion")
@Produces(MediaType.APPLICATION_JSON)
public class JavaVersionController extends AuthenticatedController {

    @GET
    @ApiOperation(value = "Gets the java version used by the server", response = JavaVersionResponse.class)
    public JavaVersionResponse getJavaVersion() {
        // Runtime.version() describes the JVM executing this code, so the reply reflects the
        // runtime actually in use.
        return new JavaVersionResponse(Runtime.version().toString());
    }

    public static final class JavaVersionResponse extends MetadataWrappedResponse {
        private final String javaVersionString;

        public JavaVersionResponse(String javaVersionString) {
            super();
            ValidationUtils.checkNull(javaVersionString);
            this.javaVersionString = javaVersionString;
        }

        /**
         * Serialized under the key javaVersion instead of the name derived from the getter.
         */
        @JsonProperty("javaVersion")
        public String getJavaVersionString() {
            return javaVersionString;
        }
    }
}
