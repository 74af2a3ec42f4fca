package app.games.model;

/**
 * Fixed default layout and game values; nothing here checks or bounds them.
 */
public class GameSettings {
    public int cellSize = 40;
    public int spacing = 5;
    public int paddingTop = 20;
    public int paddingBottom = 20;

    public int columnCount = 6;//како багато колонок може бути

    public int timeLimitMs = 500;


    public int buttonWidth = 30;
    public int buttonHeight = 30;

    public int maxMistakes = 2;

    /** How many times each word comes round in a lesson of up to 50 words. */
    public int roundCount = 2;

    public int fontSize = 80;
}
