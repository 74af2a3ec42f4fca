// Stand-in for ChipsLayoutManager's IChildGravityResolver (not served here): gravity of one item in its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    int getItemGravity(int position);
}
