package cz.obranix.embedded.core;

/**
 * Tree interface holds number of methods
 * used to manage and walk simple tree data structures.
 */
public interface Tree {

    /**
     * Get next peer.
     * @return the next sibling
     */
    public Tree getNext();

    /**
     * Get just previous peer.
     * @return the just previous sibling
     */
    public Tree getPrev();

    /**
     * Returns whether this tree node has a parent.
     * @return has a parent
     */
    public boolean hasParent();

    /**
     * Get parent tree node.
     * @return the parent
     */
    public Tree getParent();

    /**
     * Append tree node to defined parent.
     * @param prnt the parent node or null (detach the node)
     * @return this instance
     */
    public Tree setParent(Tree prnt);

    /**
     * Insert tree node as the first child of defined parent.
     * @param prnt the parent node or null (detach the node)
     * @return this instance
     */
    public Tree setParentFirstChild(Tree prnt);

    /**
     * Get the root tree node.
     * @return the root node
     */
    public Tree getRoot();

    /**
     * Get first peer.
     * @return the first peer
     */
    public Tree getFstPeer();

    /**
     * Get count of all children.
     * @return the children count
     */
    public int getChildCount();

    /**
     * Get first child.
     * @return the first child
     */
    public Tree getFstChild();

    /**
     * Get array of direct children.
     * @return the children array
     */
    public Tree[] getChildren();

    /**
     * Remove all children.
     * @return this node
     */
    public Tree removeAllChildren();

    /**
     * Remove from the parent's children list.
     * @return this node
     */
    public Tree remove();

    /**
     * Add as a prev peer.
     * @param peer peer node
     * @return the peer node
     */
    public Tree addPrev(Tree peer);

    /**
     * Add as a next peer.
     * @param peer peer node
     * @return the peer node
     */
    public Tree addNext(Tree peer);

    /**
     * Add as a child, make parent of the node.
     * @param child child node
     * @return the child node
     */
    public Tree addChild(Tree child);

    /**
     * Get the tree node item.
     * @return item
     */
    public Object getItem();

    /**
     * Set the tree node item.
     * @param val item
     */
    public void setItem(Object val);
}
