package sav.outfit;

import javax.swing.tree.DefaultMutableTreeNode;

/** Stand-in for the maker's Zigzag library (sav.outfit): a tree node that knows its definition path. */
public class Node extends DefaultMutableTreeNode {
  public Node(Object userObject) {
    super(userObject);
  }

  /** The names from the root's child down to this node, joined by ':'. */
  public String defn() {
    StringBuffer sb = new StringBuffer();
    for (javax.swing.tree.TreeNode n : getPath()) {
      if (n == getRoot()) continue;
      if (sb.length() > 0) sb.append(':');
      sb.append(n.toString());
    }
    return sb.toString();
  }
}
