/*
 * Jackson bean for the login answer, holding the token and a nested User. Unknown fields are
 * ignored at both levels. data and token stay null when absent.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The fire positions server's answer to a login: the session token and the user's data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    private String token;
    private User data;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }

    /**
     * The logged-in user; user_channel_id names the user's push message topic.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        private String user_channel_id;

        public String getUser_channel_id() {
            return user_channel_id;
        }

        public void setUser_channel_id(String user_channel_id) {
            this.user_channel_id = user_channel_id;
        }
    }
}
