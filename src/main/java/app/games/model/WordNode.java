/*
 * Node with seven WordNode links, an id, text, enabled and visible flags, and a final
 * PurchaseInfo. The second group of getters are aliases. The four PurchaseInfo getters all return
 * position. The getLifetime…offPlan getters return the seven links in the order left, right, up,
 * down, next, prev, parent. Links can be replaced through setters, while position is fixed at
 * construction.
 */
package app.games.model;

import com.norvotix.utils.PurchaseInfo;

public class WordNode {
    public int id;
    public  WordNode leftChild;
    public WordNode rightChild;
    public WordNode upChild;
    public WordNode downChild;
    public WordNode nextChild;
    public WordNode prevChild;
    public WordNode parentNode;

    public final PurchaseInfo position;
    public String text;

    public boolean enabled;
    public boolean visible;
    /**
     * Default node: id -1, empty text, a new PurchaseInfo, every link null and both flags false.
     */
    public WordNode(){
        id=-1;
        text= "";
        position= new PurchaseInfo();
    }

    public WordNode(int id, String text,
                    final PurchaseInfo position,
                    boolean enabled, boolean visible

    ){
        this.id = id;
        this.text = text;
        // Each link gets its own fresh default node, so a new node's links are never null. Those
        // placeholder nodes have null links of their own, so any walk two steps deep reaches null.
        leftChild= new WordNode();
        rightChild=  new WordNode();
        upChild=  new WordNode();
        downChild= new WordNode();
        nextChild= new WordNode();
        prevChild=  new WordNode();
        parentNode= new WordNode();

        // The given PurchaseInfo is stored as is, so callers holding it share the same object.
        this.position = position;
        this.enabled=enabled;
        this.visible=visible;
    }

    public int getId() {
        return id;
    }

    public WordNode getLeftChild() {
        return leftChild;
    }

    public WordNode getRightChild() {
        return rightChild;
    }

    public WordNode getUpChild() {
        return upChild;
    }

    public WordNode getDownChild() {
        return downChild;
    }

    public WordNode getNextChild() {
        return nextChild;
    }

    public WordNode getPrevChild() {
        return prevChild;
    }

    public WordNode getParentNode() {
        return parentNode;
    }

    public PurchaseInfo getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * visible has no setter; it changes only through the constructor or the public field.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLeftChild(WordNode leftChild) {
        this.leftChild = leftChild;
    }

    public void setRightChild(WordNode rightChild) {
        this.rightChild = rightChild;
    }

    public void setUpChild(WordNode upChild) {
        this.upChild = upChild;
    }

    public void setDownChild(WordNode downChild) {
        this.downChild = downChild;
    }

    public void setNextChild(WordNode nextChild) {
        this.nextChild = nextChild;
    }

    public void setPrevChild(WordNode prevChild) {
        this.prevChild = prevChild;
    }

    public void setParentNode(WordNode parentNode) {
        this.parentNode = parentNode;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The product of this node; the lifetime tree hangs its discounted variants on the links. */
    public PurchaseInfo getProduct() {
        return position;
    }

    public PurchaseInfo getProductInfo() {
        return position;
    }

    public PurchaseInfo getPurchaseOffer() {
        return position;
    }

    public PurchaseInfo getFamilyType() {
        return position;
    }

    /**
     * The aliases run in step: 10 maps to leftChild, through to 70 for parentNode, one link per
     * step.
     */
    public WordNode getLifetime10offPlan() {
        return leftChild;
    }

    public WordNode getLifetime20offPlan() {
        return rightChild;
    }

    public WordNode getLifetime30offPlan() {
        return upChild;
    }

    public WordNode getLifetime40offPlan() {
        return downChild;
    }

    public WordNode getLifetime50offPlan() {
        return nextChild;
    }

    public WordNode getLifetime60offPlan() {
        return prevChild;
    }

    public WordNode getLifetime70offPlan() {
        return parentNode;
    }
}
