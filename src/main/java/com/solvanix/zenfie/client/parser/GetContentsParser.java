/*
 * Turns the "categories" array into a list of Content ordered by ContentComparator. Each Content
 * takes the category's id, title, slug as key, description, and post_count as sub-content count.
 * The category titled exactly "phase" is left out. Exceptions are logged and the list gathered so
 * far is returned, never null.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.comparator.ContentComparator;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContentsParser implements Parser {

    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String SLUG = "slug";
    private static final String FALLBACK_EMPTY = "";
    private static final String DESCRIPTION = "description";
    private static final String POST_COUNT = "post_count";


    @Override
    public Object parse(Context context, JSONObject response) {
        List<Content> contents = new ArrayList<>();
        try {
            JSONArray categoriesListObject = response.optJSONArray("categories");

            for (int contentIndex = 0; categoriesListObject != null
                    && contentIndex < categoriesListObject.length(); contentIndex++) {
                JSONObject contentObject = categoriesListObject.getJSONObject(contentIndex);
                // opt returns the raw value, so only the string "phase" is skipped,
                // case-sensitively; "Phase" is kept.
                Object title = contentObject.opt(TITLE);
                if ("phase".equals(title)) {
                    continue;
                }
                Content content = new Content();

                content.setId(contentObject.optLong(ID, 0l));
                content.setTitle(contentObject.optString(TITLE, FALLBACK_EMPTY));
                content.setKey(contentObject.optString(SLUG, FALLBACK_EMPTY));
                content.setDescription(contentObject.optString(DESCRIPTION, FALLBACK_EMPTY));

                // Defaults to 0 when post_count is absent or not a number.
                content.setSubContentsCount(contentObject.optInt(POST_COUNT, 0));

                contents.add(content);
            }

            // An exception in the loop skips this sort, so a partial list comes back unsorted.
            Collections.sort(contents, new ContentComparator());
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }

        return contents;
    }
}
