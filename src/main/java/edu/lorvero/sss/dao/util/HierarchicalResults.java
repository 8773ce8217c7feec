package edu.lorvero.sss.dao.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.ScrollableResults;

/**
 * Object to create a basic hierarchical structure from Hibernate
 * results.  It takes Hibernate ScrollableResults containing n columns
 * as a parameter and builds a tree which is navigable.  The
 * children may be of any class, the parents link to the children
 * using a list and the tree is formed using internal nodes
 * which link the parents to the children.  We requires that each column in the 
 * results belongs to an n-1 relationship (ie, the
 * last column of the results is the lowest relation, which contains
 * no children.
 *
 */
public class HierarchicalResults<T> {
	
	private Collection<? extends Node<T>> contents = 
		new ArrayList<Node<T>>();
	
	private NodeFactory<T> nodeFactory = new NodeFactory<T>();
	
	public void process(final ScrollableResults rs) {
		// Always reads from the first row; that row's width fixes the number of levels for every
		// row.
		rs.first();
		final Object[] row = rs.get();
		
		// A null first row leaves contents as it was.
		if (row == null) {
			return;
		}
		
		// These hold the array which map out the 
		// structure of the tree as well as the number
		// of items in the tree.  The list of NodeLists
		// contain unique items of each depth in the tree,
		// and n_levels is the depth of the tree
		final int nCols = row.length;
		// The last column has no children, so 3 columns give links 0→1 and 1→2.
		final int n_levels = nCols - 1;
		final List<NodeList> tree = new ArrayList<NodeList>();
	
		// Build our array that makes up our tree.
		for (int i = 0; i < nCols; ++i) {
			// Each list holds the distinct values seen in one column, in first-seen order.
			tree.add(new NodeList());
		}
		
		do {
			// Make each parent connect to it's child, set that
			// up in our array 'tree'.
			
			// Get the parent for this level of relationship
			for (int i = 0; i < n_levels; ++i) {
				// Unchecked casts: a column of another type fails only where the value is used as
				// T.
				final T parent = (T)rs.get(i);
				final T child = (T)rs.get(i + 1);
			
				// build our object
				final Node<T> parentNode = tree.get(i).ensureNode(parent);
				
				// A null child ends this row's chain.
				if (child == null) {
					// Deeper columns of this row are not read.
					break;
				}
				final Node<T> childNode = tree.get(i + 1).ensureNode(child);
				// addChild ignores duplicates, so repeated rows do not add the same link twice.
				parentNode.addChild(childNode);
			}
		} while (rs.next());
		
		// Only top-level nodes are exposed; this collection is read-only but each node's children
		// list is not.
		contents = Collections.unmodifiableCollection(tree.get(0));
	}
	
	public Collection<? extends Node<T>> getContents() {
		return this.contents;
	}
	
	/**
	 * Must be set before process; nodes already built are not remade.
	 */
	public void setNodeFactory(NodeFactory<T> nf) {
		this.nodeFactory = nf;
	}
	
	public static class NodeFactory<T> {
		public Node<T> makeNode(T value) {
			return new Node<T>(value);
		}
	}
	
	/** This is a container class for a certain parent-child
	 * relationship.  Because each parent may have multiple
	 * children, this keeps a list of its distinct children.
	 * @param <T>
	 *
	 */
	public static class Node<T> {

		// The thing we're mapping to.
		private final T value;
		
		// Put all the children here
		private final Collection<Node<T>> children =
			new ArrayList<Node<T>>();
		
		public Node(T value) {
			this.value = value;
		}
		
		public T getValue() {
			return this.value;
		}
		
		public void addChild(Node<T> child) {
			// Duplicate check uses Node.equals, that is value equality, with a linear scan.
			if (children.contains(child) == false) {
				this.children.add(child);
			}
		}
		
		public Collection<Node<T>> getChildren() {
			return this.children;
		}
		
		/**
		 * Derived from the value alone, matching equals.
		 */
		public int hashCode() {
			return 95 + (this.value != null ? this.value.hashCode() : 0);
		}
		
		public boolean equals(Object o) {
			
			if (o == null) {
				return false;
			}
			
			if (o == this) {
				return true;
			}
			
			// Exact class match, so a DataModelNode never equals a plain Node with the same value.
			if (o.getClass().equals(this.getClass()) == false) {
				return false;
			}
			
			final Node<?> n = (Node<?>)o;
			
			if (this.value == n.value) {
				return true;
			}
			
			return this.value != null ?
					this.value.equals(n.value) : n.value.equals(this.value);
		}
	}
	
	private class NodeList extends ArrayList<Node<T>> {
		public static final long serialVersionUID = 1L;
		
		public NodeList() { 
			super();
		}

		/**
		 * One node per distinct value per level, so a child reached from two parents is one shared
		 * node.
		 */
		public Node<T> ensureNode(final T value) {
			for (Node<T> v : this) {
				if (v.value.equals(value)) {
					return v;
				}
			}
			
			// No node found?  Then create one, put in our list, and return it.
			Node<T> n = HierarchicalResults.this.nodeFactory.makeNode(value);
			this.add(n);
			
			return n;
		}
	}
}
