package pl.com.jaldetra.dronedata.dto;

import android.util.Base64;

import com.google.gson.Gson;

public class UserConfig {
    public long expirationDate;
    public int iat;
    public String sub;
    public int exp;
    public String role;
    public String login;
    public Area area;
    public License license;

    /**
     * Decodes only the middle segment of a JWT without checking its signature; a token with fewer
     * than two dot-separated parts throws ArrayIndexOutOfBoundsException.
     */
    public static UserConfig fromJwtToken(String token) {
        String payloadStr = token.split("\\.")[1];
        // The payload uses the URL-safe alphabet; it is decoded with the platform default charset.
        String jsonString = new String(Base64.decode(payloadStr, Base64.URL_SAFE));
        Gson gson = new Gson();
        return gson.fromJson(jsonString, UserConfig.class);
    }
}
