/*
 * Declares an empty public class with no fields or behaviour.
 */
package com.melritix.lanet.server.core.tech.flow.filter.multidc;

public class MultiDataCenterOverlappingIpRangesOutput {

}
