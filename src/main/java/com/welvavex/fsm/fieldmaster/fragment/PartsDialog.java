/*
 * Shows the editable quantity of one parts catalog entry and lets the user save or delete it.
 * newInstance packs the entry, the quantity text and the task status into the fragment arguments.
 * onCreateDialog reads them back, then hides or locks controls based on the technician's
 * capabilities, the entry's flags and the task status. Save and delete write through
 * DelegatePartsCatalogAPI, close the dialog and restart the host activity so the list shows the
 * change.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;

/**
 * Dialog class which handles Parts Catalog quantity edit and delete
 */
public class PartsDialog extends DialogFragment {

    /**
     * Holds whichever dialog newInstance created most recently.
     */
    static PartsDialog lastInstance;

    public static PartsDialog newInstance(PartsTaskCatalog partsTaskCatalog, String qtyString, String taskStatus) {
        lastInstance = new PartsDialog();

        // Values go into arguments rather than fields, so they are still available when the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putParcelable("partTaskCatalog", partsTaskCatalog);
        args.putString("qtytext", qtyString);
        args.putString("taskStatus", taskStatus);
        lastInstance.setArguments(args);

        return  lastInstance;
    }
    /**
     * Function to create and handle Parts dialogue
     * @param savedInstanceState
     * @return Dialogue to be displayed
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(this.getString(R.string.parts));
        dialog.setContentView(R.layout.parts_dialog);


        final PartsTaskCatalog partTaskCatalog = getArguments().getParcelable("partTaskCatalog");
        String qtyString = getArguments().getString("qtytext");
        String taskStatus = getArguments().getString("taskStatus");
        TextView partsDescTextView = (TextView) dialog.findViewById(R.id.partDesc);
        final EditText partQty = (EditText) dialog.findViewById(R.id.partQtyEditText);
        final TextView measurementEditText=(TextView) dialog.findViewById(R.id.measurementEditText);
        final TextView measurementType=(TextView) dialog.findViewById(R.id.measurementText);
        TextView partCostText = (TextView) dialog.findViewById(R.id.partCostText);
        TextView partCostValue = (TextView) dialog.findViewById(R.id.partCostValue);
        TextView partPlannedValue = (TextView) dialog.findViewById(R.id.partPlannedValueText);
        TextView partPlannedText = (TextView) dialog.findViewById(R.id.partPlannedText);
        partQty.setBackgroundResource(android.R.drawable.editbox_background);
        partQty.setText(qtyString);
        Button saveButton = (Button) dialog.findViewById(R.id.partSave);
        Button deleteButton = (Button) dialog.findViewById(R.id.partDelete);

        partsDescTextView.setText(partTaskCatalog.getDescription());
        // The measurement unit is shown only when the value is non-empty and is not the literal
        // string "null".
        if(partTaskCatalog.getMeasurementType() != null && partTaskCatalog.getMeasurementType().length() > 0 && !partTaskCatalog.getMeasurementType().equalsIgnoreCase("null")) {
            measurementEditText.setVisibility(View.VISIBLE);
            measurementType.setVisibility(View.VISIBLE);
            measurementEditText.setText(partTaskCatalog.getMeasurementType());
        }

        // The rules below run in order and only ever hide the buttons or disable the quantity
        // field, so no later rule turns them back on. Without the non-catalogue capability, an
        // unplanned temporary entry (both flags "true") cannot be saved.
        if(!TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess"))
        {
            if (partTaskCatalog.getUnplanned()!=null && partTaskCatalog.getUnplanned().equalsIgnoreCase("true")){
                if (partTaskCatalog.getTemporary()!=null && partTaskCatalog.getTemporary().equalsIgnoreCase("true")){
                    saveButton.setVisibility(View.GONE);
                }
            }
        }
        // Without the catalogue capability, an unplanned entry whose temporary flag is absent or
        // "false" becomes read-only: both buttons are hidden and the quantity field is disabled at
        // half opacity.
        if(!TechAuthorizationUtil.hasCapability("enterPartsAddPartFromCatalogueAccess"))
        {
            if (partTaskCatalog.getUnplanned()!=null && partTaskCatalog.getUnplanned().equalsIgnoreCase("true")){
                if (partTaskCatalog.getTemporary()==null || (partTaskCatalog.getTemporary()!=null &&partTaskCatalog.getTemporary().equalsIgnoreCase("false"))){
                    saveButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    partQty.setEnabled(false);
                    partQty.setAlpha(0.5f);
                }

            }
        }
        // Without the planned-parts capability, an entry with no unplanned flag cannot have its
        // quantity edited or saved.
        if(!TechAuthorizationUtil.hasCapability("enterPartsEnterPlannedPartsUsedAccess"))
        {
            if (partTaskCatalog.getUnplanned() == null){
                saveButton.setVisibility(View.GONE);
                partQty.setEnabled(false);
                partQty.setAlpha(0.5f);
            }
        }

        // Entries whose source is "parts" cannot be deleted here and show their planned quantity.
        // INVISIBLE keeps the delete button's space in the layout, unlike GONE. getSource() must
        // not be null.
        if (partTaskCatalog.getSource().equalsIgnoreCase("parts")) {
            deleteButton.setVisibility(View.INVISIBLE);
            partPlannedValue.setVisibility(View.VISIBLE);
            partPlannedText.setVisibility(View.VISIBLE);
            partPlannedValue.setText(partTaskCatalog.getQtyPlanned());
        } else {
            partPlannedText.setVisibility(View.GONE);
            partPlannedValue.setVisibility(View.GONE);
        }

        if (partTaskCatalog.getCost() != null) {
            partCostText.setVisibility(View.VISIBLE);
            partCostValue.setVisibility(View.VISIBLE);
            partCostValue.setText(partTaskCatalog.getCost());
        }

        // A status of COM or INC, in any letter case, locks the whole dialog whatever the
        // capabilities are. taskStatus must not be null.
        if(taskStatus.equalsIgnoreCase("COM") || taskStatus.equalsIgnoreCase("INC")){
            deleteButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            partQty.setEnabled(false);
            partQty.setClickable(false);
            partQty.setFocusable(false);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePartFromDB(partTaskCatalog);
                dialog.dismiss();
                reloadActivity();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field leaves the dialog open and stores nothing; any non-empty text is
                // stored exactly as typed.
                if(partQty.getText() != null && partQty.getText().length() > 0){
                    updatePartDB(partTaskCatalog, partQty.getText().toString());
                    dialog.dismiss();
                    reloadActivity();
                }
            }
        });

        return dialog;
    }

    /**
     * Function to reload parts screen
     */
    private void reloadActivity() {
        // Finishing the activity and starting it again with its own intent reloads the screen with
        // its original extras. The zero transitions and the NO_ANIMATION flag suppress the exit
        // and entry animations, so the reload looks like it happened in place.
        getActivity().overridePendingTransition(0, 0);
        getActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(getActivity().getIntent());
    }

    /**
     * Function to delete parts in the catalog
     */
    private void deletePartFromDB(PartsTaskCatalog partTaskCatalog) {
        DelegatePartsCatalogAPI.getInstance().deletePartTaskCatalogItem(partTaskCatalog);

    }

    /**
     * Function to update the used quantity of a part in the database
     * @param qtyUsed quantity used to store
     */
    private void updatePartDB(PartsTaskCatalog partsTaskCatalog, String qtyUsed){
        // Changes the entry passed in, which is the same object the dialog captured, before saving
        // it.
        partsTaskCatalog.setQtyUsed(qtyUsed);
        DelegatePartsCatalogAPI.getInstance().updatePartTaskCatalogItem(partsTaskCatalog);

    }
}
