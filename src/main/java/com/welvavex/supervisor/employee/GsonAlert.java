package com.welvavex.supervisor.employee;

/**
 * Gson target of one entry of the alert service's "alertList". No screen reads an alert's fields
 * yet, so none are mapped.
 */
public class GsonAlert {
}
