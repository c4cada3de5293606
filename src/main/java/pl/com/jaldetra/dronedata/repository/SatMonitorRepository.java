/*
 * Process-wide client for the server at baseUrl, built through initialize or initializeOnce and
 * then fetched with getInstance. The constructor wires one SatMonitorInterceptor into an
 * OkHttpClient that Retrofit uses for the SatMonitorService calls. login stores the username,
 * password, token and parsed UserConfig on that interceptor, and isLoggedIn checks only the
 * UserConfig. Each network call here blocks on execute, so callers must run these methods off
 * Android's main thread. getDrones skips Retrofit and sends the stored credentials as headers on a
 * raw OkHttp request, so it needs a prior login.
 */
package pl.com.jaldetra.dronedata.repository;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import pl.com.jaldetra.dronedata.dto.DataStore;
import pl.com.jaldetra.dronedata.dto.Drone;
import pl.com.jaldetra.dronedata.dto.Token;
import pl.com.jaldetra.dronedata.dto.UserConfig;
import pl.com.jaldetra.dronedata.satmonitor.SatMonitorInterceptor;
import pl.com.jaldetra.dronedata.satmonitor.SatMonitorService;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SatMonitorRepository {
    public static final String TAG = "SatMonitorRepository";
    private static SatMonitorRepository instance;

    protected String baseUrl;
    protected SatMonitorInterceptor interceptor;
    protected Retrofit retrofit;
    protected OkHttpClient client;
    protected SatMonitorService service;

    /**
     * Logs an error but still returns null when neither initializer has run, so callers must
     * initialize first or handle null.
     */
    public static SatMonitorRepository getInstance() {
        if (instance == null) {
            Log.e(TAG, "The instance was not initialized!");
        }
        return instance;
    }

    /**
     * Replaces any existing instance, and with it the interceptor holding the current login, so a
     * later call loses that login.
     */
    public static void initialize(String baseUrl) {
        SatMonitorRepository.instance = new SatMonitorRepository(baseUrl);
    }

    private SatMonitorRepository(String baseUrl) {
        interceptor = new SatMonitorInterceptor();
        client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // Retrofit rejects a base URL that does not end in a slash, and getDrones appends its path
        // directly to baseUrl, relying on the same slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.baseUrl = baseUrl;
        service = retrofit.create(SatMonitorService.class);
    }

    /**
     * Makes the instance on the first call only, so a screen opened again keeps the login that a
     * running export goes on with.
     */
    public static synchronized void initializeOnce(String baseUrl) {
        if (instance == null) {
            initialize(baseUrl);
        }
    }

    public boolean isLoggedIn() {
        return interceptor.getUserConfig() != null;
    }

    public UserConfig getUserConfig() {
        return interceptor.getUserConfig();
    }

    public void login(String username, String password) throws Throwable {
        login(username, password, interceptor);
    }

    /**
     * Only a 200 response with a body counts, and any other code throws a Throwable naming it. The
     * token is stored before it is decoded, so if UserConfig.fromJwtToken throws, the username,
     * password and token are already set while the previous UserConfig stays.
     */
    public void login(String username, String password, SatMonitorInterceptor interceptor) throws Throwable {
        Call<Token> call = service.login(username, password);
        Response<Token> resp = call.execute();
        if (resp.code() == 200 && resp.body() != null) {
            Token token = resp.body();
            interceptor.setUsername(username);
            interceptor.setPassword(password);
            interceptor.setToken(token.getToken());
            interceptor.setUserConfig(UserConfig.fromJwtToken(token.getToken()));
        } else {
            throw new Throwable("Could not get auth token. Response code: " + resp.code());
        }
    }

    /**
     * Returns the "data" member of a 201 response parsed as a DataStore. Any other code or an
     * empty body gives null, and a failed call throws from execute.
     */
    public DataStore createDataStore(DataStore dataStore) throws Throwable {
        Call<JsonObject> call = service.saveDataStore(dataStore);
        Response<JsonObject> resp = call.execute();
        if (resp.code() == 201 && resp.body() != null) {
            JsonObject respBody = resp.body();
            JsonElement data = respBody.get("data");
            return new Gson().fromJson(data, DataStore.class);
        }
        return null;
    }

    /**
     * Returns true only for a 201 response. Other codes are logged and give false, while transport
     * failures propagate as exceptions.
     */
    public boolean updateDataStore(DataStore dataStore) throws Throwable {
        Call<JsonObject> call = service.updateDataStore(dataStore);
        Response<JsonObject> resp = call.execute();
        if (resp.code() == 201) {
            return true;
        } else {
            Log.e(TAG, "Could not update data store. Response code: " + resp.code());
        }
        return false;
    }

    /**
     * Unlike update, removal succeeds only on 200.
     */
    public boolean removeDataStore(DataStore dataStore) throws Throwable {
        Call<JsonObject> call = service.removeDataStore(dataStore);
        Response<JsonObject> resp = call.execute();
        if (resp.code() == 200) {
            return true;
        } else {
            Log.e(TAG, "Could not remove data store. Response code: " + resp.code());
        }
        return false;
    }

    /**
     * Sends the file as a JPEG multipart part named file, with the store name and data type code
     * as metadata. dataStore.dataType must be non-null, because it is read before the try block
     * and an exception there escapes. Failures inside execute are caught and give false.
     */
    public boolean uploadFile(DataStore dataStore, File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        Map<String, String> metadataParams = new HashMap<>();
        metadataParams.put("datastoreName", dataStore.dataStoreName);
        metadataParams.put("dataTypeCd", dataStore.dataType.dataTypeCd);
        MultipartBody multiBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), requestFile)
                .build();
        Call<JsonObject> call = service.uploadFile(metadataParams, file.getName(), file.length(), "image/jpeg", multiBody);
        try {
            Response<JsonObject> resp = call.execute();
            if (resp.code() == 200) {
                return true;
            } else {
                Log.e(TAG, "Could not upload a file. Response code: " + resp.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Drone> getDrones() throws Throwable {
        Request request = new Request.Builder()
                .url(baseUrl + "mlas/drones")
                .addHeader("X-Auth-Username", interceptor.getUsername())
                .addHeader("X-Auth-Password", interceptor.getPassword())
                .build();
        // try-with-resources closes the response and its body on every path.
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (response.code() == 200 && response.body() != null) {
                String responseStr = response.body().string();
                JsonObject responseJson = JsonParser.parseString(responseStr).getAsJsonObject();
                JsonElement drones = responseJson.get("drones");
                Drone[] dronesArr = new Gson().fromJson(drones, Drone[].class);
                // Arrays.asList gives a fixed-size list backed by the array, and the fallback
                // empty list is immutable, so callers cannot add or remove drones from either.
                return Arrays.asList(dronesArr);
            } else {
                Log.e(TAG, "Could not get list of drones. Response code: " + response.code());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds a copy so the original request is untouched, writes its body into an okio Buffer and
     * reads it back as UTF-8. A missing body or an IOException gives an empty string.
     */
    public static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() == null) {
                return "";
            } else {
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
