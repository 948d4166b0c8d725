/*
 * Shows a fixed list of tutorial pages in one container, one fragment per page, and lets a single
 * button step forward until the last page ends the activity. mPage is the shared state: showPage
 * sets it, updateButton and the click handler read it, and it is saved and restored across
 * recreation. The button must be looked up before the first showPage call, because showPage ends
 * by setting the button's text.
 */
package com.zaldelin.tucky.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.fragments.TutorialPageFragment;
import com.zaldelin.tucky.utils.Tracker;

/**
 * Tutorial pages shown one at a time, the button moving to the next one. Started with
 * STARTUP_TUTORIAL true right after sign-in, when the task was cleared, it opens Home at the end;
 * from a help button it only closes.
 */
public class TutorialActivity extends AppCompatActivity {
    /**
     * Read only by endTutorial; when the extra is absent it defaults to false, so the tutorial
     * just closes.
     */
    private static final String EXTRA_STARTUP_TUTORIAL = "com.e-takescare.tucky.STARTUP_TUTORIAL";
    private static final String STATE_PAGE = "page";
    /**
     * The array order is the page order; with two layouts, mPage is 0 or 1 and index 1 is the last
     * page.
     */
    private static final int[] PAGE_LAYOUT_IDS = {
            R.layout.fragment_tutorial_page_adh,
            R.layout.fragment_tutorial_page_temperature
    };

    private Button ui_btn_tutorial_next = null;
    /**
     * Index into PAGE_LAYOUT_IDS of the page on screen.
     */
    private int mPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ui_btn_tutorial_next = findViewById(R.id.ui_btn_tutorial_next);
        ui_btn_tutorial_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace with two pages: on page 0, 1 < 2 so page 1 is shown; on page 1, 2 < 2 is
                // false so the tutorial ends.
                if (mPage + 1 < PAGE_LAYOUT_IDS.length)
                    showPage(mPage + 1);
                else
                    endTutorial();
            }
        });

        // Only a fresh start shows page 0; doing it after recreation would send the user back to
        // the first page.
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            // The fragment manager restores the page fragment itself.
            mPage = savedInstanceState.getInt(STATE_PAGE);
            // The button text is recomputed from the restored index so that the last page still
            // reads as done.
            updateButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Tracker.getInstance().setScreen(this, "tutorial");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mPage);
    }

    private void showPage(int page) {
        // Set before updateButton, which reads it.
        mPage = page;
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        // The layout id travels in the arguments, so the fragment still has it when it is
        // recreated.
        args.putInt(TutorialPageFragment.ARG_PAGE_LAYOUT_ID, PAGE_LAYOUT_IDS[page]);
        fragment.setArguments(args);
        // replace swaps out the previous page's fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.ui_tutorial_page, fragment).commit();
        updateButton();
    }

    private void updateButton() {
        // Only the last index gets the done label.
        ui_btn_tutorial_next.setText(mPage + 1 < PAGE_LAYOUT_IDS.length ? R.string.tutorial_next : R.string.tutorial_done);
    }

    private void endTutorial() {
        if (getIntent().getBooleanExtra(EXTRA_STARTUP_TUTORIAL, false))
            startActivity(new Intent(this, HomeActivity.class));
        // Runs on both paths; on the startup path Home has already been started.
        finish();
    }
}
