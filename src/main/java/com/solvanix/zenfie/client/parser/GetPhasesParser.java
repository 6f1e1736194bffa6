/*
 * Turns the "posts" array of a response into Phase objects and sorts them with PhaseComparator.
 * Each phase gets id, title, description, values from its "custom_fields", a list of sessions and
 * an order taken from its slug. parse drives the loop, parseSession builds one Session from
 * numbered custom fields, parseHtmlPhaseDecription splits the phase HTML into a title and a body,
 * and getCustomField reads the first string of a custom-field array for parse and parseSession. An
 * exception that escapes the loop makes parse log it and return null.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.comparator.PhaseComparator;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Builds Phase objects from "posts", sorted with PhaseComparator. A post without "custom_fields"
 * gives a phase without sessions.
 */
public class GetPhasesParser implements Parser {

	private Context context;

	private static final String FALLBACK_EMPTY = "";
	private static final String POSTS = "posts";
	private static final String GROUP = "group";
	private static final String CONTENT = "content";
	private static final String TITLE = "title";
	private static final String ID = "id";
	private static final String CUSTOM_FIELDS = "custom_fields";
	private static final String ANDROID_IAP_PRICE = "android_iap_price";
	private static final String IAP_ID = "android_iap_id";
	private static final String READY_FOR_SALE = "ready_for_sale";
	private static final String SOLD_INDIVIDUALLY = "sold_individually";

	private static final String H2 = "h2";
	private static final String P_TAG = "p";
	private static final String SLUG = "slug";
	private static final String SESSION = "session";
	private static final String PHASE = "phase";
	private static final String PHASE_SUBTITLE = "phase_subtitle";

	@Override
	public List<Phase> parse(Context context, JSONObject response) throws Exception {

		try {

			List<Phase> phases = new ArrayList<Phase>();
			JSONArray jsonArray_posts = response.optJSONArray(POSTS);

			for (int i = 0; jsonArray_posts != null && i < jsonArray_posts.length(); i++) {
				JSONObject phaseJson = jsonArray_posts.getJSONObject(i);
				Phase phase = new Phase();
				// id
				phase.setId(phaseJson.optLong(ID, 0));
				// title
				phase.setTitle(phaseJson.optString(TITLE, FALLBACK_EMPTY));
				// description
				phase.setDescription(phaseJson.optString(CONTENT, FALLBACK_EMPTY));
				// Custom Fields
				JSONObject customFields = phaseJson.optJSONObject(CUSTOM_FIELDS);		
				// Each flag field is read as text and parsed as an int. "" gives false or 0, while
				// a non-numeric value throws NumberFormatException and makes the whole parse
				// return null.
				if(customFields!=null){
					//Group
					phase.setGroup(getCustomField(customFields, GROUP));
					//IAP PRICE
					phase.setIapPrice(getCustomField(customFields, ANDROID_IAP_PRICE));
					//IAP ID
					phase.setIapId(getCustomField(customFields, IAP_ID));
					//Ready for sale

					if(!getCustomField(customFields, READY_FOR_SALE).equals(FALLBACK_EMPTY))
						phase.setReadyForSale(AppUtils.convertIntToBool(Integer.parseInt(getCustomField(customFields, READY_FOR_SALE))));				   
					else
						phase.setReadyForSale(false);

					//Required 

					if(!getCustomField(customFields, READY_FOR_SALE).equals(FALLBACK_EMPTY))
						phase.setRequiredPhase(Integer.parseInt(getCustomField(customFields, READY_FOR_SALE)));				   
					else
						phase.setRequiredPhase(0);


					//Sold Individually

					if(!getCustomField(customFields, SOLD_INDIVIDUALLY).equals(FALLBACK_EMPTY))
						phase.setSoldIndividual(AppUtils.convertIntToBool(Integer.parseInt(getCustomField(customFields, SOLD_INDIVIDUALLY))));
					else
						phase.setSoldIndividual(false);


					//Subtitle
					phase.setSubTitle(getCustomField(customFields, PHASE_SUBTITLE));


					// sessions are numbered session1, session2, ... until one is missing
					int j = 1;
					List<Session> sessions = new ArrayList<Session>();
					// With fields session1, session2 and session4, only two sessions are built,
					// because the loop stops at the missing session3.
					while(customFields.optJSONArray(SESSION + j) != null) {
						// parseSession catches its own errors, so a bad session field still yields
						// a partly filled Session.
						sessions.add(parseSession(customFields, j));
						j++;
					}
					phase.setSessions(sessions);
				}

				//Slug - Order
				String slug = "";

				slug = phaseJson.optString(SLUG, FALLBACK_EMPTY);

				// Slug "phase3" splits on "phase" into "" and "3", giving order 3. A slug without
				// "phase" yields a single piece, so index 1 throws and parse returns null.
				if(slug!=null &&!slug.equals(FALLBACK_EMPTY))
					phase.setOrder(Integer.parseInt(slug.split(PHASE)[1]));
				else
					phase.setOrder(0);

				// Errors inside are logged there, so a bad description never keeps the phase out
				// of the list.
				parseHtmlPhaseDecription(phaseJson, phase);
				phases.add(phase);
			}

			Collections.sort(phases, new PhaseComparator());
			return phases;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;		
	}


	/**
	 * Builds session number i from the fields session{i}, session{i}_subtitle,
	 * session{i}_description and intro_session{i}. The title is only "Session" plus i, for example
	 * "Session2". The description HTML is stored raw and also split into the text of the first h2
	 * as a title and the texts of all p elements joined with no separator, so <p>a</p><p>b</p>
	 * gives the body "ab".
	 */
	private Session parseSession(JSONObject customFields, int i) {

		Session session = new Session();  
		try {

			session.setTitle("Session" + i );
			session.setSubTitle(getCustomField(customFields, SESSION + i + "_subtitle"));
			session.setUrl(getCustomField(customFields, SESSION + i ));
			session.setDescription(getCustomField(customFields, SESSION + i + "_description"));
			session.setIntroContentUrl(getCustomField(customFields, "intro_session" + i ));
			String sessionData = getCustomField(customFields, SESSION + i + "_description"); 
			Document doc = Jsoup.parse(sessionData);
			Elements h2 = doc.select(H2);
			Elements p = doc.select(P_TAG);

			String descriptionContentTitle = h2 != null && h2.size() > 0 ? h2.get(0).text().toString() : FALLBACK_EMPTY;

			StringBuilder body = new StringBuilder();
			for(Element paragraph : p){
				body.append(paragraph.text());
			}
			session.setDescriptionContentBody(body.toString());
			session.setDescriptionContentTitle(descriptionContentTitle);

		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return session;


	}


	/**
	 * Splits a post's "content" HTML into the text of its first h2 and a body that joins the outer
	 * HTML of each p, so paragraph markup is kept rather than reduced to text as in parseSession.
	 * An error is logged and leaves the phase's description parts unset.
	 */
	private void parseHtmlPhaseDecription(JSONObject phaseJson, Phase phase) {

		String descriptionContentTitle = FALLBACK_EMPTY;

		try {   
			String htmlData = phaseJson.optString(CONTENT, FALLBACK_EMPTY);
			Document doc = Jsoup.parse(htmlData);
			Elements h2 = doc.select(H2);
			Elements p = doc.select(P_TAG);

			descriptionContentTitle = h2 != null && h2.size() > 0 ? h2.get(0).text().toString() : FALLBACK_EMPTY;

			StringBuilder body = new StringBuilder();
			for(Element paragraph : p) {
				body.append(paragraph.toString());

			}

			phase.setDescriptionContentBody(body.toString());
			phase.setDescriptionContentTitle(descriptionContentTitle);

		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Custom fields are arrays, and only the first element is taken. A missing or empty array
	 * gives "". A first element that is not a string fails the cast, is logged, and also gives "".
	 */
	private String getCustomField(JSONObject customFields, String name) throws JSONException {  
		String value = FALLBACK_EMPTY;

		try {
			JSONArray jsonArray = customFields.optJSONArray(name);    
			if (jsonArray != null && jsonArray.length() > 0) {
				String firstValue = (String) jsonArray.get(0);
				value =firstValue != null ? firstValue.toString() : FALLBACK_EMPTY;
			}

		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return value;
	}
}
