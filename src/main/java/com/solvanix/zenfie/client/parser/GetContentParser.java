/*
 * Turns the "posts" array into a list of Content ordered by ContentComparator. Each Content uses
 * the post's id, title, HTML content as description and slug as key. The sub-content count comes
 * from the first category's post_count. Any exception is logged, and parse then returns null
 * instead of a list.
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

public class GetContentParser implements Parser {

    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String ID = "id";
    private static final String SLUG = "slug";
    private static final String FALLBACK_EMPTY = "";

    @Override
    public Object parse(Context context, JSONObject response) throws Exception {
        try {
            List<Content> contents = new ArrayList<>();

            JSONArray postsListObject = response.optJSONArray("posts");

            // A missing "posts" array gives an empty list, not null.
            for (int contentIndex = 0; postsListObject != null && contentIndex < postsListObject.length(); contentIndex++) {
                JSONObject contentObject = postsListObject.getJSONObject(contentIndex);
                Content content = new Content();

                content.setId(contentObject.optLong(ID, 0l));
                content.setTitle(contentObject.optString(TITLE, FALLBACK_EMPTY));
                content.setDescription(contentObject.optString(CONTENT, FALLBACK_EMPTY));
                content.setKey(contentObject.optString(SLUG, FALLBACK_EMPTY));

                JSONArray categories = contentObject.optJSONArray("categories");
                // Only the first category is read. Without categories, the count is left as
                // constructed.
                if (categories != null && categories.length() > 0) {
                    // getJSONObject throws when the first category is not an object, and the whole
                    // call then returns null.
                    JSONObject jsonObject = categories.getJSONObject(0);
                    content.setSubContentsCount(jsonObject.optInt("post_count", 0));
                }

                contents.add(content);
            }

            Collections.sort(contents, new ContentComparator());

            return contents;
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }

        // This is reached only after an exception, so callers get null rather than a partial list.
        return null;
    }
}
