/*
 * Parses a JSON services listing into a TCloudServiceResponse. For each entry of the services
 * array it reads the name and description, then scans the optional capability operations for
 * GetCapabilities and GetData and keeps, for each, the source of its POST method, which
 * getPathForPostMethod looks up per operation. Services lacking a capability object or an
 * operations array are left out of the result, while a missing name or description throws
 * JSONException.
 */
package pl.com.norveno.android.tcloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCloudServiceParser {
    private final static String SERVICES_TAG = "services";
    private final static String SERVICE_NAME_TAG = "service";
    private final static String SERVICE_DESCRIPTION_TAG = "description";
    private final static String CAPABILITY_TAG = "capability";
    private final static String OPERATIONS_TAG = "operations";
    private final static String OPERATION_NAME_TAG = "name";
    private final static String OPERATION_METHODS_TAG = "methods";
    private final static String OPERATION_METHOD_TAG = "method";
    private final static String OPERATION_SOURCE_TAG = "source";

    private final static String GET_CAPABILITIES_OP = "GetCapabilities";
    private final static String GET_DATA_OP = "GetData";
    private final static String POST_METHOD = "POST";

    public TCloudServiceResponse parseResponse(JSONObject response) throws JSONException {
        JSONArray servicesArray = response.getJSONArray(SERVICES_TAG);
        List<TCloudServiceResponse.TCloudService> tCloudServices;
        if (servicesArray != null) {
            tCloudServices = new ArrayList<>(servicesArray.length());
            JSONObject tmpService, operationsObject;
            JSONArray operationsArray;
            for (int i = 0; i < servicesArray.length(); i++) {
                tmpService = servicesArray.getJSONObject(i);
                String name = tmpService.getString(SERVICE_NAME_TAG);
                String description = tmpService.getString(SERVICE_DESCRIPTION_TAG);

                operationsObject = tmpService.optJSONObject(CAPABILITY_TAG);
                if (operationsObject != null) {
                    operationsArray = operationsObject.optJSONArray(OPERATIONS_TAG);
                    if(operationsArray != null) {
                        // Both paths start null and stay null when the operation is absent or has
                        // no POST method; if an operation name repeats, the later entry overwrites
                        // the earlier path.
                        String getDataPath = null, getCapabilitiesPath = null;
                        for (int j = 0; j < operationsArray.length(); j++) {
                            JSONObject operationObject = operationsArray.getJSONObject(j);
                            // Names are matched case-sensitively and other operations are ignored,
                            // but every operation still needs a name key or getString throws.
                            if (GET_CAPABILITIES_OP.equals(operationObject.getString(OPERATION_NAME_TAG))) {
                                getCapabilitiesPath = getPathForPostMethod(operationObject.getJSONArray(OPERATION_METHODS_TAG));
                            } else if (GET_DATA_OP.equals(operationObject.getString(OPERATION_NAME_TAG))) {
                                getDataPath = getPathForPostMethod(operationObject.getJSONArray(OPERATION_METHODS_TAG));
                            }
                        }
                        tCloudServices.add(new TCloudServiceResponse.
                                TCloudService(name, description, getDataPath, getCapabilitiesPath));
                    }
                }
            }
        } else {
            tCloudServices = new ArrayList<>(0);
        }
        return new TCloudServiceResponse(tCloudServices);
    }

    /**
     * Returns the source of the first method entry whose method is exactly POST, or null when none
     * matches or the array is empty; each entry visited up to the match must have a method key.
     */
    private String getPathForPostMethod(JSONArray operationMethodsArray) throws JSONException {
        for (int i = 0; i < operationMethodsArray.length(); i++) {
            JSONObject tmpOperation = operationMethodsArray.getJSONObject(i);
            if (POST_METHOD.equals(tmpOperation.getString(OPERATION_METHOD_TAG))) {
                return tmpOperation.getString(OPERATION_SOURCE_TAG);
            }
        }
        return null;
    }
}
