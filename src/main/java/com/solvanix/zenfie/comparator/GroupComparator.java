/*
 * Orders groups by ascending rank and returns -1, 0 or 1. Any exception raised while reading
 * ranks, such as from a null group, is logged, and the pair then counts as equal.
 */
package com.solvanix.zenfie.comparator;

import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Comparator;

public class GroupComparator implements Comparator<Group> {

    @Override
    public int compare(Group o1, Group o2) {
        try {
            if (o1.getRank() > o2.getRank()) {
                return 1;
            } else if (o1.getRank() < o2.getRank()) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return 0;
        }
    }
}
