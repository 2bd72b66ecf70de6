/*
 * Listens for telephony changes. Data connection changes are only printed to standard output.
 * Signal strength updates are stored in the FieldLocate preferences as SIGNAL_LEVEL, which
 * AuxillaryInfo reads.
 */
package com.welvavex.fsm.android.indus.locus.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

public class PhoneStateListenerHelper extends PhoneStateListener
{

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        System.out.println("VDTRACK:: PhoneStateListenerHelper.onDataConnectionStateChanged::state = [" + state + "]");
        System.out.println("VDTRACK:: PhoneStateListenerHelper.onDataConnectionStateChanged::networkType = [" + networkType + "]");
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        Context ctx = ApplicationContextProvider.getContext();
        // Without an application context, the update is dropped and SIGNAL_LEVEL keeps its
        // previous value.
        if( ctx == null){
            return;
        }

        SharedPreferenceHelper sph = SharedPreferenceHelper.getInstance(ctx, "FieldLocate");

        // GSM readings are converted to dBm by getGsmDbm. Otherwise the CDMA dBm value is stored
        // exactly as reported.
        int signalStrenthPercent = 0;
        if(signalStrength.isGsm())
        {
            signalStrenthPercent = getGsmDbm(signalStrength);
            sph.putInt("SIGNAL_LEVEL", signalStrenthPercent);
        }
        else
        {
            signalStrenthPercent = signalStrength.getCdmaDbm();
            sph.putInt("SIGNAL_LEVEL", signalStrenthPercent);
        }
    }


    public int getGsmDbm(SignalStrength signalStrength)
    {
        int gsmSignalStrength = signalStrength.getGsmSignalStrength();
        // 99 marks an unknown GSM signal strength
        int result = gsmSignalStrength == 99 ? -1 : gsmSignalStrength;
        // Maps GSM ASU to dBm as asu*2-113, so 0 gives -113 and 31 gives -51. The unknown marker
        // stays -1.
        return (result != -1 ? (result * 2 - 113) : -1);
    }

}
