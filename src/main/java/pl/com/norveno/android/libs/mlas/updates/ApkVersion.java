package pl.com.norveno.android.libs.mlas.updates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version of the app's package: its version code, the licence app version and code it is sold
 * under, and the address it is described at (the update file) or can be downloaded from (the APK).
 */
public class ApkVersion implements Parcelable {
    public static final String TAG = ApkVersion.class.getSimpleName();

    private final int versionCode;
    private final String appVersion;
    private final String appCode;
    private final String url;

    public ApkVersion(int versionCode, String appVersion, String appCode, String url) {
        this.versionCode = versionCode;
        this.appVersion = appVersion;
        this.appCode = appCode;
        this.url = url;
    }

    protected ApkVersion(Parcel in) {
        versionCode = in.readInt();
        appVersion = in.readString();
        appCode = in.readString();
        url = in.readString();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(appVersion);
        dest.writeString(appCode);
        dest.writeString(url);
    }

    public static final Creator<ApkVersion> CREATOR = new Creator<ApkVersion>() {
        @Override
        public ApkVersion createFromParcel(Parcel in) {
            return new ApkVersion(in);
        }

        @Override
        public ApkVersion[] newArray(int size) {
            return new ApkVersion[size];
        }
    };
}
