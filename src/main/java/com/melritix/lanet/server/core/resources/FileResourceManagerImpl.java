package com.melritix.lanet.server.core.resources;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of a file resource manager
 */
public class FileResourceManagerImpl implements FileResourceManager {

    /**
     * The resource manager directory.
     */
    private final File resourceDir;

    /**
     * Creates a new file resouce manager with the provided directory.
     *
     * @param resourceDir to store the resources
     */
    public FileResourceManagerImpl(File resourceDir) {
        // The directory is not created here; write creates it on first use.
        ValidationUtils.checkNull(resourceDir);
        this.resourceDir = resourceDir;
    }

    @Override
    public File write(String fileName, byte[] byteArray) throws IOException {
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(byteArray);

        // mkdir creates only the last directory level, so the parent of resourceDir must already
        // exist.
        if (!resourceDir.exists()) {
            resourceDir.mkdir();
        }

        File file = resolveFile(fileName);

        // Files.write with no options creates the file or truncates an existing one, so writing
        // the same name replaces its content.
        Files.write(file.toPath(), byteArray);

        return file;
    }

    @Override
    public boolean verify(String fileName, FileResourceVerifier verifier) {
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(verifier);

        File file = resolveFile(fileName);

        return verifier.verify(file);
    }

    @Override
    public File getResource(String fileName) throws IOException {
        ValidationUtils.checkNull(fileName);

        // The returned File may not exist; callers check exists() themselves.
        return resolveFile(fileName);
    }

    /**
     * Resolves a file name against the resource directory, rejecting names that lead outside of it.
     *
     * @param fileName The filename.
     * @return the {@link File} inside the resource directory
     */
    private File resolveFile(String fileName) {
        // Resolve the name and compare whole path elements after normalizing. With base /data/res,
        // "../etc/x" becomes /data/etc/x and is rejected, and /data/resources is not treated as
        // lying under /data/res.
        File file = new File(resourceDir, fileName);
        Path base = resourceDir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("File name is outside of the resource directory: " + fileName);
        }
        return file;
    }

    @Override
    public Collection<String> getResourceNames() {
        List<String> fileNames = new ArrayList<>();
        // the directory is only created on the first write
        File[] files = resourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                fileNames.add(file.getName());
            }
        }

        return fileNames;
    }

    @Override
    public void delete(String fileName) throws IOException {
        ValidationUtils.checkNull(fileName);

        File file = resolveFile(fileName);
        // A name with no file behind it makes delete return false without throwing.
        file.delete();
    }
}
