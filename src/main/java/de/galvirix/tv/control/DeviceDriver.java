/*
 * Defines the contract every TV driver implements: identity through UUID, host and display name;
 * authorization state; volume control; mapping the app's Channel list onto the set's TVChannel
 * entries; and switching channels. Manager indexes drivers by getUUID and getHost, sorts them by
 * getDisplayName, and calls replaces when two drivers claim the same host.
 */
package de.galvirix.tv.control;

import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface DeviceDriver {
	/**
	 * Declared by changeVolume, mapChannelNumbers and switchToChannel. It carries the AuthStatus
	 * given at construction, which getAuthStatus returns unchanged.
	 */
	public static class NotAuthorizedException extends Exception {
		private static final long serialVersionUID = 1L;
		private final AuthStatus _status;

		public NotAuthorizedException(final AuthStatus status) {
			this._status = status;
		}

		public AuthStatus getAuthStatus() {
			return this._status;
		}
	}

	public static enum AuthStatus {
		Asked, Granted, Denied, Waiting, Undecided;
	}

	public static enum VolumeCommandEnum {
		VolumeUp, VolumeDown, VolumeMute
	}

	public static enum CallBack {
		ENTERPIN
	}

	/**
	 * Manager.addDriver calls newDriver.replaces(oldDriver) when both have the same host. True
	 * evicts the old driver from both indexes; false discards the new one.
	 */
	public boolean replaces(DeviceDriver device);

	public String getUUID();

	public String getHost();

	public String getDisplayName();

	public AuthStatus getAuthStatus() throws IOException;

	public void reset();

	public boolean canChangeVolume();

	public void changeVolume(VolumeCommandEnum command)
			throws DeviceDriver.NotAuthorizedException, IOException;

	public boolean canMapChannelNumbers();

	public void fetchChannelMapping();

	public Map<Channel, TVChannel> mapChannelNumbers(List<Channel> pList)
			throws DeviceDriver.NotAuthorizedException, IOException;

	public Map<Channel, TVChannel> reloadLastMapping(ArrayList<Channel> list);

	public void switchToChannel(Channel channel)
			throws DeviceDriver.NotAuthorizedException, IOException;

	/**
	 * Receives a CallBack value together with a data string; ENTERPIN is currently the only value.
	 */
	public void handleCallBack(CallBack cb, String data) throws IOException;

	public Map<String, TVChannel> getRawChannels();



}
