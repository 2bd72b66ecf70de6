/*
 * Shows a titled list of scanned barcode strings with a scan button, and keeps that list as the
 * field's value. The constructor builds the view, registers this widget in the activity's
 * barcodeScannerMap under a generated id, and wires the button to store that id in
 * activity.currentBarcodeScannerId before starting a ZXing scan. handleScanResult then prepends
 * the scanned text to barcodeList, and long-pressing a row opens a delete or rename dialog.
 * barcodeList backs barcodeAdapter, so every change to it is followed by notifyDataSetChanged to
 * refresh the ListView. getValue and setValue convert the list to and from one comma-separated
 * string.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Field;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;

import java.util.ArrayList;
import java.util.List;

public class FormBarcodeScanner extends FormWidget {
    private View barcodeScannerComponent;
    private Button btnScan;
    private ListView barcodeListView;
    private ArrayList<String> barcodeList;
    private ArrayAdapter<String> barcodeAdapter;
    /**
     * Generated view id used as this widget's key in barcodeScannerMap and in
     * currentBarcodeScannerId; the field keeps this value even after the root view's own id is
     * replaced by BARCODE_SCANNER_ID.
     */
    private int barcodeScannerId;
    private Context context;
    /**
     * Fixed id given to every scanner's root view, so all instances share it; it is not the
     * per-instance key held in barcodeScannerId.
     */
    private static final int BARCODE_SCANNER_ID = 1001;

    public FormBarcodeScanner(Context context, Node node, final FormActivity activity, String isReadonly) {
        super(context, node);
        this.context = context;
        Field field = node.getField();
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        barcodeScannerComponent = inflater.inflate(R.layout.barcode_scanner_component_layout, null);
        barcodeScannerId = View.generateViewId();
        barcodeScannerComponent.setId(barcodeScannerId);

        // Set the title with a red asterisk if the field is mandatory
        TextView titleTextView = barcodeScannerComponent.findViewById(R.id.tv_title);
        if (titleTextView != null) {
            String fieldLabel = field.getLabel();
            List<Rule> ruleList = field.getRules();
            boolean isEvaluation = false;
            if (ruleList != null && ruleList.size() > 0) {
                // A rule counts as making the field required when its evaluation has type
                // EVALUATION_TYPE and taskRef EVALUATION_TASKREF_EXISTS; the first match ends the
                // search.
                for (Rule rule : ruleList) {
                    RuleAction ruleAction = rule.getEvaluation();
                    if (ruleAction.getType().equals(FormActivity.EVALUATION_TYPE) && ruleAction.getTaskRef().equals(FormActivity.EVALUATION_TASKREF_EXISTS)) {
                        isEvaluation = true;
                        break;
                    }
                }
            }
            if (isEvaluation) {
                SpannableString spannableString = new SpannableString(fieldLabel + " *");
                // The span runs from the label's length to that length plus two, covering both the
                // space and the asterisk; for the label "Serial" (6 chars) it colours indices 6 to
                // 8.
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_red_dark)), fieldLabel.length(), fieldLabel.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleTextView.setText(spannableString);
            } else {
                titleTextView.setText(fieldLabel);
            }
        }

        // Get references to other views
        btnScan = barcodeScannerComponent.findViewById(R.id.btn_scan);
        barcodeListView = barcodeScannerComponent.findViewById(R.id.lv_barcodes);

        // Initialize the barcodeList and set up the ArrayAdapter
        barcodeList = new ArrayList<>();
        barcodeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, barcodeList);
        barcodeListView.setAdapter(barcodeAdapter);
        // Registration happens before the read-only check, so read-only scanners are in the map
        // too.
        activity.barcodeScannerMap.put(barcodeScannerId, this);

        // Only "yes", in any letter case, makes the widget read-only: the button is disabled and
        // dimmed to half opacity and rows get no long-press actions, so the list can then only be
        // filled through setValue.
        if ((isReadonly != null) && (isReadonly.equalsIgnoreCase("yes"))) {
            btnScan.setEnabled(false);
            btnScan.setAlpha(0.5f);
            barcodeListView.setOnItemLongClickListener(null);
        } else {
            // Set up onClickListener for btnScan
            btnScan.setOnClickListener(v -> {
                // Set the currentBarcodeScannerId to the ID of the current barcode scanner component
                activity.currentBarcodeScannerId = barcodeScannerId;

                // Create an IntentIntegrator instance and start the barcode scanner
                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.initiateScan();
            });

            // Set up onItemLongClickListener for barcodeListView
            barcodeListView.setOnItemLongClickListener((parent, view, position, id) -> {
                // Show a dialog with options for deleting or renaming the barcode
                showActionsDialog(position, barcodeList.get(position));
                return true;
            });
        }

        // The root view ends up with the shared constant id; the tag lets code holding the view
        // get back to this widget.
        barcodeScannerComponent.setId(BARCODE_SCANNER_ID);
        barcodeScannerComponent.setTag(this);
        _layout.addView(barcodeScannerComponent);
    }

    @Override
    public String getPropertyName() {
        return _property + "_title";
    }

    @Override
    public void focus() {

    }

    @Override
    String getValue() {
        // Joins entries with commas and no spaces, so [B2, A1] becomes "B2,A1"; an empty list
        // yields an empty string.
        return String.join(",", barcodeList);
    }

    @Override
    void setValue(String value) {
        // A null or blank value leaves the current list untouched; otherwise the list is replaced,
        // with entries trimmed and empty ones dropped, so " A, ,B" becomes [A, B].
        if (value != null && !value.trim().isEmpty()) {
            String[] barcodes = value.split(",");
            barcodeList.clear();
            for (String barcode : barcodes) {
                barcode = barcode.trim();
                if (!barcode.isEmpty()) {
                    barcodeList.add(barcode);
                }
            }
            barcodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String validate() {
        // Always reports no error, so this field never blocks form validation, even when its title
        // shows the required asterisk.
        return null;
    }

    public void handleScanResult(IntentResult result) {
        // A null result shows "No Result", a result without contents means the scan was cancelled,
        // and any scanned text is inserted at index 0 so the newest code is listed first.
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(context, "Scan Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                String barcode = result.getContents();
                barcodeList.add(0, barcode);
                barcodeAdapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(context, "No Result", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * position is the row index captured at long-press time; action 0 removes that row and action
     * 1 opens the rename dialog for it.
     */
    private void showActionsDialog(final int position, String barcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Action");
        String[] actions = new String[]{"Delete", "Rename"};
        builder.setItems(actions, (dialog, which) -> {
            switch (which) {
                case 0:
                    barcodeList.remove(position);
                    barcodeAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    renameBarcode(position);
                    break;
            }
        });
        builder.show();
    }

    private void renameBarcode(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename Barcode");
        final EditText input = new EditText(context);
        input.setText(barcodeList.get(position));
        builder.setView(input);
        // OK stores the edited text exactly as typed, with no trimming or empty check, in the same
        // row; Cancel leaves the list unchanged.
        builder.setPositiveButton("OK", (dialog, which) -> {
            String newBarcode = input.getText().toString();
            barcodeList.set(position, newBarcode);
            barcodeAdapter.notifyDataSetChanged();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Returns the shared constant, not the per-instance generated id kept in barcodeScannerId.
     */
    public static int getBarcodeScannerId() {
        return BARCODE_SCANNER_ID;
    }
}
