/*
 * Opens a messaging app addressed to the phone number held in the clicked view's tag, after
 * removing its hyphens. A null tag shows a short toast. Devices without telephony do nothing.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;

public class OnClickSMSListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
                String number = (String) v.getTag();

                // Only null is treated as missing; an empty string goes on and produces "sms:"
                // with no number.
                if (number == null) {
                        Toast.makeText(
                                        v.getContext(),
                                        v.getContext().getString(
                                                        R.string.phone_number_not_available),
                                        Toast.LENGTH_SHORT).show();
                } else {
                        PackageManager pm =TechAppContextProvider.getContext().getPackageManager();

                        // Without the telephony feature the click is ignored silently.
                        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                // For example, "555-0100" becomes sms:5550100.
                                number=number.replace("-", "");
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("sms:" + number));
                                v.getContext().startActivity(smsIntent);
                        }
                }
        }
}
