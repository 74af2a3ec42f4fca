/*
 * Groups a stage's name, level and tile list, and nests Rules, a fixed set of grid, pair, group,
 * delay, hint and time values read through getters. Neither class checks the values it is given.
 */
package game.model;

import java.util.ArrayList;

public class Stage
{

    /**
     * All fields are final, so a Rules value cannot change after construction.
     */
    public static class Rules
    {
        public final int rows, columns, pairs, groups, delay, hintCount;
        public final long startTime, endTime;

        /**
         * endTime is taken as an int and widened to the long field.
         */
        public Rules (int rows, int columns, int pairs, int groups, int delay, int hintCount, long startTime, int endTime)
        {
            this.rows = rows;
            this.columns = columns;
            this.pairs = pairs;
            this.groups = groups;
            this.delay = delay;
            this.hintCount = hintCount;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public int getHintCount ()
        {
            return hintCount;
        }

        public int getColumns ()
        {
            return columns;
        }

        public int getDelay ()
        {
            return delay;
        }

        public int getGroups ()
        {
            return groups;
        }

        public int getRows ()
        {
            return rows;
        }

        public long getEndTime ()
        {
            return endTime;
        }

        public long getStartTime ()
        {
            return startTime;
        }

        public int getPairs ()
        {
            return pairs;
        }

    }

    public final String name;
    public final int level;
    /**
     * This is the list passed as _pairs, kept by reference. final stops reassignment of the field
     * but not changes to the list's contents.
     */
    public final ArrayList tiles;

    public Stage (String _name, int _level, ArrayList _pairs)
    {
        name = _name;
        level = _level;
        tiles = _pairs;
    }

    public int getLevel ()
    {
        return level;
    }

    public ArrayList getTiles ()
    {
        return tiles;
    }

    public String getName ()
    {
        return name;
    }

}
