package app.games.model;

/**
 * Plain holder for a level id, title, score and hint count; levelId is -1 until set.
 */
public class PlayerState {
    public int levelId = -1;       // Саме тут зберігаємо ID
    public int hintCount = 0;
    public String title = "";
    public int score = 0;

    public PlayerState() {
    }


    public int getLevelId() {
        return levelId;
    }
    public String getTitle() {
        return title;
    }
    public int getScore() {
        return score;
    }
    public int getHintCount() {
        return hintCount;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setHintCount(int hintCount) {
        this.hintCount = hintCount;
    }

    /** As an e-mail check answer: the code, the success status, the role flag and the suggested address. */
    public int getCode() {
        return levelId;
    }

    public int getStatus() {
        return score;
    }

    public int getRoleFlag() {
        return hintCount;
    }

    public String getSuggestion() {
        return title;
    }
}
