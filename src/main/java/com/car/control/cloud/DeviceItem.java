package com.car.control.cloud;

/**
 * One bound dash cam as the device list and the device picker show it: its serial, the nickname the
 * user gave it (kept in the default preferences under the serial), its online state and data-card IMEI.
 */
public class DeviceItem {
	private String nickName;
	private final String serialNumber;
	/** 0 off line, 1 on line, anything else standby. */
	private int online;
	private String imei = "";

	public DeviceItem(String name, String serialNumber) {
		this.nickName = name;
		this.serialNumber = serialNumber;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/** The nickname, or the serial when it has none. */
	public String getNickName() {
		return nickName == null || nickName.isEmpty() ? serialNumber : nickName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public int getOnline() {
		return online;
	}

	public void setImei(String imei) {
		this.imei = imei == null ? "" : imei;
	}

	public String getImei() {
		return imei;
	}
}
