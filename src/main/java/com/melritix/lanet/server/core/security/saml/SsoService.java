package com.melritix.lanet.server.core.security.saml;

import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.rest.responses.SamlRequestParametersResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for the SsoService classes.
 */
public interface SsoService {
    SamlSettings saveSamlSettings(SamlSettings samlSettings) throws SamlException;

    /**
     * When nothing is stored, this throws SamlSettingsNotFoundException rather than returning
     * null.
     */
    SamlSettings getSamlSettings() throws SamlSettingsNotFoundException;

    /**
     * Builds the request from the stored settings, so it throws SamlSettingsNotFoundException when
     * none exist.
     */
    SamlRequestParametersResponse generateEncodedSamlRequest() throws SamlSettingsNotFoundException, SamlException;

    /**
     * Clear all SSO user-sessions.
     *
     * @throws SamlSettingsNotFoundException if the saml settings have not been specified yet.
     */
    void logout(String initialUrl, Map<String, SessionId> sessionIds)
            throws SamlSettingsNotFoundException, SamlException;

    /**
     * Enables SSO for user.
     *
     * @param userName Lanet user name.
     * @param ssoUserName SSO user name.
     */
    void enableUser(String userName, String ssoUserName);

    /**
     * Bulk counterpart of removeUser. Taking a Set means each name is passed at most once.
     */
    void removeUsers(Set<String> userNames);

    /**
     * Check if SSO is enabled for User.
     *
     * @param userName Lanet user name.
     * @return {@code true} if this user use SSO. {@code false} otherwise.
     */
    boolean isUserEnabled(String userName);

    /**
     * Check if SSO userName exist
     * 
     * @param userName SSO user name.
     * @return {@code true} if this user already exist. {@code false} otherwise.
     */
    boolean isSsoUserNameExist(String userName);

    /**
     * Return SsoUserName.
     * 
     * @param userName Lanet user name.
     * @return SSO user name.
     */
    String getSsoUserName(String userName) throws NoSuchUserException;

    /**
     * Return LanetUserName.
     * 
     * @param ssoUserName SSO user name.
     * @return Lanet user name.
     */
    String getUserName(String ssoUserName) throws NoSuchUserException;

    List<String> getUsers();

    /**
     * Single-user form of removeUsers.
     */
    void removeUser(String userName);
}
