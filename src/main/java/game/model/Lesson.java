/*
 * Holds a lesson's fields: titles, media names, unit, stage, kind, order, scores, a done flag, a
 * timestamp and a list of child Lesson objects. Each constructor fills a different subset of
 * fields, so which fields stay null depends on the one used. The count methods sort children by
 * stage, and getHighlightCells loads coordinate arrays from a repository and removes repeats.
 */
package game.model;

import android.content.Context;

import app.course.CourseItemRepository;
import com.norvotix.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Lesson implements Serializable
{

    public String title, subtitle, audioName, imageName;
    /**
     * unit and stage start at 1 and kind at 0 whenever a constructor leaves them unset.
     */
    public int unit=1, stage=1, order, kind=0, wordCount, difficulty;
    public boolean done = false;
    /**
     * The no-argument and six-argument constructors allocate a two-element array, the ten-argument
     * constructor leaves it null, and the eight-argument one stores whatever array it is given.
     */
    public float[] scores;
    public long timestamp;
    /**
     * Elements are Lesson objects, since both count methods cast each one.
     */
    public ArrayList items = new ArrayList();

    public Lesson ()
    {
        scores = new float[2];
    }

    public Lesson (String _title, int _unit, int _stage, int _kind, String _subtitle, float[] _scores, int _order,
                   ArrayList _items)
    {

        title = _title;
        unit = _unit;
        stage = _stage;
        kind = _kind;
        subtitle = _subtitle;
        order = _order;
        scores = _scores;
        // The caller's list itself is kept, so later setItems or addItems calls change that same
        // list. A null argument leaves items null until addItems or setItems creates a new list.
        items = _items;
    }

    public Lesson (String _title, int _unit, int _stage, int _kind, String _subtitle, int _order)
    {

        title = _title;
        unit = _unit;
        stage = _stage;
        kind = _kind;
        subtitle = _subtitle;
        scores = new float[2];
        order = _order;
    }

    public Lesson (String _title, int _unit, int _stage, int _kind, String _imageName, String _audioName, int _order, int _wordCount, int _difficulty, long _timestamp)
    {

        title = _title;
        unit = _unit;
        stage = _stage;
        kind = _kind;
        imageName = _imageName;
        audioName = _audioName;
        order = _order;
        wordCount = _wordCount;
        difficulty = _difficulty;
        timestamp = _timestamp;
    }

    public void addItems (ArrayList newItems)
    {
        if (items==null) {
            items = new ArrayList();
        }
        // newItems must not be null; its elements are added after any existing ones.
        items.addAll(newItems);
    }

    public int getDifficulty ()
    {
        return difficulty;
    }

    public int getUnit ()
    {
        return unit;
    }

    public int countSingleItems ()
    {
        int cnt = 0;
        if (items != null)
        {
            for (int i=0; i < items.size(); i++)
            {
                // Only children whose stage is 1 are counted.
                if (((Lesson) items.get(i)).getStage()==1)
                {
                    cnt += 1;
                }
            }
        }
        return cnt;
    }

    public int getKind ()
    {
        return kind;
    }

    public int getStage ()
    {
        return stage;
    }

    public int getWordCount ()
    {
        return wordCount;
    }

    public String getImageName ()
    {
        return imageName;
    }

    public ArrayList<Lesson> getItems ()
    {
        return items;
    }

    public ArrayList getHighlightCells (Context _ctx)
    {
        // A new repository is built on every call, keyed by the stored language id, and asked for
        // the order arrays that match this lesson's title and kind.
        CourseItemRepository repo = new CourseItemRepository(_ctx, AppUtils.getStoredLanguageId(_ctx));
        ArrayList arr = repo.getOrderArrays(title, kind);
        int[] coords;
        ArrayList result = new ArrayList();
        for (Iterator iter = arr.iterator(); iter.hasNext();)
        {
            coords = (int[]) iter.next();
            if (result.isEmpty())
            {
                result.add(coords);
            } else
            {
                boolean identical = false;
                for (Iterator iter2 = result.iterator(); iter2.hasNext();)
                {
                    int[] test = (int[]) iter2.next();
                    // Two arrays count as the same cell when their first two values match. The
                    // first one seen is kept and the order is preserved. Example: [1,2], [3,4],
                    // [1,2,9] gives [1,2] and [3,4].
                    if (coords[0]==test[0] && coords[1]==test[1])
                    {
                        identical = true;
                        break;
                    }
                }
                if (!identical)
                {
                    result.add(coords);
                }
            }
        }
        return result;
    }

    public int getOrder ()
    {
        return order;
    }

        public String getAudioName ()
    {
        return audioName;
    }

    public float[] getScores ()
    {
        return scores;
    }

    public String getTitle ()
    {
        return title;
    }

    public long getTimestamp ()
    {
        return timestamp;
    }

    public String getSubtitle ()
    {
        return subtitle;
    }

    /**
     Count the items in stage 2 or 3
     */
    public int countPairItems ()
    {

        int cnt = 0;
        if (items != null)
        {
            for (int i=0; i < items.size(); i++)
            {
                if ( ((Lesson) items.get(i)).getStage()==2 || ((Lesson) items.get(i)).getStage()==3 ) {
                    cnt += 1;
                }
            }
        }

        return cnt;
    }

    public boolean isFirstOfUnit ()
    {
        String summary = kind + " " + title + " " + getUnit();
        // True only when kind is 1 and unit is 1.
        return kind==1 && getUnit()==1;
    }

    public boolean isDone ()
    {
        return done;
    }

    public void setKind (int _kind)
    {
        kind = _kind;
    }

    public void setStage (int _stage)
    {
        stage = _stage;
    }

    public void setItems (ArrayList _items)
    {
        if (items==null) {
            items = new ArrayList();
        }
        // Because the list is cleared before copying, passing the list returned by getItems leaves
        // it empty.
        items.clear();
        items.addAll(_items);
    }

    public void setOrder (int _order)
    {
        order = _order;
    }

    public void setDone (boolean _done)
    {
        done = _done;
    }

    public void setTitle (String _title)
    {
        title = _title;
    }

    public void setSubtitle (String _subtitle)
    {
        subtitle = _subtitle;
    }

}
