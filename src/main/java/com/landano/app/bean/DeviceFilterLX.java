/*
 * A USB device filter stored as a database row through xUtils annotations. The read method builds
 * one from the attributes of the current XML element. The matches method tests a UsbDevice against
 * it. In every numeric field, -1 acts as a wildcard that matches any value.
 */
package com.landano.app.bean;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DeviceFilterLX")
public class DeviceFilterLX {
	@Column(name = "mVendorId")
	private int mVendorId;

	@Column(name = "mProductId")
	private int mProductId;

	@Column(name = "mClass")
	private int mClass;

	@Column(name = "mSubclass")
	private int mSubclass;

	@Column(name = "mProtocol")
	private int mProtocol;
	
	@Column(name = "mResolution")
	private String mResolution;
	
	@Column(name = "mDefaultR")
	private int mDefaultR;
	
	@Column(name = "mType")
	private int mType;
	
	/**
	 * isId marks this column as the row's primary key.
	 */
	@Column(name = "id", isId =true)
	private int id;
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setmVendorId(int mVendorId) {
		this.mVendorId = mVendorId;
	}

	public void setmProductId(int mProductId) {
		this.mProductId = mProductId;
	}

	public void setmClass(int mClass) {
		this.mClass = mClass;
	}

	public void setmSubclass(int mSubclass) {
		this.mSubclass = mSubclass;
	}

	public void setmProtocol(int mProtocol) {
		this.mProtocol = mProtocol;
	}

	public void setmResolution(String mResolution) {
		this.mResolution = mResolution;
	}

	public void setmDefaultR(int mDefaultR) {
		this.mDefaultR = mDefaultR;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}



	public int getmVendorId() {
		return mVendorId;
	}

	public int getmProductId() {
		return mProductId;
	}

	public int getmClass() {
		return mClass;
	}

	public int getmSubclass() {
		return mSubclass;
	}

	public int getmProtocol() {
		return mProtocol;
	}

	public String getmResolution() {
		return mResolution;
	}

	public int getmDefaultR() {
		return mDefaultR;
	}

	public int getmType() {
		return mType;
	}

	@Override
	public String toString() {
		return "DeviceFilter [mVendorId=" + mVendorId + ", mProductId="
				+ mProductId + ", mClass=" + mClass + ", mSubclass="
				+ mSubclass + ", mProtocol=" + mProtocol + ", mResolution="
				+ mResolution + ", mDefaultR=" + mDefaultR + ", mType=" + mType
				+ "]";
	}
	
	/**
	 * Reads only the attributes of the parser's current start tag; unknown attributes are ignored,
	 * and missing ones leave -1 or an empty resolution. Integer.parseInt accepts decimal only, so
	 * a value such as "0x1234" throws NumberFormatException. For example, vendor-id="1234"
	 * class="14" gives vendor 1234, class 14, and -1 for product, subclass, protocol, type and
	 * defaultR.
	 */
	public static DeviceFilterLX read(XmlPullParser parser) {
		int vendorId = -1;
		int productId = -1;
		int deviceClass = -1;
		int deviceSubclass = -1;
		int deviceProtocol = -1;
		int deviceType = -1;
		String deviceRe ="";
		int deviceD = -1;

		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("vendor-id".equals(name)) {
				vendorId = Integer.parseInt(value);
			} else if ("product-id".equals(name)) {
				productId = Integer.parseInt(value);
			} else if ("class".equals(name)) {
				deviceClass = Integer.parseInt(value);
			} else if ("subclass".equals(name)) {
				deviceSubclass = Integer.parseInt(value);
			} else if ("protocol".equals(name)) {
				deviceProtocol = Integer.parseInt(value);
			} else if ("type".equals(name)) {
				deviceType = Integer.parseInt(value);
			} else if ("resolution".equals(name)) {
				deviceRe = value;
			} else if ("defaultR".equals(name)) {
				deviceD = Integer.parseInt(value);
			}

		}

		DeviceFilterLX deviceFilter = new DeviceFilterLX();
		deviceFilter.setmClass(deviceClass);
		deviceFilter.setmDefaultR(deviceD);
		deviceFilter.setmProductId(productId);
		deviceFilter.setmVendorId(vendorId);
		deviceFilter.setmProtocol(deviceProtocol);
		deviceFilter.setmResolution(deviceRe);
		deviceFilter.setmSubclass(deviceSubclass);
		deviceFilter.setmType(deviceType);
		return deviceFilter;
	}

	/**
	 * Each field that is -1 matches anything; with class 14 and subclass and protocol both -1, the
	 * triple (14, 3, 0) matches.
	 */
	private boolean matches(int clasz, int subclass, int protocol) {
		return ((mClass == -1 || clasz == mClass)
				&& (mSubclass == -1 || subclass == mSubclass) && (mProtocol == -1 || protocol == mProtocol));
	}

	/**
	 * Vendor and product must pass first. Then the device-level class triple is tried, and then
	 * each interface's triple. A composite device that reports class 0 at device level but has an
	 * interface of class 14 still matches a class-14 filter through the interface loop.
	 */
	public boolean matches(UsbDevice device) {
		if ((mVendorId == -1 || device.getVendorId() == mVendorId)
				&& (mProductId == -1 || device.getProductId() == mProductId)) {
			if (matches(device.getDeviceClass(), device.getDeviceSubclass(),
					device.getDeviceProtocol())) {
				return true;
			}
			int count = device.getInterfaceCount();
			for (int i = 0; i < count; i++) {
				UsbInterface intf = device.getInterface(i);
				if (matches(intf.getInterfaceClass(),
						intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
					return true;
				}
			}
		}
		return false;
	}

}
