/*
 * Serializable holder for a text string with a position and a count; the constructor sets all
 * three, and each has its own getter and setter.
 */
package game.model;

import java.io.Serializable;

public class Phrase implements Serializable
{
    public String text;
    public int position, count;

    public Phrase (String _text, int _position, int _count)
    {

        text = _text;
        position = _position;
        count = _count;

    }

    public int getCount ()
    {
        return count;
    }

    public String getText ()
    {
        return text;
    }

    public int getPosition ()
    {
        return position;
    }

    public void setCount (int count)
    {
        this.count = count;
    }

    public void setText (String text)
    {
        this.text = text;
    }

    public void setPosition (int position)
    {
        this.position = position;
    }

}
