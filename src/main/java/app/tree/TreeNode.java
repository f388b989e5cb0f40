package app.tree;

import java.util.Enumeration;

/**
 * Generic tree interface.
 * A TreeNode is a node in a tree, which only needs to know its parent and have a way of accessing its children (if any).
 */
public interface TreeNode {

  /**
   * @return an enumeration of the receiver's children
   * or an empty enumeration if the receiver is a leaf
   */
  Enumeration getChildren();

  /**
   * @return the parent of the receiver
   */
  TreeNode getParent();
}
