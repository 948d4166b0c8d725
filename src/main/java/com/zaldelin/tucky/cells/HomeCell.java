/*
 * A row view for the home list that inflates its layout once, when it is constructed. Each reuse
 * call reads the child's Tucky, latest temperature, highest recent temperature, last connection,
 * battery, position and information from the database and hands them to a Banner. Tapping the top
 * area opens ChildActivity for that child. A swipe reveals a delete label, which opens a
 * confirmation dialog that dissociates the Tucky, flags or removes the child, and broadcasts a
 * child update. init must run before reuse, because reuse and setupSwipe dereference the views
 * that init looks up.
 */
package com.zaldelin.tucky.cells;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.zaldelin.tucky.R;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

/**
 * A cell showing a child on the home screen.
 * <p>
 * Show a popup to delete child, open the {@link com.zaldelin.tucky.activities.ChildActivity}.
 *
 * @see RelativeLayout
 */
public class HomeCell extends RelativeLayout {

    /**
     * These four views stay null until init binds them from the inflated layout, so the
     * constructors' call to init is what makes reuse and setupSwipe usable.
     */
    private TextView ui_txt_delete = null;
    private SwipeLayout swipeLayout = null;
    private Banner banner = null;
    private LinearLayout top_wrapper = null;

    /**
     * Instance of {@link HomeCell}
     */
    public HomeCell(Context context) {
        // Both constructors delegate to the superclass and then call init, so every instance has
        // its child views bound before any caller can invoke reuse.
        super(context, null);

        init();
    }
    /**
     * Instance of {@link HomeCell} with {@link AttributeSet} and {@link Context}
     */
    public HomeCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        init();
    }

    /**
     * Setup for {@link HomeCell}
     *
     * @return this cell
     */
    public View init() {
        // Passing this as the root attaches the layout's views directly under the cell, so the
        // lookups below search the cell's own children and init can return this.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cell_home_child, this);

        this.banner = view.findViewById(R.id.banner);
        this.ui_txt_delete = view.findViewById(R.id.ui_txt_delete);
        this.swipeLayout = view.findViewById(R.id.ui_swipelayout);
        this.top_wrapper = view.findViewById(R.id.top_wrapper);

        return this;
    }

    /**
     * Binds the cell to the given child's latest data.
     */
    public void reuse(final Child child, int index, boolean modeCelsius) {
        // All seven lookups run synchronously on the calling thread for every bind, each keyed by
        // the same child id.
        AppDatabase db = AppDatabase.getInstance(getContext());

        Tucky tucky = db.tuckyDao().getWithAssociateChild(child.getId());
        Temperature lastTemperature = db.temperatureDao().getLast(child.getId());

        // The readings returned by getLast3hours are reduced by findMaxTemperature to the single
        // reading the banner shows as the maximum.
        Temperature maxTemperature = TemperatureHelperKt.findMaxTemperature(db.temperatureDao().getLast3hours(child.getId()));

        Connection connection = db.connectionDao().getLast(child.getId());

        ChildBattery childBattery = db.childBatteryDao().get(child.getId());

        ChildPosition childPosition = db.childPositionDao().get(child.getId());

        ChildInformation childInformation = db.childInformationDao().get(child.getId());

        // The swipe settings are reapplied on every bind, and clearAnimation drops any animation
        // still attached from a previous use of this view.
        setupSwipe();

        // Both click listeners are replaced on each reuse, so they capture the child currently
        // bound rather than one from an earlier bind.
        ui_txt_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(child);
            }
        });

        top_wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ChildActivity.class);
                // Only the child's id is passed, under the "child" extra, so ChildActivity has to
                // look the child up from that id.
                intent.putExtra("child", child.getId());
                getContext().startActivity(intent);
            }
        });

        if (banner != null) {
            // modeCelsius is passed through so the banner can choose the temperature unit, and all
            // the values read above reach the banner together in one call.
            banner.setData(childInformation, tucky, lastTemperature, maxTemperature, connection, childBattery, childPosition, modeCelsius);
        }
    }

    public void setupSwipe() {
        // LayDown mode keeps bottom_wrapper, which holds the delete label, fixed in place while
        // the top view slides to uncover it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, findViewById(R.id.bottom_wrapper));
        swipeLayout.setLeftSwipeEnabled(false);

        this.swipeLayout.clearAnimation();
    }
    /**
     * Display a popup to confirm the deletion of the current child
     *
     * @param child The child to delete
     */

    public void showPopup(final Child child) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The confirm action first dissociates the Tucky, then changes the database, and only then
        // signals, so receivers of the broadcast re-read the final state.
        builder.setPositiveButton(R.string.child_cell_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Dissociate the child's Tucky
                TuckyConnectionNotificationService.getInstance().dissociate(child.getId());

                // Delete the child from the database
                if (child.isSent()) {
                    child.setDeleted(true);
                    AppDatabase.getInstance(getContext()).childDao().update(child);
                } else {
                    AppDatabase.getInstance(getContext()).childDao().delete(child);
                }

                // Send update broadcast
                AppController.getInstance().signalChildUpdate();
            }
        });
        builder.setNegativeButton(R.string.child_cell_delete_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setMessage(getContext().getResources().getString(R.string.child_cell_delete_question));
        // The dialog title reuses the same string as the confirm button.
        builder.setTitle(getContext().getResources().getString(R.string.child_cell_delete_confirm));
        builder.create().show();
    }
}
