/*
 * Classifies a property by fixed prefixes, suffixes and exact names, and a name can fit several
 * tests. "http.proxy.port" is both a port and proxy-related, "app.datadir" counts as a directory,
 * and "hide.panel" counts as a boolean.
 */
package com.melritix.lanet.server.management.controller;

public class ServerPropertyDescriptor {

    public static boolean isPortNumber(String propertyName) {
        return propertyName.endsWith(".port");
    }

    public static boolean isHttpProxyRelated(String propertyName) {
        return propertyName.startsWith("http.proxy");
    }

    public static boolean isDirectory(String propertyName) {
        return (propertyName.endsWith(".dir") || propertyName.endsWith(".datadir"));
    }

    public static boolean isBoolean(String propertyName) {
        return (propertyName.endsWith(".enabled") || propertyName.endsWith(".secure") || propertyName.startsWith("hide."));
    }

    public static boolean isHostname(String propertyName) {
        // Any name ending in httpserver.host matches case-sensitively, while the proxy host
        // matches in any case.
        return (propertyName.endsWith("httpserver.host") || propertyName.endsWith("networknode.name")
                || propertyName.equalsIgnoreCase("http.proxy.host"));
    }
}
