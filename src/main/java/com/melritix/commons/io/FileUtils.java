package com.melritix.commons.io;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description: 文件工具类.
 */
public final class FileUtils {
    private static final Logger LOGGER = LogManager.getLogger();  // 日志处理
    private static final String RANDOM_FILENAME_CHARS = "abcdefghijklmnopqrstuvwxyz";  // 随机文件名字符串
    private static final int DEFAULT_RANDOM_FILENAME_LENGTH = 12;  // 默认文件名长度
    /**
     * Evaluated once when the class loads, so later changes to user.home are not seen. It must
     * stay below LOGGER: static fields initialise in order, and resolveHomeDir logs on failure.
     */
    private static final File HOME_DIR = resolveHomeDir();  // 主目录

    /**
     * 私有构造器,禁止实例化对象.
     */
    private FileUtils() {
    }

    /**
     * 获得java临时目录.
     * @return java临时目录
     */
    public static File getSystemTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));   // Java 临时目录
    }

    /**
     * 获得工作目录.
     * @return 工作目录
     */
    public static File getWorkDir() {
        return new File(System.getProperty("user.dir"));   // 工作目录
    }

    /**
     * 获得家目录.
     * @return 家目录.
     */
    public static File getHomeDir() {
        return HOME_DIR;  // 返回家目录
    }

    /**
     * 分解/获得家目录.
     * @return 返回分解后的家目录.
     */
    private static File resolveHomeDir() {
        File homeDir = new File(System.getProperty("user.home"));

        // A NumberFormatException from a non-numeric version part lands in the catch below and
        // leaves user.home in place. So does a SecurityException from reading properties or the
        // environment.
        try {
            // 如果主目录不存在或者主目录不可写
            if (!homeDir.isDirectory() || !Files.isWritable(homeDir.toPath())) {
                // 获得操作系统类型
                String osName = System.getProperty("os.name");

                // 如果是 Windows 系统,且 Java 版本不高于 1.7,使用 USERPROFILE(如合法)作为主目录. 
                if ((null != osName) && osName.startsWith("Windows")) {
                    // 获得 Java 规范版本
                    String javaVersion = System.getProperty("java.specification.version");

                    if (null != javaVersion) {
                        // 分割字符串
                        String[] values = javaVersion.split("\\.");

                        // Only two-part versions reach the USERPROFILE check. "1.7" gives major 1,
                        // minor 7 and qualifies. "1.8" fails on minor 8. "11" splits into one part
                        // and keeps user.home.
                        if (values.length == 2) {
                            // 获得主版本号
                            int major = Integer.parseInt(values[0]);
                            // 获得次版本号
                            int minor = Integer.parseInt(values[1]);
                            // 如果主版本号不大于 1 且 次版本号不超过 7, 则尝试使用 USERPROFILE 作为家目录
                            if ((major <= 1) && (minor <= 7)) {
                                // 获得环境变量里的用户目录
                                String userProfile = System.getenv("USERPROFILE");

                                // USERPROFILE is used only if it is itself a writable directory.
                                // Otherwise the original user.home is returned as is.
                                if (null != userProfile) {  // 如果有该环境变量
                                    File userProfileDir = new File(userProfile);
                                    // 并且该目录存在且可写
                                    if (userProfileDir.isDirectory() && Files.isWritable(userProfileDir.toPath())) {
                                        // 则使用该目录作为主目录
                                        homeDir = userProfileDir;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("exception while resolving home directory; using Java default: " + homeDir, e);  // 日志记录异常
        }

        return homeDir;  // 返回主目录
    }

    /**
     * 在Java默认的临时目录中创建唯一命名的临时目录.
     * @return 新创建唯一命名的临时目录.
     */
    public static File makeTempDir() {
        return makeTempDir(getSystemTempDir());  // 返回Java默认临时目录中的创建唯一命名的临时目录
    }

    /**
     * 创建唯一命名的临时目录.
     * @param parentDir 父目录
     * @return 新创建(在父目录下)的唯一性命名的临时目录
     */
    public static File makeTempDir(File parentDir) {
        if (parentDir == null) {
            throw new IllegalArgumentException("parentDir is null");  // 父目录为空,则抛出异常
        }

        // The name is drawn again until nothing with that name exists. Twelve letters give 26^12,
        // about 9.5e16, possible names.
        File tempDir = null;
        // 确保在父目录下创建唯一性命名目录
        while (tempDir == null || tempDir.exists()) {
            // 使用唯一文件名获得要创建的临时目录
            tempDir = new File(parentDir, generateRandomFilename());
        }

        if (!tempDir.mkdir()) {  // 创建目录
            throw new IllegalStateException("can't create directory: " + tempDir);  // 目录不能创建,抛出异常
        }
        // On exit a directory is only removed if it is empty, so files left inside keep it in
        // place.
        tempDir.deleteOnExit();  // JVM终止时删除该目录

        return tempDir;  // 返回创建的临时目录
    }

    /**
     * 在给定的父目录下创建给定名字的临时目录.
     * @param parentDir 父目录
     * @param tempDirName 临时目录名字
     * @return 新创建(在父目录下)的临时目录.
     */
    public static File makeTempDir(File parentDir, String tempDirName) {
        // 空检查
        ValidationUtils.checkNull(parentDir);
        ValidationUtils.checkNull(tempDirName);

        File tempDir = new File(parentDir, tempDirName);   // 获得临时目录对象
        // If the directory already exists, mkdir does nothing, and that existing directory is
        // returned and registered for deletion at exit.
        tempDir.mkdir();  // 创建临时目录
        tempDir.deleteOnExit();  // JVM终止时删除该目录

        return tempDir;  // 返回创建的临时目录
    }

    /**
     * 在Java默认临时目录中创建唯一命名的临时文件.
     * @return 返回创建的临时文件.
     * @throws IOException 当新文件未被创建时抛出异常
     */
    public static File makeTempFile() throws IOException {
        return makeTempFile(getSystemTempDir());  //返回创建的临时文件
    }

    /**
     * 在给定父目录下创建唯一命名临时文件.
     * @param parentDir 父目录
     * @return 返回在父目录下创建的临时文件
     * @throws IOException 如果新文件未创建则抛出异常
     */
    public static File makeTempFile(File parentDir) throws IOException {
        if (parentDir == null) {
            throw new IllegalArgumentException("parentDir is null");   // 父目录为空则抛出异常
        }

        File tempFile = null;
        // 检查确保唯一文件名
        while (tempFile == null || tempFile.exists()) {
            // 在父目录下创建生成随机唯一文件名,并获得 File 对象
            tempFile = new File(parentDir, generateRandomFilename());
        }

        tempFile.createNewFile();  // 创建该文件
        tempFile.deleteOnExit();  // JVM终止时删除创建的临时文件

        return tempFile;  // 返回创建的临时文件
    }

    /**
     * 将 InputStream 的内容写入一个临时文件.
     * @param inputStream 输入流(比如上传的文件)
     * @return 返回包含上传内容的临时文件
     * @throws IOException 如果新文件未创建则抛出异常
     */
    public static File writeToTempFile(InputStream inputStream) throws IOException {
        ValidationUtils.checkNull(inputStream);   // 空检查

        // The temp file is already registered for deletion at exit. The input stream is read to
        // its end but never closed here, so the caller keeps ownership of it.
        File importedFile = makeTempFile();   //创建临时文件

        // JVM 会正常在退出时删除临时文件
        try (OutputStream out = new FileOutputStream(importedFile); BufferedOutputStream bout = new BufferedOutputStream(out)) {
            byte[] bytes = new byte[1024];
            int read;

            while ((read = inputStream.read(bytes)) != -1) {
                // Only the count from the last read is written, since a read may fill the buffer
                // only partly.
                bout.write(bytes, 0, read);  // 将上传的文件内容写入临时文件
            }
        }

        return importedFile;  // 返回写入的临时文件
    }

    /**
     * 从给定的路径组成获得一个文件(比如 /https/tomcat/conf/..).
     * @param dir 根目录
     * @param path 文件路径
     * @return 返回从文件路径组成获得的文件 File 对象
     */
    public static File getFileForPath(String dir, String... path) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");  // 空检查
        }

        File file = new File(dir);
        // 逐级获得 File 对象
        for (int i = 0; i < path.length; i++) {
            file = new File(file, path[i]);
        }

        return file;  // 返回文件
    }

    /**
     * 从给定的根目录和文件路径列表获得文件 File 对象
     * @param dir 根目录
     * @param path 目录路径列表
     * @return 返回从文件路径列表组成获得的文件
     */
    public static File getFileForPath(File dir, List<String> path) {
        ValidationUtils.checkNull(path);   // 空检查

        if (dir == null) {
            throw new IllegalArgumentException("dir is null");   // 根目录为空,抛出异常
        }

        File file = dir;
        // 从根目录逐级获得文件 File 对象
        for (int i = 0; i < path.size(); i++) {
            file = new File(file, path.get(i));
        }

        return file;   // 返回该文件
    }

    /**
     * 从给定的父目录和文件路径组成获得文件 File 对象
     * @param dir 父目录
     * @param path 文件路径
     * @return 返回从文件路径组成的给定父目录下的File对象
     */
    public static File getFileForPath(File dir, String... path) {
        return getFileForPath(dir, Arrays.asList(path));   // 调用上面的 getFileForPath() 方法
    }

    /**
     * 遍历给定父目录下的所有文件.
     * @param dir 父目录
     * @param files 目录迭代获得的文件列表
     */
    public static void getFilesRecursively(File dir, List<File> files) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");  // 父目录为空.抛出异常
        }
        if (files == null) {
            throw new IllegalArgumentException("files is null");  // files 为空,抛出异常
        }

        // listFiles gives null when dir is not a directory or cannot be read, so a plain file
        // passed as dir adds nothing. Directories themselves are never added.
        File[] children = dir.listFiles();   // 获得目录列表

        if (children != null) {
            // 递归遍历子文件或目录
            for (File f : children) {
                if (f.isDirectory()) {
                    getFilesRecursively(f, files);  // 递规目录中的文件
                } else {
                    files.add(f);   // 将文件(不含目录)添加到 files 中
                }
            }
        }
    }

    /**
     * 返回给定目录及其子目录中的所有文件(不包括目录).
     * @param dir 父目录
     * @return 返回父目录下的所有文件
     */
    public static List<File> getFilesRecursively(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");  // 父目录为空.抛出异常
        }

        List<File> files = new ArrayList<>();

        getFilesRecursively(dir, files);  // 递归遍历目录及其子目录和文件  

        return files;    // 返回遍历的文件列表
    }

    /**
     * 递归计算给定文件或目录的总大小(也就是递归计算)
     * @param file 文件或目录
     * @return 返回给定文件或目录的总大小(单位:字节)
     */
    public static long getSizeRecursively(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");  // 文件为空,抛出异常
        }

        // A directory's own length is included too. Its value depends on the file system, so
        // totals for the same tree can differ between platforms.
        long size = file.length();
        File[] files = file.listFiles();

        if (files != null) {
            // 递归增加每一个文件或目录的大小
            for (File f : files) {
                size += getSizeRecursively(f);
            }
        }

        return size;
    }

    /**
     * 计算给定文件或目录包含的文件数目(不包括目录).
     * @param file 文件或目录
     * @return 返回文件或目录下的文件的数目
     */
    public static int getFileCountRecursively(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");   // 文件为空,抛出异常
        }

        // A non-directory counts as one even if it does not exist. An empty or unreadable
        // directory counts as zero.
        if (!file.isDirectory()) {   // 文件不是目录,递归结束
            return 1;
        }

        int count = 0;
        File[] files = file.listFiles();

        if (files != null) {
            // 递归遍历目录中的所有文件和目录
            for (File f : files) {
                count += getFileCountRecursively(f);
            }
        }

        return count;   // 返回计数的文件数目
    }

    /**
     * 删除给定的文件.
     * @param file 要删除的文件
     * @throws IOException 如果文件未被删除,抛出异常
     */
    public static void deleteOrThrow(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");  // 文件为空,抛出异常
        }

        if (!file.delete()) {
            throw new IOException("failed to delete file: " + file);   // 如文件未被删除则抛出异常
        }
    }

    /**
     * 将文件重命名为新文件.
     * @param file 旧文件
     * @param newFile 要重命名的新文件
     * @throws IOException 如果重命名失败则抛出异常
     */
    public static void renameOrThrow(File file, File newFile) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");  // 文件为空,抛出异常
        }

        if (newFile == null) {
            throw new IllegalArgumentException("newFile is null");  // 新文件为空,抛出异常
        }

        if (!file.renameTo(newFile)) {
            throw new IOException(String.format("failed to rename file from %s to %s", file, newFile));  // 如重命名失败则抛出异常
        }
    }

    /**
     * 递归删除给定文件或目录
     * @param file 要删除的文件或目录
     * @throws IOException 如果文件或目录没有被删除成功则抛出异常
     */
    public static void deleteRecursivelyOrThrow(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");  // 文件为空,抛出异常
        }

        // A missing file counts as success, so this only throws when something existed and could
        // not be removed.
        if (file.exists() && !deleteRecursively(file)) {
            throw new IOException("failed to delete file: " + file);   // 文件存在但未被删除,抛出异常
        }
    }

    /**
     * 递归删除给定文件或目录.
     * @param file 文件或目录
     * @return 如果给定的文件或目录已递归删除,则返回true;否则返回false
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");  // 文件为空,抛出异常
        }

        // Children go first because File.delete fails on a non-empty directory. The walk stops at
        // the first failure, so entries visited earlier stay deleted and later ones remain.
        File[] files = file.listFiles();

        if (files != null) {
            // 递归遍历文件
            for (File f : files) {
                if (!deleteRecursively(f)) {
                    return false;  //如果删除不成功,中断循环
                }
            }
        }

        return file.delete();  // 递归删除给定的文件或目录(和子文件或目录)
    }

    /**
     * 递归删除给定目录下的所有子文件和子目录.
     * @param dir 父目录
     * @return 如果所有子项都递归删除,则返回true;否则返回false
     */
    public static boolean deleteChildrenRecursively(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");  // 父目录为空,抛出异常
        }

        // The directory itself is kept. A plain file or an unreadable directory gives null here,
        // and the method then reports true without deleting anything.
        File[] files = dir.listFiles();

        if (files != null) {
            // 递归遍历目录的每个子文件或目录
            for (File f : files) {
                if (!deleteRecursively(f)) {    // 如果子项没有被删除,中断循环并返回false
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 获得一个文件并将它的内容作为字节缓冲返回
     * @param file 文件
     * @return 包含文件内容的字节数组
     * @throws IOException 如果文件不能读取时抛出异常
     */
    public static byte[] readFile(File file) throws IOException {
        ValidationUtils.checkNull(file);   // 空检查

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fin = new FileInputStream(file); BufferedInputStream bin = new BufferedInputStream(fin)) {
            IoUtils.copyStream(bin, out);  // 复制文件内容到 out 中
        }

        return out.toByteArray();  //返回文件中的字节数组
    }

    /**
     * 用文本文件内容来填充 List,其中每行是列表中文件内容的一个元素.
     * @param clazz 用来加载文件的类文件的类
     * @param fileName 文件的完整路径(比如/foldername1/foldername2/test.txt)
     * @return String 格式的列表,其中每个字符串元素是文本文件中的一个行
     */
    public static List<String> readTextFileResourceToList(Class<?> clazz, String fileName) {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(fileName);

        // A name without a leading slash resolves relative to clazz's package. A leading slash
        // makes it relative to the classpath root.
        try (InputStream inputStream = clazz.getResourceAsStream(fileName);) {
            if (inputStream != null) {
                // Without a charset the reader uses the platform default, so non-ASCII resources
                // can read differently across machines.
                try (InputStreamReader inputReader = new InputStreamReader(inputStream); BufferedReader buffReader = new BufferedReader(inputReader)) {
                    String line;
                    List<String> list = new ArrayList<>();

                    while ((line = buffReader.readLine()) != null) {
                        list.add(line);
                    }
                    return list;  // 返回获得的列表
                }
            } else {
                LOGGER.error("Unable to load file \"{}\" using class {}.", fileName, clazz.getName());  // 加载文件失败.日志错误信息
            }
        } catch (IOException e) {
            LOGGER.error(String.format("Unable to load file \"%s\" using class %s.", fileName, clazz.getName()), e);  // 异常,日志错误
        }

        // A missing resource and a read error both end here, so callers cannot tell them from an
        // empty file. The returned list is immutable.
        return Collections.emptyList();   // 空列表
    }

    /**
     * 复制目录及其所有子内容到给定的目标目录.
     * @param sourceDir 原目录
     * @param destDir 目标目录
     * @throws IOException 如果目标目录不存在且不可以创建时抛出异常
     */
    public static void copyDir(File sourceDir, File destDir) throws IOException {
        ValidationUtils.checkNull(sourceDir);   // 空检查
        ValidationUtils.checkNull(destDir);

        if (!sourceDir.isDirectory()) {
            throw new IllegalArgumentException("sourceDir is not a directory: " + sourceDir);  // 原目录不是目录,抛出异常
        }

        // 确保目标目录存在(如目标目录不存在,则连同父目录一起创建)
        ensureDir(destDir, true);

        // 递归遍历原目录中的所有文件和目录
        File[] sourceFiles = sourceDir.listFiles();
        if (sourceFiles == null) {
            throw new IOException("can't list directory: " + sourceDir);  // 目录不能读取,抛出异常
        }
        for (File file : sourceFiles) {
            // destDir and its parents are created first. Files already in the target with the same
            // name are overwritten; others are left alone.
            if (file.isDirectory()) {
                // 递归复制(如果需要创建)子目录
                copyDir(file, new File(destDir, file.getName()));
            } else {
                // 复制文件到目标目录
                copyFile(file, new File(destDir, file.getName()));
            }
        }
    }

    /**
     * 复制一个文件到另一个位置(目标已存在时会被覆盖).
     * @param source 原文件
     * @param dest 目标文件
     * @throws IOException 如果文件不能被读取或写入时抛出异常.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");  // 如果原文件为空,抛出异常
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");  // 如果目标文件为空,抛出异常
        }

        // The file stream is closed here and again by the inner copy; the second close has no
        // effect.
        try (FileInputStream fin = new FileInputStream(source)) {
            copyFile(fin, dest);
        }
    }

    /**
     * 复制多个文件到给定目标目录.
     * @param sourceFiles 要复制文件列表的数组
     * @param destDir 复制到的目标目录
     * @throws IOException 如果文件不能写入时抛出异常
     */
    public static void copyFiles(Collection<File> sourceFiles, File destDir) throws IOException {
        if (sourceFiles == null) {
            throw new IllegalArgumentException("files is null");  // 文件列表为空,抛出异常
        }

        if (destDir == null) {
            throw new IllegalArgumentException("toDir is null");  // 目标目录为空,抛出异常
        }

        for (File sourceFile : sourceFiles) {
            // Only the source's name is kept. Two sources with the same name in different
            // directories end up as one file holding the later one's content.
            File destFile = new File(destDir, sourceFile.getName());

            copyFile(sourceFile, destFile);
        }
    }

    /**
     * 从 InputStream 复制文件到给定目标文件.
     * @param source 原数据流
     * @param dest 目标文件
     * @throws IOException 如果文件不能写入到目标文件时抛出异常
     */
    public static void copyFile(InputStream source, File dest) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");  // 原文件为空,抛出异常
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");  // 目标文件为空,抛出异常
        }

        // Closing the buffered wrapper also closes the caller's source stream, so that stream
        // cannot be used after this call. FileOutputStream truncates an existing dest before
        // writing.
        try (InputStream in = new BufferedInputStream(source); FileOutputStream fout = new FileOutputStream(dest); OutputStream out = new BufferedOutputStream(fout);) {
            int b;
            // 每次写入一个字节进入目标文件
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        }
    }

    /**
     * 使用默认长度(12个字符)生成随机唯一性文件名
     * @return 包含默认长度(12字符)的字符串
     */
    public static String generateRandomFilename() {
        return generateRandomFilename(DEFAULT_RANDOM_FILENAME_LENGTH);
    }

    /**
     * 在给定目录下使用给定的文件名和扩展名生成随机唯一性文件名。如果目录在该文件名和扩展名下已存在一个文件,且在其基础之上增加递增索引值.
     * @param dir 父目录
     * @param filename 文件名
     * @param extension 文件扩展名
     * @return 父目录下唯一性的文件名
     */
    public static File getUniqueFile(File dir, String filename, String extension) {
        // 检查目录、文件名和扩展名不为空
        ValidationUtils.checkNull(dir);
        ValidationUtils.checkNull(filename);
        ValidationUtils.checkNull(extension);

        // 生成子文件名文件
        File file = new File(dir, filename + extension);
        // With "report" and ".csv", this tries "report.csv", then "report (1).csv", "report
        // (2).csv" and so on. The extension is appended as given, so it must carry its own dot.
        // Nothing is created, so the name is only known to be free at the time of the check.
        int suffixIndex = 1;
        // 唯一性文件名字符串生成
        while (file.exists()) {
            file = new File(dir, filename + " (" + suffixIndex++ + ")" + extension);
        }

        return file;   // 返回唯一文件名文件对象
    }

    /**
     * 从给定的字符串产生一个安全文件名,命名约定:
     * [a-zA-Z0-9]: upper case A-Z, lower case a-z, digits 0-9;
     * '.': period;
     * '_': underscore;
     * '-': hyphen.
     * @param fileName 文件名字符串
     * @return 替换非法字符后的文件名字符串
     */
    public static String makeSafeFilename(String fileName) {
        ValidationUtils.checkNull(fileName);   // 空检查

        // Each disallowed character becomes one underscore, so the length in chars is kept: "my
        // file?.txt" becomes "my_file_.txt". Letters outside ASCII are replaced too.
        return fileName.replaceAll("[^a-zA-Z0-9\\.\\_\\-]", "_");
    }

    /**
     * 生成给定长度的随机唯一文件名.
     * @param length 生成文件名字符串长度. 长度必须是正整数
     * @return 给定长度的随机文件名字符串
     */
    public static String generateRandomFilename(int length) {
        // 长度检查
        if (length < 1) {
            throw new IllegalArgumentException("length is not positive");
        }

        Random rand = new Random();
        char[] filename = new char[length];

        for (int i = 0; i < filename.length; i++) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder always falls in
            // 0 to 25. Math.abs would stay negative for Integer.MIN_VALUE. Since 2^31 is not a
            // multiple of 26, a few letters come up very slightly more often.
            int index = (rand.nextInt() & Integer.MAX_VALUE) % RANDOM_FILENAME_CHARS.length();

            filename[i] = RANDOM_FILENAME_CHARS.charAt(index);
        }

        return new String(filename);
    }

    /**
     * 获得给定图片文件的尺寸.
     * @param file 图片文件
     * @return 图片文件的尺寸
     * @throws IOException 如果发生IO异常
     */
    public static Dimension getImageDimensions(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);

            if (readers.hasNext()) {
                ImageReader reader = readers.next();   // 返回文件图片的阅读器

                try {
                    reader.setInput(in);
                    // Only the first matching reader is tried, and index 0 is the first image;
                    // later images in multi-image formats are not considered.
                    return new Dimension(reader.getWidth(0), reader.getHeight(0));  // 获得第一张图片的尺寸对象 Dimension
                } finally {
                    reader.dispose();  // 图片读取后,释放图片资源。
                }
            }
        }

        // A 0 x 0 Dimension means no reader recognised the data, so callers have to test for it.
        return new Dimension();  // 返回默认的尺寸对象
    }

    /**
     * 确保目录存在。如果目录不存在,则只创建该级目录(不创建缺失的父目录).
     * @param dir 目标目录
     * @throws IOException 如果目标目录不存在和不能创建抛出异常
     * @see #ensureDir(File, boolean)
     */
    public static void ensureDir(File dir) throws IOException {
        ensureDir(dir, false);  // 针对不存在的目录,只创建一级目录,不创建多级
    }

    /**
     * 确保一个目录存在。如果目录不存在,将创建该目录.
     * @param dir 目标目录
     * @param ensurePath 如果目标目录不存在且为true 则会确保路径上的全部目录被创建. 如 false, 则只创建目标目录本身。
     * @throws IOException 如果（A）已存在一个同名的文件 或（B）目标目录不能创建.
     */
    public static void ensureDir(File dir, boolean ensurePath) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");  // 目录为空，抛出异常
        }

        // An existing directory is accepted as is. An existing file of the same name is an error
        // rather than being replaced.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return;  // 如果已是目录,则方法执行结束.
            }

            throw new IOException("can't create directory (a file with the same name already exists): " + dir); // 与目录同名的文件已存在,抛出异常
        } else {
            // 创建目录
            if (ensurePath ? !dir.mkdirs() : !dir.mkdir()) {
                throw new IOException("can't create directory: " + dir); // 目录不能创建,抛异常
            }
        }
    }

    /**
     * 使用[原子替换]移动文件,如果结果文件已存在则会被覆盖.
     * @param source 要移动的源文件对象
     * @param dest 结果(目标)文件对象
     * @throws IOException 如果文件不能被移动,则抛出异常
     */
    public static void moveFileWithReplace(File source, File dest) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");  // 原文件为空,抛出异常
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");  // 目标文件为空,抛出异常
        }

        // With ATOMIC_MOVE the provider may reject the move, for example across file stores. The
        // plain retry may then copy and delete, so dest is not guaranteed to appear in one step.
        try {
            // 尝试原子重命名(覆盖已存在的文件)
            Files.move(source.toPath(), dest.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ioe) {
            // 记录异常，以相同的方式再次尝试(没有原子重命名)作为最后手段结束
            LOGGER.error(String.format("atomic rename failed; retrying rename without atomic; for %s => %s", source, dest), ioe);

            // An exception here propagates to the caller; the first failure has only been logged.
            Files.move(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);  // 尝试,重命名不是原子性的
        }
    }

    /**
     * 根据文件的最后一次修改时间对文件重新排序.
     * @param files 要重新排序的文件集合
     * @return 重新排序的文件列表
     */
    public static List<File> orderFilesByLastModifiedTime(Collection<File> files) {
        ValidationUtils.checkNull(files);  // 空检查

        List<ImmutablePair<File, Long>> filesWithLastModifiedTime = new ArrayList<>();

        for (File file : files) {
            // 确保文件存在，且能读取属性对象和其最后一次修改时间
            if (file.exists()) {
                try {
                    BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

                    // Entries with equal times keep their input order, since List.sort is stable.
                    // The oldest file comes first.
                    long fileLastModifiedTime = attributes.lastModifiedTime().toMillis();

                    filesWithLastModifiedTime.add(new ImmutablePair<>(file, fileLastModifiedTime));
                } catch (IOException e) {
                    // 如果无法获得文件属性, 将不被视为在列表中.
                }
            }
        }

        // 按照文件最后一次修改时间对列表进行排序
        filesWithLastModifiedTime.sort(Comparator.comparingLong(ImmutablePair::getSecond));
        // 返回排序后的文件列表
        return filesWithLastModifiedTime.stream().map(ImmutablePair::getFirst).collect(Collectors.toList());
    }
}
