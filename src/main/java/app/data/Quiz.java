/*
 * Records a quiz's progress as answered and total counts plus a score and a finished flag.
 * Depending on the constructor, it also keeps either a question list or an answer list. Score and
 * finished can be changed after construction through their setters.
 */
package app.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Quiz implements Serializable {
    public int id, answered, total, score;
    public String title;
    public ArrayList questions, answers;
    public boolean finished;

    /**
     * Leaves answers null; the question list is stored as passed.
     */
    public Quiz(int id, String title, int answered, int total, int score, boolean finished, ArrayList questions) {
        this.id = id;
        this.title = title;
        this.answered = answered;
        this.total = total;
        this.score = score;
        this.finished = finished;
        this.questions = questions;
    }

    /**
     * Leaves questions null and finished false; only the answer list is filled here.
     */
    public Quiz(int id, String title, int answered, int total, int score, ArrayList answers) {
        this.id = id;
        this.title = title;
        this.answered = answered;
        this.total = total;
        this.score = score;
        this.answers = answers;
    }

    public int getScore() {
        return score;
    }

    public int getAnswered() {
        return answered;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Quiz> getQuestions() {
        return questions;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    public int getTotal() {
        return total;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
