/*
 * Builds a list of Group objects from the "groups" array, copying rank, name, icon and slug from
 * each element, then sorts the list with GroupComparator. A missing array gives an empty list. An
 * element that is not an object makes the whole call log the error and return null.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.comparator.GroupComparator;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGroupsParse implements Parser {

	private static final String FALLBACK_EMPTY = "";
	private static final String GROUPS = "groups";
	private static final String NAME = "name";
	private static final String SLUG = "slug";
	private static final String ICON_URL = "icon";
	private static final String RANK = "rank";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {

		try {
			List<Group> groups = new ArrayList<Group>();
			JSONArray jsonArray_groups = response.optJSONArray(GROUPS);

			// These locals are reused across iterations, but each is overwritten from the current
			// element before use, so no value carries over from one group to the next.
			int rank = 0;
			String name = "";
			String iconURL = "";
			String slug = "";

			for (int i = 0; jsonArray_groups != null && i < jsonArray_groups.length(); i++) {
				JSONObject groupJson = jsonArray_groups.getJSONObject(i);
				Group g = new Group();
				// rank
				rank = groupJson.optInt(RANK,0);
				g.setRank(rank);
				// name
				name = groupJson.optString(NAME, FALLBACK_EMPTY);
				g.setName(name);
				// iconURL
				iconURL = groupJson.optString(ICON_URL, FALLBACK_EMPTY);
				g.setIconURL(iconURL);
				// slug
				slug = groupJson.optString(SLUG, FALLBACK_EMPTY);
				g.setSlug(slug);
				groups.add(g);

			}
			// Sorting runs once, after every group has been added.
			Collections.sort(groups, new GroupComparator());
			return groups;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;
	}
}
