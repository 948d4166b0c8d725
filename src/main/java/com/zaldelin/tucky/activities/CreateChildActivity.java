/*
 * Collects a new child's profile from a form, validates it and saves it as four database rows that
 * share one random id. Gender and birth date come from dialogs that open when their non-typable
 * fields gain focus. The photo comes from an image picker; the result is cropped, scaled and kept
 * as Base64 text in mPicture. The validate button checks the fever limit in
 * checkFeverAlertFeverTemperature, converting Fahrenheit input to Celsius, then checks the first
 * name, then offers the values to the updateChild hook before creating a child. Once saved, the
 * device subscribes to a messaging topic named after the child id and the screen closes.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.utils.TemperatureHelperKt;
import com.zaldelin.tucky.utils.Tools;
import com.zaldelin.tucky.utils.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class CreateChildActivity extends AppCompatActivity {
    private AppCompatEditText ui_edit_child_firstname = null;
    private AppCompatEditText ui_edit_child_lastname = null;
    private AppCompatEditText ui_edit_child_civility = null;
    private AppCompatEditText ui_edit_child_dateofbirth = null;
    private AppCompatEditText ui_edit_child_weight = null;
    private AppCompatEditText ui_edit_child_size = null;
    private AppCompatEditText ui_edit_child_feveralert = null;

    private ImageView ui_img_new_child = null;

    // For photo
    private static final int PICK_PHOTO_FOR_AVATAR = 0;
    /**
     * Index chosen in the gender dialog; choiceMF resets it to -1 each time it opens, so this
     * initial value is never read by the OK handler.
     */
    private int selectedGenderIndex = 1;

    /**
     * These stay at their defaults if the gender or date dialog is never used, so such a child is
     * saved with UNDEFINE and the moment the activity was created as birth date.
     */
    protected Gender mGender = Gender.UNDEFINE;
    protected Date mBirthDate = new Date();
    /**
     * Base64 JPEG of the picked photo, set in onActivityResult; stays empty when no photo was
     * chosen.
     */
    protected String mPicture = "";

    //Date and time
    private DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * datePicker uses this both to seed the dialog and to hold the picked date, so reopening the
     * picker shows the last chosen day.
     */
    protected Calendar calendar = Calendar.getInstance();
    /**
     * Bounds are in Celsius and inclusive; Fahrenheit input is converted before it is compared
     * with them.
     */
    private static final float MIN_FEVER_ALERT_TEMPERATURE = 37.5f;
    private static final float MAX_FEVER_ALERT_TEMPERATURE = 42.0f;

    /**
     * Null until first read; isInFahrenheitMode then caches the preference for this activity's
     * lifetime, so a unit change made elsewhere is seen only by a new instance.
     */
    private Boolean _isFahrenheitMode = null;

    private boolean isInFahrenheitMode() {
        if (_isFahrenheitMode == null)
            _isFahrenheitMode = !TemperatureHelperKt.isPrefsModeCelsius(this);
        return _isFahrenheitMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newchild);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Tracker.getInstance().setScreen(this, "create_child");
    }

    public void initView() {
        final TextView headerTitle = findViewById(R.id.title);
        final AppCompatImageButton btnBack = findViewById(R.id.btn_back);

        headerTitle.setText(R.string.create_child_title);
        btnBack.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           finish();
                                       }
                                   }
        );
        ui_edit_child_firstname = findViewById(R.id.ui_edit_child_firstname);
        ui_edit_child_lastname = findViewById(R.id.ui_edit_child_lastname);
        ui_edit_child_civility = findViewById(R.id.ui_edit_child_civility);
        // TYPE_NULL keeps the keyboard from opening, so the gender and birth-date fields are
        // filled only by the dialogs their focus listeners open.
        ui_edit_child_civility.setInputType(InputType.TYPE_NULL);
        ui_edit_child_dateofbirth = findViewById(R.id.ui_edit_child_dateofbirth);
        ui_edit_child_dateofbirth.setInputType(InputType.TYPE_NULL);
        ui_edit_child_weight = findViewById(R.id.ui_edit_child_weight);
        ui_edit_child_size = findViewById(R.id.ui_edit_child_size);
        ui_edit_child_feveralert = findViewById(R.id.ui_edit_child_feveralert);
        final Button ui_validate_button = findViewById(R.id.ui_btn_edit_validate);

        ui_img_new_child = findViewById(R.id.ui_img_new_child);

        // In Fahrenheit mode the label's unit is swapped and the field is prefilled with the
        // Fahrenheit default limit; validation converts the value back to Celsius.
        if (isInFahrenheitMode()) {
            TextView tv_title_ui_edit_child_feveralert = findViewById(R.id.ui_tx_child_feveralert);
            tv_title_ui_edit_child_feveralert.setText(TemperatureHelperKt.replaceCelsiusForFahrenheit(getString(R.string.create_child_fever_temperature)));
            ui_edit_child_feveralert.setText(R.string.default_high_fever_temperature_limit_fahrenheit);
        }

        ui_edit_child_civility.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the dialog; the dialog clears focus after a choice so
                // that a later tap can trigger it again.
                if (hasFocus)
                    choiceMF();
            }
        });

        ui_edit_child_dateofbirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    datePicker();
            }
        });

        ui_img_new_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        ui_validate_button.setText(getResources().getString(R.string.create_child_create));

        ui_validate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String firstName = ui_edit_child_firstname.getText().toString();
                String lastName = ui_edit_child_lastname.getText().toString();

                // Empty or non-numeric weight or height falls back to 0 instead of blocking the
                // save: "3,5" fails Float.valueOf and gives weight 0, and "12.5" fails
                // Integer.valueOf and gives height 0.
                float weight = 0f;
                try {
                    weight = Float.valueOf(ui_edit_child_weight.getText().toString());
                } catch (NumberFormatException e) {
                    //Not a number
                }

                int height = 0;
                try {
                    height = Integer.valueOf(ui_edit_child_size.getText().toString());
                } catch (NumberFormatException e) {
                    //Not a number
                }

                // Checked before the first name, so a bad fever limit shows its dialog and stops
                // here even when the name is also empty; null means a message has already been
                // shown.
                Float feverAlertTemperature = checkFeverAlertFeverTemperature();

                if (feverAlertTemperature == null) {
                    return;
                }

                if (firstName.equals("")) {
                    showPopup(getString(R.string.create_child_error_message));
                } else if (updateChild(firstName, lastName, weight, height, feverAlertTemperature)) {
                    onBackPressed();
                } else {
                    // Generate an ID
                    String childId = UUID.randomUUID().toString();

                    // Do not show last contact before a first connexion
                    final Child child = new Child(childId, false, false);
                    // Do not show battery level before a first connexion
                    final ChildBattery childBattery = new ChildBattery(childId, true, new Date(), 0);
                    // Do not show position before a first connexion
                    final ChildPosition childPosition = new ChildPosition(childId, true, new Date(), Position.POSITION_UNKNOWN);
                    // All four rows receive the same childId so they can be found by that one id;
                    // the fever limit stored here is always in Celsius.
                    final ChildInformation childInformation = new ChildInformation(childId, false, new Date(), firstName, lastName, mBirthDate, weight, height, mGender, mPicture, feverAlertTemperature, true);

                    // Add the new child to the DB with default battery level
                    final AppDatabase database = AppDatabase.getInstance(getApplicationContext());
                    database.childDao().save(child);
                    database.childBatteryDao().save(childBattery);
                    database.childPositionDao().save(childPosition);
                    database.childInformationDao().save(childInformation);
                    // Subscribe to FCM topic
                    FirebaseMessaging.getInstance().subscribeToTopic(childId);

                    onBackPressed();
                }
            }
        });

        Tools.setupUIkeyboard(findViewById(R.id.parent), this);
    }

    /**
     * Hook for the edit form (UpdateChildActivity): true when the values were stored for an
     * existing child, so no new child is created.
     */
    protected boolean updateChild(String firstName, String lastName, float weight, int height, float feverAlertTemperature) {
        return false;
    }

    private Float checkFeverAlertFeverTemperature() {
        // Empty input, an out-of-range value and unparsable text each show their own dialog and
        // return null; a valid value is returned in Celsius.
        if (ui_edit_child_feveralert.getText().toString().isEmpty()) {
            displayFeverAlertTemperatureInformation(getString(R.string.feverAlertTemperatureInfoEmptyMsg));
            return null;
        }

        try {
            final float feverAlertTemperature = Float.valueOf(ui_edit_child_feveralert.getText().toString());
            // In Fahrenheit mode, 101 becomes about 38.3 °C and passes, while 98.6 becomes 37.0
            // and is rejected as below 37.5; in Celsius mode, 37.5 and 42 pass and 42.1 does not.
            final float feverAlertCelsiusTemperature = isInFahrenheitMode()
                    ? TemperatureHelperKt.convertFromFahrenheitToCelsius(feverAlertTemperature)
                    : feverAlertTemperature;

            if (feverAlertCelsiusTemperature < MIN_FEVER_ALERT_TEMPERATURE
                    || feverAlertCelsiusTemperature > MAX_FEVER_ALERT_TEMPERATURE) {
                if (isInFahrenheitMode()) {
                    displayFeverAlertTemperatureInformation(getString(R.string.feverAlertTemperatureInfoOutOfBondMsgFahrenheit));
                } else {
                    displayFeverAlertTemperatureInformation(getString(R.string.feverAlertTemperatureInfoOutOfBondMsg));
                }
                return null;
            }
            return feverAlertCelsiusTemperature;
        } catch (NumberFormatException e) {
            displayFeverAlertTemperatureInformation(getString(R.string.feverAlertTemperatureInfoInvalidMsg));
            return null;
        }
    }

    private void displayFeverAlertTemperatureInformation(String msg) {
        // The dialog is not cancelable, so the user must press OK; the empty OK handler relies on
        // the button closing the dialog by default.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.feverAlertTemperatureInfoTitle))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    public void choiceMF() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.create_child_gender));

        CharSequence sexMF[] = new CharSequence[] { getResources().getString(R.string.create_child_boy), getResources().getString(R.string.create_child_girl)};
        // Reset before showing, so pressing OK without a selection reaches the default branch and
        // leaves the previous gender and field text unchanged.
        this.selectedGenderIndex = -1;

        // Set a list of items to be selected
        builder.setSingleChoiceItems(sexMF, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedGenderIndex = which;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The indexes follow the order of sexMF: 0 is the boy label and 1 the girl label.
                switch (selectedGenderIndex) {
                    case 0: // Boy
                        mGender = Gender.BOY;
                        ui_edit_child_civility.setText(getResources().getString(R.string.create_child_boy));
                        break;
                    case 1: // Girl
                        mGender = Gender.GIRL;
                        ui_edit_child_civility.setText(getResources().getString(R.string.create_child_girl));
                        break;
                    default:
                        break;
                }

                // Clearing focus lets the next tap on the field gain focus again and reopen this
                // dialog.
                ui_edit_child_civility.clearFocus();

            }
        });
        builder.show();
    }

    public void datePicker () {
        // The dialog starts on the calendar's current value: today on first use, then the last
        // date picked.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, 0, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int month, int day) {

                // set keeps the time of day the calendar had at creation, so mBirthDate carries
                // that time too; the month is zero-based on both sides, so no offset is needed.
                calendar.set(year, month, day);
                mBirthDate = calendar.getTime();
                ui_edit_child_dateofbirth.setText(mediumDateFormat.format(calendar.getTime()));
                ui_edit_child_dateofbirth.clearFocus();
            }
        }, year, month, dayOfMonth);
        datePickerDialog.show();

    }

    // Crop and Scale end resize the image
    public Bitmap cropAndScale(Bitmap source) {
        int scale = 200;

        // Centre-crops to a square before scaling so the 200x200 result is not stretched: a
        // 400x300 image gives forcedSize 300 and dx 50, keeping columns 50 to 349.
        if(source.getWidth() != source.getHeight()) {
            int forcedSize = Math.min(source.getWidth(), source.getHeight());
            int dx = 0;
            int dy = 0;
            if (source.getWidth() > source.getHeight())
                dx = (source.getWidth() - source.getHeight()) / 2;
            else
                dy = (source.getHeight() - source.getWidth()) / 2;
            source = Bitmap.createBitmap(source, dx, dy, forcedSize, forcedSize);
        }
        // With filter false, scaling skips bilinear filtering.
        source = Bitmap.createScaledBitmap(source, scale, scale, false);

        return source;
    }

    // Convert bitmap to string
    public String convertToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 40 keeps the stored string small; the DEFAULT flag wraps the Base64 output into
        // lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
    // Select a profil photo
    public void pickImage() {
        // The result comes back to onActivityResult under PICK_PHOTO_FOR_AVATAR.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
    }

    //Use the selected picture
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored, leaving any earlier photo in place.
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == RESULT_OK) {

            Uri uriImage = data.getData();
            // try-with-resources closes the stream even when decoding fails; an IOException is
            // only printed, so the avatar and mPicture stay as they were.
            try (InputStream imageStream = getContentResolver().openInputStream(uriImage)) {
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                bitmap = cropAndScale(bitmap);
                ui_img_new_child.setImageBitmap(bitmap);

                // Held only in memory until the validate button stores it in ChildInformation.
                mPicture = convertToBase64(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showPopup(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // The single button sits in the negative slot and only dismisses; the validate handler
        // uses this popup when the first name is empty.
        dialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setMessage(message);

        AlertDialog alert = dialog.create();
        alert.show();
    }
}
