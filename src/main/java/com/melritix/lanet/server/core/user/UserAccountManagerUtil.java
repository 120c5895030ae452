/*
 * Finds device access for an administrator. It first tries the account named "admin"; if that name
 * is unknown, it takes the first ADMIN-role user whose lookup succeeds. It returns null when
 * neither is found.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserAccountManagerUtil {
  private static final Logger LOGGER = LogManager.getLogger();

  public static UserDeviceAccess getAdminAccount(UserAccountManager userAccountmanager) {
    UserDeviceAccess userDeviceAccess;
    try {
      // first look for the 'admin' account
      userDeviceAccess = userAccountmanager.getUserDeviceAccess("admin");
    } catch (NoSuchUserException e) {
      // as a fallback, look for an Admin role
      LOGGER.error("no 'admin' account. looking for an Admin Role user");
      userDeviceAccess = null;
      // Users are tried in getUserInfos order. A user whose lookup throws NoSuchUserException is
      // logged and skipped, and the search goes on.
      for (UserInfo userInfo : userAccountmanager.getUserInfos()) {
        if (Role.ADMIN.equals(userInfo.getRole())) {
          try {
            userDeviceAccess = userAccountmanager.getUserDeviceAccess(userInfo.getUsername());
            break;
          } catch (NoSuchUserException e1) {
            LOGGER.error("Admin Role user not available", e1);
          }
        }
      }
    }
    // Null means there is no "admin" account and no usable ADMIN-role user, so callers must handle
    // it.
    return userDeviceAccess;
  }
}
