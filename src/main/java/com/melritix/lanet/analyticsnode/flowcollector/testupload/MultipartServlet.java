/*
 * Accepts a multipart POST carrying node_id and data_type text fields and a file part, and stores
 * the file as uploadDir/nodeId/dataType/filename. The request is first marked for multipart
 * parsing, then both fields are required, the target path is resolved and checked to stay strictly
 * below the upload directory, the directory is created, the part is copied to disk, and "Done" is
 * written back.
 */
package com.melritix.lanet.analyticsnode.flowcollector.testupload;

import com.melritix.commons.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultipartServlet extends HttpServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final File UPLOAD_DIR = new File("c:\\dev\\ParquetFlows\\incoming");
    private static final MultipartConfigElement MULTI_PART_CONFIG =
            new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // if the request is multipart enable it
        if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
            // Jetty reads this attribute to parse multipart bodies, so it must be set before
            // getParameter and getPart below, which read the form fields out of that body; parts
            // too large to hold in memory are spilled to the temp directory given in
            // MULTI_PART_CONFIG.
            request.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
        }

        long contentLength = request.getContentLengthLong();
        LOGGER.info(String.format("received request: %s", request.getRequestURI()));
        LOGGER.info(String.format("content type %s and content length %,d", request.getContentType(), contentLength));

        String nodeId = request.getParameter("node_id");
        if (nodeId == null) {
            LOGGER.error("missing node_id!");
            response.sendError(500, "missing node_id");
            return;
        }

        String dataType = request.getParameter("data_type");
        if (dataType == null) {
            LOGGER.error("missing data_type!");
            response.sendError(500, "missing data_type");
            return;
        }

        // If there is no part named "file", getPart returns null and getFilename throws
        // IllegalArgumentException.
        Part filePart = request.getPart("file");
        String filename = getFilename(filePart);

        File parentDir = FileUtils.getFileForPath(UPLOAD_DIR, nodeId, dataType);
        File destFile = FileUtils.getFileForPath(UPLOAD_DIR, nodeId, dataType, filename);
        // Because both paths are normalized first, any ".." segments are collapsed. A node_id,
        // data_type or file name that lands outside the upload directory, or on the directory
        // itself, gets a 400 and nothing is written.
        if (!isInsideUploadDir(parentDir) || !isInsideUploadDir(destFile)) {
            LOGGER.error("invalid node_id, data_type or file name!");
            response.sendError(400, "invalid node_id, data_type or file name");
            return;
        }
        // The parent directory must exist before FileOutputStream opens the destination, or the
        // open fails.
        FileUtils.ensureDir(parentDir, true);

        long bytesReceived = 0;
        byte[] buffer = new byte[4096];
        // FileOutputStream truncates an existing file of the same name. try-with-resources closes
        // both streams, which flushes the buffered output before the size is logged.
        try (InputStream in = filePart.getInputStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile))) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                bytesReceived += read;
            }
        }
        LOGGER.info(String.format("received %s [%,d bytes]", destFile, bytesReceived));
        response.getWriter().print("Done");
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling directory whose name merely
     * begins with the base name does not count as inside. The equals test rejects the base
     * directory itself.
     */
    private static boolean isInsideUploadDir(File file) {
        Path base = UPLOAD_DIR.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        return path.startsWith(base) && !path.equals(base);
    }

    /**
     * Only the last element of the submitted name is kept, so "a/b/flows.bin" is stored as
     * "flows.bin".
     */
    private String getFilename(Part part) {
        if (part == null) {
            throw new IllegalArgumentException("part is null");
        }
        return Paths.get(part.getSubmittedFileName())
                .getFileName()
                .toString();
    }

}
