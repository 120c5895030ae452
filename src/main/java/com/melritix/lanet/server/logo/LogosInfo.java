/*
 * Carries the logos and default logo id read from the config store back to LogoManager's
 * constructor.
 */
package com.melritix.lanet.server.logo;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.util.Map;
import java.util.UUID;

public class LogosInfo {

    private final Map<UUID, Logo> logosMap;
    private final UUID defaultLogoId;

    public LogosInfo(Map<UUID, Logo> logosMap, UUID defaultLogoId) {
        checkNull(logosMap);
        // The map is kept as given; LogoManager copies it before changing it.
        this.logosMap = logosMap;
        this.defaultLogoId = defaultLogoId;
    }

    public Map<UUID, Logo> getLogosMap() {
        return logosMap;
    }

    public UUID getDefaultLogoId() {
        return defaultLogoId;
    }

}
