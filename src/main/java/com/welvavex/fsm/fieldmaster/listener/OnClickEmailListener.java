/*
 * Opens the device's email apps to write to the address stored in the clicked view's tag, with the
 * subject given at construction. A view with no tag gets a long toast instead. The app is chosen
 * through a system chooser.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;

public class OnClickEmailListener implements View.OnClickListener {
        String subject = null;

        public OnClickEmailListener(String sub) {
                subject = sub;
        }

        @Override
        public void onClick(View v) {
                // The address must be set as the view's tag by whoever attaches this listener.
                String address = (String) v.getTag();

                if (address == null) {
                        Toast.makeText(
                                        v.getContext(),
                                        v.getContext().getString(
                                                        R.string.email_not_available),
                                        Toast.LENGTH_LONG).show();
                } else {
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // email.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", address, null));
                        // A null subject is sent as an empty string, so the extra is always
                        // present.
                        if (subject != null) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        } else {
                                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        }
                       address=address.replace("-", "");

                        // createChooser shows the app picker with the title "Send email...", even
                        // if a default email app exists.
                        v.getContext().startActivity(Intent.createChooser(intent, "Send email..."));
                }
        }

}
