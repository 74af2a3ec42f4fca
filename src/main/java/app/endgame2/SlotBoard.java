/*
 * Deals word cards into two rows of slots and returns Move lists that describe what to show: the
 * top row shows each card's left title and the bottom row shows its right title. initBoard must
 * run first. It stores the cards, builds the pair keys that matchPair checks, and splits card ids
 * into fixed and shuffled lists for both rows. rebuildSlots fills both rows to full length, while
 * buildMoves and revealOne fill hidden slots (-1) from the remaining decks and change the caller's
 * lists in place. A card id that appears in both rows forms a visible pair, and the dealing rules
 * decide which ids may do so.
 */
package app.endgame2;

import android.content.Context;

import app.exercise.PhraseRootLogic;
import app.games.model.DragDropItem;
import app.model3.Move;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class SlotBoard extends PhraseRootLogic
{
    public final String topPrefix = "Top_";
    public final String bottomPrefix = "Bottom_";
    /**
     * pairKeys holds one "left_right" title key per card, built by initBoard, and shrinks when
     * matchPair removes a match. cards is the DragDropItem list that pickRandomPair searches.
     */
    public ArrayList pairKeys, cards;
    /**
     * These are the indices into the top and bottom lists last chosen by pickRandomPair, or -1
     * when it gave up.
     */
    public int firstIndex, secondIndex;
    /**
     * initBoard puts the first two card ids in both fixed lists and the rest in both shuffled
     * lists. rebuildSlots replaces topSlots and bottomSlots with copies of the rows, and -1 in a
     * slot is treated as hidden by allHidden and buildMoves.
     */
    public ArrayList topShuffled, bottomShuffled, topFixed, bottomFixed, topSlots, bottomSlots;

    public SlotBoard ( Context _ctx )
    {
        super( _ctx );
    }

    /**
     Fill top slot i and bottom slot j from the decks and return the resulting moves
     */
    public ArrayList buildMoves ( int i, int j, ArrayList cards, ArrayList topDeck, ArrayList bottomDeck, ArrayList topSlots, ArrayList bottomSlots, ArrayList topRevealed, ArrayList bottomRevealed )
    {
        // The slot lists, decks and revealed lists are all changed in place. i and j must be valid
        // indices into topSlots and bottomSlots, and the revealed lists only grow, collecting
        // every id dealt to their row.
        int inc, topChoice, bottomChoice;
        Iterator iter;
        ArrayList moves = new ArrayList();

        try
        {

            // Counts the non -1 ids that show on both rows at once; the count carries across top
            // entries and the loop stops once it passes 1. Example: top [3,-1,5] with bottom
            // [5,3,-1] reaches 1 at id 3 and 2 at id 5, so the loop breaks and the plain dealing
            // in the last branch runs.
            inc = 0;
            for (iter = topSlots.iterator(); iter.hasNext(); )
            {
                topChoice = (int)iter.next();
                for (Iterator iter3 = bottomSlots.iterator(); iter3.hasNext(); )
                {
                    bottomChoice = (int)iter3.next();
                    if (topChoice!=-1 && topChoice==bottomChoice)
                    {
                        inc += 1;
                    }
                }
                if (inc > 1)
                {
                    break;
                }
            }

            // This branch runs when fewer than two pairs are visible and the top deck has more
            // than four cards. One row is dealt a card whose partner already shows on the other
            // row, and then the other row gets a card with no visible partner.
            if (inc < 2 && topDeck.size()>4)
            {
                // A coin flip decides whether the top or the bottom row receives the partner card.
                if (new Random().nextBoolean())
                {
                    boolean found = false;
                    topChoice = 0;
                    // This search gives up after about 200 tries and falls back to the first
                    // top-deck card.
                    for (int r = 0; !found; r++)
                    {
                        // This draws a random bottom-row id. It qualifies only if no top slot
                        // holds it and the top deck still has it, so placing it on top completes a
                        // pair.
                        int x = (int) bottomSlots.get(new Random().nextInt(bottomSlots.size()));
                        int check = 0;
                        for (Iterator iter3 = topSlots.iterator(); iter3.hasNext(); )
                        {
                            bottomChoice = (int) iter3.next();
                            if (x != -1 && x == bottomChoice)
                            {
                                check += 1;
                            }
                        }
                        if (check == 0 && topDeck.contains(x))
                        {
                            topChoice=x;
                            found = true;
                        }
                        if (r > 200)
                        {
                            topChoice = (int) topDeck.get(0);
                            found = true;
                        }
                    }

                    topSlots.set(i, topChoice);
                    topRevealed.add(topChoice);
                    // Wrapping the id in an Integer makes remove delete the matching element, not
                    // the element at that index.
                    topDeck.remove(new Integer(topChoice));
                    moves.add(new Move(1, findCard(cards, topChoice).getTitleLeft(), i, true));

                    // The bottom slot gets the first bottom-deck id that was never dealt to the
                    // top row and is not on it now, so the new bottom card starts without a
                    // visible partner.
                    for (iter = bottomDeck.iterator(); iter.hasNext();)
                    {
                        bottomChoice = (int) iter.next();
                        if (!topRevealed.contains(bottomChoice) && !topSlots.contains(bottomChoice))
                        {
                            bottomSlots.set(j, bottomChoice);
                            bottomRevealed.add(bottomChoice);
                            bottomDeck.remove(new Integer(bottomChoice));
                            moves.add(new Move(2, findCard(cards, bottomChoice).getTitleRight(), j, true));
                            break;
                        }
                    }

                } else
                {

                    boolean found = false;

                    topChoice = 0;
                    // Like the top branch, this search gives up after about 200 tries and falls
                    // back to the first bottom-deck card, or 0 if the deck is empty.
                    for (int r = 0; !found; r++)
                    {
                        // This mirrors the top branch: a random top-row id that is not on the
                        // bottom row and is still in the bottom deck becomes the bottom card,
                        // though it is held in topChoice.
                        int x = (int) topSlots.get(new Random().nextInt(topSlots.size()));
                        int check = 0;
                        for (Iterator iter3 = bottomSlots.iterator(); iter3.hasNext(); )
                        {
                            bottomChoice = (int) iter3.next();
                            if (x != -1 && bottomChoice == x)
                            {
                                check += 1;
                            }
                        }
                        if (check == 0 && bottomDeck.contains(x))
                        {
                            topChoice = x;
                            found = true;
                        }
                        if (r > 200)
                        {
                            if (!bottomDeck.isEmpty())
                            {
                                topChoice = (int) bottomDeck.get(0);
                            }
                            found = true;
                        }
                    }

                    bottomSlots.set(j, topChoice);
                    bottomRevealed.add(topChoice);
                    bottomDeck.remove(new Integer(topChoice));
                    moves.add(new Move(2, findCard(cards, topChoice).getTitleRight(), j, true));

                    // The top slot then gets the first top-deck id that was never dealt to the
                    // bottom row and is not showing there now.
                    for (iter = topDeck.iterator(); iter.hasNext();)
                    {
                        bottomChoice = (int) iter.next();
                        if (!bottomRevealed.contains(bottomChoice) && !bottomSlots.contains(bottomChoice))
                        {
                            topSlots.set(i, bottomChoice);
                            topRevealed.add(bottomChoice);
                            topDeck.remove(new Integer(bottomChoice));
                            moves.add(new Move(1, findCard(cards, bottomChoice).getTitleLeft(), i, true));
                            break;
                        }
                    }

                }
            } else
            {
                for (iter = topDeck.iterator(); iter.hasNext();)
                {
                    topChoice = (int) iter.next();
                    // Ids already dealt to or showing on the bottom row are skipped. When the
                    // bottom deck has fewer than five cards, the first top-deck id is taken
                    // instead.
                    if ((!bottomRevealed.contains(topChoice) && !bottomSlots.contains(topChoice)) || bottomDeck.size()<5)
                    {
                        topSlots.set(i, topChoice);
                        topRevealed.add(topChoice);
                        topDeck.remove(new Integer(topChoice));
                        moves.add(new Move(1, findCard(cards, topChoice).getTitleLeft(), i, true));
                        break;
                    }
                }

                for (iter = bottomDeck.iterator(); iter.hasNext();)
                {
                    bottomChoice = (int) iter.next();
                    // The bottom row uses the same rule, measured against the top deck after the
                    // top card has been removed from it.
                    if ((!topRevealed.contains(bottomChoice) && !topSlots.contains(bottomChoice)) || topDeck.size()<5)
                    {
                        bottomSlots.set(j, bottomChoice);
                        bottomRevealed.add(bottomChoice);
                        bottomDeck.remove(new Integer(bottomChoice));
                        moves.add(new Move(2, findCard(cards, bottomChoice).getTitleRight(), j, true));
                        break;
                    }
                }

            }
        } catch (Exception e)
        {

        }

        // Any exception ends dealing early, for example nextInt on an empty slot list or an id
        // that findCard cannot find. The moves recorded so far are still returned, and the lists
        // keep the changes made up to that point.
        return moves;
    }

    public ArrayList getPairKeys ()
    {
        return pairKeys;
    }

    public ArrayList getBottomSlots ()
    {
        return bottomSlots;
    }

    public ArrayList getBottomFixed ()
    {
        return bottomFixed;
    }

    public String getBottomPrefix ()
    {
        return bottomPrefix;
    }

    /**
     * Returns the first item in _list whose word id equals _id, or null if none does. buildMoves,
     * rebuildSlots and revealOne call methods on the result directly, so the ids they pass must
     * belong to the list.
     */
    public DragDropItem findCard (ArrayList _list, int _id)
    {
        for (Iterator iter = _list.iterator(); iter.hasNext();)
        {
            DragDropItem item = (DragDropItem) iter.next();
            if ( item.getWordId() == _id )
                return item;
        }
        return null;
    }

    public int getSecondIndex ()
    {
        return secondIndex;
    }

    public int getFirstIndex ()
    {
        return firstIndex;
    }

    public ArrayList getBottomShuffled ()
    {
        return bottomShuffled;
    }

    public ArrayList getTopShuffled ()
    {
        return topShuffled;
    }

    public ArrayList getTopSlots ()
    {
        return topSlots;
    }

    public ArrayList getTopFixed ()
    {
        return topFixed;
    }

    public String getTopPrefix ()
    {
        return topPrefix;
    }

    /**
     * Returns true when every entry is -1, meaning no slot in the row shows a card. An empty list
     * also gives true.
     */
    public boolean allHidden (ArrayList list)
    {
        boolean empty = true;
        for (Iterator iter=list.iterator(); iter.hasNext();)
        {
            if ((int)iter.next()!=-1)
            {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     Pick random indices into both lists whose cards form a pair; gives up after 386 tries
     */
    public boolean pickRandomPair (ArrayList topAvailable, ArrayList bottomAvailable)
    {
        Integer left;
        Integer right;
        
        int topIndex, bottomIndex;
        boolean found=false;

        // Returns false only when either list is null or empty. Otherwise it keeps drawing one
        // random entry from each list until isPairMatch accepts them, and neither list is changed.
        if (topAvailable!=null && topAvailable.size()>0 && bottomAvailable!=null && bottomAvailable.size()>0)
        {
            int inc=0;
            for (;!found;)
            {
                topIndex = new Random().nextInt(topAvailable.size());
                left = (Integer) topAvailable.get(topIndex);
                bottomIndex = new Random().nextInt(bottomAvailable.size());
                right = (Integer) bottomAvailable.get(bottomIndex);
                
                // Passing false leaves the matched key in pairKeys. The check uses the cards
                // field, so initBoard or setCards must have run first.
                boolean match = isPairMatch(cards, left, right, false);
                if (match)
                {
                    firstIndex = topIndex;
                    secondIndex = bottomIndex;
                    found = true;
                }
                inc+=1;
                // If none of the first 386 draws match, the 387th draw ends the search with both
                // indices at -1, whatever it drew. The method still returns true in that case, so
                // callers must test the indices for -1.
                if (inc>386)
                {
                    firstIndex = -1;
                    secondIndex = -1;
                    found = true;
                }

            }
        }

        return found;

    }

    /**
     Configure slot arrays randomized to full length
     */
    public ArrayList rebuildSlots (ArrayList cards, ArrayList topResult, ArrayList bottomResult, ArrayList topAvailable, ArrayList bottomAvailable, int totalPairs)
    {

        Iterator iter;
        Integer id;
        DragDropItem card;
        int inc;
        ArrayList rowIds = new ArrayList();
        ArrayList moves = new ArrayList();
        Move move;

        // Each row keeps its current ids and is topped up from the front of its available list,
        // which loses the ids it gives. The row is then shuffled and rewritten in place, adding
        // one Move per position with flag false. Example: totalPairs 6, a topResult of 2 ids and
        // 10 available ids take the first 4, leaving 6 available and a shuffled row of 6.
        rowIds.addAll(topResult);
        inc=0;
        for (iter = topAvailable.iterator(); iter.hasNext();)
        {
            // When the row already holds totalPairs ids or more, nothing is taken. Every id
            // already in the row must also be a known card, because findCard's result is used
            // unchecked below.
            if (inc<((totalPairs-topResult.size())))
            {
                id = (Integer) iter.next();
                card = findCard(cards, id);
                iter.remove();
                rowIds.add(card.getWordId());
                inc+=1;
            } else
            {
                break;
            }
        }
        topResult.clear();
        Collections.shuffle(rowIds);
        inc=0;
        for (iter = rowIds.iterator(); iter.hasNext();)
        {
            int wordId = (int) iter.next();
            topResult.add(wordId);
            card = findCard(cards, wordId);
            move = new Move(1, card.getTitleLeft(), inc, false);
            moves.add(move);
            inc+=1;
        }

        // The bottom row is built the same way from bottomResult and bottomAvailable, and its
        // moves follow the top row's moves in the returned list.
        rowIds = new ArrayList();
        rowIds.addAll(bottomResult);
        inc=0;
        for (iter = bottomAvailable.iterator(); iter.hasNext();)
        {

            if (inc<((totalPairs-bottomResult.size())))
            {
                id = (Integer) iter.next();
                card = findCard(cards, id);
                iter.remove();
                rowIds.add(card.getWordId());
                inc+=1;
            }else
            {
                break;
            }
        }
        bottomResult.clear();

        Collections.shuffle(rowIds);
        inc=0;
        for (iter = rowIds.iterator(); iter.hasNext();)
        {
            int wordId = (int) iter.next();
            bottomResult.add(wordId);
            card = findCard(cards, wordId);
            move = new Move(2, card.getTitleRight(), inc, false);
            moves.add(move);
            inc+=1;
        }

        // The slot fields get new lists holding the finished rows, so later edits to topResult or
        // bottomResult do not reach topSlots or bottomSlots.
        topSlots = new ArrayList();
        topSlots.addAll(topResult);
        bottomSlots = new ArrayList();
        bottomSlots.addAll(bottomResult);
        return moves;
    }

    /**
     Return true if word ids match any predetermined pair
     */
    public boolean isPairMatch (ArrayList cards, int topId, int bottomId, boolean remove)
    {
        DragDropItem top = findCard(cards, topId);
        DragDropItem bottom = findCard(cards, bottomId);
        // Compares the top card's left title with the bottom card's right title through matchPair;
        // with remove set, a successful match uses up that key. An id with no card gives false.
        if (top != null && bottom != null)
        {
            return matchPair(top.getTitleLeft(), bottom.getTitleRight(), remove);
        } else
        {
            return false;
        }
    }

    /**
     * Stores the cards and rebuilds every list from them: one "left_right" key per card in card
     * order, the first two card ids in both fixed lists, and all other ids in both shuffled lists,
     * each shuffled on its own. Example: cards with ids 10 to 14 give fixed [10,11] for both rows,
     * and shuffled lists holding 12, 13 and 14 in independent orders.
     */
    public void initBoard  (ArrayList cards)
    {
        Iterator iter;
        this.cards = cards;

        DragDropItem card;

        pairKeys = new ArrayList();
        topShuffled = new ArrayList();
        topFixed = new ArrayList();
        bottomShuffled = new ArrayList();
        bottomFixed = new ArrayList();

        int inc=0;
        int id;
        for (iter = cards.iterator(); iter.hasNext();)
        {
            card = (DragDropItem) iter.next();
            String key = card.getTitleLeft() + "_" + card.getTitleRight();
            pairKeys.add(key);

            id = card.getWordId();
            if (inc<2) {
                topFixed.add(id);
                bottomFixed.add(id);
                inc++;
            } else {
                topShuffled.add(id);
                bottomShuffled.add(id);
            }

        }

        Collections.shuffle(topShuffled);
        Collections.shuffle(bottomShuffled);

    }

    /**
     Set available cards
     */
    public void setCards (ArrayList _cards)
    {
        cards = _cards;
    }

    /**
     Set remaining possible pairing matches
     */
    public void setPairKeys (ArrayList _pairKeys)
    {
        pairKeys = _pairKeys;
    }

    /**
     Move one pair from available list to top and bottom slots - Return set of associated instructions
     */
    public ArrayList revealOne (ArrayList cards, ArrayList topResult, ArrayList bottomResult, ArrayList topAvailable, ArrayList bottomAvailable)
    {
        int c, topPick=-1, bottomPick = -1, topSlot = -1, bottomSlot = -1;
        boolean found = false;
        ArrayList moves = new ArrayList();

        // Finds the first hidden top slot and the first hidden bottom slot. Each row needs at
        // least one -1, since a leftover -1 index would make set throw below.
        for (int i=0; i < topResult.size(); i++)
        {
            for (int j=0; j < bottomResult.size(); j++)
            {

                if ((int) topResult.get(i)==-1 && (int) bottomResult.get(j) == -1)
                {
                    topSlot = i;
                    bottomSlot = j;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        c = 0;
        for (; c < topAvailable.size(); c++)
        {
            topPick = (int) topAvailable.get(c);
            // Takes the first available top id not already on the bottom row, or just the first
            // one when the bottom row holds every available id.
            if (!bottomResult.contains(topPick) || bottomResult.containsAll(topAvailable))
            {
                topResult.set(topSlot, topPick);
                moves.add(new Move(1, findCard(cards, topPick).getTitleLeft(), topSlot, true));
                // Passing the element rather than c calls remove(Object), which deletes the first
                // equal entry.
                topAvailable.remove(topAvailable.get(c));
                break;
            }
        }

        // The bottom slot gets an id already on the top row but not on the bottom, skipping the id
        // just placed, so it completes an existing pair; that id also leaves bottomAvailable.
        // Example: top [4,-1], bottom [-1,-1] and available [7,9] put 7 in top slot 1 and 4 in
        // bottom slot 0.
        for (int i = 0; i < topResult.size(); i++)
        {
            bottomPick = (int) topResult.get(i);
            if (!bottomResult.contains(bottomPick) && bottomPick != topPick)
            {
                bottomResult.set(bottomSlot, bottomPick);
                moves.add(new Move(2, findCard(cards, bottomPick).getTitleRight(), bottomSlot, true));
                for (Iterator iter = bottomAvailable.iterator(); iter.hasNext();)
                {
                    c = (int) iter.next();
                    if (c==bottomPick)
                    {
                        iter.remove();
                        break;
                    }
                }
                break;
            }
        }
        return moves;
    }

    /**
     * Returns false when pairKeys is null, and true with nothing removed when fewer than two keys
     * remain, so then any titles match. Otherwise it compares "keyLeft_keyRight" with each key,
     * ignoring case. On the first hit it may remove that key, and it returns at once so the
     * iterator never advances over the changed list.
     */
    public boolean matchPair(String keyLeft, String keyRight, boolean removeIfTrue)
    {
        if (pairKeys != null)
        {
            if (pairKeys.size() < 2)
            {
                return true;
            }
            String searchKey = keyLeft + "_" + keyRight;
            Iterator iter = pairKeys.iterator();

            while (iter.hasNext())
            {
                String item = (String) iter.next();
                if (item.equalsIgnoreCase(searchKey))
                {
                    if (removeIfTrue)
                        pairKeys.remove(item);
                    return true;
                }
            }
        }
        return false;
    }

}
