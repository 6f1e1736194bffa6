/*
 * Turns a flash response into a Flash: the "flash" HTML is parsed with Jsoup, the whole parsed
 * document becomes the message, digits from the style of div#flash become the height, and
 * "flash_id" becomes the id. Any failure is logged and the partly filled Flash is still returned,
 * never null.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.Flash;
import com.solvanix.zenfie.utils.AppUtils;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GetFlashParser implements Parser {

	private static final String FLASH_ID = "flash_id";
	private static final String FLASH = "flash";
	private	static final String DIV_FLASH = "div#flash";	
	private static final String STYLE = "style";
	private static final String FALLBACK_EMPTY = "";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {

		Flash flash = new Flash();
		
		try	{
			String flashData = response.optString(FLASH, FALLBACK_EMPTY);		
			String flashId = response.optString(FLASH_ID, FALLBACK_EMPTY);
			Document doc = Jsoup.parse(flashData);
			// attr on the selection gives "" when there is no div#flash, so the height stays
			// unset. For style "height: 120px;" the digit filter below gives 120; every non-digit
			// is dropped, so "1.5em" would give 15.
			String style = doc.select(DIV_FLASH).attr(STYLE);
			// keep only the digits of the style attribute, used as the height
			style = style.replaceAll("\\D+","");
			
			// The message is set before the height and id are parsed, so a non-numeric id still
			// leaves the message in place.
			flash.setMessage(doc.toString());	
			//==== set Height	======
			if(!style.equals(FALLBACK_EMPTY))
				flash.setHeight(Integer.parseInt(style));
			
			//==== Set FlashId ========
			if(!flashId.equals(FALLBACK_EMPTY))
				flash.setId(Integer.parseInt(flashId));
		}catch (Exception e){
			AppUtils.logHandledException(e);
		}
		return flash;
	}
}
