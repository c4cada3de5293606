package pl.com.jaldetra.dronedata.dto;

/**
 * The sat-monitoring server's answer to a login: a JWT.
 */
public class Token {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
