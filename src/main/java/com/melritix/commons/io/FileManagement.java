/*
 * Holds the process-wide app data, shared app data, app resource and config directories in
 * volatile static fields, so a value set in one thread is seen by later reads in other threads.
 * Each getter falls back when its field is null: it uses FileUtils.getWorkDir(), or for the config
 * directory a "config" subdirectory of it. Setting a field to null restores that fallback.
 */
package com.melritix.commons.io;

import java.io.File;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class FileManagement {

    private static volatile File appDataDir;
    private static volatile File appResourceDir;
    private static volatile File sharedAppDataDir;
    private static volatile File configDir;

    public static File getAppDataDir(){
        // The volatile field is read once into a local, so the null check and the returned value
        // agree even if another thread sets the field in between.
        File dataDir = FileManagement.appDataDir;
        if( dataDir == null ){
            dataDir = FileUtils.getWorkDir();
        }
        return dataDir;
    }

    public static void setAppDataDir(File dataDir){
        FileManagement.appDataDir = dataDir;
    }

    public static File getSharedAppDataDir(){
        File dataDir = FileManagement.sharedAppDataDir;
        if( dataDir == null ){
            dataDir = FileUtils.getWorkDir();
        }
        return dataDir;
    }

    public static void setSharedAppDataDir(File dataDir){
        FileManagement.sharedAppDataDir = dataDir;
    }

    public static File getAppResourceDir(){
        File resourceDir = FileManagement.appResourceDir;
        if( resourceDir == null ){
            resourceDir = FileUtils.getWorkDir();
        }
        return resourceDir;
    }

    public static void setAppResourceDir(File resourceDir){
        FileManagement.appResourceDir = resourceDir;
    }

    public static File getConfigDir() {
        File configDir = FileManagement.configDir;
        if( configDir == null ){
            configDir = new File(FileUtils.getWorkDir(), "config");
        }
        return configDir;
    }

    public static void setConfigDir(File configDir) {
        FileManagement.configDir = configDir;
    }
}
