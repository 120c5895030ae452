package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.SelectedInterfaceSetter;
import com.melritix.lanet.remote.netflow.request.SelectedInterfaceSetterImpl;

/**
 * A request to clear the NetFlow data for a device
 */
public class NFDeviceViewEmptyRequest extends NFRequest implements SelectedInterfaceSetter {

	private final String message;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;
	private final long time;
	
	private final boolean clearCache;
	
	/**
	 * Each request owns its own setter, so a selected interface map set on one request never shows
	 * on another. This is the only state that changes after construction.
	 */
	private final SelectedInterfaceSetter interfaceSetter = new SelectedInterfaceSetterImpl();
	
	/**
	 * Constructs a request to clear data for a device
	 * @param source the object that sent the request
	 * @param type the type of command
	 * @param deviceInfoRequestParameters the request parameters
	 * @param clearCache whether to clear the cache as well
	 * @param message the message to display 
	 * @param currentTime the current time of the CubeVision application
	 */
	public NFDeviceViewEmptyRequest(final Object source, final NFCommands type, 
			final DeviceInfoRequestParameters deviceInfoRequestParameters, final boolean clearCache, final String message, final long currentTime) {
		super(source, type);

		// Only message and deviceInfoRequestParameters are checked, and both checks run before any
		// field is assigned. currentTime and clearCache are stored as given.
		ValidationUtils.checkNull(message);
		ValidationUtils.checkNull(deviceInfoRequestParameters);
		
		this.deviceInfoRequestParameters = deviceInfoRequestParameters;
		this.clearCache = clearCache;
		this.message = message;
		this.time = currentTime;
	}

	/**
	 * Returns the request parameters
	 * @return the request parameters
	 */
	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	/**
	 * Returns the message to display
	 * @return the message to display
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the current time for the CubeVision application
	 * @return the current time of the CubeVision application
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Returns whether to clear the cache
	 * @return whether to clear the cache
	 */
	public boolean shouldClearCache() {
		return clearCache;
	}

	@Override
	public boolean hasSelectedInterfaceMap() {
		// Delegates to this request's own setter, so the result reflects only the calls made on
		// this request.
		return interfaceSetter.hasSelectedInterfaceMap();
	}

	@Override
	public void setSelectedInterfaceMap(InterfaceInfoMap selectedInterfaceMap) {
		interfaceSetter.setSelectedInterfaceMap(selectedInterfaceMap);
	}

	@Override
	public InterfaceInfoMap getSelectedInterfaceMap() {
		return interfaceSetter.getSelectedInterfaceMap();
	}

}
