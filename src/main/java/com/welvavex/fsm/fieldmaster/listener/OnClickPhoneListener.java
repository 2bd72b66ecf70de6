/*
 * Opens the phone dialer with the number from the clicked view's tag, after removing its hyphens.
 * Nothing happens at all on devices without the telephony feature. A null or empty number shows a
 * short toast.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;

public class OnClickPhoneListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

                // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                // permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                String number = (String) v.getTag();

                PackageManager pm = TechAppContextProvider.getContext().getPackageManager();

                // The telephony check comes before the number check, so a device without telephony
                // shows no toast even for a missing number.
                if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        if (number != null && number.length() > 0) {
                                // Hyphens are stripped before building the tel URI; for example,
                                // "555-123-4567" becomes tel:5551234567.
                                number=number.replace("-", "");
                                callIntent.setData(Uri.parse("tel:"
                                                     + number));
                                v.getContext().startActivity(callIntent);
                        } else {
                                Toast toast = Toast.makeText(
                                                v.getContext(),
                                                v.getContext().getString(
                                                                R.string.phone_number_not_available),
                                                Toast.LENGTH_SHORT);
                                toast.show();
                        }
                }
        }
}
