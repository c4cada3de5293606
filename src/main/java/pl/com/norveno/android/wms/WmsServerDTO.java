/*
 * Carries one WMS server read from a capabilities response, with its layers, CRSes and optionally
 * per-layer bounding boxes, into WMSServerEditor's save methods. A server is required, and the
 * collections are stored as passed. The database id is filled in after saving.
 */
package pl.com.norveno.android.wms;

import java.util.Collection;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayerBoundingBox;

public class WmsServerDTO {
	private Integer wmsServerId;
	private WmsServer wmsServer;
	private Collection<WmsServerLayer> wmsLayers;
	private Collection<WmsServerCrs> wmsCrses;
	private Collection<WmsServerLayerBoundingBox> wmsServerLayersBoundingBox;

	public WmsServerDTO(WmsServer wmsServer, Collection<WmsServerLayer> wmsLayers, Collection<WmsServerLayerBoundingBox> WmsServerLayersBoundingBox, Collection<WmsServerCrs>wmsCrses) {
		if (wmsServer == null) {
			throw new IllegalArgumentException("Cannot create WmsServerDTO with null WmsServer");
		}
		this.wmsServer = wmsServer;
		this.wmsLayers = wmsLayers;
		this.wmsServerLayersBoundingBox = WmsServerLayersBoundingBox;
		this.wmsCrses = wmsCrses;
	}

	/**
	 * Leaves the bounding-box collection null.
	 */
	public WmsServerDTO(WmsServer wmsServer, Collection<WmsServerLayer> wmsLayers,  Collection<WmsServerCrs>wmsCrses) {
		if (wmsServer == null) {
			throw new IllegalArgumentException("Cannot create WmsServerDTO with null WmsServer");
		}
		this.wmsServer = wmsServer;
		this.wmsLayers = wmsLayers;
		this.wmsCrses = wmsCrses;

	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public Collection<WmsServerLayer> getWmsLayers() {
		return wmsLayers;
	}

	public Collection<WmsServerCrs> getWmsCrses() {
		return wmsCrses;
	}

	public Collection<WmsServerLayerBoundingBox> getBoundingBox() {
		return wmsServerLayersBoundingBox;
	}


	public Integer getWmsServerId() {
		return wmsServerId;
	}

	/**
	 * Also sets the id on the wrapped server, so the DTO and the entity agree after saving.
	 */
	public void setWmsServerId(Integer wmsServerId) {
		this.wmsServerId = wmsServerId;
		wmsServer.setId(wmsServerId);
	}
}
