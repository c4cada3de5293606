/*
 * Holds the settings for a database connection (address, port, login, password and database name
 * parts) and passes them between Android components as a Parcelable. One constructor takes a
 * regional number and an inspectorate number, from which getDbName builds the name. The other
 * takes a ready-made name in dbOther. The password can be set only through setPass. In the Parcel,
 * the text values travel as one five-element array and the ints as one two-element array, with -1
 * standing for a null inspectorate number.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SilpConfiguration implements Parcelable {

	public static final Parcelable.Creator<SilpConfiguration> CREATOR = new Parcelable.Creator<SilpConfiguration>() {
		@Override
		public SilpConfiguration createFromParcel(final Parcel source) {
			return new SilpConfiguration(source);
		}

		@Override
		public SilpConfiguration[] newArray(final int size) {
			return new SilpConfiguration[size];
		}
	};

	private static final String DB_PREFIX = "n";
	private static final String DB_SUFFIX = "prod";
	/**
	 * When null, getDbName does not build a name from the numbers and instead returns dbOther or
	 * dbNrRdlp.
	 */
	private Integer dbNrInspectorate = null;
	private String address;
	private int port;
	private String login;
	private String dbNrRdlp;
	private String pass;
	private String dbOther;

	public SilpConfiguration(String address, int port, String login, String dbNrRdlp, Integer dbNrInspectorate) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = dbNrRdlp;
		this.dbNrInspectorate = dbNrInspectorate;
	}

	public SilpConfiguration(String address, int port, String login, String dbOther) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbOther = dbOther;
	}

	/**
	 * The array sizes and element positions must match what writeToParcel writes, since
	 * readStringArray and readIntArray fill arrays of a fixed length.
	 */
	public SilpConfiguration(final Parcel source) {
		final String[] stringValues = new String[5];
		final int[] intValues = new int[2];

		source.readStringArray(stringValues);
		source.readIntArray(intValues);

		this.address = stringValues[0];
		this.login = stringValues[1];
		this.dbOther = stringValues[2];
		this.pass = stringValues[3];
		this.dbNrRdlp = stringValues[4];
		this.port = intValues[0];
		// -1 is read back as null, so an inspectorate value of -1 itself comes back as null after
		// a round trip.
		this.dbNrInspectorate = intValues[1] != -1 ? intValues[1] : null;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setDbNrRdlp(String dbNrRdlp) {
		this.dbNrRdlp = dbNrRdlp;
	}

	public void setDbNrInspectorate(Integer dbNrRdlp) {
		this.dbNrInspectorate = dbNrRdlp;
	}

	public void setDbOther(String dbName) {
		this.dbOther = dbName;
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

	public String getDbNrRdlp() {
		return dbNrRdlp;
	}

	public Integer getDbNrInspectorate() {
		return dbNrInspectorate;
	}

	/**
	 * Without an inspectorate number the name is dbOther when set, otherwise dbNrRdlp as is, giving
	 * "null" when that is null too. With one, both numbers are zero-padded to two digits: dbNrRdlp "5" and inspectorate 3
	 * give "n0503prod". dbNrRdlp must then parse as an integer, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public String getDbName() {
		if(dbNrInspectorate == null) {
			return dbOther != null ? dbOther : String.valueOf(dbNrRdlp); 
		} else {
			return DB_PREFIX + String.format("%02d", Integer.valueOf(dbNrRdlp)) + String.format("%02d", this.dbNrInspectorate) + DB_SUFFIX;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{address, login, dbOther, pass, dbNrRdlp});
		// An int array cannot hold null, so a missing inspectorate number is written as -1 and
		// turned back into null on reading.
		dest.writeIntArray(new int[]{port, dbNrInspectorate == null ? -1 : dbNrInspectorate});
	}
}
