package com.melritix.commons.io;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages and culls old backups of a single file. After backups are made exponentially fewer older backups are retained. For example,
 * at one time it is common for a system to retain most hourly backups for the last day, and most daily backups for the last month,
 * and most weekly backups for the last year. By using an exponentially shrinking window, similar behavior can be achieved with even
 * less resources consumed (i.e. disk space).
 *
 * Backups are named in the following format:<br>
 * &lt;basename&gt;YYYYMMDD-HHmmss-SSS&lt;suffix&gt;
 */
@NotThreadSafe
public final class FileBackupManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final double DEFAULT_SPAN_RATIO = 0.8;
    private static final String DATE_FORMAT_PATTERN = "yyyyMMdd-HHmmss-SSS";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    static {
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // a later date, so only well-formed names count as backups.
        DATE_FORMAT.setLenient(false);
    }

    private final File backupDir;
    private final String baseName;
    private final String suffix;

    // The algorithm works by searching the history between a most recent item and second most recent item to determine if any item
    // between them can be culled. This process is started at the most recent item, and repeats at each successive item. We search a
    // window that exponentially shrinks as newer and newer items are made. That is, we search between two items only if the older
    // item is more than some exponential band away from the head item. Preceding items are culled when a sequence of neighboring
    // items share the same exponential band away from the head.
    private final double spanRatio;

    private List<BackupFile> backupFiles;

    /**
     * Creates a new backup manager that uses the default span ratio.
     *
     * @param backupDir the directory where backups will be kept
     * @param baseName the base of the backup filename, generally the original name of the file (e.g. "alarm" in alarm-YYYYMMDD-HHmmss-SSS.json)
     * @param suffix the suffix of the backup filename (e.g. ".json" in alarm-YYYYMMDD-HHmmss-SSS.json)
     * @throws IOException if an I/O error occurs as the backup directory is prepared
     */
    public FileBackupManager(File backupDir, String baseName, String suffix) throws IOException {
        this(backupDir, baseName, suffix, DEFAULT_SPAN_RATIO);
    }

    /**
     * Creates a new backup manager that uses the given span ratio.
     *
     * @param backupDir the directory where backups will be kept
     * @param prototypeFilename a filename that is used to extract the base name and suffix (i.e. it is the filename that organizes the backup files)
     * @throws IOException if an I/O error occurs as the backup directory is prepared
     */
    public FileBackupManager(File backupDir, String prototypeFilename, double spanRatio) throws IOException {
        // The name is split at its first dot and a dash is appended to the base, e.g.
        // "alarm.tar.gz" gives "alarm-" and ".tar.gz". The four-argument constructor uses baseName
        // exactly as given, with no dash added.
        this(backupDir, getBasename(prototypeFilename), getSuffix(prototypeFilename), spanRatio);
    }

    /**
     * Creates a new backup manager that uses the given span ratio.
     *
     * @param backupDir the directory where backups will be kept
     * @param baseName the base of the backup filename, generally the original name of the file (e.g. "alarm" in alarm-YYYYMMDD-HHmmss-SSS.json)
     * @param suffix the suffix of the backup filename (e.g. ".json" in alarm-YYYYMMDD-HHmmss-SSS.json)
     * @throws IOException if an I/O error occurs as the backup directory is prepared
     */
    public FileBackupManager(File backupDir, String baseName, String suffix, double spanRatio) throws IOException {
        if( backupDir == null ) {
            throw new IllegalArgumentException("backupDir is null");
        }
        if( baseName == null ) {
            throw new IllegalArgumentException("baseName is null");
        }
        if( suffix == null ) {
            throw new IllegalArgumentException("suffix is null");
        }
        // Zero and negative ratios are rejected; exactly 1.0 is allowed.
        if( spanRatio <= 0 || spanRatio > 1 ){
            throw new IllegalArgumentException("spanRatio must be a ratio between 0.0 and 1.0; was: " + spanRatio);
        }

        this.backupDir = backupDir;
        this.baseName = baseName;
        this.suffix = suffix;
        this.spanRatio = spanRatio;

        FileUtils.ensureDir(backupDir);
        // The list is kept sorted oldest first; partition and the binary search in backup rely on
        // that order.
        backupFiles = getExistingBackupFiles();
    }

    /**
     * Copies the given file to this manager's backup directory, and culls older backups according to the required parameters.
     *
     * @param file the file to backup
     * @throws IOException if an I/O error occurs as the file is backed up or as older backups are culled
     */
    public void backup(File file) throws IOException {
        backup(file, System.currentTimeMillis());
    }

    /**
     * Copies the given file to this manager's backup directory, and culls older backups according to the required parameters.
     *
     * @param file the file to backup
     * @param now the current time to use for culling old backups
     * @throws IOException if an I/O error occurs as the file is backed up or as older backups are culled
     */
    public void backup(File file, long now) throws IOException {
        if( file == null ){
            throw new IllegalArgumentException("file is null");
        }

        BackupFile backupFile = new BackupFile(now);
        FileUtils.copyFile(file, backupFile.file);

        // insert at the appropriate place in the list
        int index = Collections.binarySearch(backupFiles, backupFile);
        // A non-negative index means a backup with the same millisecond already exists. Its
        // filename is identical, so the copy targets the same path and the list keeps a single
        // entry. Otherwise binarySearch returns -(insertion point) - 1, e.g. -3 means insert at 2.
        if( index < 0 ) {
            index = -(index + 1);
            backupFiles.add(index, backupFile);
        }

        cull(now);
    }

    private static String getBasename(String prototypeFilename){
        if( prototypeFilename == null ){
            throw new IllegalArgumentException("prototypeFilename is null");
        }
        int index = prototypeFilename.indexOf('.');
        if( index < 0 ){
            throw new IllegalArgumentException("filename is missing an extension: " + prototypeFilename);
        }
        return prototypeFilename.substring(0, index) + "-";
    }

    private static String getSuffix(String prototypeFilename){
        if( prototypeFilename == null ){
            throw new IllegalArgumentException("prototypeFilename is null");
        }
        int index = prototypeFilename.indexOf('.');
        if( index < 0 ){
            throw new IllegalArgumentException("filename is missing an extension: " + prototypeFilename);
        }
        return prototypeFilename.substring(index);
    }

    private List<BackupFile> getExistingBackupFiles(){
        List<BackupFile> backupFiles = new ArrayList<>();
        // listFiles returns null when the directory cannot be listed, which leaves the list empty.
        File[] files = backupDir.listFiles(new BackupFilenameFilter());
        if( files != null ) {
            for (File file : files) {
                try {
                    backupFiles.add(new BackupFile(file));
                } catch (ParseException pe) {
                    LOGGER.error("unexpected parse failure for file: " + file, pe);
                }
            }
        }
        Collections.sort(backupFiles);
        return backupFiles;
    }

    private static String makeBackupFilename(String baseName, String suffix, long time){
        if( baseName == null ){
            throw new IllegalArgumentException("baseName is null");
        }
        if( suffix == null ){
            throw new IllegalArgumentException("suffix is null");
        }

        String timeString;
        synchronized (DATE_FORMAT) {
            timeString = DATE_FORMAT.format(time);
        }

        return String.format("%s%s%s", baseName, timeString, suffix);
    }

    private void cull(long now){
        ImmutablePair<List<BackupFile>, List<BackupFile>> partitioned = partition(backupFiles, now, spanRatio);
        for( BackupFile file : partitioned.getFirst() ){
            file.file.delete();
        }
        // The deleted entries are dropped by replacing the list with the kept entries, which stay
        // in oldest-first order.
        backupFiles = partitioned.getSecond();
    }

    /**
     * Returns (remove, keep). The oldest backup and the two newest are always kept, and lists
     * under three items are kept whole. Walking from the oldest, a candidate is removed while the
     * item after it still lies within span of the last kept item, where span is spanRatio times
     * that kept item's age at now. Example: now 100, ratio 0.8, times 0, 10, 20, 50, 90, 95. The
     * span from 0 is 80, so 10 and 20 go and 50 is kept. The span from 50 is 40, so 90 is kept,
     * and 95 is kept as newest. The result keeps 0, 50, 90, 95.
     */
    private static ImmutablePair<List<BackupFile>, List<BackupFile>> partition(List<BackupFile> backupFiles, long now, double spanRatio){
        if( backupFiles == null ){
            throw new IllegalArgumentException("backupFiles is null");
        }
        if( spanRatio <= 0 || spanRatio > 1 ){
            throw new IllegalArgumentException("spanRatio must be a ratio between 0.0 and 1.0; was: " + spanRatio);
        }

        List<BackupFile> remove = new ArrayList<>();
        List<BackupFile> keep = new ArrayList<>(backupFiles.size());

        if( backupFiles.size() < 3 ) {
            // nothing to remove
            keep.addAll(backupFiles);

        } else {
            Iterator<BackupFile> iter = backupFiles.iterator();
            BackupFile base = iter.next();
            long span = (long)((now - base.time) * spanRatio);
            keep.add(base);

            BackupFile candidate = iter.next();
            while( iter.hasNext() ) {
                // move the candidate forward
                BackupFile after = iter.next();
                // The hasNext test stops before the newest item is consumed here, so the candidate
                // just before it is never removed.
                while( (after.time - base.time) <= span && iter.hasNext() ) {
                    remove.add(candidate);
                    candidate = after;
                    after = iter.next();
                }

                base = candidate;
                keep.add(base);
                span = (long) ((now - base.time) * spanRatio);
                candidate = after;
            }

            // The newest backup is always kept.
            keep.add(candidate);
        }

        return new ImmutablePair<>(remove, keep);
    }

    private long getBackupFileTime(String filename) throws ParseException {
        String name = filename;
        if( !name.startsWith(baseName) ){
            throw new ParseException("not a valid backup filename (bad prefix): " + filename);
        }
        name = name.substring(baseName.length());

        if( !name.endsWith(suffix) ){
            throw new ParseException("not a valid backup filename (bad suffix): " + filename);
        }
        name = name.substring(0, name.length() - suffix.length());

        ParsePosition position = new ParsePosition(0);
        Date date;
        synchronized (DATE_FORMAT) {
            date = DATE_FORMAT.parse(name, position);
        }
        // Requiring the whole remainder to be consumed rejects names with extra text between the
        // timestamp and the suffix.
        if( date == null || position.getIndex() != name.length() ){
            throw new ParseException(String.format("not a valid backup filename (bad date): %s", name, filename));
        }
        return date.getTime();
    }

    /**
     * A backup path paired with the millisecond time encoded in its name.
     */
    private class BackupFile implements Comparable<BackupFile> {
        private final File file;
        private final long time;
        public BackupFile(File file) throws ParseException {
            if( file == null ){
                throw new IllegalArgumentException("file is null");
            }
            this.file = file;
            this.time = getBackupFileTime(file.getName());
        }
        public BackupFile(long time) {
            this.file = new File(backupDir, makeBackupFilename(baseName, suffix, time));
            this.time = time;
        }

        @Override
        public int compareTo(BackupFile other) {
            // Ordering and equality use only the timestamp, so two entries for the same
            // millisecond compare equal.
            return Long.compare(time, other.time);
        }
    }

    private class BackupFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            try {
                // A name is accepted exactly when prefix, timestamp and suffix all parse, so
                // unrelated files in the directory are ignored.
                getBackupFileTime(name);
                return true;

            } catch (ParseException pe) {
                return false;
            }
        }
    }
}
