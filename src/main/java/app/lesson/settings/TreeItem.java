/*
 * Holds a numbered, named node whose children list, when present, contains SubItem entries. clone
 * copies one level deep: it builds new SubItem objects, but each copy still shares its own
 * children list with the original.
 */
package app.lesson.settings;

import java.util.ArrayList;
import java.util.Iterator;

public class TreeItem {
    public ArrayList children;
    public int id;
    public String name;

    public TreeItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public TreeItem clone() {
        TreeItem treeItem = new TreeItem(this.id, this.name);
        // A null or empty list leaves the copy's children null, so an empty list does not survive
        // cloning.
        if (!(this.children == null || this.children.isEmpty())) {
            ArrayList childCopies = new ArrayList();
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                // Every element must be a SubItem, or the cast throws ClassCastException.
                childCopies.add(((SubItem) it.next()).clone());
            }
            treeItem.setChildren(childCopies);
        }
        return treeItem;
    }

    public int getId() {
        return this.id;
    }

    public ArrayList getChildren() {
        return this.children;
    }

    public String getName() {
        return this.name;
    }

    public void setChildren(ArrayList children) {
        this.children = children;
    }

    public static class SubItem {
        public int id;
        public String name;
        public ArrayList children;

        public SubItem(int id, String name, ArrayList children) {
            this.id = id;
            this.name = name;
            this.children = children;
        }

        public SubItem clone() {
            // The copy gets the same children reference, so changes made through either object's
            // list show in both.
            return new SubItem(this.id, this.name, this.children);
        }

        public int getId() {
            return this.id;
        }

        public ArrayList getChildren() {
            return this.children;
        }

        public String getName() {
            return this.name;
        }

        public void setChildren(ArrayList children) {
            this.children = children;
        }
    }
}
