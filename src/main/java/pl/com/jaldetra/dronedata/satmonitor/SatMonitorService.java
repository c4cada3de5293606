/*
 * Declares the Retrofit POST calls to the sat-monitoring service, each resolved against the
 * client's base URL. The login call sends the credentials as headers and returns a Token. The
 * upload sends the raw file body, with import options as query parameters and the file's name,
 * size and type as headers. Three data-store calls send a DataStore as the request body.
 */
package pl.com.jaldetra.dronedata.satmonitor;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;

import pl.com.jaldetra.dronedata.dto.DataStore;
import pl.com.jaldetra.dronedata.dto.Token;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface SatMonitorService {
    @POST("login")
    Call<Token> login(
            @Header("X-Auth-Username") String userName,
            @Header("X-Auth-Password") String password);

    /**
     * The trailing slash stays in the resolved path, so the upload goes to import/ rather than
     * import.
     */
    @POST("import/")
    Call<JsonObject> uploadFile(
            @QueryMap Map<String, String> importConfig,
            @Header("X-File-Name") String fileName,
            @Header("X-File-Size") long fileSize,
            @Header("X-File-Type") String fileType,
            @Body RequestBody request
    );

    @POST("datastore/remove")
    Call<JsonObject> removeDataStore(@Body DataStore dataStore);

    @POST("datastore/update")
    Call<JsonObject> updateDataStore(@Body DataStore dataStore);

    @POST("datastore/save")
    Call<JsonObject> saveDataStore(@Body DataStore dataStore);
}
