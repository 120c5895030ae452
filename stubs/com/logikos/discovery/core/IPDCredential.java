// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// One SNMP credential of IPDSNMPCredentials.N, tab-separated:
//   2 <port> <community>
//   3 <port> <user> <context> NOAUTH | <auth>_<priv> <authPassword> [<privPassword>]
// where auth is MD5 or SHA1 and priv is NOPRIV, DES, 3DES, AES, AES192 or AES256.
package com.logikos.discovery.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

final class IPDCredential {

    private final int version;
    private final int port;
    private final String community;
    private final String user;
    private final String auth;
    private final String priv;
    private final String authPassword;
    private final String privPassword;

    private IPDCredential(String[] f) {
        version = Integer.parseInt(f[0].trim());
        port = Integer.parseInt(f[1].trim());
        if (version == 2) {
            community = f.length > 2 ? f[2] : "";
            user = auth = priv = authPassword = privPassword = null;
        } else if (version == 3) {
            community = null;
            user = f[2];
            String[] protocols = f[4].split("_");
            auth = protocols[0].toUpperCase();
            priv = protocols.length > 1 ? protocols[1].toUpperCase() : "NOPRIV";
            authPassword = f.length > 5 ? f[5] : null;
            privPassword = f.length > 6 ? f[6] : null;
        } else {
            throw new IllegalArgumentException("SNMP version " + version + " is not supported");
        }
    }

    static IPDCredential parse(String text) {
        String[] fields = text.split("\t");
        if (fields.length < 3 || (fields[0].trim().equals("3") && fields.length < 5)) {
            throw new IllegalArgumentException("Incomplete SNMP credential");
        }
        return new IPDCredential(fields);
    }

    int version() {
        return version;
    }

    /** Makes the v3 user known to the USM; nothing to do for a community. */
    void register(USM usm) {
        if (version == 3) {
            OID authProtocol = "MD5".equals(auth) ? AuthMD5.ID : "SHA1".equals(auth) ? AuthSHA.ID : null;
            OID privProtocol = authProtocol == null ? null : privProtocol();
            usm.addUser(new OctetString(user), new UsmUser(new OctetString(user), authProtocol,
                    authProtocol == null ? null : new OctetString(authPassword), privProtocol,
                    privProtocol == null ? null : new OctetString(privPassword)));
        }
    }

    private OID privProtocol() {
        switch (priv) {
            case "DES":
                return PrivDES.ID;
            case "3DES":
                return Priv3DES.ID;
            case "AES":
                return PrivAES128.ID;
            case "AES192":
                return PrivAES192.ID;
            case "AES256":
                return PrivAES256.ID;
            default:
                return null;
        }
    }

    Target target(String address, int timeout, int retries) {
        UdpAddress udpAddress = (UdpAddress) GenericAddress.parse("udp:" + address + "/" + port);
        Target target;
        if (version == 2) {
            CommunityTarget communityTarget = new CommunityTarget(udpAddress, new OctetString(community));
            communityTarget.setVersion(SnmpConstants.version2c);
            target = communityTarget;
        } else {
            UserTarget userTarget = new UserTarget(udpAddress, new OctetString(user), null);
            userTarget.setVersion(SnmpConstants.version3);
            boolean authenticated = "MD5".equals(auth) || "SHA1".equals(auth);
            userTarget.setSecurityLevel(!authenticated ? SecurityLevel.NOAUTH_NOPRIV
                    : privProtocol() == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV);
            target = userTarget;
        }
        target.setTimeout(timeout);
        target.setRetries(retries);
        return target;
    }

    /** The attributes of the SNMPCredential entity that tells which credential the device answered. */
    Map<String, String> attributes() {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("version", Integer.toString(version));
        attributes.put("port", Integer.toString(port));
        if (version == 2) {
            attributes.put("community", community);
        } else {
            attributes.put("userName", user);
            attributes.put("authProtocol", auth);
            attributes.put("privProtocol", priv);
            putIfSet(attributes, "authPwd", authPassword);
            putIfSet(attributes, "privPwd", privPassword);
        }
        return attributes;
    }

    private static void putIfSet(Map<String, String> attributes, String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
    }
}
