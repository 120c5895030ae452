/*
 * Emits a "usersSampled" telemetry event with the total number of user accounts and the number
 * whose role is ADMIN. Each count is taken from its own call to the user account manager.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import java.util.List;

public class UsersSample implements Sampled {

    private OobReplicableUserAccountManager oobReplicableUserAccountManager;

    public UsersSample(OobReplicableUserAccountManager oobReplicableUserAccountManager) {
        this.oobReplicableUserAccountManager = oobReplicableUserAccountManager;
    }

    @Override
    public TelemetryEvent<UsersSampleData> takeSample() {
        UsersSampleData usersSampleData = new UsersSampleData();
        usersSampleData.setNumUsers(getNumberOfUsers());
        usersSampleData.setNumAdminUsers(getNumberOfAdminUsers());
        return new TelemetryEvent<>("usersSampled", usersSampleData);
    }

    /**
     * Fetches the user list separately from getNumberOfAdminUsers. If accounts change between the
     * two calls, the two counts can come from different lists.
     */
    private int getNumberOfUsers() {
        List<UserInfo> userInfos = oobReplicableUserAccountManager.getUserInfos();
        return userInfos.size();
    }

    /**
     * Counts users whose role is exactly Role.ADMIN. For example, three users with roles ADMIN,
     * ADMIN and any other role give 2.
     */
    private int getNumberOfAdminUsers() {
        int adminCount = 0;
        List<UserInfo> userInfos = oobReplicableUserAccountManager.getUserInfos();
        for (UserInfo userInfo : userInfos) {
            if (userInfo.getRole() == Role.ADMIN) {
                adminCount++;
            }
        }

        return adminCount;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class UsersSampleData {
        /**
         * Payload version is fixed at "2".
         */
        private final String version = "2";
        private int numUsers;
        private int numAdminUsers;

        public String getVersion() {
            return version;
        }

        public int getNumUsers() {
            return numUsers;
        }

        public int getNumAdminUsers() {
            return numAdminUsers;
        }

        public void setNumUsers(int numUsers) {
            this.numUsers = numUsers;
        }

        public void setNumAdminUsers(int numAdminUsers) {
            this.numAdminUsers = numAdminUsers;
        }
    }
}
