/*
 * Holds a user's id, phone and token plus subscription state, which setSubscriptionStatus copies
 * from a SubStatus reply. On the way it turns the trial length into an absolute end time and the
 * price array into a map keyed by subtype.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class User implements Serializable {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_STANDARD = 2;
    public static final int TYPE_BUNDLE = 4;

    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_SUSPEND = 2;
    public static final int STATUS_CLOSED = 3;

    private static final long serialVersionUID = 8419001074839554543L;

    public int id;
    public String phone;
    public String token;
    public long trialEnd;
    public int subStatus;
    public int subType;
    public String currentPeriodTime;
    public String[] availableChanges;
    public Map<String, Integer> prices;

    public User(int id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    /**
     * Returns false only for a null argument. A -1 status, type or trial leaves that field
     * unchanged, but period, available changes and prices are replaced on every call.
     */
    public boolean setSubscriptionStatus(SubStatus subStatus) {
        if (null == subStatus) return false;

        if (subStatus.getStatus() != -1) this.subStatus = subStatus.getStatus();
        if (subStatus.getType() != -1) this.subType = subStatus.getType();
        // The trial is in seconds: 3600 gives now plus 3,600,000 ms.
        if (subStatus.getTrial() != -1)
            this.trialEnd = (new Date().getTime()) + ((long) subStatus.getTrial()) * 1000;

        this.currentPeriodTime = subStatus.getPeriodType();
        this.availableChanges = subStatus.getChangesAvailable();

        // A new map is built on each call, so old subtypes never linger; a repeated subtype keeps
        // its last price.
        this.prices = new HashMap<>();
        SubPrice[] prices = subStatus.getPrices();
        for (SubPrice price : prices) {
            this.prices.put(price.getSubtype(), price.getPrice());
        }
        return true;
    }
}
