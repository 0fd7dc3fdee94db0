package model;

/** A plan's checkpoint: position "lat,lng", radius in metres, type "2" for a must-pass point. */
public class CheckPoint {
    public String id;
    public String position;
    public String radius;
    public String enabled;
    public String passed;
    public String type;
    public String description;
}
