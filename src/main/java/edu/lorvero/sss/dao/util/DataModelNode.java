package edu.lorvero.sss.dao.util;

import edu.lorvero.sss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataModelNode extends HierarchicalResults.Node<String>{

	// The data model id (unique)
	private long id;
	
	// True when the second field is "1".
	private boolean readOnly;
	
	// The project code of the data model.
	private String third;
	
	// The title of the data model: this will be either NORMAL, MANUAL, or
	// some other string that uniquely identifies the separate containers.
	private String fourth;
	
	/**
	 * Fields in a node value are joined by this, e.g. "12:!::!::!:1:!::!::!:ABC" gives id 12,
	 * read-only, project code "ABC" and no title.
	 */
	private static final String SEP = ":!::!::!:";
	
	public static HierarchicalResults.NodeFactory<String> getNodeFactory() {
		return new DataModelFactory();
	}
	
	public static class DataModelFactory extends HierarchicalResults.NodeFactory<String> {
		
		public HierarchicalResults.Node<String> makeNode(String v) {
			return new DataModelNode(v);
		}
	}
	
	/**
	 * At least three fields are required; fewer throw IndexOutOfBoundsException, and a non-numeric
	 * first field throws NumberFormatException.
	 */
	public DataModelNode(String v) {
		super(v);
		final Collection<String> fields = 
			StringUtil.getInstance()
				.toCollection(v, SEP, null);
		
		// Use a java List so that 'get' becomes available.
		final List<String> strs = new ArrayList<String>(fields);
		
		this.id = Long.parseLong(strs.get(0));
		// Any value other than exactly "1" means writable.
		this.readOnly = strs.get(1).equals("1") ? true : false;
		this.third = strs.get(2);
		
		if (strs.size() > 3) {
			// Rejoin everything after the third field, so a title
			// containing the separator is kept whole.
			strs.remove(0);
			strs.remove(0);
			strs.remove(0);
			// With exactly three fields the title stays null.
			this.fourth = 
				StringUtil.getInstance().fromCollection(strs, SEP);
		}
	}
	
	public long getId() {
		return this.id;
	}
	
	public boolean isReadOnly() {
		return this.readOnly;
	}
	
	public String getProjectCode() {
		return this.third;
	}
	
	public String getTitle() {
		return this.fourth;
	}
	
	/**
	 * For our purposes in schedtool, 'third' will always be a project
	 * code (one of schedtool's 'spids').  'fourth' will always be a title
	 * for the container with 'NORMAL' and 'MANUAL' being the two types of
	 * containers that can belong to a connected data model.
	 * 
	 * @return whether the title is 'NORMAL'
	 */
	public boolean isNormal() {
		return "NORMAL".equals(this.fourth);
	}
	
	/**
	 * No title, NORMAL and MANUAL all collapse to the bare project code, so those nodes share a
	 * name; other titles give "ABC" + SEP + title.
	 */
	public String getName() {
		if (this.fourth == null || 
				"NORMAL".equals(this.fourth) || 
				"MANUAL".equals(this.fourth)) {
			return this.third;
		}
		else {
			return this.third + SEP + this.fourth; 
		}
	}
}
