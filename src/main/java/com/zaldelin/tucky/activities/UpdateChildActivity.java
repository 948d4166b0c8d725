package com.zaldelin.tucky.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * The create form, filled with the stored information of the child named by extra "child".
 * Validate stores the form for that same child, marked unsent so that it goes to the hub again.
 */
public class UpdateChildActivity extends CreateChildActivity {
    private ChildInformation mChildInformation = null;

    @Override
    public void initView() {
        super.initView();

        mChildInformation = AppDatabase.getInstance(getApplicationContext()).childInformationDao().get(getIntent().getStringExtra("child"));
        if (mChildInformation == null) {
            // Nothing stored for this child, so there is nothing to edit.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.update_child_title);
        ((Button) findViewById(R.id.ui_btn_edit_validate)).setText(R.string.update_child_validate);

        ((TextView) findViewById(R.id.ui_edit_child_firstname)).setText(mChildInformation.getFirstName());
        ((TextView) findViewById(R.id.ui_edit_child_lastname)).setText(mChildInformation.getLastName());

        if (mChildInformation.getGender() != null)
            mGender = mChildInformation.getGender();
        if (mGender == Gender.BOY)
            ((TextView) findViewById(R.id.ui_edit_child_civility)).setText(R.string.create_child_boy);
        else if (mGender == Gender.GIRL)
            ((TextView) findViewById(R.id.ui_edit_child_civility)).setText(R.string.create_child_girl);

        if (mChildInformation.getBirthDate() != null) {
            mBirthDate = mChildInformation.getBirthDate();
            // The date picker opens on the stored date.
            calendar.setTime(mBirthDate);
            ((TextView) findViewById(R.id.ui_edit_child_dateofbirth)).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mBirthDate));
        }

        // The form stores 0 for an empty weight or size, so 0 (or a NaN weight) is shown empty.
        if (mChildInformation.getWeight() > 0)
            ((TextView) findViewById(R.id.ui_edit_child_weight)).setText(String.valueOf(mChildInformation.getWeight()));
        if (mChildInformation.getSize() > 0)
            ((TextView) findViewById(R.id.ui_edit_child_size)).setText(String.valueOf(mChildInformation.getSize()));

        // The limit is stored in Celsius and shown in the user's unit with a dot, as validate parses
        // it. Two decimals keep 38.4 °C as 101.12 °F, which converts back to 38.4 °C.
        float feverAlertTemperature = mChildInformation.getFeverAlertTemperature();
        if (!TemperatureHelperKt.isPrefsModeCelsius(this))
            feverAlertTemperature = TemperatureHelperKt.convertFromCelsiusToFahrenheit(feverAlertTemperature);
        ((TextView) findViewById(R.id.ui_edit_child_feveralert)).setText(new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(feverAlertTemperature));

        if (!TextUtils.isEmpty(mChildInformation.getPicture())) {
            mPicture = mChildInformation.getPicture();
            byte[] decodedString = Base64.decode(mPicture, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap != null)
                ((ImageView) findViewById(R.id.ui_img_new_child)).setImageBitmap(bitmap);
        }
    }

    @Override
    protected boolean updateChild(String firstName, String lastName, float weight, int height, float feverAlertTemperature) {
        mChildInformation.setFirstName(firstName);
        mChildInformation.setLastName(lastName);
        mChildInformation.setGender(mGender);
        mChildInformation.setBirthDate(mBirthDate);
        mChildInformation.setWeight(weight);
        mChildInformation.setSize(height);
        mChildInformation.setFeverAlertTemperature(feverAlertTemperature);
        mChildInformation.setPicture(mPicture);
        // A newer date than the hub's copy keeps a later merge from overwriting the edit.
        mChildInformation.setDate(new Date());
        mChildInformation.setSent(false);
        // Same row id and child id, so REPLACE overwrites the stored row.
        AppDatabase.getInstance(getApplicationContext()).childInformationDao().save(mChildInformation);
        return true;
    }
}
