package com.welvavex.supervisor.employee.common;

/**
 * Gson target of one entry of a mobile path's "pathPoints". No screen reads a point's fields yet,
 * so none are mapped.
 */
public class GsonPathPoints {
}
