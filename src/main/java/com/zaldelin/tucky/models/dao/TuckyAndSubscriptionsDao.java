/*
 * Declares reads of TuckyAndSubscriptions: a lookup by string id and a list of all.
 */
package com.zaldelin.tucky.models.dao;

import com.zaldelin.tucky.models.TuckyAndSubscriptions;

import java.util.List;

public interface TuckyAndSubscriptionsDao
{
    TuckyAndSubscriptions getTuckyAndSubscriptions(final String id);

    List<TuckyAndSubscriptions> getAll();
}
