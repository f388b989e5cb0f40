package app.tree;

import java.io.Serializable;

/**
 * Wrapper class for serializing a tree.
 *
 */
public class TreeNodeWrapper implements Serializable {

  /**
   * Serializing fails unless the wrapped node object is Serializable.
   */
  public TreeNode node;
  
  public TreeNodeWrapper(TreeNode node) {
    this.node = node;
  }
}
