/*
 * Plain data holder for one FAQ section, grouping Question entries under a title.
 */
package com.solvanix.zenfie.model;

import java.util.List;

/**
 * One FAQ section: a title and its questions.
 */
public class QuestionGroup {

    private String title;
    /**
     * Null until setQuestions is called; the getter hands back this same list, not a copy, so
     * changes through either side are shared.
     */
    private List<Question> questions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }
}
