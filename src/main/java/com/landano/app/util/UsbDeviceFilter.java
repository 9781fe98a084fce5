/*
 * Reads an XML resource of USB device descriptions and saves each one as a DeviceFilterLX row
 * through the app's database manager. Parsing of each tag's content is left to
 * DeviceFilterLX.read, and any failure is thrown to the caller.
 */
package com.landano.app.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.landano.app.EvnotorApp;
import com.landano.app.bean.DeviceFilterLX;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the app's own USB cameras into the DeviceFilterLX table.
 */
public class UsbDeviceFilter {

	/**
	 * Saves one DeviceFilterLX row for each usb-device tag of the XML resource.
	 */
	public static void GetUsbDeviceXML(Context context, int xmlId) throws Exception {
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		try {
			// Walks every event to the end, so usb-device tags are found at any depth; only the
			// tag name is checked.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
					EvnotorApp.dbManager.save(DeviceFilterLX.read(parser));
				}
			}
		} finally {
			// Closes the parser whether the walk finished or a parse or save error is on its way
			// to the caller.
			parser.close();
		}
	}
}
