/*
 * Writes a truncated credentials JSON into a temporary data folder, then constructs
 * OAuth2AdminAppClientCredentialsManager over it. It expects the constructor to replace the file
 * with credentials of a client the OAuth data provider knows. stub() builds JDK proxies that
 * answer every call with one fixed value: null for the provider's three collaborators and the
 * temporary folder for FileLocations. The test then parses the rewritten file and looks its client
 * id up in the provider.
 */
package com.melritix.lanet.server.websecurity.oauth;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.session.SessionManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin app's client credentials file in the data folder, as a start finds it.
 */
class OAuth2AdminAppClientCredentialsManagerTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer);
    }

    @Test
    void unreadableCredentialsFileIsReplacedByARegisteredClient(@TempDir File dataDir) throws Exception {
        File credentialsFile = new File(dataDir, "clientCredentials.json");
        // Cut off after the first key, so the file exists but is not valid JSON.
        Files.write(credentialsFile.toPath(), "{\"clientId\":".getBytes(StandardCharsets.UTF_8));
        OltuOAuth2DataProvider provider = new OltuOAuth2DataProvider(
                stub(SessionSettingsManager.class, null), stub(TimeService.class, null), stub(SessionManager.class, null));

        new OAuth2AdminAppClientCredentialsManager(stub(FileLocations.class, dataDir), provider);

        ClientCredential written = new ObjectMapper().readValue(credentialsFile, ClientCredential.class);
        assertNotNull(provider.getClient(written.getClientId()));
    }
}
