/*
 * Tree node that holds a short value and width, child nodes reached through the childIndex cursor,
 * and a state byte; createWithChildren must allocate childNodes before setChild or currentChild
 * use it.
 */
package app.text;

public final class TreeNode {
	
	public short value;
	public short width;
	public int[] children;
	public TreeNode[] childNodes;
	public short childIndex;
	public boolean visited;
	
	/** 0 init, 1 looping, 2 complete */
	public byte state;
	
	public TreeNode() {
		// We need this default initializer
	}

	public TreeNode(int value_) {
		value = (short) value_;
	}

	public static TreeNode createWithChildren(int n){
		TreeNode node = new TreeNode();
		node.childNodes = new TreeNode[n];
		return node;
	}
	
	public void setChild(int col, TreeNode node){
		childNodes[col] = node;
	}
	
	public TreeNode currentChild(){
		return childNodes[childIndex];
	}
	
	/**
	 * Moving the cursor puts state back to 0, so each newly selected child starts from the init
	 * state.
	 */
	public void setChildIndex(int childrenIndex){
		childIndex = (short) childrenIndex;
		state = 0;
	}
	
	public void setStateActive() {
		state = 1;
	}
	
	public void setStateDone() {
		state = 2;
	}

}
