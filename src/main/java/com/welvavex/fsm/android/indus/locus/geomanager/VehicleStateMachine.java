/*
 * Classifies a stream of position fixes into vehicle states (power-up, GPS init, parked, waiting
 * to move, moving, stopped) and stamps each accepted fix with a running distance, a stop duration
 * and an invoke code. Each fix passes through ProcessPosition. It drops fixes with poor accuracy,
 * fills in a missing speed, and runs one step of the state switch using this speed plus the two
 * before it. It then stores the fix as the previous position. Timestamps are whole seconds from
 * GetSystemTime, while updateRate is in milliseconds and is divided by 1000 wherever it is
 * compared.
 */
package com.welvavex.fsm.android.indus.locus.geomanager;

import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class implementing state machine to detect if vehicle is moving or stopped or parked.
 * implements various conditions to detect if vehicle is moving or stopped or parked.
 * This class uses speed, distance and stop time threshold to detect vehicle state.
 */
public class VehicleStateMachine
{
    /** Variables to track State */
    public float totalDistance;
    /**
     * Copied onto each accepted fix and onto the parked position; this class only reads it.
     */
    public int stopDuration;
    public int m_invokeCode;

    /** Defining current position parameters */
    private ArLocation m_currentPosition = null;
    private ArLocation m_previousPosition = null;
    private ArLocation m_parkedPosition = null;
    /**
     * Fix saved at the most recent non-zero invoke code, or the first accepted fix; speed
     * estimates measure from it, and after each step m_currentPosition is reset to a copy of it.
     */
    private ArLocation m_ArLocationLastFix = null;
    /**
     * Seconds-based time at which the current stop began, compared against stopTimeOut.
     */
    private long m_startStopTime;

    /* PVT Time */
    private long queuePvtTime = -1;
    /* Last distance */
    private float m_lastUpdateDistance = -1;

    /* Flag to watch for move detection */
    private boolean moveDetected = false;

    /**
     * Reads pvtInterval (seconds) from the obscured default preferences; 0 or less, including a
     * missing key, keeps the 30000 ms default. For example, pvtInterval 10 gives updateRate 10000,
     * so periodic reports need gaps of more than 10 s.
     */
    public VehicleStateMachine()
    {
        int pvtInterval = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).getInt("pvtInterval", 0);

        // Stored interval is in seconds, updateRate is in milliseconds
        if (pvtInterval > 0)
        {
            updateRate = pvtInterval * 1000;
        }

        System.out.println("updateRate - " + updateRate);
    }

    /**
     * Runs one step of the state machine for a fix and returns the same object, with speed, total
     * distance, stop duration and invoke code set on it.
     */
    public ArLocation ProcessPosition(ArLocation arLocation)
    {
        Log.d("INDUS", "ProcessPosition" + arLocation + ",arLocation.getLocation().getAccuracy()" + arLocation.getLocation().getAccuracy());
        // A fix less accurate than Accuracy_Threshold is returned untouched: no state, speed
        // history or reference position changes.
        if (arLocation.getLocation().getAccuracy() > Accuracy_Threshold)
        {
            return arLocation;
        } // incoming location accuracy worse than required, so it is neglected

        VehicleState newState = VehicleState.UNKNOWN_STATE;
        int invokeCode = 0;

        // if the current position is null then set this position as the current Location
        if (null == m_currentPosition)
        {
            // The first accepted fix seeds all four reference positions, so every distance
            // measured on that call is zero.
            m_currentPosition = arLocation.copyTo(m_currentPosition);
        }
        // if the previous position is null then set this position as the previous Location
        if (null == m_previousPosition)
        {
            m_previousPosition = arLocation.copyTo(m_previousPosition);
        }
        // if the parked position is null then set this position as the parked Location
        if (null == m_parkedPosition)
        {
            m_parkedPosition = arLocation.copyTo(m_parkedPosition);
        }
        if (null == m_ArLocationLastFix)
        {
            m_ArLocationLastFix = arLocation.copyTo(m_ArLocationLastFix);
        }
        // Each state case below overwrites this with the distance to its own reference point.
        float distanceToPrevious = arLocation.distanceTo(m_previousPosition);
        calendar.setTimeInMillis(arLocation.getTime());
        ISODateFormat.format(calendar.getTime());

        calendar.setTimeInMillis(m_currentPosition.getTime());
        ISODateFormat.format(calendar.getTime());

        // In case of no speed received from the underlying gps engine calculating the speed
        // on the basis of the distance moved between two consecutive Gps fix and time taken for it
        if (!arLocation.hasSpeed())
        {
            if (m_ArLocationLastFix != null)
            {
                float distanceTravelled = arLocation.distanceTo(m_ArLocationLastFix);
                // Whole seconds between the two fixes; a gap under one second truncates to 0, and
                // the fix then keeps no speed.
                int timeTakenInSec = (int) ((arLocation.getTime() - m_ArLocationLastFix.getTime()) / 1000);
                if (timeTakenInSec > 0)
                {
                    // Distance times 3.6 over elapsed seconds, truncated to int: 50 over 10 s
                    // gives 50 * 3.6 / 10 = 18.
                    int calculatedSpeed = (int) ((distanceTravelled * 3.6) / timeTakenInSec);
                    arLocation.setSpeed(calculatedSpeed);
                    arLocation.setHasSpeed(true);
                    Log.d("INDUS", "VehicleStateMachine.ProcessPosition::calculatedSpeed.0 = [" + calculatedSpeed + "]");
                }
            } else
            {
                int timeTakenInSec = (int) ((arLocation.getTime() - m_previousPosition.getTime()) / 1000);
                if (timeTakenInSec > 0)
                {
                    arLocation.setSpeed((int) ((distanceToPrevious * 3.6) / timeTakenInSec));
                    Log.d("INDUS", "VehicleStateMachine.ProcessPosition::calculatedSpeed.1 = [" + arLocation.getSpeed() + "]");
                    arLocation.setHasSpeed(true);


                }
            }

        }
        int speed = arLocation.getSpeed();


        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::speed value = [" + speed + "]");


        // Speeds of 160 or more skip the state step entirely but still enter the speed history
        // below.
        if (speed < 160)
        {

            switch (m_currentState)
            {

                case POWERUP:
                case BATTERY_OK:

                // Power-up, battery-ok and lost-GPS all restart at GPS_INIT. The move clock and
                // the parked point are reset to this fix, and code 53 is raised.
                case LOST_GPS:
                    // Initialize GPS

                    newState = VehicleState.GPS_INIT;

                    m_lastMoveTime = GetSystemTime();

                    m_parkedPosition = arLocation.copyTo(m_parkedPosition);
                    invokeCode = 53;
                    break;


                case GPS_INIT:

                    distanceToPrevious = arLocation.distanceTo(m_parkedPosition);
                    // Parks once stopTimeOut seconds (180 by default) have passed since
                    // initialisation and the fix is within distanceThreshold of the starting
                    // point. Otherwise three consecutive speeds above speedThreshold, or drifting
                    // beyond the threshold, move to WAIT_MOVING without a code.
                    if ((GetSystemTime() - m_lastMoveTime >= stopTimeOut) && distanceToPrevious <= distanceThreshold)
                    {
                        newState = VehicleState.PARKED;
                        m_startStopTime = GetSystemTime();
                        invokeCode = 2;
                    } else if ((m_previousSpeed1 > speedThreshold && m_previousSpeed2 > speedThreshold && speed > speedThreshold) || (distanceToPrevious > distanceThreshold))
                    {
                        newState = VehicleState.WAIT_MOVING;
                    }
                    break;


                case PARKED:
                    distanceToPrevious = arLocation.distanceTo(m_parkedPosition);
                    boolean bWaitMovingCondition = false;


                    Log.d("INDUS", "Checking for movement: " +
                            "speed = " + speed +
                            ", m_previousSpeed1 = " + m_previousSpeed1 +
                            ", m_previousSpeed2 = " + m_previousSpeed2 +
                            ", distance = " + distanceToPrevious);

                    // Requires both stored speeds and this one above speedThreshold; both stored
                    // speeds start at -1, so this cannot hold until two earlier fixes have been
                    // processed.
                    bWaitMovingCondition |= m_previousSpeed1 > speedThreshold && m_previousSpeed2 > speedThreshold && speed > speedThreshold;

                    Log.d("INDUS", "Checking for slow moving: initial bWaitMovingCondition = " + bWaitMovingCondition);

                    // Leaving the parked point by more than distanceThreshold is enough on its
                    // own, which catches slow driving that never passes the speed threshold.
                    bWaitMovingCondition |= distanceToPrevious > distanceThreshold;

                    Log.d("INDUS", "bWaitMovingCondition = " + bWaitMovingCondition);

                    if (bWaitMovingCondition)
                    {
                        newState = VehicleState.WAIT_MOVING;
                    }

                    break;


                case WAIT_MOVING:
                    distanceToPrevious = arLocation.distanceTo(m_parkedPosition);

                    // Falls back to PARKED when the last and current speeds are at most 1 and the
                    // one before is at most speedThreshold.
                    if (m_previousSpeed1 <= 1 && m_previousSpeed2 <= speedThreshold && speed <= 1)
                    {
                        Log.d("indus", "wait moving 1");
                        newState = VehicleState.PARKED;
                        invokeCode = 2;
                        Log.d("indus", "wait moving 2");

                    } else if (distanceToPrevious > distanceThreshold && speed > 0)
                    {
                        // Movement is confirmed: the distance from the parked point is added once,
                        // code 5 is raised, and the report timer restarts.
                        totalDistance += distanceToPrevious;
                        newState = VehicleState.MOVING;
                        invokeCode = 5;
                        queuePvtTime = GetSystemTime();
                        Log.d("indus", "wait moving 3");

                    }
                    Log.d("indus", "wait moving 4");

                    break;



                case MOVING:
                    distanceToPrevious = arLocation.distanceTo(m_previousPosition);
                    // While moving, each accepted fix adds its step from the previous fix to
                    // totalDistance.
                    totalDistance += distanceToPrevious;
                    // Three consecutive speeds below speedThreshold mark a stop. The stop timer
                    // and stop point are set here, but no code is raised.
                    if ((m_previousSpeed1 < speedThreshold && speed < speedThreshold && m_previousSpeed2 < speedThreshold))
                    {
                        newState = VehicleState.STOPPED;
                        m_startStopTime = GetSystemTime();
                        m_parkedPosition = arLocation.copyTo(m_parkedPosition);
                        Log.d("INDUS", " move 1" );

                    } else if (GetSystemTime() - queuePvtTime > (updateRate / 1000))
                    {
                        Log.d("INDUS", " move 2" );

                        // Periodic report: once more than updateRate / 1000 seconds have passed
                        // since queuePvtTime, code 8 is raised if the fix moved and has speed.
                        // With the default 30000 ms, a fix 31 s later qualifies, and the timer
                        // restarts whether or not it reports.
                        invokeCode = 0;
                        if (distanceToPrevious > 0 && speed > 0)
                        {
                            Log.d("INDUS", " move 3" );

                            invokeCode = 8;

                        }
                        queuePvtTime = GetSystemTime();
                    }
                    Log.d("INDUS", " move 4" );

                    break;


                case STOPPED:
                    distanceToPrevious = arLocation.distanceTo(m_parkedPosition);
                    if ((m_previousSpeed1 > speedThreshold && m_previousSpeed2 > speedThreshold && speed > speedThreshold))
                    {
                        // Three speeds above speedThreshold resume MOVING and add the distance
                        // from the stop point. A report can still be due in the same step.
                        totalDistance += distanceToPrevious;
                        newState = VehicleState.MOVING;
                        invokeCode = 0;

                        if (GetSystemTime() - queuePvtTime > (updateRate / 1000))
                        {
                            invokeCode = 0;

                            if (distanceToPrevious > 0 && speed > 0)
                            {
                                invokeCode = 8;
                            }
                            queuePvtTime = GetSystemTime();
                        }
                    } else if ((m_previousSpeed1 < 1 && m_previousSpeed2 <= speedThreshold && speed < 1 && (GetSystemTime() - m_startStopTime > stopTimeOut)) || ((GetSystemTime() - m_startStopTime >= stopTimeOut) && (distanceToPrevious <= distanceThreshold)))
                    {
                        // Parks when speeds are near zero and the stop has outlasted stopTimeOut,
                        // or when the stop reached stopTimeOut and the fix is still within
                        // distanceThreshold of the stop point. The parked point and the move, stop
                        // and report timers all restart here.
                        invokeCode = 2;
                        newState = VehicleState.PARKED;
                        totalDistance += distanceToPrevious;
                        m_lastMoveTime = GetSystemTime();
                        m_parkedPosition = arLocation.copyTo(m_parkedPosition);
                        m_startStopTime = GetSystemTime();
                        queuePvtTime = GetSystemTime();
                    } else if ((GetSystemTime() - m_startStopTime) > stopTimeOut)
                    {
                        // The stop outlasted stopTimeOut, but the fix drifted beyond the threshold
                        // without speeding up. The stop restarts at this fix, the state stays
                        // STOPPED, and periodic reports still run.
                        totalDistance += distanceToPrevious;
                        newState = VehicleState.STOPPED;
                        m_startStopTime = GetSystemTime();
                        m_parkedPosition = arLocation.copyTo(m_parkedPosition);

                        if (GetSystemTime() - queuePvtTime > (updateRate / 1000))
                        {
                            invokeCode = 0;
                            if (distanceToPrevious > 0 && speed > 0)
                            {
                                invokeCode = 8;
                            }
                            queuePvtTime = GetSystemTime();
                        }
                    } else
                    {
                        // Still inside the stop window: only the periodic report check runs.
                        if (GetSystemTime() - queuePvtTime > (updateRate / 1000))
                        {
                            invokeCode = 0;

                            if (distanceToPrevious > 0 && speed > 0)
                            {
                                invokeCode = 8;
                            }
                            queuePvtTime = GetSystemTime();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        Log.d("INDUS", "********************************************Changing State from " + m_previousState.toString() + " to " + m_currentState.toString() + "InvokeCode Generated:" + invokeCode + "Distance to Prev Loc: " + distanceToPrevious + "Distance to Park Loc: " + 0.0F + "Speed: , PrevSp1: , PrevSp2:  " + speed + m_previousSpeed1 + m_previousSpeed2);
        Log.d("INDUS", "State details prev" + m_previousState + ",m_currentState" + m_currentState + ",New state:" + newState);

        // UNKNOWN_STATE means no case picked a transition, so the current state is kept; only a
        // real change shifts the old state into m_previousState.
        if (VehicleState.UNKNOWN_STATE != newState && m_currentState != newState)
        {
            m_previousState = m_currentState;
            m_currentState = newState;
            Log.d("INDUS", "Changed the state from prev" + m_previousState + ",m_currentState" + m_currentState + ",New state:" + newState);

        }

        // The speed history shifts after the step, so the next call sees this speed as
        // m_previousSpeed1.
        m_previousSpeed2 = m_previousSpeed1;
        m_previousSpeed1 = speed;
        m_previousPosition = arLocation.copyTo(m_previousPosition);
        m_currentPosition = arLocation.copyTo(m_currentPosition);

        arLocation.setDistance(totalDistance);
        arLocation.setStopDuration(stopDuration);
        arLocation.setInvokeCode(invokeCode);
        m_parkedPosition.setStopDuration(stopDuration);

        // Only fixes that raised a code become the new last fix, so later speed estimates span
        // back to the last reported fix.
        if (invokeCode != 0)
        {
            if (null == m_ArLocationLastFix)
            {
                ArLocation lastFix = new ArLocation(arLocation.getLocation(), arLocation.getStatus());

                m_ArLocationLastFix = arLocation.copyTo(m_ArLocationLastFix = lastFix);
            } else
            {
                m_ArLocationLastFix = arLocation.copyTo(m_ArLocationLastFix);
            }
        }

        // The current position ends up as the last reported fix, which is not always the fix just
        // processed.
        m_currentPosition = m_ArLocationLastFix.copyTo(m_currentPosition);
        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::m_currentPosition = [" + m_currentPosition + "]");
        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::m_ArLocationLastFix = [" + m_ArLocationLastFix + "]");
        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::arLocation = [" + arLocation + "]");
        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::m_parkedPosition = [" + m_parkedPosition + "]");
        Log.d("INDUS", "VehicleStateMachine.ProcessPosition::arLocation.getInvokeCode() = [" + arLocation.getInvokeCode() + "]");


        arLocation.setDistance(totalDistance);
        arLocation.setStopDuration(stopDuration);
        arLocation.setInvokeCode(invokeCode);

        return arLocation;
    }

    /**
     * Wall-clock time in whole seconds; every stored timestamp and stopTimeOut use this unit.
     */
    public static long GetSystemTime()
    {
        return (System.currentTimeMillis() / 1000);
    }

    private long m_lastMoveTime;
    /**
     * Milliseconds between periodic reports; comparisons divide it by 1000 to match GetSystemTime.
     */
    public int updateRate = 30 * 1000;
    /**
     * Static, so one value applies to every instance; fixes whose accuracy is above it are
     * ignored.
     */
    public static int Accuracy_Threshold = 50;
    /**
     * Compared directly with getSpeed values, including the km/h-style estimates made with the 3.6
     * factor.
     */
    public int speedThreshold = 8;
    /**
     * -1 marks that no reading has been stored yet.
     */
    public int m_previousSpeed1 = -1;
    public int m_previousSpeed2 = -1;

    /**
     * Compared with distanceTo results from the parked or stop point.
     */
    public int distanceThreshold = 100;
    /**
     * Seconds a stop or initialisation must last before PARKED is chosen.
     */
    public int stopTimeOut = 180;
    private final Calendar calendar = Calendar.getInstance();
    private static final java.text.SimpleDateFormat ISODateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Starts at POWERUP, so the first accepted fix moves the machine to GPS_INIT.
     */
    public VehicleState m_currentState = VehicleState.POWERUP;
    VehicleState m_previousState = VehicleState.UNKNOWN_STATE;

    /**
     * Get the location of parked state
     *
     * @return ArLocation
     */
    public ArLocation getParkedLocation()
    {
        // Returns the field itself rather than a copy; it is null until the first accepted fix.
        return m_parkedPosition;
    }


    public boolean isMoveDetected()
    {
        return moveDetected;
    }

    /**
     * Seconds-based time of the last periodic report, or -1 before any report.
     */
    public long getQueuePvtTime()
    {
        return queuePvtTime;
    }


    public void setQueuePvtTime(long queuePvtTime)
    {
        // Overwriting this moves the reference point for reports: setting it to GetSystemTime()
        // delays the next code 8 by more than updateRate / 1000 seconds.
        this.queuePvtTime = queuePvtTime;
    }




}
