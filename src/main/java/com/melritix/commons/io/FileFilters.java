package com.melritix.commons.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creates commonly used implementations of {@link FileFilter} that are typically used during file object traversal (e.g. when
 * traversing a {@link File} hierarchy using {@link File#listFiles(FileFilter)}).
 */
public final class FileFilters {

    /**
     * Both filters are stateless, so single shared instances are handed out.
     */
    private static final FileFilter IS_FILE_FILTER = new IsFileFilter();
    private static final FileFilter IS_DIR_FILTER = new IsDirFilter();

    private FileFilters(){
        // not for instantiation
    }

    /**
     * @return a file filter that returns true for regular files
     */
    public static FileFilter isFileFilter() {
        return IS_FILE_FILTER;
    }

    /**
     * @return a file filter that returns true for directories
     */
    public static FileFilter isDirFilter() {
        return IS_DIR_FILTER;
    }

    /**
     * @return a file filter that returns true for filenames that start with the given string (only the immediate filename--not the full path--is considered)
     */
    public static FileFilter startsWithFilter(String s) {
        return new StartsWithFilter(s);
    }

    /**
     * @return a file filter that returns true for filenames that end with the given string (only the immediate filename--not the full path--is considered)
     */
    public static FileFilter endsWithFilter(String s) {
        return new EndsWithFilter(s);
    }

    /**
     * @return a file filter that returns true for filenames that contain the given string (only the immediate filename--not the full path--is considered)
     */
    public static FileFilter containsFilter(String s) {
        return new ContainsFilter(s);
    }

    /**
     * @return a file filter that returns true for filenames that match the given pattern (only the immediate filename--not the full path--is considered)
     */
    public static FileFilter regexFilter(Pattern pattern) {
        return new RegexFileFilter(pattern);
    }

    /**
     * @return a file filter that returns true for filenames that match the given pattern (only the immediate filename--not the full path--is considered)
     */
    public static FileFilter regexFilter(String regex) {
        return new RegexFileFilter(regex);
    }

    /**
     * @return a compound file filter that returns true only if a given file is accepted by all given filters
     */
    public static FileFilter andFilter(FileFilter... filters) {
        return andFilter(Arrays.asList(filters));
    }

    /**
     * @return a compound file filter that returns true only if a given file is accepted by all given filters
     */
    public static FileFilter andFilter(List<FileFilter> filters) {
        if( filters == null ){
            throw new IllegalArgumentException("filters is null");
        }
        return new CompoundFileFilter(filters, false);
    }

    /**
     * @return a compound file filter that returns true only if a given file is accepted by at least one of the given filters
     */
    public static FileFilter orFilter(FileFilter... filters) {
        return orFilter(Arrays.asList(filters));
    }

    /**
     * @return a compound file filter that returns true only if a given file is accepted by at least one of the given filters
     */
    public static FileFilter orFilter(List<FileFilter> filters) {
        if( filters == null ){
            throw new IllegalArgumentException("filters is null");
        }
        return new CompoundFileFilter(filters, true);
    }

    private static class IsFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // isFile is false for paths that do not exist, so nonexistent files are rejected.
            return file.isFile();
        }
    }

    private static class IsDirFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // isDirectory is false for paths that do not exist.
            return file.isDirectory();
        }
    }

    private static class RegexFileFilter implements FileFilter {
        private final Pattern pattern;
        public RegexFileFilter(Pattern pattern){
            if( pattern == null ){
                throw new IllegalArgumentException("pattern is null");
            }
            this.pattern = pattern;
        }
        public RegexFileFilter(String regex){
            if( regex == null ){
                throw new IllegalArgumentException("regex is null");
            }
            this.pattern = Pattern.compile(regex);
        }
        @Override
        public boolean accept(File file) {
            // matches() requires the whole name to match, not a substring, so the pattern "log"
            // accepts only a file named exactly log.
            return pattern.matcher(file.getName()).matches();
        }
    }

    private static class ContainsFilter implements FileFilter {
        private final String s;
        public ContainsFilter(String s){
            if( s == null ){
                throw new IllegalArgumentException("s is null");
            }
            this.s = s;
        }
        @Override
        public boolean accept(File file) {
            // Matching is case-sensitive and uses only the name, not the path. An empty string is
            // contained in every name, so it accepts everything.
            return file.getName().contains(s);
        }
    }

    private static class StartsWithFilter implements FileFilter {
        private final String s;
        public StartsWithFilter(String s){
            if( s == null ){
                throw new IllegalArgumentException("s is null");
            }
            this.s = s;
        }
        @Override
        public boolean accept(File file) {
            // An empty prefix accepts every file.
            return file.getName().startsWith(s);
        }
    }

    private static class EndsWithFilter implements FileFilter {
        private final String s;
        public EndsWithFilter(String s){
            if( s == null ){
                throw new IllegalArgumentException("s is null");
            }
            this.s = s;
        }
        @Override
        public boolean accept(File file) {
            // An empty suffix accepts every file.
            return file.getName().endsWith(s);
        }
    }

    /**
     * Filters are evaluated in list order and evaluation stops at the first decisive result: the
     * first acceptance in "or" mode, the first rejection in "and" mode. An empty list accepts
     * every file in "and" mode and none in "or" mode.
     */
    private static class CompoundFileFilter implements FileFilter {
        private final List<FileFilter> filters;
        private final boolean or;
        public CompoundFileFilter(List<FileFilter> filters, boolean or){
            if( filters == null ){
                throw new IllegalArgumentException("filters is null");
            }
            // The list is held by reference, so later changes to it change this filter. For the
            // varargs factories it is backed by the caller's array.
            this.filters = filters;
            this.or = or;
        }
        @Override
        public boolean accept(File file) {
            if( or ) {
                for (FileFilter filter : filters) {
                    if (filter.accept(file)) {
                        return true;
                    }
                }
                return false;

            } else {
                for (FileFilter filter : filters) {
                    if( !filter.accept(file) ){
                        return false;
                    }
                }
                return true;
            }
        }
    }
}
