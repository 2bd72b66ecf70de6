/*
 * Lists the vehicle states, each tied to an integer invoke code in IC, and turns invoke codes from
 * InvokeCodes into display labels. PARKED and STOPPED share code 2, so an IC value alone cannot
 * tell them apart.
 */
package com.welvavex.fsm.android.indus.locus.geomanager;

public	enum VehicleState {
	UNKNOWN_STATE(-1),
	POWERUP	   (0),
	STOPPED   (2),
	MOVING    (8), 
	PARKED    (2),
	WAIT_MOVING(4),
	PARK_MOVING (3),
	START_POINT (5),
	LOW_BATT(54),
	PING(10), 
	GPS_INIT(53),
	BATTERY_OK(55),
	LOST_GPS(47),
	APP_START(50), 
	APP_STOP(51),
	APP_INVALIDSTOP(52);

	/**
	 * Invoke code given to each constant by its constructor.
	 */
	public final int IC;

	private static final int APP_INVALIDSTOP_IC = 52;

	private static final int APP_STOP_IC = 51;

	private static final int APP_START_IC = 50;

	private static final int LOST_GPS_IC = 47;

	private static final int BATTERY_OK_IC = 55;

	private static final int GPS_INIT_IC = 53;

	private static final int LOW_BATT_IC = 54;

	private static final int START_POINT_IC = 5;

	private static final int PARKED_IC = 2;
	private static final int STOPPED_IC = 2;
	private static final int MOVING_IC = 8;
	private static final int MOVED_PARKED_IC = 4;
	private static final int PARK_MOVING_IC = 3;
	/**
	 * Same value as InvokeCodes.NVRAM_RESET, which the switch labels as "Registration".
	 */
	private static final int REGISTRATION_IC = 43;
	private static final int POWERUP_IC = 0;
	private static final int PING_IC = 10;
	private static final int UNKNOWN_STATE_IC = -1;

	VehicleState(final int ic){
		this.IC=ic;
	}
	
	/**
	 * Maps twelve invoke codes to fixed labels; any other value, such as 0, 1, 6, 7, 9 or the
	 * state-only codes 10 and 47, returns "UNKNOWN".
	 */
	public static String TranslateInvokeCode( final int invokeCode ) {

		switch(invokeCode) {		
		case InvokeCodes.PARK_TO_MOVE:
			return "Park to Move";

		case InvokeCodes.STOP_TO_PARK :
			return "Stop to Park";

		case InvokeCodes.MOVE_TO_PARK:
			return "Move to Park";

		case InvokeCodes.PVT_UPDATE_INTERVAL:
			return "Update Interval - Moving";

		case InvokeCodes.START_POINT:
			return "Start Point - Moving";

		case REGISTRATION_IC:
			return "Registration";

		case InvokeCodes.GMPE_POWERUP_TO_PARK:
			return "PowerUp to Park - GPS Fix";

		case InvokeCodes.GMPE_LOW_BATTERY:
			return "Low Battery";
			
		case InvokeCodes.GMPE_BATTERY_OK:
			return "Battery Level Ok";

		case InvokeCodes.GMPE_STARTED:
			return "Application Started"; 

		case InvokeCodes.GMPE_EXITED:
			return "Application Exited";		  
			
		case InvokeCodes.GMPE_EXIT_BATTERY:
			return "Application Exited (Invalid)"; 

		default: 
			return "UNKNOWN";            

		}
	}
}
