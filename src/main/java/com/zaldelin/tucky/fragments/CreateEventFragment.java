/*
 * Shows a panel for entering a timestamped comment of a chosen type and reports the entry to the
 * hosting activity. The host must implement the listener interface, which onAttach checks.
 * show(type) must run after the view exists: it clears the text, sets mCalendar to the current
 * moment and picks the type's icon and label before sliding the panel in. Both pickers edit that
 * same mCalendar in place. validate passes its time, the typed text and the type to the listener
 * before hiding, while cancel hides and notifies the listener without any entry data.
 */
package com.zaldelin.tucky.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateEventFragment extends Fragment {

    private static final String TAG = CreateEventFragment.class.getSimpleName();
    private CommentType mCommentType;
    /**
     * Both formats are built once with the device locale; the MEDIUM date and SHORT time styles
     * decide how the chosen moment appears in the two text views.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Holds the moment of the entry being edited; show() replaces it, both pickers change it in
     * place, and validate() reads it.
     */
    private Calendar mCalendar;

    private OnCreateEventFragmentListener mListener;

    private View mView;
    private ImageView mTypeImageView;
    private TextView mTypeTextView;
    private EditText mCommentView;
    private TextView mDateView;
    private TextView mTimeView;
    private Context mContext;

    /**
     * Tracks whether the panel is displayed; only show() and hide() change it, and the host reads
     * it through isShow().
     */
    private Boolean mIsShow = Boolean.valueOf(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_create_event, container, false);

        // The panel starts hidden and only becomes visible when show() is called.
        mView.setVisibility(View.INVISIBLE);

        mTypeImageView = mView.findViewById(R.id.create_event_type_icon);
        mTypeTextView = mView.findViewById(R.id.create_event_type_text);
        mCommentView = mView.findViewById(R.id.create_event_content);

        mDateView = mView.findViewById(R.id.create_event_date);
        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently held in mCalendar, so reopening it shows
                // the last choice.
                DatePickerDialog dialog = new DatePickerDialog(mContext, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                   @Override
                   public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day are changed, so an hour and minute already
                        // picked are kept; the picker's month is zero-based like Calendar's, so it
                        // is passed through unshifted.
                        mCalendar.set(year, month, dayOfMonth);
                        mDateView.setText(dateFormat.format(mCalendar.getTime()));
                   }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
            }
        });

        mTimeView = mView.findViewById(R.id.create_event_time);
        mTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on mCalendar's current hour and minute, and the final true
                // argument makes it use the 24-hour format.
                TimePickerDialog dialog = new TimePickerDialog(mContext, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only hour and minute are set; seconds and milliseconds stay as they were
                        // captured by Calendar.getInstance() in show().
                        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCalendar.set(Calendar.MINUTE, minute);

                        mTimeView.setText(timeFormat.format(mCalendar.getTime()));
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);

                dialog.show();
            }
        });

        ImageView validateBtn = mView.findViewById(R.id.create_event_validate);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        ImageView cancelBtn = mView.findViewById(R.id.create_event_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before the host is told of the cancel, and no comment data
                // is passed.
                hide();
                mListener.onCreateEventCancel();
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement the listener or attachment fails with a
        // RuntimeException; the same context is kept for the dialogs, strings and animations.
        if (context instanceof OnCreateEventFragmentListener) {
            mListener = (OnCreateEventFragmentListener) context;
            mContext = context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Prepares the panel for a new entry and slides it in; it relies on onCreateView having run,
     * since it uses the views found there.
     */
    public void show(CommentType commentType) {
        mCommentType = commentType;
        mCommentView.setText("");

        mCalendar = Calendar.getInstance();
        mDateView.setText(dateFormat.format(mCalendar.getTime()));
        mTimeView.setText(timeFormat.format(mCalendar.getTime()));

        // MEDICINE, BED, EAT and CRY each get their own icon and label; any other type, such as
        // NOTES, falls back to the note icon and label.
        switch(mCommentType) {
            case MEDICINE:
                mTypeImageView.setImageResource(R.drawable.event_medecine_red);
                mTypeTextView.setText(mContext.getString(R.string.comment_medicine));
                break;
            case BED:
                mTypeImageView.setImageResource(R.drawable.event_bed_red);
                mTypeTextView.setText(mContext.getString(R.string.comment_bed));
                break;
            case EAT:
                mTypeImageView.setImageResource(R.drawable.event_eat_red);
                mTypeTextView.setText(mContext.getString(R.string.comment_eat));
                break;
            case CRY:
                mTypeImageView.setImageResource(R.drawable.event_cry_red);
                mTypeTextView.setText(mContext.getString(R.string.comment_cry));
                break;
            default:
                mTypeImageView.setImageResource(R.drawable.event_note_red);
                mTypeTextView.setText(mContext.getString(R.string.comment_note));
        }

        Animation slideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);

        // The view is made visible before the animation starts, so the slide-in is drawn.
        mView.setVisibility(View.VISIBLE);
        mView.startAnimation(slideInAnim);

        mIsShow = Boolean.valueOf(true);
    }

    /**
     * Sends the type, the typed text (which may be empty) and mCalendar's moment to the host, then
     * hides the panel; it depends on show() having set mCalendar first.
     */
    public void validate() {
        String comment = mCommentView.getText().toString();
        mListener.onCreateEventValidate(mCommentType, comment, mCalendar.getTime());

        hide();
    }

    /**
     * Plays the slide-out animation on the view, then marks it invisible and no longer shown.
     */
    public void hide() {
        Animation slideOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        mView.startAnimation(slideOutAnim);
        mView.setVisibility(View.INVISIBLE);
        mIsShow = Boolean.valueOf(false);
    }

    public Boolean isShow() {
        return mIsShow;
    }

    /**
     * Implemented by the hosting activity: onCreateEventValidate receives the confirmed entry, and
     * onCreateEventCancel is called when the cancel button is pressed.
     */
    public interface OnCreateEventFragmentListener {
        void onCreateEventValidate(CommentType commentType, String comment, Date date);
        void onCreateEventCancel();
    }
}
