/*
 * Sibling chains are doubly linked, and each parent keeps first and last child pointers plus a
 * count. Every path that moves a node calls remove() on it before linking it in, so a node sits in
 * at most one chain. setParent and setParentFirstChild hand the work to addNext or addPrev on an
 * existing end child, and those keep the parent's end pointers and childCount in step.
 */
package cz.obranix.embedded.core;

/**
 * The simple tree node implementation with parent, previous, next and first child.
 * Graph managed by direct inserting/removing nodes.
 */
public class TreeNode implements Tree {

    /// peers list
    private TreeNode next;
    private TreeNode prev;
    /// tree structure, null -> not connected
    private TreeNode parent;
    private TreeNode fstChild;
    private TreeNode lstChild;
    /**
     * Equals the length of the chain from fstChild; getChildren relies on it to size and walk the
     * array.
     */
    private int childCount;
    /// the item associated with this tree node
    private Object item;

    /**
     * Create an empty tree node.
     */
    public TreeNode() {
    }

    /**
     * Create a tree node associated with an item.
     * @param item the associated item
     */
    public TreeNode(Object item) {
        this.item = item;
    }

    public Tree getNext() {
        return next;
    }

    public Tree getPrev() {
        return prev;
    }

    public boolean hasParent() {
        return null != parent;
    }

    public Tree getParent() {
        return parent;
    }

    public Tree setParent(Tree prnt) {
        TreeNode p = (TreeNode)prnt;
        if (null == p) {
            remove();
            return this;
        }
        // With existing children, the last child's addNext detaches this and gives it the parent;
        // children A,B then C.setParent(p) gives A,B,C with childCount 3. If this is already last,
        // nothing changes.
        if (null != p.lstChild) {
            if (p.lstChild != this) {
                p.lstChild.addNext(this);
            }
            return this;
        }
        // For an empty parent, this is detached from any old place and becomes both first and last
        // child.
        remove();
        this.parent = p;
        p.lstChild = p.fstChild = this;
        p.childCount++;
        return this;
    }

    public Tree setParentFirstChild(Tree prnt) {
        TreeNode p = (TreeNode)prnt;
        if (null != p && null != p.fstChild) {
            if (p.fstChild != this) {
                p.fstChild.addPrev(this);
            }
            return this;
        }
        // A null or childless parent falls through to setParent, which detaches this or makes it
        // the only child.
        return setParent(p);
    }

    public Tree getRoot() {
        TreeNode result = this;
        while (null != result.parent) {
            result = result.parent;
        }
        return result;
    }

    public Tree getFstPeer() {
        TreeNode result = this;
        while (null != result.prev) {
            result = result.prev;
        }
        return result;
    }

    public int getChildCount() {
        return childCount;
    }

    public Tree getFstChild() {
        return fstChild;
    }

    public Tree[] getChildren() {
        Tree[] result = new Tree[childCount];
        TreeNode child = fstChild;
        // The loop counts childCount steps rather than stopping at a null next, so every array
        // slot is filled.
        for (int i=0 ; i < childCount ; i++) {
            result[i] = child;
            child = child.next;
        }
        return result;
    }

    public Tree removeAllChildren() {
        TreeNode child = fstChild;
        while (null != child) {
            // remember the peer before remove() detaches it
            TreeNode nextChild = child.next;
            child.remove();
            child = nextChild;
        }
        return this;
    }

    public Tree remove() {
        // remove from parent
        if (null != parent) {
            // The parent's end pointers are fixed first, because they read this node's next and
            // prev before those links are cleared below.
            if (parent.fstChild == this) {
                parent.fstChild = next;
            }
            if (parent.lstChild == this) {
                parent.lstChild = prev;
            }
            parent.childCount--;
            parent = null;
        }
        // step between peers
        if (null != next) {
            next.prev = prev;
        }
        if (null != prev) {
            prev.next = next;
            prev = null;
        }
        next = null;
        return this;
    }

    public Tree addPrev(Tree peer) {
        TreeNode p = (TreeNode)peer;
        // Detaching first lets a node move out of any chain without stale links; its old parent's
        // count drops there and this parent's count rises below.
        p.remove();
        p.next = this;
        // prev shift operations
        if (null != prev) {
            p.prev = this.prev;
            this.prev.next = p;
        }
        this.prev = p;
        // parent shift operations
        if (null != this.parent) {
            p.parent = this.parent;
            if (this.parent.fstChild == this) {
                this.parent.fstChild = p;
            }
            this.parent.childCount++;
        }
        return p;
    }

    public Tree addNext(Tree peer) {
        TreeNode p = (TreeNode)peer;
        p.remove();
        p.prev = this;
        // next shift operations
        if (null != next) {
            p.next = this.next;
            this.next.prev = p;
        }
        this.next = p;
        // parent shift operations
        if (null != this.parent) {
            p.parent = this.parent;
            // As in addPrev, the peer becomes lstChild only when it is inserted after the current
            // last child.
            if (this.parent.lstChild == this) {
                this.parent.lstChild = p;
            }
            this.parent.childCount++;
        }
        return peer;
    }

    public Tree addChild(Tree child) {
        // Appends the child after the current last child and returns the child.
        return child.setParent(this);
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object val) {
        this.item = val;
    }
}
