/*
 * Binary tree node holding a Bounds with left and right children.
 */
package com.SybeNex.ui;

final class TreeNode {
	Bounds bounds;
	TreeNode left;
	TreeNode right;

	public TreeNode() {
	}
}
