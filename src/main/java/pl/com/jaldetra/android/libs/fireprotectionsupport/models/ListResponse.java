/*
 * Jackson bean for a list response. total is read as sent and is not checked against data, which
 * stays null when the field is absent.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The fire positions server's list of users' last positions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResponse {

    private int total;
    private UserListItem[] data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public UserListItem[] getData() {
        return data;
    }

    public void setData(UserListItem[] data) {
        this.data = data;
    }
}
