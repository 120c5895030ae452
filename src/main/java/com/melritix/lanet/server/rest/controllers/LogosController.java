/*
 * Serves REST endpoints under /logos for listing, uploading, replacing, deleting and downloading
 * custom logo images and for choosing the default logo, with storage handled by the injected
 * LogoManager. Uploads arrive as multipart form data: the handlers check the name, file name and
 * extension, then read the stream into a byte array capped at 1048576 bytes before passing it to
 * the manager. Unknown ids and storage or input failures are reported as 400 errors carrying a
 * user message. Create, update, delete and default selection require the ADMIN role, and the image
 * download streams the stored file after decoding and re-encoding it.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.logo.Logo;
import com.melritix.lanet.server.logo.LogoManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.logo.UpdateDefaultLogoIdRequest;
import com.melritix.lanet.server.rest.responses.LogoResponse;
import com.melritix.lanet.server.rest.responses.LogosResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.FilenameUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Api(value = "/logos", description = "The endpoint for getting custom logos")
@Path("/logos")
@Produces(MediaType.APPLICATION_JSON)
public class LogosController {
    @Context
    LogoManager logoManager;

    @Context
    UriInfo uriInfo;

    @ApiOperation(value = "Get all logos", response = LogosResponse.class)
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @AuthenticationRequired
    public LogosResponse get() {
        // Maps every managed logo to a response and pairs the list with the current default logo
        // id.
        final List<LogoResponse> logoResponses = logoManager.getLogos().stream().map(LogoResponse::new).collect(Collectors.toList());
        return new LogosResponse(logoResponses, logoManager.getDefaultLogoId());
    }

    @ApiOperation(value = "Create a new logo", response = LogoResponse.class)
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed(Role.ADMIN)
    public LogoResponse post(@Context HttpServletRequest request,
                             @FormDataParam("name") String name,
                             @FormDataParam("isDefault") Boolean isDefault,
                             @FormDataParam("file") InputStream in,
                             @FormDataParam("file") FormDataContentDisposition fileDetail) {
        try {
            // Checks run in a fixed order (name, stream, file name, extension), so the upload is
            // only read once all of its metadata is acceptable.
            if (name == null) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "name property is required when creating a new logo.", uriInfo);
            }

            if (in == null) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "file property is required when creating a new logo.", uriInfo);
            }

            String fileName = fileDetail.getFileName();
            if (StringUtils.isNullOrEmptyString(fileName)) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid file name. Null or empty file name not allowed", uriInfo);
            }

            // throw invalid file type error
            if (!isFileTypeAcceptable(fileName)) {
                // The error lists the accepted extensions joined with commas.
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, String.format("Invalid file type. Acceptable file type: [%s].",
                        String.join(", ", LogoManager.ACCEPTABLE_FILE_TYPES)), uriInfo);
            }

            // Reading can throw IOException for an oversized file; that, store failures and
            // IllegalArgumentException all land in the catch below and become 400 with the
            // exception's message.
            return new LogoResponse(logoManager.createNewLogo(name, isDefault, getImageByteArrayFromRequest(request, in)));
        } catch (IOException | PropNodeStoreException | IllegalArgumentException ex) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, ex.getMessage(), uriInfo);
        }
    }

    @ApiOperation(value = "Get a logo image given its id", response = Response.class)
    @GET
    @Path("/{id}/file")
    public Response getFile(@PathParam("id") UUID id) {
        // The same Logo is used for the existence check, the file stream, the file name and the
        // content type.
        final Logo logo = logoManager.getLogo(id);
        // logo does not exist with this id
        if (logo == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo with specified Id not found.", uriInfo);
        }

        // logo file for this id does not exist = partially corrupted logo file !
        if (!logo.getFile().exists()) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo file doesn't exist any more. Could be caused by corrupted update file operation.", uriInfo);
        }

        StreamingOutput logoImage = convertImageToStreamingOutput(logo.getFile());
        // The content type is "image/" plus the stored file's extension, so logo.png is served as
        // image/png, and the body is sent inline.
        return ApiUtils.createInlineResponse(logoImage, logo.getFile().getName(), "image/" + FilenameUtils.getExtension(logo.getFile().getName()));
    }

    @ApiOperation(value = "Get a logo given its id", response = LogoResponse.class)
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @AuthenticationRequired
    public LogoResponse get(@PathParam("id") UUID id) {
        final Logo logo = logoManager.getLogo(id);
        if (logo == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo with specified Id not found.", uriInfo);
        }

        return new LogoResponse(logo);
    }

    @ApiOperation(value = "Update a logo given its id", response = LogoResponse.class)
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed(Role.ADMIN)
    public LogoResponse put(@PathParam("id") UUID id,
                            @Context HttpServletRequest request,
                            @FormDataParam("name") String name,
                            @FormDataParam("isDefault") Boolean isDefault,
                            @FormDataParam("file") InputStream in,
                            @FormDataParam("file") FormDataContentDisposition fileDetail) {
        try {
            // The file part is optional on update; the file name and type are validated only when
            // a stream is present.
            if (in != null) {
                String fileName = fileDetail.getFileName();
                if (StringUtils.isNullOrEmptyString(fileName)) {
                    throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid file name. Null or empty file name not allowed", uriInfo);
                }

                // throw invalid file type error
                if (!isFileTypeAcceptable(fileName)) {
                    throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, String.format("Invalid file type. Acceptable file type: [%s].",
                            String.join(", ", LogoManager.ACCEPTABLE_FILE_TYPES)), uriInfo);
                }
            }

            // When no file was sent, null is passed as the image bytes; a null result from the
            // manager means the id was unknown.
            final Logo updatedLogo = logoManager.updateLogo(id, name, isDefault, in != null ? getImageByteArrayFromRequest(request, in) : null);
            if (updatedLogo == null) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo with specified Id not found.", uriInfo);
            }

            return new LogoResponse(updatedLogo);
        } catch (IOException | PropNodeStoreException | IllegalArgumentException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @ApiOperation(value = "Delete a logo given its id", response = LogoResponse.class)
    @DELETE
    @Path("/{id}")
    @RolesAllowed(Role.ADMIN)
    public LogoResponse delete(@PathParam("id") UUID id) {
        try {
            // The manager returns the removed logo, or null when the id is unknown, which becomes
            // a 400.
            final Logo deletedLogo = logoManager.deleteLogo(id);
            if (deletedLogo == null) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo with specified Id not found.", uriInfo);
            }

            return new LogoResponse(deletedLogo);
        } catch (IOException | PropNodeStoreException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @ApiOperation(value = "Update which logo is default", response = UpdateDefaultLogoIdRequest.class)
    @PUT
    @Path("/defaultId")
    @Consumes({MediaType.APPLICATION_JSON})
    @RolesAllowed(Role.ADMIN)
    public UpdateDefaultLogoIdRequest put(UpdateDefaultLogoIdRequest request) {
        // A null id is passed straight to the manager, while a non-null id must name an existing
        // logo.
        if (request.getId() != null && logoManager.getLogo(request.getId()) == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Logo with specified Id not found.", uriInfo);
        }

        try {
            logoManager.setDefaultLogoId(request.getId());
            // After the default is stored, the request is echoed back as the response body.
            return request;
        } catch (PropNodeStoreException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    // -------------------------------------------------------
    // Private Helper Methods
    // -------------------------------------------------------

    private static byte[] getImageByteArrayFromRequest(HttpServletRequest request, InputStream in) throws IOException {
        // Both arguments must be non-null.
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(in);

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            int bytesReadSoFar = 0;
            int len;
            byte[] buffer = new byte[10240];

            // Process one chunk at a time and throw exception if bytes read so far > size of max file.
            while ((len = in.read(buffer, 0, 10240)) != -1) {
                bytesReadSoFar += len;
                if (bytesReadSoFar > 1048576) {
                    throw new IOException("Invalid file size. Maximum file size is 1048576 Bytes.");
                }
                bos.write(buffer, 0, len);
            }
            // Try-with-resources closes the buffer stream, but the input stream itself is not
            // closed here.
            return bos.toByteArray();
        }
    }

    private static StreamingOutput convertImageToStreamingOutput(File logoImage) {
        ValidationUtils.checkNull(logoImage);
        // Takes the text after the last dot as the image format name, so "logo.jpeg" gives "jpeg";
        // with no dot the whole name is used because lastIndexOf returns -1.
        String fileExtension = logoImage.getName().substring(logoImage.getName().lastIndexOf(".") + 1);
        // The lambda runs only when the response body is written, so the file is read, decoded and
        // re-encoded through ImageIO at that moment and sent in a single write.
        return output -> {
            BufferedImage bImage = ImageIO.read(logoImage);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bImage, fileExtension, bos);
            byte[] data = bos.toByteArray();
            output.write(data);
            output.flush();
        };
    }

    private static boolean isFileTypeAcceptable(String fileName) {
        // The file name must be non-empty; both callers check this before calling.
        ValidationUtils.checkEmptyString(fileName);

        String extension = FilenameUtils.getExtension(fileName);
        // Matching ignores case, so Logo.PNG is looked up as png; a name without an extension
        // yields an empty string for the lookup.
        return extension == null ? false : LogoManager.ACCEPTABLE_FILE_TYPES.contains(extension.toLowerCase());
    }
}
