/*
 * Carries several raw lists for one load, and each constructor fills only its own subset:
 * questions with answers, lessons with words and phrases, or phrases with tests. Every field a
 * constructor skips stays null.
 */
package app.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentBundle implements Serializable {
    public ArrayList questions, phrases, tests, words, lessons, answers;

    public ContentBundle(ArrayList questions, ArrayList answers) {
        this.questions = questions;
        this.answers = answers;
    }

    public ContentBundle(ArrayList lessons, ArrayList words, ArrayList phrases) {
        this.lessons = lessons;
        this.words = words;
        this.phrases = phrases;
    }

    /**
     * Reads the first two arrays as phrases and tests, so it needs at least two; two or three
     * separate list arguments bind to the fixed-arity constructors instead.
     */
    public ContentBundle(ArrayList... bundles) {
        this.phrases = bundles[0];
        this.tests = bundles[1];
    }

    public ArrayList getQuestions() {
        return questions;
    }

    public ArrayList getPhrases() {
        return phrases;
    }

    public ArrayList getTests() {
        return tests;
    }

    public ArrayList<Quiz> getWords() {
        return words;
    }

    public ArrayList getLessons() {
        return lessons;
    }

    public ArrayList getAnswers() {
        return answers;
    }
}
