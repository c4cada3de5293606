/*
 * Gson-filled drone entry, with sensor width and focal length held as floats.
 */
package pl.com.jaldetra.dronedata.dto;

public class Drone {
    public String droneCode;
    public String droneName;
    public float sensorWidth;
    public float focalLength;
}
