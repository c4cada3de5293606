/*
 * Holds the services parsed from a listing, each as a TCloudService with its name, description and
 * the POST paths for data and capabilities requests.
 */
package pl.com.norveno.android.tcloud;

import java.util.List;

public class TCloudServiceResponse {
    private final List<TCloudService> serviceList;

    public TCloudServiceResponse(List<TCloudService> serviceList) {
        this.serviceList = serviceList;
    }

    public List<TCloudService> getServiceList() {
        return serviceList;
    }

    public static class TCloudService {
        private final String name;
        private final String description;
        /**
         * Source path of the GetData POST method; null when the service lists no such operation or
         * no POST method for it.
         */
        private final String getDataPath;
        /**
         * Same for GetCapabilities; the two paths are set independently.
         */
        private final String getCapabilitiesPath;

        public TCloudService(String name, String description, String getDataPath, String getCapabilitiesPath) {
            this.name = name;
            this.description = description;
            this.getDataPath = getDataPath;
            this.getCapabilitiesPath = getCapabilitiesPath;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getGetDataPath() {
            return getDataPath;
        }

        public String getGetCapabilitiesPath() {
            return getCapabilitiesPath;
        }
    }
}
