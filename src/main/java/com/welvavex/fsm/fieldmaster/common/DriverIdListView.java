/*
 * Plain holder for one row: an icon resource id, plus a device label and a distance string that
 * both stay null until their setters run.
 */
package com.welvavex.fsm.fieldmaster.common;

/**
 * Data for a ListView item
 *
 */
public class DriverIdListView {

	int icon;
   	String deviceLabel = null;
	String distance = null;

   public void setIcon(int icon) {
	this.icon = icon;
   }
   
   
   public void setDeviceLabel(String deviceLabel) {
	this.deviceLabel = deviceLabel;
}

   public void setDistance(String distance) {
	this.distance = distance;
}


   public int getIcon() {
	return this.icon;
   }
   
   public String getDeviceLabel() {
	return this.deviceLabel;
   }
   
   public String getDistance() {
	return this.distance;
}

}
