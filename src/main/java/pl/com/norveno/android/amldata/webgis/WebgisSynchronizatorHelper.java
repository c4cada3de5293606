/*
 * Logs the app in to the web GIS service and keeps the returned JWT token for later requests.
 * refreshLoginToWebgis builds the login JSON with prepareLoginJson and POSTs it to the stored
 * service URL plus the login path. It uses a synchronous OkHttp call, so the calling thread blocks
 * until a response arrives. On HTTP 200 it parses the body with Jackson into a JwtResponse and
 * stores the token through WebgisPersister. prepareLoginHeaders reads that stored token back, so
 * its Bearer header carries whatever the last successful refresh saved.
 */
package pl.com.norveno.android.amldata.webgis;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.JwtResponse;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.settings.WebgisPersister;

public class WebgisSynchronizatorHelper {

    public static final String DOWNLOADED_SURVEY_ZIP = "webgis.zip";

    private static final String TAG = WebgisSynchronizatorHelper.class.getSimpleName();

    public static void refreshLoginToWebgis(Context context) {

        String url = WebgisPersister.getServiceUrl(context) + context.getString(R.string.webgis_url_login);

        OkHttpClient client = new OkHttpClient();

        String json = WebgisSynchronizatorHelper.prepareLoginJson(context);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try {
            Response response = client.newCall(request).execute();

            Log.w(TAG, "------=================== BEGIN =======================----------");

            Log.w(TAG, "------ response code: " + response.code() + "----------");

            // isSuccessful accepts any 2xx code, but the extra check narrows this to exactly 200,
            // so a 204 or 201 leaves the previously stored token untouched.
            if (response.isSuccessful() && response.code() == 200) {
                // An OkHttp body can be read as a string only once, so the text is captured here
                // and handed to the mapper.
                String responseBody = response.body().string();
                ObjectMapper mapper = new ObjectMapper();
                JwtResponse jwtResponse = mapper.readValue(responseBody, JwtResponse.class);

                WebgisPersister.setToken(context, jwtResponse.getToken());
            }

            Log.w(TAG, "------ response Body: " + response.body() + "----------");
            Log.w(TAG, "------=================== END =======================----------");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the credentials from WebgisPersister as a two-field JSON object. If JSONObject.put
     * throws, the exception is swallowed and null is returned.
     */
    public static String prepareLoginJson(Context context) {
        String json = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("login", WebgisPersister.getUsername(context));
            jsonObject.put("password", WebgisPersister.getPassword(context));
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * The token is read at call time, so headers built before a refresh keep the older value.
     */
    public static Header[] prepareLoginHeaders(Context context) {
        Header[] headers = {
                new BasicHeader("Authorization","Bearer " + WebgisPersister.getToken(context))
        };
        return headers;
    }
}
