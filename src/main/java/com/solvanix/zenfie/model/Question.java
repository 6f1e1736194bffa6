/*
 * Plain data holder for one FAQ entry. Both texts start as null and change only through their
 * setters, since the fields are private.
 */
package com.solvanix.zenfie.model;

/**
 * One FAQ entry: a question and its answer.
 */
public class Question {

    private String question;
    private String answser;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswser() {
        return answser;
    }

    public void setAnswser(String answser) {
        this.answser = answser;
    }
}
