package com.melritix.lanet.client.nbar;

/**
 * Layer 4 protocol of an NBAR port entry.
 */
public enum L4Protocol {
	IP, TCP, UDP;
}
