/*
 * Switches the installed license framework, handing the switch itself to SwitchingLicenseFramework
 * while guarding it with two locks taken in a fixed order: first a file lock in the shared
 * installed-license folder, then an in-process lock. Read-only queries pass straight through: the
 * check result comes from ServerLicensePropertiesService and the clean-installation flag comes
 * from SwitchingLicenseFramework. A switch that cannot get the in-process lock fails at once with
 * LicenseOperationUnavailableException rather than waiting.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.io.ExclusiveFileLock;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link LicenseModeManagementService}.
 */
@ThreadSafe
public class LicenseModeManagementServiceImpl implements LicenseModeManagementService
{
   private static final Logger LOGGER = LogManager.getLogger();
   private final ServerLicensePropertiesService serverLicensePropertiesService;
   private final SwitchingLicenseFramework switchingLicenseFramework;
   /**
    * Held only while switchFramework runs; tryLock below makes a second concurrent caller fail
    * instead of queueing behind the first.
    */
   private final Lock operationLock = new ReentrantLock();

   public LicenseModeManagementServiceImpl(ServerLicensePropertiesService serverLicensePropertiesService,
                                           SwitchingLicenseFramework switchingLicenseFramework)
   {
      ValidationUtils.checkNull(serverLicensePropertiesService);
      ValidationUtils.checkNull(switchingLicenseFramework);
      this.serverLicensePropertiesService = serverLicensePropertiesService;
      this.switchingLicenseFramework = switchingLicenseFramework;
   }

   @Override
   public LicenseCheckResult<JProtectionStateProperty> getLicenseCheckResult()
   {
      return serverLicensePropertiesService.getLicenseCheckResult();
   }

   @Override
   public boolean isCleanInstallation()
   {
      return switchingLicenseFramework.isClean();
   }

   /*
    * Locking: an exclusive file lock on "licenseLock" keeps other processes out, and a
    * ReentrantLock keeps other threads of this JVM out.
    */
   @Override
   public void setLicenseMode(LicenseFrameworkType licenseFrameworkType) throws LicenseOperationException
   {

         // The lock file sits in the shared app-data license folder, so every process resolves the
         // same path for it.
         File lockFile = new File(ProtectionSupportUtils.getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir()), "licenseLock");
         try {
            ExclusiveFileLock licenseManagementLock = new ExclusiveFileLock(lockFile);
            try {

               // fail fast instead of waiting when another thread is already switching
               if (operationLock.tryLock()) {
                  try {
                     switchingLicenseFramework.switchFramework(licenseFrameworkType);
                  } finally {
                     operationLock.unlock();
                  }
               } else {
                  String message = "Unable to fulfill request. Only one user can manage licenses at a time.";
                  LOGGER.warn(message);
                  throw new LicenseOperationUnavailableException(LicenseOperation.SWITCH_MODE, message);
               }
            } finally {
               // Release the lock
               licenseManagementLock.release();
               // This runs whether the switch succeeded or threw, so the lock is dropped and the
               // file removed before any exception leaves the method; release comes first, so the
               // file is no longer held when it is deleted.
               lockFile.delete();
            }
         } catch (LicenseOperationException e) {
            // License operation failures pass through unchanged, so callers keep their original
            // message and cause.
            throw e;
         } catch (Exception e) {
            // Every other exception from the block, including one thrown while creating the
            // ExclusiveFileLock, is logged and reported as the operation being unavailable, with
            // the original exception attached as the cause.
            String message = "Unable to fulfill request. Make sure the Management Console is not running.";
            LOGGER.error(message, e);
            throw new LicenseOperationUnavailableException(LicenseOperation.SWITCH_MODE, message, e);
         }
   }
}
