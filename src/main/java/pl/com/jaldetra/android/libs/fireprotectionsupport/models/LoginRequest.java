/*
 * Plain bean whose getters give Jackson the username and password properties of the login body.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

/**
 * Body of the fire positions server's login request.
 */
public class LoginRequest {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
