// Stands in for a map SDK internal whose click action the stand-in map, which draws nothing, has no work for.
package com.amap.api.col._3sl;

public class K2 {
    public void b() {
    }
}
