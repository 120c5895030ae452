/*
 * Lists the display names of the IP protocols available to custom applications. The list is built
 * once, when the class is loaded, from CustomApplicationUtils.PROTOCOLS in array order, and every
 * instance returns that same shared list.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.commons.core.customapp.CustomApplicationUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public class CustomApplicationProtocolResponse {

	private static final List<String> _protocols = Arrays.stream(CustomApplicationUtils.PROTOCOLS)
														 .map(StandardIpProtocol::getDisplayName)
														 .collect(Collectors.toList());

	public List<String> getProtocols() {
		return _protocols;
	}

}
