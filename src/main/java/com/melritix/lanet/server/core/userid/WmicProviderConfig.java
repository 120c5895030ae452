/*
 * Immutable, serializable holder of the connection settings for one provider. Equality and hash
 * code use only domain, adminUser, password and host. Two configs that differ only in id or name
 * are therefore equal and collapse to one entry in hash-based sets or map keys.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class WmicProviderConfig implements Serializable {

    private final String id;
    private final String name;
    private final String domain;
    private final String adminUser;
    private final String password;
    private final String host;

    /**
     * Rejects empty id, name, adminUser, password and host through ValidationUtils. Domain is not
     * checked and may be null or empty; equals and hashCode handle a null domain through Objects.
     */
    public WmicProviderConfig(String id, String name, String domain, String adminUser, String password, String host) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(adminUser);
        ValidationUtils.checkEmptyString(password);
        ValidationUtils.checkEmptyString(host);
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.adminUser = adminUser;
        this.password = password;
        this.host = host;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPassword() {
        return this.password;
    }

    public String getAdminUser() {
        return this.adminUser;
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, adminUser, password, host);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance is never equal to a plain
        // WmicProviderConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WmicProviderConfig other = (WmicProviderConfig)obj;
        return Objects.equals(this.domain, other.getDomain()) &&
            Objects.equals(this.adminUser, other.getAdminUser()) &&
            Objects.equals(this.password, other.getPassword()) &&
            Objects.equals(this.host, other.getHost());
    }
}
