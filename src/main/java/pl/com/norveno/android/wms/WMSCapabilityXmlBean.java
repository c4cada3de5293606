/*
 * Simple XML binding for the Capability element, keeping only its single required top-level Layer.
 */
package pl.com.norveno.android.wms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class WMSCapabilityXmlBean {
	@Element(name="Layer")
	private WMSLayerXmlBean layer;

	public WMSLayerXmlBean getLayer() {
		return layer;
	}

	public void setLayer(WMSLayerXmlBean layer) {
		this.layer = layer;
	}
	
}
