package pl.com.norveno.android.libs.forestinfo.sketches.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Address, port and credentials of a WebGIS service; handed on to the import screen as a
 * Parcelable extra.
 */
public class WebGisConfiguration implements Parcelable {

	public static final Parcelable.Creator<WebGisConfiguration> CREATOR = new Parcelable.Creator<WebGisConfiguration>() {
		@Override
		public WebGisConfiguration createFromParcel(final Parcel source) {
			return new WebGisConfiguration(source.readString(), source.readInt(), source.readString(), source.readString());
		}

		@Override
		public WebGisConfiguration[] newArray(final int size) {
			return new WebGisConfiguration[size];
		}
	};

	private String address;
	private int port;
	private String login;
	private String pass;

	public WebGisConfiguration(String address, int port, String login, String pass) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.pass = pass;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getLogin() {
		return login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeInt(port);
		dest.writeString(login);
		dest.writeString(pass);
	}
}
