package model;

/** A relay's record shown as a marker: state 1 pending, 2 drawn. */
public class RecordPoint {
    public String machineSn;
    public double latitude;
    public double longitude;
    public long timestamp;
    public int state;
}
