package com.melritix.lanet.client.ui.topology.style;

public class LabelUtil {

    private LabelUtil() {
    }

    /**
     * Given an IP address as a string, returns the substring that is the significant quads
     */
    public static String getQuadString(String fourQuadString, int subnetMaskBitCount) {

        String signifcantQuads = "";

        // Null or empty input yields an empty string, and so does input that does not split into
        // exactly four dot-separated parts.
        if ((fourQuadString != null) && !fourQuadString.isEmpty()) {

            String[] fourQuads = fourQuadString.split("\\.");

            // Each threshold sits one below an octet boundary, so a smaller mask keeps more quads.
            // A mask of 7 or less keeps all four, and a mask of 32 or more keeps none.
            if (fourQuads.length == 4) {
                /*
                 * Do our best to use the subnet mask to determine the significant quad(s) of this IP address which will be used for the label of this group
                 */
                if (subnetMaskBitCount <= 7) {
                    signifcantQuads = fourQuads[0];
                }
                if (subnetMaskBitCount <= 15) {
                    signifcantQuads += "." + fourQuads[1];
                }
                if (subnetMaskBitCount <= 23) {
                    signifcantQuads += "." + fourQuads[2];
                }
                if (subnetMaskBitCount <= 31) {
                    signifcantQuads += "." + fourQuads[3];
                }
            }

            return signifcantQuads;
        } else {
            return "";
        }
    }
}
