package com.melritix.lanet.client.ui.pfr.wizard;

/**
 * The settings that an hub border router has in an hub-and-spoke master controller deployment.
 */
public class HubBorderRouterSettings {
	/** The source interface on the border router. */
	private String sourceInterface;
	/** The WAN tunnel used by the border router. */
	private String wanTunnel;
	/** The service provider name within the domain. */
	private String serviceProvider;

	/**
	 * A new instance.
	 * @param sourceInterface the source interface to use
	 * @param wanTunnel the name of the WAN tunnel that this interface is associated with
	 * @param serviceProvider the name of the service provider that this interface is associated
	 */
	public HubBorderRouterSettings(final String sourceInterface, final String wanTunnel,
			final String serviceProvider) {
		// No argument is checked, so any field may be null;
		// HubBorderRouterSettingsPage.isPageSettingsValid is what rejects a null or empty service
		// provider.
		this.sourceInterface = sourceInterface;
		this.wanTunnel = wanTunnel;
		this.serviceProvider = serviceProvider;
	}

	public String getSourceInterface() {
		return sourceInterface;
	}

	public void setSourceInterface(final String sourceInterface) {
		this.sourceInterface = sourceInterface;
	}

	public String getWanTunnel() {
		return wanTunnel;
	}

	public void setWanTunnel(final String wanTunnel) {
		this.wanTunnel = wanTunnel;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	/**
	 * Accepts null or "" as is; such a value fails page validation rather than being refused here.
	 */
	public void setServiceProvider(final String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
}
