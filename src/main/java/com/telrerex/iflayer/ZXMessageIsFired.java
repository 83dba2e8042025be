/*
 * Smack packet extension that carries the burn-after-reading flag as text inside an isFired
 * element in the telrerex namespace.
 */
package com.telrerex.iflayer;

import org.jivesoftware.smack.packet.PacketExtension;

public class ZXMessageIsFired implements PacketExtension{
	
	public static final String NAME_SPACE = "telrerex";
	public static final String NAME = "isFired";
	
	private String isFired;
/**
 * 
 * @return 消息是否阅后即焚
 */
	public String isFired() {
		return isFired;
	}
	/**
	 * 
	 * @param isFired 是否开启阅后即焚
	 */
	public void setFired(String isFired) {
		this.isFired = isFired;
	}
	
	@Override
	public String getElementName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		// A flag of "1" serializes as <isFired xmlns="telrerex">1</isFired>, with the value
		// written as stored.
		sb.append("<" + NAME).append(" xmlns=\"").append(NAME_SPACE).append("\">");
		sb.append(isFired);
		sb.append("</" + NAME + ">");
		return sb.toString();
	}

}
