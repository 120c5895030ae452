package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Provides renderer for a protocol definition or protocols/port combination.
 */
public class ProtocolApplicationMutableTreeNode extends DefaultMutableTreeNode {

	private final ProtocolApplicationRepository repository;
	
	/**
	 * Constructor
	 */
	public ProtocolApplicationMutableTreeNode(Object userObject, ProtocolApplicationRepository repository) {
		super(userObject);
		this.repository = repository;
	}

	/**
	 * Displays the node's value as a form of definition.
	 */
	@Override
	public String toString() {
		// Without a repository, or for any other mix of user object and leaf state, the default
		// text from the user object is used.
		if (repository != null) {
			// protocol/ports entries are shown when they are leaves
			if ((super.getUserObject() instanceof L4ProtocolPortsEntry) && super.isLeaf()) {
				return NFDisplayFilterParsers.getEntryString((L4ProtocolPortsEntry) super.getUserObject());
				
			// definition references are shown by name when they are not leaves
			} else if ((super.getUserObject() instanceof ProtocolApplicationDefinitionReference) && !super.isLeaf()) {
				// Yields an empty string when the referenced definition is not in the repository.
				return repository.getEntryName((ProtocolApplicationDefinitionReference) super.getUserObject());
			}
		}
		
		return super.toString();
	}
}
