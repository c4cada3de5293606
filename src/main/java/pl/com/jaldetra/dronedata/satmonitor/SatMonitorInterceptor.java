/*
 * Adds login cookies to outgoing OkHttp requests for the sat-monitoring service and recovers once
 * from an expired session. While the username or token is unset, requests pass through unchanged.
 * Otherwise each request is rebuilt with a cookie made from the current username and token. A 401
 * answer leads to a call to the repository's login with the stored username, the password and this
 * interceptor, and then to one resend with a cookie rebuilt from the fields as they stand after
 * that login.
 */
package pl.com.jaldetra.dronedata.satmonitor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import pl.com.jaldetra.dronedata.dto.UserConfig;
import pl.com.jaldetra.dronedata.repository.SatMonitorRepository;

public class SatMonitorInterceptor implements Interceptor {

    public static final String TAG = SatMonitorInterceptor.class.getSimpleName();
    private String username;
    private String token;
    private String password;
    private UserConfig userConfig;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserConfig(final UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (username == null || token == null) {
            return chain.proceed(chain.request());
        }

        Response response = chain.proceed(buildRequest(chain));

        //If unauthorized - login again
        if (response.code() == 401) {
            try {
                // The first response is closed before the retry so that its connection is
                // released, since OkHttp expects every response to be closed.
                response.close();
                SatMonitorRepository.getInstance().login(username, password, this);
            } catch (Throwable throwable) {
                // Any login failure, checked or not, is wrapped in an IOException, the only
                // checked exception that intercept may throw.
                throw new IOException(throwable);
            }
            // Only one retry is made: if this second answer is also 401, it is returned to the
            // caller as it is.
            return chain.proceed(buildRequest(chain));
        }

        return response;
    }

    private Request buildRequest(final Chain chain) {
        // For example, username pilot with token abc gives the value
        // X-Auth-Login=pilot;X-Auth-Token=abc.
        final String cookie = "X-Auth-Login=" + username +
                ";X-Auth-Token=" + token;

        final Request request = chain.request();
        final Request newRequest = request.newBuilder()
                .addHeader("Cookie", cookie)
                .build();
        return newRequest;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }
}
