/*
 * Supplies the pages of a four-page pager from a list of Setting products, giving each page the
 * product it prices along with the whole list. createFragment builds each page and records it, and
 * updateSelection later pushes the selected position to every recorded page, so each page can
 * check or clear its own radio button. Both paths first prune pages whose lifecycle has reached
 * DESTROYED from the shared list, so only live pages are kept and updated.
 */
package onboarding;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import model3.Setting;

import java.util.ArrayList;
import java.util.Iterator;

public class PagesAdapter extends FragmentStateAdapter {
    /**
     * Raw list of Setting objects; a null or empty list gives zero pages.
     */
    public final ArrayList purchases;
    public final ArrayList fragments;

    public PagesAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList list) {
        super(fragmentActivity);
        purchases = list;
        this.fragments = new ArrayList();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position doubles as the page type that picks the layout and the offer shown.
        // Position 1 gets the first product whose name matches the family name, ignoring case, and
        // every other position gets the subscription product. If nothing matches, the page gets no
        // purchase at all.
        ProgressPageFragment f = ProgressPageFragment.newInstance(position);

        switch (position) {
            case 1:
                for(Object o : purchases){
                    Setting purchase = (Setting) o;
                    if(purchase.getName().equalsIgnoreCase("com.fel.one.family")) {
                        f.setPurchases(purchase,purchases);
                        break;
                    }
                }
                break;
            default:
                for(Object o : purchases){
                    Setting purchase = (Setting) o;
                    if(purchase.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                        f.setPurchases(purchase,purchases);
                        break;
                    }
                }
                break;
        }
        // Fragments the pager has already destroyed are dropped before the new one is kept.
        removeDestroyedFragments();
        fragments.add(f);
        return f;
    }

    @Override
    public int getItemCount() {
        // Pages 0 to 3 exist only once a non-empty list is supplied.
        return (purchases!=null && !purchases.isEmpty())?4:0;
    }

    private void removeDestroyedFragments() {
        Iterator it = fragments.iterator();
        while (it.hasNext()) {
            Fragment fr = (Fragment) it.next();
            if (fr.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                it.remove();
            }
        }
    }

    /**
     * Forwards to every tracked page that has not been destroyed.
     */
    public void updateSelection(int position) {
        // Pruning first means only live pages receive the call; a page whose view is not built yet
        // ignores it because its radio button is still null.
        removeDestroyedFragments();
        if (!fragments.isEmpty()) {
            for (Object element : fragments) {
                ProgressPageFragment progressPageFragment = (ProgressPageFragment) element;
                progressPageFragment.updateSelection(position);
            }
        }
    }
}
