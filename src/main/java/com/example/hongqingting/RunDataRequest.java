/*
 * Holds one run upload's fields, all plain strings, with no behaviour of its own.
 */
package com.example.hongqingting;

/** The body of one uploadRunData request. */
public class RunDataRequest {
    /**
     * begintime and endtime correspond to the rundata columns that key a run.
     */
    public String begintime;
    public String endtime;
    public String uid;
    public String schoolno;
    public String distance;
    public String speed;
    public String studentno;
    public String atttype;
    public String eventno;
    public String location;
    public String pointstatus;
    public String usetime;
    public String path;
    public String ruleid;
}
