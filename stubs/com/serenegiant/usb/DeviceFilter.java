// Small working replacement for the DeviceFilter of the UVC camera library (not served by any
// registry here), over android.hardware.usb. A filter is a <usb-device> tag of an XML resource;
// vendor-id, product-id, class, subclass and protocol each mean any when absent.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
	private static final int ANY = -1;
	public final int mVendorId;
	public final int mProductId;
	public final int mClass;
	public final int mSubclass;
	public final int mProtocol;

	public DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol) {
		mVendorId = vendorId;
		mProductId = productId;
		mClass = clasz;
		mSubclass = subclass;
		mProtocol = protocol;
	}

	public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
		List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
		XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
					// Only the five numeric attributes are read here. The library's filter also
					// takes manufacturer, product and serial name attributes, which this stub
					// ignores.
					filters.add(new DeviceFilter(attribute(parser, "vendor-id"), attribute(parser, "product-id"),
							attribute(parser, "class"), attribute(parser, "subclass"), attribute(parser, "protocol")));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad device filter " + deviceFilterXmlId, e);
		} finally {
			parser.close();
		}
		return filters;
	}

	/** A decimal or 0x-prefixed value, or ANY when the attribute is absent. */
	private static int attribute(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? ANY : Integer.decode(value);
	}

	private static boolean same(int filter, int value) {
		return filter == ANY || filter == value;
	}

	/** The ids must match; then the class triple of the device, or of one of its interfaces. */
	public boolean matches(UsbDevice device) {
		if (!same(mVendorId, device.getVendorId()) || !same(mProductId, device.getProductId())) {
			return false;
		}
		if (same(mClass, device.getDeviceClass()) && same(mSubclass, device.getDeviceSubclass())
				&& same(mProtocol, device.getDeviceProtocol())) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (same(mClass, intf.getInterfaceClass()) && same(mSubclass, intf.getInterfaceSubclass())
					&& same(mProtocol, intf.getInterfaceProtocol())) {
				return true;
			}
		}
		return false;
	}
}
