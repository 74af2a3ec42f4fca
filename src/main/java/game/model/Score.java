/*
 * Wraps one integer score that is fixed at construction.
 */
package game.model;

public class Score
{

    public int value;

    public Score (int incomingScore)
    {
        value = incomingScore;
    }

    public int getValue ()
    {
        return value;
    }

}
