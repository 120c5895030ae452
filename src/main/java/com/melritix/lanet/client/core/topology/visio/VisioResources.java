/*
 * Opens the license, base drawing and stencil files from the classpath, resolved beside this
 * class, and throws a RuntimeException naming any that is missing. Each call opens a new stream
 * that the caller must close.
 */
package com.melritix.lanet.client.core.topology.visio;

import java.io.InputStream;

final class VisioResources {

	private static final String LICENSE_RESOURCE = "Aspose.Diagram.lic";
	private static final String BASE_RESOURCE = "Base.vsdx";
	private static final String MASTER_RESOURCE = "Topology.vss";

	private VisioResources() {
	}

	public static InputStream getLicenseResource() {
		return getResourceAsStream(LICENSE_RESOURCE);
	}

	public static InputStream getBaseResource() {
		return getResourceAsStream(BASE_RESOURCE);
	}

	public static InputStream getMasterResource() {
		return getResourceAsStream(MASTER_RESOURCE);
	}

	private static InputStream getResourceAsStream(String resource) {
		InputStream in = VisioResources.class.getResourceAsStream(resource);
		if (in == null) {
			throw new RuntimeException("missing required resource: " + resource);
		}
		return in;
	}
}
