/*
 * Compares categories by id with explicit comparisons instead of subtracting, so large or negative
 * ids cannot overflow the result.
 */
package com.garvotix.music.core.data.legacy.comparators;

import com.garvotix.music.core.data.legacy.entity.Category;

import java.util.Comparator;

/** Orders categories by ascending id. */
public class ComparatorById implements Comparator<Category> {
    @Override
    public int compare(Category a, Category b) {
        return a.id < b.id ? -1 : a.id == b.id ? 0 : 1;
    }
}
