/*
 * Registers a tier display mapper under the ID constant and the label "Medals", whose static table
 * turns three fixed keys into Gold, Silver and Bronze.
 */
package com.melritix.lanet.commons.core.site;

import java.util.HashMap;
import java.util.Map;

public class MedalTierDisplayValueMapper extends TierCategorizationDisplayMapper {

    public static final String ID = "ff128389-ae6b-4321-911e-3fa788fb8b9c";

    /**
     * Filled once by the static block; NumberedTierDisplayValueMapper uses the same three keys
     * with tier-number labels.
     */
    private static final Map<String, String> mappedValues = new HashMap<>();

    static {
        mappedValues.put("2919faf1-1dbe-42c3-9930-c2df9f5d1fe0", "Gold");
        mappedValues.put("cecce0f4-02a9-4cbc-8bb7-5c40d7cac588", "Silver");
        mappedValues.put("95d1eaf3-6509-4946-8270-3452b5a6077a", "Bronze");
    }

    public MedalTierDisplayValueMapper() {
        super(ID, "Medals", mappedValues);
    }
}
