package pl.com.norveno.android.wms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Binding for a Layer nested in another Layer: its name and title.
 */
@Root(name="Layer", strict=false)
public class WMSInnerLayerXmlBean {
	@Element(name="Name", required=false)
	private String name;
	@Element(name="Title", required=false)
	private String title;

	public String getName() {
		return name;
	}
	public String getTitle() {
		return title;
	}
}
