package pl.com.norveno.android.wms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Binding for the Service element of WMS capabilities: its name and title.
 */
@Root(name="Service", strict=false)
public class WMSServiceXmlBean {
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
