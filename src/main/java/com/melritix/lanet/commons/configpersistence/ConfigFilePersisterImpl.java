/*
 * Reads and writes config objects by opening file streams and handing them to a
 * ConfigObjectMapper, which does the actual format conversion. All three public methods are
 * synchronized on the instance, so one persister serializes its own reads and writes. A write
 * first goes to a ".tmp" sibling file, which is then moved over the target.
 */
package com.melritix.lanet.commons.configpersistence;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// not public
class ConfigFilePersisterImpl<T> implements ConfigFilePersister<T>{

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplied by the factory; an XML or JSON mapper decides the on-disk format.
     */
    private final ConfigObjectMapper<T> objectMapper;

    ConfigFilePersisterImpl(final ConfigObjectMapper<T> objectMapper){
        ValidationUtils.checkNull(objectMapper);

        this.objectMapper = objectMapper;
    }

    @Override
    public synchronized T readFile(final File configFolder, final String fileName) throws IOException {
        ValidationUtils.checkNull(configFolder);
        ValidationUtils.checkNull(fileName);

        final File fileToRead = new File(configFolder, fileName);
        try (FileInputStream fileInputStream = new FileInputStream(fileToRead)) {
            return objectMapper.readStream(fileInputStream);
        } catch (FileNotFoundException e){
            LOGGER.info(fileName + " not found.");
            throw e;
        }
    }

    @Override
    public synchronized T readStream(final InputStream inputStream) throws IOException {
        ValidationUtils.checkNull(inputStream);

        return objectMapper.readStream(inputStream);
    }

    @Override
    public synchronized void writeFile(final File config, final String fileName, final T container) throws IOException {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(container);

        final File outputFile = new File(config, fileName);

        // For folder "/etc/app" and name "cfg.xml" the temp file is "/etc/app/cfg.xml.tmp"; an
        // existing file of that name is overwritten.
        File tempFile = getTempFile(outputFile);

        // first write to a temp file, then do an atomic move
        // in case an exception is thrown, we wouldn't end up with a truncated files
        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            // If serialization throws here, the exception propagates before the move, so the
            // target file keeps its old content while the partial temp file stays on disk.
            objectMapper.writeStream(container, outputStream);
        }

        try {
            Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace when the file system cannot move atomically, so the
            // target is still replaced, but without the atomic guarantee.
            Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Puts the temp file in the same directory as the target, so the move stays within one file
     * system.
     */
    private static File getTempFile(final File file) {
        if (file == null) throw new IllegalArgumentException("file is null");

        return new File(file.getParentFile(), file.getName() + ".tmp");
    }
}
