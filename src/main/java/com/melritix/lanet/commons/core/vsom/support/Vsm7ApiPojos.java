package com.melritix.lanet.commons.core.vsom.support;

import java.io.Serializable;

/**
 * Plain objects for the VSOM 7 JSON API, filled and written by Gson. Field names are the JSON
 * member names, so they must not be renamed. Every reply carries a status whose errorType is
 * "SUCCESS" or "FAILURE", and its payload in data.
 */
public final class Vsm7ApiPojos {

    private Vsm7ApiPojos() {
    }

    /** The status part of every reply. */
    public static class Status implements Serializable {
        public String errorType;
        public String errorMsg;
    }

    /** Body of authentication/login. */
    public static class LoginRequest {
        public String username;
        public String password;
        public String domain;

        public LoginRequest(String username, String password, String domain) {
            this.username = username;
            this.password = password;
            this.domain = domain;
        }
    }

    /** Reply of authentication/login; data.uid is the session id of later requests. */
    public static class LoginResponse {
        public Status status;
        public LoginData data;
    }

    public static class LoginData {
        public String uid;
    }

    /** Reference to another object of the server. */
    public static class BaseRef implements Serializable {
        public String refUid;
        public String refName;
        public String refObjectType;
    }

    public static class NetworkInterfaces implements Serializable {
        public String ipAddress;
        public String macAddress;
    }

    public static class NetworkConfig implements Serializable {
        public NetworkInterfaces[] networkInterfaces;
    }

    /**
     * An item of a paged reply: a camera, a media server, a recording or a recording catalog
     * entry.
     */
    public static class Device implements Serializable {
        public String uid;
        public String name;
        public String objectType;
        public BaseRef locationRef;
        public BaseRef managedByRef;
        public NetworkConfig networkConfig;
    }

    /** Reply of the paged queries (getCameras, getUMSs, getRecordingsByCamera, ...). */
    public static class PageResponse {
        public Status status;
        public PageData data;
    }

    public static class PageData {
        public int totalRows;
        public boolean nextPageExists;
        public Device[] items;
    }

    public static class DeviceAccess {
        public String hostname_ip;
    }

    public static class Ums {
        public DeviceAccess deviceAccess;
    }

    /** Reply of mediaserver/getUms. */
    public static class UmsResponse {
        public Status status;
        public Ums data;
    }

    /** Reply of camera/getSecurityToken; data is the token. */
    public static class SecurityTokenResponse {
        public Status status;
        public String data;
    }

    public static class Alert {
        public String alertType;
        public String lastEventType;
        public String description;
    }

    /** An alert notification published on the server's alert topic. */
    public static class AlertNotification {
        public Alert alert;
    }
}
