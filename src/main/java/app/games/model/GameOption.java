package app.games.model;

/**
 * A game that can be played: the app it belongs to (2 words, 3 phrases), its id and its title.
 * (-1, -1, null) stands for no game.
 */
public class GameOption {
    public int appId, gameId;
    public String name;

    public GameOption(int appId, int gameId, String name) {
        this.appId = appId;
        this.gameId = gameId;
        this.name = name;
    }

    public int getAppId() { return appId; }
    public int getGameId() { return gameId; }
    public String getName() { return name; }
    public String getGameTitle() { return name; }
}
