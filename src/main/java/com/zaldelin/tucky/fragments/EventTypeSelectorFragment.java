/*
 * Provides a collapsible menu of event-type buttons and forwards the user's choice to the hosting
 * activity. When collapsed, only the add button shows. expand() swaps that button for the close
 * button and the five type buttons, collapse() reverses the swap, and mIsExpanded records which
 * state is current. Pressing add or close changes the state and then tells the listener; pressing
 * a type button collapses the menu and passes the matching CommentType. setColor only changes the
 * add button's image, which lets the host tint it by temperature color.
 */
package com.zaldelin.tucky.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.TemperatureColor;

public class EventTypeSelectorFragment extends Fragment {

    private ImageView mAddButton;
    private ImageView mCloseButton;
    private ImageView mNoteButton;
    private ImageView mMedicineButton;
    private ImageView mBedButton;
    private ImageView mEatButton;
    private ImageView mCryButton;

    /**
     * Starts false; only expand() and collapse() change it, and the host reads it through
     * isExpanded().
     */
    private Boolean mIsExpanded = Boolean.valueOf(false);

    private OnEventTypeSelectorFragmentListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_type_selector, container, false);

        mAddButton = view.findViewById(R.id.event_type_selector_btn_add);
        mCloseButton = view.findViewById(R.id.event_type_selector_btn_close);
        mNoteButton = view.findViewById(R.id.event_type_selector_btn_note);
        mMedicineButton = view.findViewById(R.id.event_type_selector_btn_medicine);
        mBedButton = view.findViewById(R.id.event_type_selector_btn_bed);
        mEatButton = view.findViewById(R.id.event_type_selector_btn_eat);
        mCryButton = view.findViewById(R.id.event_type_selector_btn_cry);

        // The menu state changes before the listener is told, so the host already sees
        // isExpanded() as true.
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
                mListener.onEventTypeSelectorExpand();
            }
        });

        // Closing collapses first and then notifies, so isExpanded() is false by the time the host
        // handles the cancel.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
                mListener.onEventTypeSelectorCancel();
            }
        });

        // Each type button maps to one CommentType; the note button sends NOTES.
        mNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(CommentType.NOTES);
            }
        });

        mMedicineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(CommentType.MEDICINE);
            }
        });

        mBedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(CommentType.BED);
            }
        });

        mEatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(CommentType.EAT);
            }
        });

        mCryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected(CommentType.CRY);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching throws a RuntimeException.
        if (context instanceof OnEventTypeSelectorFragmentListener) {
            mListener = (OnEventTypeSelectorFragmentListener) context;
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
     * Chooses the add button image for GREEN, ORANGE and RED, and any other color falls back to
     * the grey image; it uses mAddButton, so it must be called after onCreateView.
     */
    public void setColor(TemperatureColor color) {
        switch(color) {
            case GREEN:
                mAddButton.setImageResource(R.drawable.btn_tools_green);
                break;
            case ORANGE:
                mAddButton.setImageResource(R.drawable.btn_tools_orange);
                break;
            case RED:
                mAddButton.setImageResource(R.drawable.btn_tools_red);
                break;
            default:
                mAddButton.setImageResource(R.drawable.btn_tools_gris);
        }
    }

    /**
     * Shows only the add button and hides the close button and all five type buttons; INVISIBLE
     * keeps their layout space.
     */
    public void collapse() {
        mIsExpanded = Boolean.valueOf(false);

        mAddButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.INVISIBLE);
        mNoteButton.setVisibility(View.INVISIBLE);
        mMedicineButton.setVisibility(View.INVISIBLE);
        mBedButton.setVisibility(View.INVISIBLE);
        mEatButton.setVisibility(View.INVISIBLE);
        mCryButton.setVisibility(View.INVISIBLE);
    }

    public Boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Mirrors collapse(): hides the add button and shows the close button plus the five type
     * buttons.
     */
    public void expand() {
        mIsExpanded = Boolean.valueOf(true);

        mAddButton.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
        mNoteButton.setVisibility(View.VISIBLE);
        mMedicineButton.setVisibility(View.VISIBLE);
        mBedButton.setVisibility(View.VISIBLE);
        mEatButton.setVisibility(View.VISIBLE);
        mCryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses before notifying, so picking a type always leaves the menu closed before the host
     * receives the type.
     */
    private void typeSelected(CommentType type) {
        collapse();
        mListener.onEventTypeSelected(type);
    }

    /**
     * Implemented by the host to hear when the menu opens, when it is closed without a choice, and
     * when a type is picked.
     */
    public interface OnEventTypeSelectorFragmentListener {
        void onEventTypeSelectorExpand();
        void onEventTypeSelectorCancel();
        void onEventTypeSelected(CommentType type);
    }
}
