/*
 * Orders phases by ascending getOrder. When the orders tie, the second comparison reads the same
 * getOrder values and also returns 0. Any exception, such as a null phase, is logged and the pair
 * treated as equal.
 */
package com.solvanix.zenfie.comparator;

import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Comparator;

public final class PhaseComparator implements Comparator<Phase> {

        @Override
        public int compare(Phase left, Phase right) {
            try {
                int cmp = Integer.valueOf(left.getOrder()).compareTo(Integer.valueOf(right.getOrder()));
                if(cmp != 0) {
                return cmp;
                }
                return Long.valueOf(left.getOrder()).compareTo(Long.valueOf(right.getOrder()));
            } catch (Exception e) {
                AppUtils.logHandledException(e);
                return 0;
            }
        }
    }
