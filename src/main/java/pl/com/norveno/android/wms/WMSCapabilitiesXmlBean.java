/*
 * Simple XML binding for the capabilities root, holding the required Service and Capability
 * children. With strict=false, unmapped elements and attributes are ignored instead of failing.
 */
package pl.com.norveno.android.wms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class WMSCapabilitiesXmlBean {
	@Element(name="Service")
	private WMSServiceXmlBean service;
	@Element(name="Capability")
	private WMSCapabilityXmlBean capability;
	public WMSServiceXmlBean getService() {
		return service;
	}
	public WMSCapabilityXmlBean getCapability() {
		return capability;
	}
	public void setService(WMSServiceXmlBean service) {
		this.service = service;
	}
	public void setCapability(WMSCapabilityXmlBean capability) {
		this.capability = capability;
	}

}
