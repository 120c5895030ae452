package com.melritix.lanet.commons.management.backup;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This class is used to unzip compressed (zipped) files
 *
 */
public class ZipUnArchiverImpl implements ZipUnArchiver
{
    //Destination directory
    private final File destDir;

    //Compressed file
    private final ZipFile zipFile;

    //files to be excluded while unzipping
    private final List<String> excludedPaths;

    /**
     * Creates an instance for granted file details for compressed file
     * @param compressedFile  compressed file like a zip file
     * @param destDir destination directory to copy un-zipped contents
     * @param excludedPaths excluded entries while to be excluded
     * @throws ZipException throws Zip Exception
     * @throws IOException throws IOException
     */
    public ZipUnArchiverImpl(File compressedFile, File destDir, List<String> excludedPaths) throws ZipException, IOException
    {
        ValidationUtils.checkNull(compressedFile);
        ValidationUtils.checkNull(destDir);
        ValidationUtils.checkNull(excludedPaths);

        this.zipFile = new ZipFile(compressedFile);
        this.destDir = destDir;
        this.excludedPaths = excludedPaths;
    }

    /**
     * Builds directory structure by appending directory structure to target folder/
     *
     * @param filePath relative path of the file, e.g. a zip entry name
     * @param destination the destination path
     * @return true if the parent directory exists or was created
     */
    public static boolean buildFolderStructure(String filePath, String destination)
    {
        ValidationUtils.checkNull(filePath);
        ValidationUtils.checkNull(destination);

        File file = new File(destination + File.separator + filePath);

        // Only the parent is created. For a directory entry "a/b/" the folder "a" is made, not
        // "a/b" itself.
        if(!file.getParentFile().exists())
        {
            return file.getParentFile().mkdirs();
        }

        return true;
    }

    @Override
    public void unzip() throws ZipException, IOException, DataFormatException
    {
        if(!destDir.exists())
        {
            destDir.mkdirs();
        }

        Enumeration entries = zipFile.entries();

        while(entries.hasMoreElements())
        {
            ZipEntry entry = (ZipEntry) entries.nextElement();

            // Exclusion is an exact match on the entry name, so excluding a directory name does
            // not exclude entries beneath it.
            if(!excludedPaths.contains(entry.getName()))
            {
                // Skip entries that would resolve outside the destination directory
                File target = new File(destDir, entry.getName());
                // The trailing separator rejects siblings sharing a prefix, e.g. "/data/out2"
                // against "/data/out", and names such as "../x" that climb out. An entry resolving
                // to the directory itself is skipped too.
                if(!target.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator))
                {
                    continue;
                }

                boolean builtFolders = buildFolderStructure(entry.getName(), destDir.getPath());

                // Directory entries write nothing; their folders exist only as parents of
                // extracted files.
                if(builtFolders && !entry.isDirectory()) {
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(destDir + File.separator + entry.getName()))) {
                        // Both streams close even if the copy fails. The failure propagates out of
                        // unzip and stops the remaining entries.
                        IoUtils.copyStream(in, out);
                    }

                }

            }
        }
    }

    /**
     * This {@link #close()} closes the streams and zip file
     * @throws IOException thrown
     */
    @Override
    public void close() throws IOException{
        zipFile.close();
    }

    /**
     * This {@link #getInputStream(String)} is used to get input stream of an entry
     * @param filePath gives the path
     * @return input stream of that entry
     * @throws IOException thrown
     * @throws DataFormatException thrown
     */
    @Override
    public InputStream getInputStream(String filePath) throws IOException, DataFormatException{
        ValidationUtils.checkNull(filePath);

        // ZipFile looks the entry up by name only and returns null when no entry has that name.
        return zipFile.getInputStream(new ZipEntry(filePath));
    }

    public File getDestDir() {
        return destDir;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }
}
