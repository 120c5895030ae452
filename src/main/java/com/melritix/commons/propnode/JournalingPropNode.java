package com.melritix.commons.propnode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link PropNode} wrapper that logs many of the changes made to the content
 * of a given {@link PropNode}, including ones made through the wrapper itself.
 * The log is stored locally as a {@link List} of {@link JournalEntry}s, each
 * capable of reproducing one of the notable changes on a {@link PropNode} when
 * applied. Note that the {@link JournalingPropNode} wrapper is <b>not</b>
 * thread-safe as it is stateful, and cannot prevent others from modifying the
 * content of its {@link PropNode} through other means.
 */
@NotThreadSafe
@SuppressWarnings({ "Serial", "serial" })
public final class JournalingPropNode extends AbstractPropNode
		implements PropNode {

	// ----------------------------------------------------------------------
	// Instance Variables
	// ----------------------------------------------------------------------

	private final LogNode root;
	// Shared by every LogNode in the tree, because they are inner instances of this wrapper;
	// entries are kept in the order the changes were made.
	private final List<JournalEntry> journalEntries = new ArrayList<>();

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	/**
	 * Creates a {@link JournalingPropNode} wrapper for the given
	 * {@link PropNode}.
	 * 
	 * @param node
	 *            node to be wrapped (must be non-{@code null})
	 */
	public JournalingPropNode(PropNode node) {
		if (node == null)
			throw new IllegalArgumentException("node is null");

		// The root gets an empty path, so every recorded path is relative to the wrapped node and
		// can be replayed on another root.
		root = new LogNode(node, CollectionUtils.emptyImmutableList());
	}

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	@Override
	public String getName() {
		return root.getName();
	}

	@Override
	public Map<String, Object> getPropertyMap() {
		return root.getPropertyMap();
	}

	@Override
	public void putProperty(String key, Object value) {
		root.putProperty(key, value);
	}

	@Override
	public Map<String, PropNode> getChildMap() {
		return root.getChildMap();
	}

	@Override
	public PropNode addOrReplaceChild(String name) {
		return root.addOrReplaceChild(name);
	}

	/**
	 * Returns the list of {@link JournalEntry}s recorded thus far. The returned
	 * {@link List} is guaranteed not to be affected by recording of
	 * {@link JournalEntry}s in this wrapper.
	 * 
	 * @return recorded {@link JournalEntry}s
	 */
	public List<JournalEntry> getJournalEntries() {
		// A copy, so later recording or clearing does not change a list already handed out.
		return new ArrayList<>(journalEntries);
	}

	/**
	 * Clears the list of {@link JournalEntry}s recorded thus far.
	 */
	public void clearJournalEntries() {
		journalEntries.clear();
	}

	// ----------------------------------------------------------------------
	// LogNode Class
	// ----------------------------------------------------------------------

	/**
	 * A wrapper {@link PropNode} implementation responsible for reporting
	 * modifications made to the wrapped {@link PropNode}'s content.
	 */
	private final class LogNode extends AbstractPropNode {

		// ----------------------------------------------------------------------
		// Instance Variables
		// ----------------------------------------------------------------------

		private final PropNode node;
		/**
		 * Child names from the root down to this node, for example [a, b] for the grandchild b
		 * under a.
		 */
		private final List<String> path;
		/**
		 * Once set it is never cleared; a disposed node and its subtree pass changes through
		 * without recording anything.
		 */
		private boolean disposed;
		/**
		 * Child wrappers cached by name, so repeated lookups return the same LogNode and disposal
		 * can reach every wrapper handed out.
		 */
		private final Map<String, LogNode> childLogNodeMap = new HashMap<>();

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates a {@link LogNode} wrapper for the given {@link PropNode}
		 * positioned at the given path.
		 * 
		 * @param node
		 *            {@link PropNode} to be wrapped (must be non-{@code null})
		 * @param path
		 *            path of the given {@link PropNode} (must be non-
		 *            {@code null})
		 */
		public LogNode(PropNode node, List<String> path) {
			if (node == null)
				throw new IllegalArgumentException("node is null");
			if (path == null)
				throw new IllegalArgumentException("path is null");

			this.node = node;
			this.path = CollectionUtils.toImmutableList(path);
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public String getName() {
			return node.getName();
		}

		@Override
		public Map<String, Object> getPropertyMap() {
			final Map<String, Object> wrappedMap = node.getPropertyMap();
			// Only entrySet is overridden, so AbstractMap sends remove and clear through the set
			// below, where they are journaled; put is unsupported here, and additions go through
			// putProperty.
			return new AbstractMap<String, Object>() {

				@Override
				public Set<Map.Entry<String, Object>> entrySet() {
					final Set<Map.Entry<String, Object>> wrappedEntrySet = wrappedMap
							.entrySet();
					return new AbstractSet<Map.Entry<String, Object>>() {

						@Override
						public int size() {
							return wrappedEntrySet.size();
						}

						@Override
						public Iterator<Entry<String, Object>> iterator() {
							final Iterator<Map.Entry<String, Object>> wrappedIterator = wrappedEntrySet
									.iterator();
							return new Iterator<Map.Entry<String, Object>>() {

								private String lastKey;

								@Override
								public boolean hasNext() {
									return wrappedIterator.hasNext();
								}

								@Override
								public Entry<String, Object> next() {
									Map.Entry<String, Object> entry = wrappedIterator
											.next();
									// Kept because remove() takes no argument but must journal the
									// key of the entry last returned by next().
									lastKey = entry.getKey();
									return entry;
								}

								@Override
								public void remove() {
									// The delegate removes first, so a failed removal records
									// nothing; the removal is recorded as a put of null, which
									// putProperty replays as a removal.
									wrappedIterator.remove();
									if (!disposed)
										journalEntries.add(
												new PutPropertyEntry(path,
														lastKey, null));
								}

							};
						}

						@Override
						public void clear() {
							// Entries are recorded before clearing, because afterwards the keys
							// are no longer in the set to read.
							if (!disposed) {
								for (Map.Entry<String, Object> entry : wrappedEntrySet)
									journalEntries
											.add(new PutPropertyEntry(path,
													entry.getKey(), null));
							}
							wrappedEntrySet.clear();
						}

					};
				}

			};
		}

		@Override
		public void putProperty(String key, Object value) {
			// Delegated first, so a put that throws leaves no journal entry.
			node.putProperty(key, value);
			if (!disposed)
				journalEntries.add(new PutPropertyEntry(path, key, value));
		}

		@Override
		public Map<String, PropNode> getChildMap() {
			// A disposed node hands out the raw child map, with no wrapping and no journaling.
			return disposed ? node.getChildMap() : new LoggingChildMap();
		}

		@Override
		public PropNode addOrReplaceChild(String name) {
			// Replacing an existing child is journaled as a remove followed by an add, so replay
			// through addChild never meets a name already in use.
			if (!disposed && node.hasChild(name)) {
				// The old wrapper must leave the cache before wrap() below, or wrap() would return
				// it around the replaced node; disposing it stops changes made through stale
				// references from being journaled.
				LogNode wrapper = childLogNodeMap.remove(name);
				if (wrapper != null)
					wrapper.dispose();

				journalEntries.add(new RemoveChildEntry(path, name));
			}

			PropNode child = wrap(node.addOrReplaceChild(name));
			if (!disposed)
				journalEntries.add(new AddChildEntry(path, name));

			return child;
		}

		/**
		 * Disposes of this {@link LogNode} by disposing of all of its descendant
		 * {@link LogNode}s. Disposal is generally performed in response to the
		 * removal of the wrapped {@link PropNode} from its parent
		 * {@link PropNode}, which causes calls to the child map to no longer be
		 * relayed (rendering the entire wrapper tree obsolete). Disposal allows
		 * the {@link JournalingPropNode} wrapper to stop generating
		 * {@link JournalEntry}s for changes made to the entire wrapper tree.
		 */
		public void dispose() {
			// Disposal is idempotent and reaches every cached descendant before this node is
			// marked.
			if (!disposed) {
				for (LogNode node : childLogNodeMap.values())
					node.dispose();
				childLogNodeMap.clear();

				disposed = true;
			}
		}

		/**
		 * Wraps the given {@link PropNode} in a {@link LogNode}.
		 * 
		 * @param node
		 *            {@link PropNode} to be wrapped (must be non-{@code null})
		 */
		private PropNode wrap(PropNode node) {
			if (disposed)
				// Don't wrap anything if we're disposed.
				return node;

			String name = node.getName();
			// One wrapper per child name; the first wrap of a name fixes that wrapper's path as
			// this path plus the name.
			LogNode wrapper = childLogNodeMap.get(name);
			if (wrapper == null) {
				wrapper = new LogNode(node, CollectionUtils.immutableAdd(path, name));
				childLogNodeMap.put(name, wrapper);
			}
			return wrapper;
		}

		// ----------------------------------------------------------------------
		// LoggingChildMap Class
		// ----------------------------------------------------------------------

		/**
		 * A child {@link Map} implementation that logs changes to the wrapped
		 * {@link PropNode} child map while keeping the global journal advised on
		 * changes made to child {@link LogNode} objects due to their removal.
		 */
		private class LoggingChildMap extends AbstractMap<String, PropNode>
				implements Map<String, PropNode> {

			@Override
			public Set<Map.Entry<String, PropNode>> entrySet() {
				return new AbstractSet<Map.Entry<String, PropNode>>() {

					@Override
					public Iterator<Entry<String, PropNode>> iterator() {
						// Each iterator walks a freshly fetched child map of the wrapped node.
						final Iterator<Map.Entry<String, PropNode>> wrappedIterator = node
								.getChildMap().entrySet().iterator();
						return ConvertingIterator.makeIterator(wrappedIterator,
								entry -> {
									String name = entry.getKey();
									// Children are wrapped so that changes made through iterated
									// nodes are journaled with their full path.
									PropNode node = wrap(entry.getValue());
									return new SimpleImmutableEntry<String, PropNode>(
											name, node);
								}, entry -> {
									// On removal the cached wrapper is disposed and the removal
									// journaled before the underlying entry is removed.
									if (!disposed) {
										String name = entry.getKey();
										LogNode wrapper = childLogNodeMap
												.remove(name);
										if (wrapper != null)
											wrapper.dispose();

										journalEntries.add(new RemoveChildEntry(
												path, name));
									}
									wrappedIterator.remove();
									return true;
								});
					}

					@Override
					public int size() {
						return node.getChildCount();
					}

					@Override
					public boolean contains(Object o) {
						if (!(o instanceof Map.Entry<?, ?>))
							return false;
						Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
						// The lookup compares against the unwrapped child held by the wrapped
						// node's map.
						return node.getChildMap().containsKey(e.getKey()) && Objects
								.equals(node.getChildMap().get(e.getKey()), e.getValue());
					}

					@Override
					public boolean remove(Object o) {
						if (!(o instanceof Map.Entry<?, ?>))
							return false;
						Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
						if (node.getChildMap().containsKey(e.getKey()) && Objects
								.equals(node.getChildMap().get(e.getKey()), e.getValue())) {
							LogNode wrapper = childLogNodeMap.remove(e.getKey());
							if (wrapper != null)
								wrapper.dispose();
							PropNode n = node.getChildMap().remove(e.getKey());
							// Recorded only when a child was actually removed, under the removed
							// node's own name.
							if (!disposed && n != null)
								journalEntries.add(new RemoveChildEntry(path,
										n.getName()));
							return true;
						} else
							return false;
					}

					@Override
					public void clear() {
						node.getChildMap().clear();
						for (LogNode logNode : childLogNodeMap.values())
							logNode.dispose();
						childLogNodeMap.clear();
						if (!disposed)
							journalEntries.add(new RemoveChildrenEntry(path));
					}

				};
			}

			@Override
			public int size() {
				return node.getChildCount();
			}

			@Override
			public boolean containsKey(Object o) {
				return node.getChildMap().containsKey(o);
			}

			@Override
			public PropNode get(Object key) {
				PropNode n = node.getChildMap().get(key);
				// Children found by name are wrapped, so changes made through them are journaled.
				return n != null ? wrap(n) : null;
			}

			@Override
			public PropNode remove(Object key) {
				// The cached wrapper is disposed before the removal, even when the wrapped node
				// has no child under that key.
				LogNode logNode = childLogNodeMap.remove(key);
				if (logNode != null)
					logNode.dispose();

				PropNode n = node.getChildMap().remove(key);
				if (!disposed && n != null)
					journalEntries.add(new RemoveChildEntry(path, n.getName()));
				return n;
			}

			@Override
			public void clear() {
				node.getChildMap().clear();
				// Every cached wrapper is disposed, because none of the children survive the
				// clear.
				if (!disposed) {
					for (LogNode logNode : childLogNodeMap.values())
						logNode.dispose();
					childLogNodeMap.clear();

					journalEntries.add(new RemoveChildrenEntry(path));
				}
			}

		}

	}

	// ----------------------------------------------------------------------
	// JournalEntry Interface
	// ----------------------------------------------------------------------

	/**
	 * An entry for the log kept by the containing {@link JournalingPropNode}.
	 */
	public interface JournalEntry extends Labeled {

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		/**
		 * Reproduces the action recorded in the entry on the given
		 * {@link PropNode}.
		 * 
		 * @param root
		 *            {@link PropNode} to reproduce the action on (must be non-
		 *            {@code null})
		 */
		public void perform(PropNode root);

	}

	// ----------------------------------------------------------------------
	// AbstractJournalEntry Class
	// ----------------------------------------------------------------------

	/**
	 * An abstract {@link JournalEntry} implementation containing a path to a
	 * desired {@link PropNode}.
	 */
	private static abstract class AbstractJournalEntry
			implements JournalEntry, Serializable {

		// ----------------------------------------------------------------------
		// Class Variables
		// ----------------------------------------------------------------------

		public static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------
		// Instance Variables
		// ----------------------------------------------------------------------

		protected final List<String> path;

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates an {@link AbstractJournalEntry} based on the given path.
		 * 
		 * @param path
		 *            path to the target {@link PropNode} (must be non-
		 *            {@code null})
		 */
		public AbstractJournalEntry(List<String> path) {
			if (path == null)
				throw new IllegalArgumentException("path is null");

			this.path = CollectionUtils.toImmutableList(path);
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public final void perform(PropNode root) {
			// The path is walked from the given root through getChild, so a missing name fails
			// there; an empty path targets the root itself.
			PropNode node = root;
			for (String name : path)
				node = node.getChild(name);
			performLocal(node);
		}

		/**
		 * Performs the action recorded in the {@link AbstractJournalEntry} on
		 * the given target {@link PropNode} without regard for its location
		 * relative to the root {@link PropNode}.
		 * 
		 * @param node
		 *            target {@link PropNode}
		 */
		protected abstract void performLocal(PropNode node);

	}

	// ----------------------------------------------------------------------
	// PutPropertyEntry Class
	// ----------------------------------------------------------------------

	/**
	 * A {@link JournalEntry} representing {@link PropNode#putProperty(String, Object)}.
	 */
	@SuppressWarnings("Serial")
	private static class PutPropertyEntry extends AbstractJournalEntry
			implements Serializable, Labeled {

		// ----------------------------------------------------------------------
		// Class Variables
		// ----------------------------------------------------------------------

		public static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------
		// Instance Variables
		// ----------------------------------------------------------------------

		private final String key;
		private final Object value;

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates a new {@link PutPropertyEntry} with the given path,
		 * property key and value.
		 * 
		 * @param path
		 *            {@link PropNode} path (must be non-{@code null})
		 * @param key
		 *            property key (must be non-{@code null})
		 * @param value
		 *            property value (may be {@code null} for a removal)
		 */
		public PutPropertyEntry(List<String> path, String key, Object value) {
			super(path);
			this.key = key;
			this.value = value;
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public void performLocal(PropNode node) {
			// A null value replays as a removal of the key, which is how removals are recorded.
			node.putProperty(key, value);
		}

		@Override
		public String toString() {
			return "JournalingPropNode.PutPropertyEntry[path=" + path + ",key="
					+ key + ",value=" + value + "]";
		}

		@Override
		public String getDisplayName() {
			StringBuilder buf = new StringBuilder();
			buf.append("PUT ");
			for (String s : path)
				buf.append("/").append(s);
			// Path [a, b], key k and value 1 display as "PUT /a/b{k=1}".
			buf.append(String.format("{%s=%s}", key, value));
			return buf.toString();
		}

	}

	// ----------------------------------------------------------------------
	// AddChildEntry Class
	// ----------------------------------------------------------------------

	/**
	 * A {@link JournalEntry} representing {@link PropNode#addOrReplaceChild(String)}.
	 */
	@SuppressWarnings("Serial")
	private static class AddChildEntry extends AbstractJournalEntry
			implements Serializable, Labeled {

		// ----------------------------------------------------------------------
		// Class Variables
		// ----------------------------------------------------------------------

		public static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------
		// Instance Variables
		// ----------------------------------------------------------------------

		private final String name;

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates an {@link AddChildEntry} with the given path and child node
		 * name.
		 * 
		 * @param path
		 *            {@link PropNode} path (must be non-{@code null})
		 * @param name
		 *            name of the {@link PropNode} being added (must be non-
		 *            {@code null})
		 */
		public AddChildEntry(List<String> path, String name) {
			super(path);
			this.name = name;
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public void performLocal(PropNode node) {
			// Replayed with addChild: a replaced child is always journaled as a remove first, so
			// the name is free at this point.
			node.addChild(name);
		}

		@Override
		public String toString() {
			return "JournalingPropNode.AddChildEntry[path=" + path + ",name="
					+ name + "]";
		}

		@Override
		public String getDisplayName() {
			StringBuilder buf = new StringBuilder();
			buf.append("ADD ");
			for (String s : path)
				buf.append("/").append(s);
			// Path [a, b] and name c display as "ADD /a/b/c".
			buf.append("/").append(name);
			return buf.toString();
		}

	}

	// ----------------------------------------------------------------------
	// RemoveChildEntry Class
	// ----------------------------------------------------------------------

	/**
	 * A {@link JournalEntry} representing {@link PropNode#removeChild(String)}.
	 */
	@SuppressWarnings("Serial")
	private static class RemoveChildEntry extends AbstractJournalEntry
			implements Serializable, Labeled {

		// ----------------------------------------------------------------------
		// Class Variables
		// ----------------------------------------------------------------------

		public static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------
		// Instance Variables
		// ----------------------------------------------------------------------

		private final String name;

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates a {@link RemoveChildEntry} with the given path and child node
		 * name.
		 * 
		 * @param path
		 *            {@link PropNode} path (must be non-{@code null})
		 * @param name
		 *            name of the {@link PropNode} being removed (must be non-
		 *            {@code null})
		 */
		public RemoveChildEntry(List<String> path, String name) {
			super(path);
			this.name = name;
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public void performLocal(PropNode node) {
			node.removeChild(name);
		}

		@Override
		public String toString() {
			return "JournalingPropNode.RemoveChildEntry[path=" + path
					+ ",name=" + name + "]";
		}

		@Override
		public String getDisplayName() {
			StringBuilder buf = new StringBuilder();
			buf.append("REMOVE ");
			for (String s : path)
				buf.append("/").append(s);
			buf.append("/").append(name);
			return buf.toString();
		}

	}

	// ----------------------------------------------------------------------
	// RemoveChildrenEntry Class
	// ----------------------------------------------------------------------

	/**
	 * A {@link JournalEntry} representing {@link PropNode#removeChildren()}.
	 */
	@SuppressWarnings("Serial")
	private static class RemoveChildrenEntry extends AbstractJournalEntry
			implements Serializable, Labeled {

		// ----------------------------------------------------------------------
		// Class Variables
		// ----------------------------------------------------------------------

		public static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------

		/**
		 * Creates a {@link RemoveChildrenEntry} with the given path.
		 * 
		 * @param path
		 *            {@link PropNode} path (must be non-{@code null})
		 */
		public RemoveChildrenEntry(List<String> path) {
			super(path);
		}

		// ----------------------------------------------------------------------
		// Methods
		// ----------------------------------------------------------------------

		@Override
		public void performLocal(PropNode node) {
			node.removeChildren();
		}

		@Override
		public String toString() {
			return "JournalingPropNode.RemoveChildrenEntry[path=" + path + "]";
		}

		@Override
		public String getDisplayName() {
			StringBuilder buf = new StringBuilder();
			buf.append("REMOVE ");
			for (String s : path)
				buf.append("/").append(s);
			buf.append("/*");
			return buf.toString();
		}

	}

}
