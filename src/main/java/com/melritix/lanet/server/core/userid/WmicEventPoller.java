/*
 * Contract for a poller that fetches logon events using shared general settings plus per-provider
 * settings, checks connectivity, and validates the configured domain name. testConnection and
 * validateDomainName report problems by throwing their declared exceptions rather than by
 * returning a result, while poll declares none.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.ex.ParseException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.List;

public interface WmicEventPoller {

    /**
     * @return a list of WmicEvent object
     */
    List<WmicEvent> poll(WmicPollerGeneralConfig generalConfig, WmicProviderConfig providerConfig);

    /**
     * tests wmicPoller connectivity
     *
     * @throws IOException,               ParseException
     */
    void testConnection(WmicPollerGeneralConfig generalConfig, WmicProviderConfig providerConfig) throws IOException, ParseException;

    /**
     * @throws AccessDeniedException,       ConnectionRefusedException, ParseException, IOException
     */
    void validateDomainName(WmicPollerGeneralConfig generalConfig, WmicProviderConfig providerConfig) throws AccessDeniedException, IOException, ParseException, ConnectionRefusedException;
}
