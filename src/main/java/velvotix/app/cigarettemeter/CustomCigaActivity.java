/*
 * Lets the user add a cigarette type, or edit an existing one named by the oldCigaName extra, and
 * returns the values to the caller through setResult. In add mode a type can be picked from the
 * preset list in the spinner or typed by hand. onCreate chooses add or edit mode, fills the input
 * fields and wires the complete button. That button's handler parses and checks each field, then
 * either shows a warning dialog or calls sendData or sendEditedData. Closing is gated by
 * customCigaDialogCloseAccess: the overridden finish ends the activity only when that flag is set
 * or the first-cigarette rules allow it, and otherwise shows a dialog whose buttons lead back into
 * finish or the send methods.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class CustomCigaActivity extends BaseActivity {
    /**
     * Ids for the managed dialogs; showDialog passes them to onCreateDialog, which builds one
     * dialog per id, so each value must be distinct.
     */
    private static final int CANCEL_CUSTOMCIGA_DIALOG = 5;
    private static final int CIGAMUSTADDED_CUSTOMCIGA_DIALOG = 50;
    private static final int DUPLICATENAME_CUSTOMCIGA_DIALOG = 10;
    private static final int ERRORNICOTINE_CUSTOMCIGA_DIALOG = 7;
    private final static String GA_SCREEN_LABEL = "CIGA SCREEN";
    /**
     * Values parsed from the inputs by the complete button handler; only nicotine is saved in
     * onSaveInstanceState, the others are parsed again from the fields on each click.
     */
    private String name;
    private float nicotine = 0f;
    private float tar;
    private String customCigaItem;
    /**
     * Never reassigned in this class, so the price field is set to an empty string whenever the
     * spinner fills the form.
     */
    private String basePrice = "";
    private int cage;
    private float price;
    private EditText cigaNameInput;
    private EditText cigaNicotineInput;
    private EditText cigaTarInput;
    private EditText cigaCageInput;
    private EditText cigaPriceInput;
    /**
     * Starts at 0 and changes only when a preset is picked in the spinner; only sendData sends it
     * back.
     */
    private float ciga_id = 0;

    private Spinner spnCiga;
    private ArrayList<String> cigarette;
    private CustomCigaAdapter cigaAdapter;
    /**
     * Read by applyBG at position - 1, skipping the custom entry inserted at spinner position 0.
     */
    private String[] bidList;


    /**
     * Null means add mode; a name means the activity edits that user cigarette and hides the
     * spinner.
     */
    private String oldCigaName = null;
    /**
     * When true, cancelling skips the confirmation dialog, and finish instead requires at least
     * one user cigarette to exist.
     */
    private boolean firstCiga;

    /**
     * Counts spinner callbacks to skip after a restore, so the first selections fired by the
     * restored spinner do not overwrite the restored field text.
     */
    private int spinnerInitCnt = 0;
    private boolean restored = false;

    private static Resources res;

    /**
     * Set just before a deliberate close so the overridden finish goes straight to super.finish
     * instead of showing a dialog.
     */
    private boolean customCigaDialogCloseAccess = false;

    /**
     * Returns a new cigarette to the caller. The guard repeats the button's checks except the one
     * on tar; if it fails, the activity stays open and a report goes through sendGASimpleExeption.
     */
    private void sendData() {
        if (name != null && !(nicotine <= 0) && cage > 0 && !(price <= 0)) {
            Intent rData = new Intent();
            rData.putExtra("name", name);
            rData.putExtra("nicotine", nicotine);
            rData.putExtra("tar", tar);
            rData.putExtra("cage", cage);
            rData.putExtra("price", price);
            rData.putExtra("ciga_id", ciga_id);
            setResult(RESULT_OK, rData);
            // Must be set before finish, or the override would show the cancel or must-add dialog
            // instead of closing.
            customCigaDialogCloseAccess = true;
            finish();
        } else
            sendGASimpleExeption("CustomCigaActivity:sendData(). (name == null || nicotine <= 0 || cage <= 0 || price <= 0)", false);
    }

    /**
     * Same checks and closing as sendData, but adds oldName beside the new values and sends no
     * ciga_id.
     */
    private void sendEditedData() {
        if (oldCigaName != null && name != null && !(nicotine <= 0) && cage > 0 && !(price <= 0)) {
            Intent rData = new Intent();
            rData.putExtra("oldName", oldCigaName);
            rData.putExtra("name", name);
            rData.putExtra("nicotine", nicotine);
            rData.putExtra("tar", tar);
            rData.putExtra("cage", cage);
            rData.putExtra("price", price);
            setResult(RESULT_OK, rData);
            customCigaDialogCloseAccess = true;
            finish();
        } else
            sendGASimpleExeption("CustomCigaActivity:sendEditedData(). (oldCigaName == null || name == null || nicotine <= 0 || cage <= 0 || price <= 0)", false);
    }

    /**
     * Finish only when closing is allowed, otherwise show the matching dialog
     */
    @Override
    public void finish() {
        // Cases in order: a set flag closes at once; outside the first-cigarette flow the cancel
        // dialog asks first; inside it the activity closes only if getUserCigaList is non-empty,
        // else the must-add dialog appears and the activity stays open.
        if (customCigaDialogCloseAccess)
            super.finish();
        else if (!firstCiga)
            showDialog(CANCEL_CUSTOMCIGA_DIALOG);
        else if (getUserCigaList().size() > 0)
            super.finish();
        else
            showDialog(CIGAMUSTADDED_CUSTOMCIGA_DIALOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws if a
        // window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customciga);

        Intent intent = getIntent();

        // Kept in a static field that onCreateDialog also reads for the nicotine dialog text.
        res = getResources();

        // After recreation the flags come from the bundle rather than the intent. The EditText
        // contents are restored by the views themselves, and restored switches on the spinner skip
        // logic below.
        if (savedInstanceState != null) {// Restore the saved values
            restored = true;
            ciga_id = savedInstanceState.getFloat("ciga_id");
            firstCiga = savedInstanceState.getBoolean("firstciga");
            oldCigaName = savedInstanceState.getString("oldCigaName");
            nicotine = savedInstanceState.getFloat("nicotine");
        } else {
            firstCiga = intent.getBooleanExtra("firstciga", false);
            oldCigaName = intent.getStringExtra("oldCigaName");
        }

        cigaNameInput = (EditText) findViewById(R.id.customCigaBrandInput);
        cigaNicotineInput = (EditText) findViewById(R.id.customCigaNicotineInput);
        cigaTarInput = (EditText) findViewById(R.id.customCigaTarInput);
        cigaCageInput = (EditText) findViewById(R.id.customCigaCageInput);
        cigaPriceInput = (EditText) findViewById(R.id.customCigaPriceInput);
        customCigaItem = res.getString(R.string.customCigaItem);
        spnCiga = (Spinner) findViewById(R.id.spnCigalist);

        if (oldCigaName == null) {
            ((TextView) findViewById(R.id.txtCigaDialod_label)).setText(res.getString(R.string.txtCigaDialod_label));
            ((TextView) findViewById(R.id.txtCigaDialod_descript)).setText(res.getString(R.string.txtCigaDialod_descript));
            // The custom entry sits at index 0 ahead of the presets, which is why the listener and
            // applyBG treat position 0 specially.
            bidList = getCigaBIdList();
            cigarette = getCigaList();
            cigarette.add(0, customCigaItem);
            cigaAdapter = new CustomCigaAdapter(this, cigarette);
            cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCiga.setAdapter(cigaAdapter);
            spnCiga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 clears the form for a hand-typed cigarette, with a default pack
                    // size of 20.
                    if (position == 0) {
                        // After a restore, a position-0 callback raises the count to 2, so later
                        // callbacks are not skipped; e.g. restored with entry 0 selected: the
                        // first call sets the count to 2, and the next pick fills the form.
                        if (spinnerInitCnt < 1 && restored)
                            spinnerInitCnt += 2;
                        else {
                            cigaNameInput.setText("");
                            cigaNicotineInput.setText("");
                            cigaTarInput.setText("");
                            cigaCageInput.setText("20");
                            cigaPriceInput.setText(basePrice);
                        }
                    } else {
                        // After a restore with a preset selected, up to two such callbacks are
                        // skipped: the count goes from 0 to 1, then to 2, and the third callback
                        // fills the form.
                        if (spinnerInitCnt < 2 && restored)
                            spinnerInitCnt++;
                        else {
                            String selectedBrand = spnCiga.getSelectedItem().toString();
                            // Entries 0 to 2 go into the nicotine, tar and pack size fields, and
                            // entry 3 is parsed into ciga_id.
                            String[] cigaInfo = getCigaInfo(selectedBrand);
                            cigaNameInput.setText(selectedBrand);
                            cigaNicotineInput.setText(cigaInfo[0]);
                            cigaTarInput.setText(cigaInfo[1]);
                            cigaCageInput.setText(cigaInfo[2]);
                            cigaPriceInput.setText(basePrice);
                            ciga_id = Float.parseFloat(cigaInfo[3]);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            ((TextView) findViewById(R.id.txtCigaDialod_label)).setText(res.getString(R.string.txtCigaDialodB_label));
            ((TextView) findViewById(R.id.txtCigaDialod_descript)).setText(String.format(res.getString(R.string.txtCigaDialodB_descript), oldCigaName));
            // Edit mode: the adapter and bidList stay unset, and the fields come from
            // getUserCigaInfo, whose fourth entry fills the price field.
            spnCiga.setVisibility(View.GONE);
            String[] userCigaInfo = getUserCigaInfo(oldCigaName);
            cigaNameInput.setText(oldCigaName);
            cigaNicotineInput.setText(userCigaInfo[0]);
            cigaTarInput.setText(userCigaInfo[1]);
            cigaCageInput.setText(userCigaInfo[2]);
            cigaPriceInput.setText(userCigaInfo[3]);
        }

        Button completeBtn = (Button) findViewById(R.id.customCigaCompleteBtn);
        final Button cancelBtn = (Button) findViewById(R.id.customCigaCancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancelled result is set first; finish may still show the cancel dialog, and
                // its yes button then closes with this result.
                Intent rData = new Intent();
                setResult(RESULT_CANCELED, rData);
                finish();
            }
        });

        completeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each parse failure maps to a value that fails its check below: nicotine 0, tar
                // -1, pack size 0, price -1. Tar 0 is accepted because only negative tar is
                // rejected.
                name = cigaNameInput.getText().toString().trim();
                try {
                    nicotine = Float.parseFloat(cigaNicotineInput.getText().toString());
                } catch (NumberFormatException e) {
                    nicotine = 0f;
                }
                try {
                    tar = Float.parseFloat(cigaTarInput.getText().toString());
                } catch (NumberFormatException e) {
                    tar = -1f;
                }
                try {
                    cage = Integer.parseInt(cigaCageInput.getText().toString());
                } catch (NumberFormatException e) {
                    cage = 0;
                }
                try {
                    price = round(Float.parseFloat(cigaPriceInput.getText().toString()), 2);
                } catch (NumberFormatException e) {
                    price = -1;
                }
                // Fields are checked in form order, and only the first bad one gets focus and the
                // shared toast; e.g. an empty name with a bad price focuses the name field.
                if (name.length() == 0) {
                    cigaNameInput.requestFocus();
                    String message = getResources().getString(R.string.addNewCiga_enterDataMsg);
                    Toast.makeText(CustomCigaActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (nicotine <= 0) {
                    cigaNicotineInput.requestFocus();
                    String message = getResources().getString(R.string.addNewCiga_enterDataMsg);
                    Toast.makeText(CustomCigaActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (tar < 0) {
                    cigaTarInput.requestFocus();
                    String message = getResources().getString(R.string.addNewCiga_enterDataMsg);
                    Toast.makeText(CustomCigaActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (cage <= 0) {
                    cigaCageInput.requestFocus();
                    String message = getResources().getString(R.string.addNewCiga_enterDataMsg);
                    Toast.makeText(CustomCigaActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (price <= 0) {
                    cigaPriceInput.requestFocus();
                    String message = getResources().getString(R.string.addNewCiga_enterDataMsg);
                    Toast.makeText(CustomCigaActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    // In add mode any existing name counts as a duplicate; in edit mode keeping
                    // the old name is allowed, and only a change to another existing name is
                    // refused.
                    if (oldCigaName == null ? isCigaNameExist(name) : (!name.equals(oldCigaName) && isCigaNameExist(name))) {
                        cigaNameInput.requestFocus();
                        showDialog(DUPLICATENAME_CUSTOMCIGA_DIALOG);
                    } else if (nicotine >= 3) {
                        showDialog(ERRORNICOTINE_CUSTOMCIGA_DIALOG);
                    } else {
                        if (oldCigaName == null)
                            sendData();
                        else
                            sendEditedData();
                    }
                }
            }
        });
        // The screen name is set here so that the app view hit sent in onStart, which runs after
        // onCreate, carries it.
        BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
    }

    /**
     * Buttons of the cancel dialog: yes sets the flag and calls finish again, which now reaches
     * super.finish; no leaves the flag clear and lets the dialog close.
     */
    DialogInterface.OnClickListener dialog5ClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    customCigaDialogCloseAccess = true;
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    customCigaDialogCloseAccess = false;
                    break;
            }
        }
    };

    /**
     * Buttons of the high-nicotine dialog. No puts the cursor at the end of the nicotine field and
     * removes the dialog, so that its cached text, formatted with the old value, is rebuilt on the
     * next showDialog.
     */
    DialogInterface.OnClickListener dialog7ClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (oldCigaName == null)
                        sendData();
                    else
                        sendEditedData();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    customCigaDialogCloseAccess = false;
                    cigaNicotineInput.requestFocus();
                    cigaNicotineInput.setSelection(cigaNicotineInput.getText().length());
                    removeDialog(ERRORNICOTINE_CUSTOMCIGA_DIALOG);
                    break;
            }
        }
    };

    @Override
    @SuppressLint("InflateParams")
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id; the dialog is cached and reused until removeDialog,
        // so text set here reflects the state when it is first shown.
        Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCigaActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        if (id == CIGAMUSTADDED_CUSTOMCIGA_DIALOG) {
            View header = inflater.inflate(R.layout.dialogciga_cigamustadded_header, null);
            View contentView = inflater.inflate(R.layout.dialog_content, null);
            final TextView message = (TextView) contentView.findViewById(R.id.textView1);

            message.setText(R.string.dialog13text);
            builder.setView(contentView);
            builder.setCustomTitle(header);
            // A null listener means OK only dismisses, leaving the activity open so a cigarette
            // can still be added.
            builder.setPositiveButton(android.R.string.ok, null);

            dialog = builder.create();

        } else if (id == CANCEL_CUSTOMCIGA_DIALOG) {
            View header = inflater.inflate(R.layout.dialogciga_cancel_header, null);
            View contentView = inflater.inflate(R.layout.dialog_content, null);

            final TextView message = (TextView) contentView.findViewById(R.id.textView1);

            builder.setCustomTitle(header);

            // The message differs between adding and editing.
            if (oldCigaName == null)
                message.setText(R.string.dialog5text);
            else
                message.setText(R.string.dialog5Btext);

            builder.setView(contentView);
            builder.setPositiveButton(android.R.string.yes, dialog5ClickListener);
            builder.setNegativeButton(android.R.string.no, dialog5ClickListener);

            dialog = builder.create();
        } else if (id == ERRORNICOTINE_CUSTOMCIGA_DIALOG) {
            View header = inflater.inflate(R.layout.dialogciga_errornicotine_header, null);
            View contentView = inflater.inflate(R.layout.dialog_content, null);
            TextView tv = (TextView) contentView.findViewById(R.id.textView1);
            // The nicotine value is fixed into the text when the dialog is built.
            tv.setText(String.format(res.getString(R.string.dialog7text), nicotine));
            builder.setView(contentView);
            builder.setCustomTitle(header);

            builder.setPositiveButton(R.string.btn_yes, dialog7ClickListener);
            builder.setNegativeButton(R.string.btn_no, dialog7ClickListener);

            dialog = builder.create();
        } else if (id == DUPLICATENAME_CUSTOMCIGA_DIALOG) {
            View header = inflater.inflate(R.layout.dialogciga_errorname_header, null);
            View contentView = inflater.inflate(R.layout.dialog_content, null);
            final TextView message = (TextView) contentView.findViewById(R.id.textView1);

            message.setText(R.string.dialog10text);
            builder.setView(contentView);
            builder.setCustomTitle(header);
            // Only dismisses; the button handler has already moved focus to the name field.
            builder.setPositiveButton(android.R.string.ok, null);

            dialog = builder.create();
        } else {
            // Unknown ids fall through to the default Activity behaviour.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the non-view state that onCreate reads back under the same keys; name, tar, cage
        // and price are not saved because the button handler parses them again from the fields.
        super.onSaveInstanceState(savedInstanceState);
        // Save the current input state
        savedInstanceState.putFloat("nicotine", nicotine);
        savedInstanceState.putBoolean("firstciga", firstCiga);
        savedInstanceState.putFloat("ciga_id", ciga_id);
        savedInstanceState.putString("oldCigaName", oldCigaName);
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * Spinner adapter that colours the drop-down rows; the closed spinner keeps the default row
     * look because only getDropDownView is overridden.
     */
    public class CustomCigaAdapter extends ArrayAdapter<String> {
        public CustomCigaAdapter(Context context, ArrayList<String> data) {
            super(context, android.R.layout.simple_spinner_item, data);
        }

        /**
         * Position 0 gets its own selector, and other rows use bidList[position - 1]. A value
         * whose remainder mod 2 is 0 or 1.5 gets the even selector, anything else the uneven one;
         * e.g. 4 gives 0 (even), 3.5 gives 1.5 (even), 3 gives 1 (uneven). A missing or
         * non-numeric entry also falls back to the uneven selector.
         */
        private void applyBG(View view, int position) {
            Drawable bg_drawable;
            try {
                if (position == 0)
                    bg_drawable = getResources().getDrawable(R.drawable.spinneritem_dynamic_selector);
                else if (Float.parseFloat(bidList[position - 1]) % 2 == 0)
                    bg_drawable = getResources().getDrawable(R.drawable.spinneritem_period_even_selector);
                else if (Float.parseFloat(bidList[position - 1]) % 2 == 1.5)
                    bg_drawable = getResources().getDrawable(R.drawable.spinneritem_period_even_selector);
                else
                    bg_drawable = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
            } catch (ArrayIndexOutOfBoundsException e) {
                bg_drawable = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
            } catch (NumberFormatException e) {
                bg_drawable = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
            }
            setBG(view, bg_drawable);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // super reuses convertView when it is given one, so the background is applied on every
            // call rather than only for new rows.
            View result = super.getDropDownView(position, convertView, parent);
            applyBG(result, position);
            return result;
        }
    }
}
