/*
 * Registers a tier display mapper under the ID constant and the label "Tiers", whose static table
 * turns three fixed keys into Tier 1, Tier 2 and Tier 3.
 */
package com.melritix.lanet.commons.core.site;

import java.util.HashMap;
import java.util.Map;

public class NumberedTierDisplayValueMapper extends TierCategorizationDisplayMapper {

    public static final String ID = "419acc35-af4b-41be-8ce7-736a6f6d0559";

    /**
     * Filled once by the static block; MedalTierDisplayValueMapper uses the same three keys with
     * medal labels.
     */
    private static final Map<String, String> mappedValues = new HashMap<>();

    static {
        mappedValues.put("2919faf1-1dbe-42c3-9930-c2df9f5d1fe0", "Tier 1");
        mappedValues.put("cecce0f4-02a9-4cbc-8bb7-5c40d7cac588", "Tier 2");
        mappedValues.put("95d1eaf3-6509-4946-8270-3452b5a6077a", "Tier 3");
    }

    public NumberedTierDisplayValueMapper() {
        super(ID, "Tiers", mappedValues);
    }
}
