/*
 * Immutable serializable record that a login returns. It holds user and session identity, the
 * names of two queues, banner display data, login statistics, a server time value and four network
 * node settings. The node settings are copied out of a NetworkNodeConfig at construction, so the
 * result does not keep the config itself.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.commons.core.user.UserLoginStats;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class LoginResult implements Serializable {
    private final String userName;
    private final String sessionId;
    private final String replyToQueueName;
    private final String clientStreamQueueName;
    /**
     * showBanner and banner are independent; nothing here ties the flag to the banner being
     * non-null.
     */
    private final boolean showBanner;
    private final String banner;
    private final UserLoginStats userLoginStats;
    /**
     * A millisecond value supplied by the caller; this class reads no clock itself.
     */
    private final long serverCurrentTimeMillis;
    private final String networkNodeName;
    private final boolean networkNodeNameRandom;
    private final boolean networkNodeEnabled;
    private final String networkNodeRole;

    /**
     * userName, sessionId and both queue names go through ValidationUtils.checkNull. banner and
     * userLoginStats are stored unchecked and may be null. networkNodeConfig is dereferenced
     * directly, so a null config fails with a NullPointerException.
     */
    public LoginResult(String userName, String sessionId,
                       String replyToQueueName,
                       String clientStreamQueueName, boolean showBanner,
                       String banner,
                       UserLoginStats userLoginStats,
                       long serverCurrentTimeMillis,
                       NetworkNodeConfig networkNodeConfig) {
        ValidationUtils.checkNull(userName, "userName is null");
        ValidationUtils.checkNull(sessionId, "sessionId is null");
        ValidationUtils.checkNull(replyToQueueName, "replyToQueueName is null");
        ValidationUtils.checkNull(clientStreamQueueName, "clientStreamQueueName is null");

        this.userName = userName;
        this.sessionId = sessionId;
        this.replyToQueueName = replyToQueueName;
        this.clientStreamQueueName = clientStreamQueueName;
        this.showBanner = showBanner;
        this.banner = banner;
        this.userLoginStats = userLoginStats;
        this.serverCurrentTimeMillis = serverCurrentTimeMillis;
        // Each broker-named value of the config becomes a networkNode field; for example,
        // getBrokerName() feeds getNetworkNodeName().
        this.networkNodeName = networkNodeConfig.getBrokerName();
        this.networkNodeNameRandom = networkNodeConfig.isBrokerNameRandom();
        this.networkNodeEnabled = networkNodeConfig.isBrokerEnabled();
        this.networkNodeRole = networkNodeConfig.getBrokerRole();
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getReplyToQueueName() {
        return replyToQueueName;
    }

    public String getClientStreamQueueName() {
        return clientStreamQueueName;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public String getBanner() {
        return banner;
    }

    public UserLoginStats getUserLoginStats() {
        return userLoginStats;
    }

    public long getServerCurrentTimeMillis() {
        return serverCurrentTimeMillis;
    }

    public String getNetworkNodeName() {
        return networkNodeName;
    }

    public boolean isNetworkNodeNameRandom() {
        return networkNodeNameRandom;
    }

    public boolean isNetworkNodeEnabled() {
        return networkNodeEnabled;
    }

    public String getNetworkNodeRole() {
        return networkNodeRole;
    }
}
