/*
 * Orders Content by title with String.compareTo, which compares case-sensitively by UTF-16 code
 * unit; a null title throws.
 */
package com.solvanix.zenfie.comparator;

import com.solvanix.zenfie.model.Content;

import java.util.Comparator;

public class ContentComparator implements Comparator<Content> {


    @Override
    public int compare(Content o1, Content o2) {
        return o1.getTitle().compareTo(o2.getTitle());
    }
}
