/*
 * Records a tile's row, column, index, kind, state and size, with an optional label and
 * ItemProgress. The first constructor takes the progress object and leaves label null.
 */
package game.model;

public class Tile
{

    public int column, row, index, kind, state, size;
    public String label;
    public ItemProgress board;

    public Tile (int _row, int _column, int _index, int _kind, int _state, ItemProgress _board, int _size)
    {
        row = _row;
        column = _column;
        index = _index;
        kind = _kind;
        state = _state;
        board = _board;
        size = _size;
    }

    /**
     * This constructor sets a label and leaves board null until setProgress is called.
     */
    public Tile (int _row, int _column, int _index, String _label, int _kind, int _state, int _size)
    {
        row = _row;
        column = _column;
        index = _index;
        label = _label;
        kind = _kind;
        state = _state;
        size = _size;
    }

    public int getColumn ()
    {
        return column;
    }

    public String getLabel ()
    {
        return label;
    }

    public int getState ()
    {
        return state;
    }

    public int getRow ()
    {
        return row;
    }

    public ItemProgress getProgress ()
    {
        return board;
    }

    public int getKind ()
    {
        return kind;
    }

    /**
     * getParentId returns row, getItemId returns column and getTypeId returns index, so each of
     * these getters reads the same field as a position getter.
     */
    public int getParentId ()
    {
        return row;
    }

    public int getItemId ()
    {
        return column;
    }

    public int getTypeId ()
    {
        return index;
    }

    public int getIndex ()
    {
        return index;
    }

    public void setProgress (ItemProgress _board)
    {
        board = _board;
    }
}
