/*
 * Holds one editable slot: a fixed slotIndex, an optional SmartEditText, and a row and column
 * position, all public and all except slotIndex reassignable.
 */
package app.model3;

import com.norvotix.widgets.SmartEditText;

public class EditSlot {
    public int row;
    public final int slotIndex;
    public SmartEditText editText;
    public int column;

    /**
     * Each constructor sets a different subset: unset row and column stay 0, and editText is null
     * except in the (index, editText) form.
     */
    public EditSlot(int row, int index){
        this.row=row;
        this.slotIndex=index;
        this.editText=null;
    }

    public EditSlot(int index){
        this.slotIndex=index;
        this.editText=null;
    }

    public EditSlot(int index, SmartEditText editText){
        this.slotIndex=index;
        this.editText=editText;
    }

    public EditSlot(int row, int column, int index){
        this.row=row;
        this.column=column;
        this.slotIndex=index;
    }


    public SmartEditText getEditText() {
        return editText;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getColumn() {
        return column;
    }
}
