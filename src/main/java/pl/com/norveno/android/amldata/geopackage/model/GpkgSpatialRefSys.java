/*
 * Holds one spatial reference system row as immutable public fields. The constructor stores every
 * value and then rejects the row if srsName, organization, definition, srsId or
 * organizationCoordsysId is missing; description is the only optional field.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;

public class GpkgSpatialRefSys {
    public final String srsName;
    public final Integer srsId;
    public final String organization;
    public final Integer organizationCoordsysId;
    public final String definition;
    public final String description;

    public GpkgSpatialRefSys(String srsName, Integer srsId, String organization, Integer organizationCoordsysId, String definition, String description) throws GpkgContentInvalidException {
        this.srsName = srsName;
        this.srsId = srsId;
        this.organization = organization;
        this.organizationCoordsysId = organizationCoordsysId;
        this.definition = definition;
        this.description = description;
        validateMe();
    }

    private void validateMe() throws GpkgContentInvalidException {
        // When several fields are missing, only the first is reported, in the order srsName,
        // organization, definition, srsId, organizationCoordsysId. Empty strings count as missing
        // just like null.
        if (TextUtils.isEmpty(srsName) || TextUtils.isEmpty(organization) || TextUtils.isEmpty(definition) || srsId == null || organizationCoordsysId == null) {
            throw new GpkgContentInvalidException("empty field " +
                    (!TextUtils.isEmpty(srsName) ? (!TextUtils.isEmpty(organization) ? (!TextUtils.isEmpty(definition) ? (srsId == null ? "srsId" : "organizationCoordsysId") : "definition") : "organization") : "srsName"));
        }
    }
}
