package com.amap.api.col._3sl;

/** Built and dropped by its callers. */
public class C3 {
    public C3(int kind) {
    }
}
