/*
 * Builds question groups from the HTML in "post.content". Each h2 becomes a group title, and the
 * ul at the same index supplies its li items, each li giving one Question from its div.question
 * and div.answer text. Failures are logged and the groups finished before the failure are
 * returned, so the result is never null.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.Question;
import com.solvanix.zenfie.model.QuestionGroup;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetQuestionsParser implements Parser {

	private static final String POST = "post";
	private static final String CONTENT = "content";

	private static final String DIV_QUESTION = "div.question";
	private static final String DIV_ANSWER = "div.answer";

	private static final String H2_TAG = "h2";
	private static final String LI_TAG = "li";
	private static final String UL_TAG = "ul";

	private static final String FALLBACK_EMPTY = "";


	@Override
	public Object parse(Context context, JSONObject response){
		List<QuestionGroup> questionGroups = new ArrayList<QuestionGroup>();
		try {
			JSONObject post = response.optJSONObject(POST);
			String content = post.optString(CONTENT, FALLBACK_EMPTY);
			Document doc = Jsoup.parse(content);
			// each h2 title is paired with the ul at the same position
			Elements titles = doc.select(H2_TAG);
			Elements uls = doc.select(UL_TAG);
			for (int i=0;i<titles.size();i++) {

				Element elementTitle = titles.get(i);

				QuestionGroup questionGroup = new QuestionGroup();
				questionGroup.setTitle(elementTitle.text());

				// Pairing goes only by position, and nested ul elements count too. With three h2
				// and two ul, the third pass throws IndexOutOfBoundsException and only two groups
				// are returned.
				Elements listItems = uls.get(i).select(LI_TAG);
				List<Question> questions = new ArrayList<Question>();
				for (Element element: listItems) {
					// An li without either div gives null here, and text() then throws. That ends
					// parsing without adding the current group.
					Element question = element.select(DIV_QUESTION).first();
					Element answer = element.select(DIV_ANSWER).first();
					Question q = new Question();
					q.setQuestion(question.text());
					q.setAnswser(answer.text());
					questions.add(q);

				}
				questionGroup.setQuestions(questions);
				questionGroups.add(questionGroup);
			}
		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return questionGroups;
	}
}
