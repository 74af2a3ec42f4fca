/*
 * Mutable per-game toggles; sound and hints start off, lives at seven.
 */
package app.games.model;

public class GameFlags {
     public boolean soundEnabled =false;
     //жизні
      public  int lives =7;
      //підказки
     public boolean hintsEnabled =false;
}
