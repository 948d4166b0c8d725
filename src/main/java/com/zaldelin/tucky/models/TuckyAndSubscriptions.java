/*
 * Extends Tucky with its subscription rows, which Room fills through the relation when a DAO query
 * returns this type; getSubscriptionsEndDate reduces them to the latest end date that is still
 * current.
 */
package com.zaldelin.tucky.models;

import androidx.room.Relation;

import java.util.List;

import org.threeten.bp.LocalDate;

public class TuckyAndSubscriptions extends Tucky {

    @Relation(parentColumn = "Id", entityColumn = "TuckyId")
    public List<Subscription> subscriptions;

    public TuckyAndSubscriptions(String address) {
        super(address);
    }

    // Latest subscription end date, or null when it has already passed.
    public LocalDate getSubscriptionsEndDate() {
        LocalDate maxEndDate = null;
        // The list is set only on instances loaded by Room; one built with the constructor throws
        // NullPointerException here.
        for (Subscription subscription : subscriptions) {
            if (maxEndDate == null || subscription.getEndDate().isAfter(maxEndDate))
                maxEndDate = subscription.getEndDate();
        }
        // An end date equal to today is kept because isBefore is strict; an empty list returns
        // null.
        if (maxEndDate != null && maxEndDate.isBefore(LocalDate.now()))
            maxEndDate = null;
        return maxEndDate;
    }

}
