/*
 * Declares Tucky persistence operations: several lookups returning one or many Tucky objects, an
 * insert returning a long, and an update.
 */
package com.zaldelin.tucky.models.dao;

import com.zaldelin.tucky.models.Tucky;

import java.util.List;

public interface TuckyDao
{
    List<Tucky> getAll();

    List<Tucky> getAssociated();

    Tucky getWithAddress(String address);

    Tucky getWithAssociateChild(String associateChild);

    long insert(Tucky tucky);

    void update(Tucky tucky);
}
