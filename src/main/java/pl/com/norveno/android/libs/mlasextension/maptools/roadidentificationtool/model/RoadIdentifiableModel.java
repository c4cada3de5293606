/*
 * Lets a row model build its own IdentifiedGeometryObject, using Resources to resolve the
 * localized labels it shows.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;

public interface RoadIdentifiableModel {
    IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources);
}
