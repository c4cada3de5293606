/*
 * Creates fresh, empty instances of each WMS capabilities XML bean through their no-argument
 * constructors; it holds no state, so every call returns a new object.
 */
package pl.com.norveno.android.wms;

/**
 * Factory methods for the WMS capabilities XML beans.
 */
public class ObjectFactory {
	public WMSCapabilitiesXmlBean createWMSCapabilitiesXmlBean() {
		return new WMSCapabilitiesXmlBean();
	}
	
	public WMSCapabilityXmlBean createWMSCapabilityXmlBean() {
		return new WMSCapabilityXmlBean();
	}
	
	public WMSServiceXmlBean createWMSServiceXmlBean() {
		return new WMSServiceXmlBean();
	}
	
	public WMSLayerXmlBean createWMSLayerXmlBean() {
		return new WMSLayerXmlBean();
	}
	
	public WMSInnerLayerXmlBean createWMSInnerLayerXmlBean() {
		return new WMSInnerLayerXmlBean();
	}
}
