package com.melritix.lanet.commons.ui;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class provides acces to additional functionality inside the use of the
 * Jide Components library such as {@link CheckBoxTree}.
 */
public class JideUtils {
	/**
	 * This class cannot be instantiated.
	 */
	private JideUtils() {
	}

	//-------------------------------------------------------------------------
	// CheckBoxTree
	//-------------------------------------------------------------------------

	/**
	 * Returns the currently checked object tree paths of the given tree. If
	 * the tree is in dig-in mode, all the descendants of checked paths are
	 * also returned.
	 *
	 * @param tree the tree
	 * @return the checked paths
	 */
	public static List<TreePath> getCheckedTreePaths(CheckBoxTree tree) {
		// Descendants are found through TreeNode children, so every path's last component must be
		// a TreeNode; other node types cause a ClassCastException.
		CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
		// Get the checked paths
		TreePath[] paths = model.getSelectionPaths();
		// Null when nothing is checked; the result is then an empty list.
		if (paths == null) {
			paths = new TreePath[0];
		}
		if (model.isDigIn()) {
			// Fix results in digin mode
			List<TreePath> list = new ArrayList<TreePath>();
			Stack<TreePath> stack = new Stack<TreePath>();
			// Paths are pushed in reverse, and children below likewise, so pops give a depth-first
			// pre-order in the original order. A checked A with children A1 and A2 yields A, A1,
			// A2.
			for (int i = paths.length - 1; i >= 0; i--) {
				stack.push(paths[i]);
			}
			while (!stack.isEmpty()) {
				TreePath path = stack.pop();
				list.add(path);
				TreeNode node = (TreeNode) path.getLastPathComponent();
				for (int i = node.getChildCount() - 1; i >= 0; i--) {
					stack.push(path.pathByAddingChild(node
							.getChildAt(i)));
				}
			}
			return list;
		} else {
			// Fixed-size list backed by the array: add and remove throw
			// UnsupportedOperationException, unlike the ArrayList returned in dig-in mode.
			return Arrays.asList(paths);
		}
	}

	//-------------------------------------------------------------------------
	// CheckBoxList
	//-------------------------------------------------------------------------

	/**
	 * Returns all checked values of the given check box list.
	 *
	 * @param list the check box list
	 * @return the checked values
	 */
	public static List<Object> getCheckedListSelectedValues(CheckBoxList list) {
		// Copied into a new ArrayList in the list's order, so callers may modify the result.
		Object[] selectedValuesArray = list.getCheckBoxListSelectedValues();
		List<Object> selectedValues = new ArrayList<Object>();
		for (int i = 0; i < selectedValuesArray.length; i++) {
			selectedValues.add(selectedValuesArray[i]);
		}
		return selectedValues;
	}

}
