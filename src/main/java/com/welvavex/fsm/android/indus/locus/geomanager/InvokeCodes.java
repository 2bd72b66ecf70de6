package com.welvavex.fsm.android.indus.locus.geomanager;

/**
 * These values are case labels in VehicleState.TranslateInvokeCode, so any used there must stay
 * distinct compile-time constants.
 */
public interface InvokeCodes {
  /* Mobile device power on */
  public static final int MOBILE_DEVICE_POWER_ON = 0;

  /* Power Up */
  public static final int POWER_UP_TO_PARK = 1;

  /* Stop to Park */
  public static final int STOP_TO_PARK = 2;

  /* Park to Move (Moving) */
  public static final int PARK_TO_MOVE = 3;

  /* Move to Park (Stop) */
  public static final int MOVE_TO_PARK = 4;

  /* Start Point */
  public static final int START_POINT = 5;

  /* Power down on expired timer */

  public static final int  POWER_DOWN_EXPIRED_TIMER =6;

  /* Power down on low battery */

  public static final int  POWER_DOWN_LOW_BATTERY = 7;
  
  /* Location updates from the GPS unit */
  public static final int PVT_UPDATE_INTERVAL = 8;

  /* Stop timer has expired */
  public static final int STOP_TIMER_EXPIRED = 9;
  
  /** NVRAM Reset done */
  public static final int NVRAM_RESET = 43;
  
  /* Application Started */
  public static final int GMPE_STARTED = 50;

  /** Application Exited in a normal way */
  public static final int GMPE_EXITED = 51;

  /** Application Exited in a invalid way */
  public static final int GMPE_EXIT_BATTERY = 52;

  /**
   * 53 to 55 equal the IC of VehicleState GPS_INIT, LOW_BATT and BATTERY_OK.
   */
  public static final int GMPE_POWERUP_TO_PARK = 53;

  public static final int GMPE_LOW_BATTERY = 54;

  public static final int GMPE_BATTERY_OK = 55; 

}
