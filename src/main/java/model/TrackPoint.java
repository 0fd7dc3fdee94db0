/*
 * Holds one fix of a run with every field as a string defaulting to empty, and turns it into one
 * text line.
 */
package model;

/** One fix of a run as kept in track.txt. */
public class TrackPoint {
    public String latitude = "";
    public String longitude = "";
    public String time = "";
    public String extra = "";
    public String pointId = "";
    public String speed = "";
    public String source = "";
    public String accuracy = "";
    public boolean counted;

    /**
     * Example: lat 39.9, lng 116.4, time 5, other fields empty and counted gives
     * 39.9,116.4;5;;;;;;1.
     */
    public String toLine() {
        return latitude + "," + longitude + ";" + time + ";" + extra + ";" + pointId + ";" + speed + ";" + source + ";" + accuracy + ";" + (counted ? "1" : "0");
    }
}
