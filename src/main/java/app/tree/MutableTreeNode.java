package app.tree;

/**
 * Interface for building tree nodes.
 */
public interface MutableTreeNode extends TreeNode {

  /**
   * add a child node.
   *
   * @param node node to add
   */
  void addChild(MutableTreeNode node);

  /**
   * removes the child node
   *
   * @param node node to remove
   */
  void removeChild(MutableTreeNode node);
}
