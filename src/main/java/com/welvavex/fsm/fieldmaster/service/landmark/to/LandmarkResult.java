package com.welvavex.fsm.fieldmaster.service.landmark.to;

/**
 * One landmark as the landmark service returned it, before it is stored.
 */
public class LandmarkResult extends com.welvavex.supervisor.landmark.to.LandmarkResult {
}
