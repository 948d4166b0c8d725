package com.zaldelin.tucky.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

/**
 * One tutorial page whose layout comes from the arguments. Callers must set ARG_PAGE_LAYOUT_ID,
 * and two of the layouts get extra setup.
 */
public class TutorialPageFragment extends Fragment{
    /**
     * The value stored under this key is a layout resource id, not a page number.
     */
    public static final String ARG_PAGE_LAYOUT_ID = "page_number";
    private VideoView videoView;
    private ImageButton videoButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout id of the page
        int layoutID = getArguments().getInt(ARG_PAGE_LAYOUT_ID);
        //Inflate the layout of the page
        View view = inflater.inflate(layoutID,container,false);

        //Checking if we need to add specifics actions to views

        //page with video
        if (layoutID == R.layout.fragment_tutorial_page_adh)
        {
            //Linking videoView and videoButton
            this.videoView = view.findViewById(R.id.tutorial_page_adh_video);
            this.videoButton = view.findViewById(R.id.tutorial_page_adh_video_btn);

            //Getting the video file to be passed to the video view per URI
            String uriPath = "android.resource://" + getContext().getPackageName() + "/" + R.raw.tuckyposition_benasdecompressed;
            videoView.setVideoPath(uriPath);

            //Don't show controller
            MediaController controller = new MediaController(getContext());
            // The controller is attached but hidden, so no playback controls appear. The button is
            // the only way to start the video.
            controller.setVisibility(View.GONE);
            videoView.setMediaController(controller);

            //Action on the button
            videoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    //Removing the button
                    TutorialPageFragment.this.videoButton.setVisibility(View.INVISIBLE);

                    //Start the video
                    TutorialPageFragment.this.videoView.start();
                    // Full opacity and a transparent background undo the idle look that the
                    // completion listener sets.
                    TutorialPageFragment.this.videoView.setAlpha(1);
                    TutorialPageFragment.this.videoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            });

            //Action on video end
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    //Get back to first frame
                    TutorialPageFragment.this.videoButton.setVisibility(View.VISIBLE);
                    // Restores the idle look: button shown, half opacity, first frame, and the
                    // tutorial image as background.
                    TutorialPageFragment.this.videoView.setAlpha(0.5f);
                    TutorialPageFragment.this.videoView.seekTo(0);
                    TutorialPageFragment.this.videoView.setBackground(getResources().getDrawable(R.drawable.tutorial_adh));
                }
            });
        }

        //page with temperature
        else if (layoutID == R.layout.fragment_tutorial_page_temperature) {
            // Only non-Celsius mode replaces the text. Celsius keeps the text from the layout.
            if (!TemperatureHelperKt.isPrefsModeCelsius(getActivity())) {
                TextView info = view.findViewById(R.id.tutorial_page_temperature_text_4);
                info.setText(R.string.tutorial_page_temperature_text4_fahrenheit);
            }
        }

        return view;
    }
}
