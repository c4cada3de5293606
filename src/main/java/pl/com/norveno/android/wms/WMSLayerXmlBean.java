/*
 * Plain getters and setters expose the bound values: Name and Abstract are optional, while a
 * missing Title fails binding. Nested Layer children bind to WMSInnerLayerXmlBean entries.
 */
package pl.com.norveno.android.wms;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Simple XML binding of a WMS Layer element; supported CRS codes may come
 * from either CRS or SRS elements.
 */
@Root(name="Layer", strict=false)
public class WMSLayerXmlBean {
	@Element(name="Name", required=false)
	private String name;
	@Element(name="Title")
	private String title;
	@Element(name="Abstract", required=false)
	private String abstractString;
	/**
	 * This inline union collects CRS and SRS entries that sit directly under Layer, with no
	 * wrapper element, into one list of raw code strings.
	 */
	@ElementListUnion({
		@ElementList(entry="CRS", type=String.class, required=false, inline=true, name="CRS"),
		@ElementList(entry="SRS", type=String.class, required=false, inline=true, name="SRS")
	})
	private List<String> supportedCrs;
	
	/**
	 * Inline list of the direct child Layer elements; it is optional, so a leaf layer binds
	 * without it.
	 */
	@ElementList(entry="Layer", inline=true, required=false)
	private List<WMSInnerLayerXmlBean> layers;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAbstractString() {
		return abstractString;
	}
	public void setAbstractString(String abstractString) {
		this.abstractString = abstractString;
	}
	public List<WMSInnerLayerXmlBean> getLayers() {
		return layers;
	}
	public void setLayers(List<WMSInnerLayerXmlBean> layers) {
		this.layers = layers;
	}
	public List<String> getSupportedCrs() {
		return supportedCrs;
	}
	public void setSupportedCrs(List<String> supportedCrs) {
		this.supportedCrs = supportedCrs;
	}
}
