package com.telrerex.iflayer;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an isFired element into a ZXMessageIsFired, keeping its text exactly as read.
 */
public class ZXMessageIsFiredProvider implements PacketExtensionProvider{

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		// Stays "0" when the loop meets an end tag before any isFired start tag.
		String isFired = "0";
		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_TAG){
			if(eventType == XmlPullParser.START_TAG){
				if(parser.getName().equals(ZXMessageIsFired.NAME)){
					isFired = parser.nextText();
					break; // nextText()已停在</isFired>上
				}
			}		
			eventType = parser.next();
		}
		ZXMessageIsFired instance = new ZXMessageIsFired();
		instance.setFired(isFired);
		return instance;
	}
	
}
