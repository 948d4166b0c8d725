/*
 * Shows one RecyclerView row per TuckyAndSubscriptions entry, with a title built from the linked
 * child's latest connection state, the subscription end date and a subscribe button. Each bind
 * queries AppDatabase for the child, its information and its last connection. Button taps go back
 * to the hosting context through OnSubscribeButtonClickListener, which that context must
 * implement.
 */
package com.zaldelin.tucky.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.TuckyAndSubscriptions;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class CloudSubscriptionAdapter extends RecyclerView.Adapter<CloudSubscriptionAdapter.ViewHolder> {

    public interface OnSubscribeButtonClickListener {
        void onSubscribeButtonClick(TuckyAndSubscriptions subscriptions);
    }


    private List<TuckyAndSubscriptions> mTuckyAndSubscriptionsList;
    private OnSubscribeButtonClickListener mListener;
    private DateTimeFormatter dateFormatter;


    /**
     * Fails at once with a RuntimeException unless the context implements
     * OnSubscribeButtonClickListener, so mListener is never null after construction. The localized
     * medium-style date formatter is built once and shared by all rows.
     */
    public CloudSubscriptionAdapter(Context context) {
        this.mTuckyAndSubscriptionsList = new ArrayList<>();
        this.dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

        if (context instanceof OnSubscribeButtonClickListener) {
            mListener = (OnSubscribeButtonClickListener) context;
        }
        else {
            throw new RuntimeException("OnSubscribeButtonClickListener not implemented in context");
        }
    }

    /**
     * Only swaps the list reference; the rows change once the caller notifies the adapter.
     */
    public void setTuckyList(List<TuckyAndSubscriptions> tuckies) {
        this.mTuckyAndSubscriptionsList = tuckies;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cloud_subscription_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TuckyAndSubscriptions tuckyAndSubscriptions = mTuckyAndSubscriptionsList.get(position);

        TextView title = holder.view.findViewById(R.id.cloud_subscription_item_title);
        TextView subscriptionInfo = holder.view.findViewById(R.id.cloud_subscription_item_subscription_info);
        Button button = holder.view.findViewById(R.id.cloud_subscription_item_subscribe_button);
        // The default title and black colour are set on every bind because holders are recycled;
        // without this, a row could keep a green connected title from an earlier item.
        title.setText(holder.view.getContext().getString(R.string.cloud_subscription_item_name_default));
        title.setTextColor(ContextCompat.getColor(holder.view.getContext(), android.R.color.black));

        AppDatabase db = AppDatabase.getInstance(holder.view.getContext());

        // Rows with no associated child keep the default title. Rows with one use the child, its
        // information and its last connection without null checks, so all three are expected to
        // exist.
        if (tuckyAndSubscriptions.getAssociateChildId() != null) {
            Child child = db.childDao().get(tuckyAndSubscriptions.getAssociateChildId());
            ChildInformation childInformation = db.childInformationDao().get(child.getId());
            Connection connection = db.connectionDao().getLast(child.getId());

            if (connection.getStatus() == ConnectionStatus.CONNECTED) {
                title.setText(holder.view.getContext().getString(R.string.cloud_subscription_item_name_connected, childInformation.getFirstName()));
                title.setTextColor(ContextCompat.getColor(holder.view.getContext(), android.R.color.holo_green_dark));
            }
            else if (connection.getStatus() == ConnectionStatus.DISCONNECTED || connection.getStatus() == ConnectionStatus.ASSOCIATED) {
                title.setText(holder.view.getContext().getString(R.string.cloud_subscription_item_name_associated, childInformation.getFirstName()));
            }
        }

        // A new listener is attached on each bind and captures this row's item, so a recycled
        // button reports the entry it now shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSubscribeButtonClick(tuckyAndSubscriptions);
            }
        });


        LocalDate subscriptionEndDate = tuckyAndSubscriptions.getSubscriptionsEndDate();

        // A null end date means no running subscription; otherwise the date is shown in the device
        // locale's medium form.
        if (subscriptionEndDate == null) {
            subscriptionInfo.setText(R.string.cloud_subscription_item_no_running_subscription);
        }
        else {
            subscriptionInfo.setText(holder.view.getContext().getString(R.string.cloud_subscription_item_subscription_end_date_title, dateFormatter.format(subscriptionEndDate)));
        }
    }

    @Override
    public int getItemCount() {
        return mTuckyAndSubscriptionsList.size();
    }


    /**
     * Holds only the root view, so the child views are looked up again on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        ViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
