/*
 * License details filled by Gson inside UserConfig: name, code, description, expiration as a long,
 * and an active flag plus feature flags.
 */
package pl.com.jaldetra.dronedata.dto;

public class License {
    public String licenseDesc;
    public String licenseName;
    public String licenseCd;
    public long expirationDate;
    public boolean active;
    public boolean droneFl;
    public boolean measureFl;
    public boolean rasterFl;
    public boolean wmswmtsFl;
    public boolean sentinelFl;
}
