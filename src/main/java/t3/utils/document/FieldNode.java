/*
 * Represents one named, typed value in a tree of document fields, and carries the per-node state
 * used when comparing and merging trees: flags, a comment, a merge status, a binding, an expansion
 * state and a link to another node. Nodes point upward through parent, and the path methods walk
 * that chain until they reach a DiffLeaf, which acts as the container boundary, so qualified names
 * and path lists start just below it. Downward lookups step only through DiffDocument and
 * DiffArray nodes, since this class itself reports no children. Text search renders the node with
 * FieldTextWriter and matches against that text, and registerConverters sets up XStream aliases
 * for the class and its fields.
 */
package t3.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.StringMatcher;
import t3.utils.FieldVisitor;
import t3.utils.binding.Binding;
import t3.utils.bson.FieldTextWriter;

public class FieldNode {

    // Field names below are looked up by name in registerConverters.
    public static final String POSITIONAL_OPERATOR = "$";

    /**
     * Extra objects keyed by class, created lazily by ensureAttachments; the map stays null until
     * the first setAttachment or getOrCreateAttachment call, and getAttachment treats null as
     * having no entries.
     */
    private Map<Class<?>, Object> attachments = null;
    protected FieldType type;
    protected String name;
    protected Object value;
    /**
     * The DiffLeaf this node belongs to; while it is unset, getContainerHead, getContainerLast and
     * applyVisitor return null and isInContainerPath returns false.
     */
    protected DiffLeaf container = null;
    protected FieldNode parent = null;
    protected boolean flagged  = false;
    protected boolean modified = false;
    protected String comment = "";

    protected DiffArray array = null;
    /**
     * Starts as IDENTICAL; getMergeRoot only acts when this status is one of ONE_SIDE_ONLY.
     */
    private DiffStatus mergeMode = DiffStatus.IDENTICAL;
    private Binding binding;
    private boolean expanded;
    private FieldNode linked;

    /**
     * Carries only the type description, name and value, in that insertion order; parent, flags,
     * attachments and all other state are dropped, so fromMap rebuilds a detached node with
     * default state.
     */
    public Map toMap() {
        Map map = new LinkedHashMap();
        map.put("type", type.getDescription());
        map.put("name", name);
        map.put("value", value);
        return map;
    }

    public static FieldNode fromMap(Map map) {
        // The casts throw ClassCastException when the map holds a non-String type or name.
        FieldType type = FieldType.fromString((String) map.get("type"));
        String name = (String) map.get("name");
        Object value = map.get("value");
        return new FieldNode(name, type, value);
    }

    /**
     * Leaves value and parent null; setParent can attach the node later.
     */
    public FieldNode(final String name, final FieldType ftype) {

        this.name = name;
        this.type = ftype;
    }

    public FieldNode(final String name, final FieldType ftype, final Object value) {

        this( name, ftype );

        this.value = value;
    }

    public FieldNode(final FieldNode parent, final String name, final FieldType ftype) {

        this.parent  = parent;
        this.name = name;
        this.type = ftype;
    }

    public FieldNode(final FieldNode parent, final String name, final FieldType ftype, final Object value) {

        this.parent = parent;
        this.name = name;
        this.type = ftype;
        this.value = value;
    }

    public void setParent( final FieldNode parent ) {

        this.parent = parent;
    }

    /**
     * Empty both when no attachment was ever stored and when none is stored under this exact class
     * key; lookup matches the class itself, not its subclasses or supertypes.
     */
    public Optional getAttachment(final Class<?> klass) {
        return Optional.ofNullable( this.attachments != null ? this.attachments.get( klass ) : null);
    }

    /**
     * Checks this node first and then each ancestor in turn, so the nearest stored attachment
     * wins; returns empty after passing the topmost node.
     */
    public Optional findInheritedAttachment( final Class<?> aClass ) {

        FieldNode parent = this;
        while (parent != null) {
            final Optional attachment = parent.getAttachment( aClass );

            if (attachment.isPresent()) return attachment;

            parent = parent.getParent();
        }

        return Optional.empty();
    }

    /**
     * ConcurrentHashMap.computeIfAbsent runs the supplier at most once per missing key; when the
     * supplier returns null nothing is stored and null is returned.
     */
    public Object getOrCreateAttachment(final Class<?> klass, final Supplier<?> supplier) {
        ensureAttachments();
        return this.attachments.computeIfAbsent(klass, k -> supplier.get());
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null class or object throws
     * NullPointerException.
     */
    public void setAttachment(final Class<?> klass, final Object object) {

        ensureAttachments();

        this.attachments.put( klass, object );
    }

    /**
     * The null check and the creation run under this node's lock, so two threads entering together
     * install a single map.
     */
    private synchronized void ensureAttachments() {
        if (this.attachments == null) {
            this.attachments = new ConcurrentHashMap<>();
        }
    }

    public FieldType getType() {

        return this.type;
    }

    public void setType( final FieldType type ) {

        this.type = type;
    }

    public Object getValue() {

        return this.value;
    }

    /**
     * Hands this node itself to the visitor, while applyVisitor hands the visitor to the container
     * and returns null when there is none.
     */
    public Object accept(final FieldVisitor visitor) {
        return visitor.visit( this );
    }

    public void setValue( final Object value ) {

        this.value = value;
    }

    public String getName() {

        return this.name;
    }

    public void setName( final String name ) {

        this.name = name;
    }

    public FieldNode getParent() {

        return this.parent;
    }

    /**
     * Returns the topmost ancestor, or this node when it has no parent.
     */
    public FieldNode getRoot() {

        FieldNode result = this;
        while (result != null && result.getParent() != null) {
            result = result.getParent();
        }

        return result;
    }

    public boolean isRootContainer() {

        return false;
    }

    /**
     * Starts at the parent and compares by identity, so a node is not its own ancestor and an
     * equal but distinct node does not count.
     */
    public boolean hasAncestor(final FieldNode node) {

        FieldNode cursor = this.parent;
        while (cursor != null) {
            if (cursor == node) return true;

            cursor = cursor.parent;
        }

        return false;
    }

    /**
     * This class has no children; getChild returns null and getChildren an empty list, so only
     * subclasses that override them can be descended.
     */
    public int childCount() {
        return 0;
    }

    public FieldNode getChild( final String name) {
        return null;
    }

    /**
     * Requires a parent: a node without one throws NullPointerException. Every child of the parent
     * except this node, compared by identity, is returned in the parent's order.
     */
    public Collection getSiblings() {

        final Collection result = new ArrayList();

        for (FieldNode child : (List<FieldNode>) this.parent.getChildren()) {
            if (child instanceof FieldNode && child != this) {
                result.add(child);
            }
        }

        return result;
    }

    public boolean isFlagged() {

        return this.flagged;
    }

    public void setFlagged( final boolean value ) {

        this.flagged = value;
    }

    public boolean isModified() {

        return this.modified;
    }

    public void setModified( final boolean value ) {

        this.modified = value;
    }

    public String getComment() {

        return this.comment;
    }

    public void setComment( final String comment ) {

        this.comment = comment;
    }

    public DiffLeaf getContainer() {

        return this.container;
    }

    /**
     * Null when no container is set; otherwise the container's head, and getContainerLast likewise
     * returns its last entry.
     */
    public Object getContainerHead() {

        Object result = null;
        if ( this.container != null ) {
            result = this.container.getHead();
        }
        return result;
    }

    public Object getContainerLast() {

        Object result = null;
        if ( this.container != null ) {
            result = this.container.getLast();
        }
        return result;
    }

    public Object applyVisitor( final FieldVisitor visitor ) {

        Object result = null;
        final DiffLeaf container = this.container;
        if ( container != null ) {
            result = container.acceptVisitor(visitor);
        }

        return result;
    }

    /**
     * Prepends each ancestor's name and a dot, stopping at the first DiffLeaf or at the top; for a
     * DiffLeaf holding a, which holds b, node b gives "a.b", and a node with no parent gives just
     * its own name.
     */
    public String getQualifiedName() {

        final StringBuilder result = new StringBuilder( this.name );
        FieldNode cursor = this.parent;
        while ( cursor != null && ! ( cursor instanceof DiffLeaf ) ) {
            result.insert( 0, '.' );
            result.insert( 0, cursor.name );
            cursor = cursor.parent;
        }

        return result.toString();
    }

    /**
     * The dotted path of the field, as {@link #getQualifiedName()}.
     */
    public String getFieldPath() {
        return getQualifiedName();
    }

    public boolean hasChildren() {
        return childCount() > 0;
    }

    /**
     * Returns the full path as a list of names, from the root child down to this node.
     */
    public List getPathNames() {
        // Uses the same walk and stop rule as getQualifiedName, so joining this list with dots
        // yields the qualified name; in the a, b example it returns [a, b].
        final List result = new ArrayList();
        result.add( this.name );
        FieldNode cursor = this.parent;
        while ( cursor != null && ! ( cursor instanceof DiffLeaf ) ) {
            result.add( 0, cursor.name );
            cursor = cursor.parent;
        }
        return result;
    }

    /**
     * Returns the path as a list of nodes, from the topmost ancestor below the container
     * down to this node (index last).
     */
    public List getPathNodes() {
        final List result = new ArrayList();
        result.add( this );
        FieldNode cur = this.parent;
        // Same boundary as getPathNames, so each node here pairs with the name at the same index
        // there.
        while ( cur != null && !( cur instanceof DiffLeaf ) ) {
            result.add( 0, cur );
            cur = cur.parent;
        }
        return result;
    }

    /**
     * Looks only at the direct parent's type; isInArray does the same check for ARRAY.
     */
    public boolean isInDocument() {

        return this.parent != null && this.parent.getType() == FieldType.DOCUMENT;
    }

    /**
     * Compares this node's qualified name with the container's current path as plain strings.
     */
    public boolean isInContainerPath() {

        final String qname = getQualifiedName();
        if ( getContainer() == null ) return false;

        return qname.equals( getContainer().getCurrentPath() );
    }

    public boolean isInArray() {

        return this.parent != null && this.parent.getType() == FieldType.ARRAY;
    }

    public DiffArray getArray() {
        return this.array;
    }

    public DiffStatus getMergeMode() {
        return this.mergeMode;
    }

    public void setMergeMode(final DiffStatus mergeMode) {
        this.mergeMode = mergeMode;
    }

    public Binding getBinding() {
        return this.binding;
    }

    public void setBinding(final Binding binding) {
        this.binding = binding;
    }

    /**
     * Writes the same field as setMergeMode.
     */
    public void setMergeModeValue(final DiffStatus value) {
        this.mergeMode = value;
    }

    public FieldNode getLinked() {
    	return linked;
    }

    public void setLinked(final FieldNode value) {
        linked = value;
    }

    public boolean isExpanded() {
		return expanded;
	}

    public void setExpanded(final boolean value) {
		expanded = value;
	}

    public FieldNode resolveFrom(final List names, final int start) {
        return resolvePath(names, start, names.size());
    }

    /**
     * Each entry of names is a FieldNode used as a template: every step descends by the template's
     * name and must land on a node of the template's type, or the result is null. Steps run from
     * start to the smaller of end and the list size; when no step runs, and when names is null,
     * this node is returned. Example: templates [a:DOCUMENT, b:STRING] from 0 to 2 give this.a.b
     * only if a is found and is a DOCUMENT and b has type STRING.
     */
    public FieldNode resolvePath(final List names, final int start, final int end) {

        FieldNode result = null;
        if ( names == null ) {
            result = this;
        } else {
            FieldNode cursor = this;
            FieldNode template;
            final int endPosition = Math.min( names.size(), end );
            for ( int i = start; i < endPosition; i++ ) {
                template = (FieldNode) names.get( i );
                // Only documents and arrays can be descended; reaching a leaf before the last step
                // ends resolution with null.
                if (cursor instanceof DiffDocument) {
                    cursor = cursor.getChild( template.name );
                } else if (cursor instanceof DiffArray) {
                    cursor = ((DiffArray) cursor).getElement( template.name );
                } else {
                    cursor = null;
                }

                if ( cursor == null || cursor.getType() != template.type ) {
                    cursor = null;
                    break;
                }
            }
            result = cursor;
        }

        return result;
    }

    /**
     * Takes plain string names and checks no types; an empty list returns this node, and any
     * missing step returns null.
     */
    public FieldNode resolveNames( final List names ) {

        FieldNode result = null;
        if ( names.isEmpty() ) {
            result = this;
        } else {
            FieldNode cursor = this;
            String targetName;
            for ( int i = 0; i < names.size(); i++ ) {
                targetName = (String) names.get( i );
                // A "$" segment is skipped without moving the cursor, so "a.$.b" resolves the same
                // as "a.b".
                if ( !targetName.equals(FieldNode.POSITIONAL_OPERATOR)
                ) {
                    if (cursor instanceof DiffDocument) {
                        cursor = cursor.getChild( targetName );
                    } else if (cursor instanceof DiffArray) {
                        cursor = ((DiffArray) cursor).getElement( targetName );
                    } else {
                        cursor = null;
                    }
                    if ( cursor == null ) {
                        break;
                    }
                }
            }
            result = cursor;
        }

        return result;
    }

    /**
     * Splits on literal dots, so "a.0.b" descends to a, then to the element named "0" when a is a
     * DiffArray, then to b; a null path returns null rather than this node.
     */
    public FieldNode resolve( final String path ) {

        FieldNode result = null;
        if ( path != null ) {
            result = resolveNames( Arrays.asList( path.split( "\\." ) ) );
        }
        return result;
    }

    /**
     * Same lookup as resolve, returning the found node's value; a missing node and a node holding
     * null both give null.
     */
    public Object resolveValue( final String path ) {

        Object result = null;
        if ( path != null ) {
            final FieldNode node = resolveNames( Arrays.asList( path.split( "\\." ) ) );
            if ( node == null ) {
                result = null;
            } else {
                result = node.getValue();
            }
        }
        return result;
    }

    /**
     * Climbs while the parent has the same one-side-only status and returns the highest such node,
     * so for a subtree present on one side only it gives that subtree's top. Any other status,
     * including null, returns null.
     */
    public FieldNode getMergeRoot() {

        FieldNode result = null;

        if ( this.mergeMode != null && DiffStatus.ONE_SIDE_ONLY.contains( this.mergeMode ) ) {
            FieldNode node = this;
            while ( node.parent != null && this.mergeMode.equals( node.parent.mergeMode ) ) {
                node = node.parent;
            }
            result = node;
        }

        return result;
    }

    /**
     * Comparison is chosen by this node's value: two Patterns match when flags and source text
     * match, because Pattern has no value equality; byte arrays match by content; anything else
     * uses Objects.equals, so two null values match. A null other node never matches.
     */
    public boolean hasSameValue( final FieldNode other ) {

        boolean result = true;

        if ( other == null) {
            result = false;
        } else if (this.value instanceof Pattern) {
            if ( other.value instanceof Pattern ) {
                final Pattern thisPattern  = (Pattern) this.value;
                final Pattern otherPattern = (Pattern) other.value;
                result = thisPattern.flags() == otherPattern.flags()
                    && thisPattern.pattern().equals( otherPattern.pattern() );
            } else {
                result = false;
            }
        } else if (this.value instanceof byte[]) {
            if ( other.value instanceof byte[] ) {
                final byte[] thisData  = (byte[]) this.value;
                final byte[] otherData = (byte[]) other.value;
                result = Arrays.equals( thisData, otherData );
            } else {
                result = false;
            }
        } else {
            result = Objects.equals( this.value, other.value );
        }

        return result;
    }

    /**
     * Null, an empty String, a zero-length object array and an empty Collection count as empty;
     * any other value, including numbers, booleans, maps and primitive arrays such as byte[], does
     * not.
     */
    public boolean isEmpty() {

        boolean result = false;

        if (this.value == null) {
            result = true;
        } else if (this.value instanceof String) {
            final String strValue = (String) this.value;
            result = strValue.isEmpty();
        } else if (this.value instanceof Object[]) {
            final Object[] arrayValue = (Object[]) this.value;
            result = arrayValue.length == 0;
        } else if (this.value instanceof Collection) {
            result = ((Collection<?>) this.value).isEmpty();
        }

        return result;
    }

    /**
     * Final and simply the negation of isEmpty, so subclasses change both by overriding isEmpty;
     * the REMOVE_EMPTY mode in FieldTreeBuilder filters on it.
     */
    public final boolean hasValue() {

        return ! isEmpty();
    }

    @Override
    public String toString() {

        String result;

        // Shows only the value, not the name or type; a null value prints as "null".
        if (this.value == null) {
            result = "null";
        } else {
            result = this.value.toString();
        }

        return result;
    }

    public List getChildren() {

        return Lists.newArrayList();
    }

    public List getDescendants() {

        // Guava's pre-order traversal yields this node first, then each child's subtree in child
        // order.
        return Lists.newArrayList(new FieldNodeTraverser(this).preOrderTraversal( this ));
    }

    /**
     * Recurses through DOCUMENT, ARRAY and OBJECT nodes and collects every other node in
     * depth-first order; a container-typed node without children adds nothing, not even itself.
     */
    public List<FieldNode> getLeaves() {
        final List result = new ArrayList();

        if (!isLeafType()) {
            for (FieldNode child : (List<FieldNode>) getChildren() ) {
                result.addAll( child.getLeaves() );
            }
        } else {
            result.add( this );
        }

        return result;
    }

    public boolean isOwnContainer() {

        return getContainer() == this;
    }

    /**
     * Every type other than these three counts as a leaf, including NULL.
     */
    public boolean isLeafType() {
        return !getType().equals( FieldType.DOCUMENT ) && !getType().equals( FieldType.ARRAY)
            && !getType().equals(FieldType.OBJECT)
            ;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, matching the way matchText
     * lowers the search text.
     */
    private String toText(final boolean caseSensitive) {
        String allText = new FieldTextWriter().write( this );
        if (!caseSensitive) {
            allText = allText.toLowerCase( Locale.ROOT );
        }
        return allText;
    }

    /**
     * When caseSensitive is false both the search text and the rendered text are lowercased; the
     * matcher receives (search, source) and its result is returned as is, its type chosen by the
     * caller.
     */
    public Object matchText(final String text, final boolean caseSensitive, final FieldTextMatcher matcher) {
        String search = text;
        if (!caseSensitive) {
            search = search.toLowerCase( Locale.ROOT );
        }

        return matcher.apply( search, toText( caseSensitive ) );
    }

    public boolean containsText(final String text, final boolean caseSensitive) {
        try {
            // The matcher's result is cast to boolean; any exception from rendering or matching
            // yields false.
            return (boolean) matchText( text, caseSensitive, (search, source) -> source.contains( search ) );
        } catch (Exception ex) {
            return false;
        }
    }

    public List matchingTexts(final String text, final boolean caseSensitive) {
        final List result = new ArrayList();

        // Blank text, including null, returns an empty list before anything is rendered; otherwise
        // StringMatcher.findAll supplies the list, and any exception returns the empty list.
        if (StringUtils.isBlank( text )) {
            return result;
        }

        try {
            return (List) matchText( text, caseSensitive, (search, source) -> StringMatcher.findAll( source, search ) );
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * Here text is a regular expression, and each match becomes a Pair of start and end offsets
     * into the rendered text, end exclusive; pattern "ab" in "xabyab" gives (1,3) and (4,6). Case
     * folding uses the CASE_INSENSITIVE flag instead of lowercasing, so the offsets refer to the
     * unchanged text.
     */
    public List findMatchRanges(final String text, final boolean caseSensitive) {
        final List ranges = new ArrayList();

        if (StringUtils.isBlank( text )) return ranges;

        final Pattern pattern;

        if (caseSensitive) {
            pattern = Pattern.compile(text, Pattern.UNICODE_CHARACTER_CLASS );
        } else {
            pattern = Pattern.compile(text, Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE );
        }

        final FieldTextWriter writer = new FieldTextWriter();

        // An exception while rendering or matching ends the search, and the ranges found before it
        // are returned.
        try {
            final String source = writer.write( this );
            final Matcher matcher = pattern.matcher( source );
            while (matcher.find()) {
                final Pair range = new Pair( matcher.start(), matcher.end() );
                ranges.add( range );
            }
        } catch (Exception ex) {

        }

        return ranges;
    }

    /**
     * Copies only name, type and value; the value object itself is shared, while parent,
     * container, flags, attachments and merge state start at their defaults.
     */
    public FieldNode copyShallow() {

        FieldNode result = new FieldNode( this.name, this.type );
        result.value = this.value;

        return result;
    }

    /**
     * Registers one alias for the class and three sets of aliases for the same twelve fields, so
     * XStream maps each of these field spellings onto this class.
     */
    public static void registerConverters(final XStream reader) {
        reader.aliasType("t3.utils.document.h", FieldNode.class);
        // Each getDeclaredField call confirms by reflection that the field exists; the first
        // missing one is logged and all aliases after it are skipped.
        try {
            reader.aliasField("bgh", FieldNode.class, FieldNode.class.getDeclaredField("POSITIONAL_OPERATOR").getName());
            reader.aliasField("bgi", FieldNode.class, FieldNode.class.getDeclaredField("attachments").getName());
            reader.aliasField("bgj", FieldNode.class, FieldNode.class.getDeclaredField("container").getName());
            reader.aliasField("bgk", FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            reader.aliasField("bgl", FieldNode.class, FieldNode.class.getDeclaredField("flagged").getName());
            reader.aliasField("wB", FieldNode.class, FieldNode.class.getDeclaredField("modified").getName());
            reader.aliasField("bgm", FieldNode.class, FieldNode.class.getDeclaredField("comment").getName());
            reader.aliasField("bgn", FieldNode.class, FieldNode.class.getDeclaredField("array").getName());
            reader.aliasField("bgo", FieldNode.class, FieldNode.class.getDeclaredField("mergeMode").getName());
            reader.aliasField("bgp", FieldNode.class, FieldNode.class.getDeclaredField("binding").getName());
            reader.aliasField("bgq", FieldNode.class, FieldNode.class.getDeclaredField("expanded").getName());
            reader.aliasField("bgr", FieldNode.class, FieldNode.class.getDeclaredField("linked").getName());

            reader.aliasField("bhj", FieldNode.class, FieldNode.class.getDeclaredField("POSITIONAL_OPERATOR").getName());
            reader.aliasField("bhk", FieldNode.class, FieldNode.class.getDeclaredField("attachments").getName());
            reader.aliasField("bhl", FieldNode.class, FieldNode.class.getDeclaredField("container").getName());
            reader.aliasField("bhm", FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            reader.aliasField("bhn", FieldNode.class, FieldNode.class.getDeclaredField("flagged").getName());
            reader.aliasField("wQ", FieldNode.class, FieldNode.class.getDeclaredField("modified").getName());
            reader.aliasField("bho", FieldNode.class, FieldNode.class.getDeclaredField("comment").getName());
            reader.aliasField("bhp", FieldNode.class, FieldNode.class.getDeclaredField("array").getName());
            reader.aliasField("bhq", FieldNode.class, FieldNode.class.getDeclaredField("mergeMode").getName());
            reader.aliasField("bhr", FieldNode.class, FieldNode.class.getDeclaredField("binding").getName());
            reader.aliasField("bhs", FieldNode.class, FieldNode.class.getDeclaredField("expanded").getName());
            reader.aliasField("bht", FieldNode.class, FieldNode.class.getDeclaredField("linked").getName());

            reader.aliasField("bhL", FieldNode.class, FieldNode.class.getDeclaredField("POSITIONAL_OPERATOR").getName());
            reader.aliasField("bhM", FieldNode.class, FieldNode.class.getDeclaredField("attachments").getName());
            reader.aliasField("bhN", FieldNode.class, FieldNode.class.getDeclaredField("container").getName());
            reader.aliasField("bhO", FieldNode.class, FieldNode.class.getDeclaredField("parent").getName());
            reader.aliasField("bhP", FieldNode.class, FieldNode.class.getDeclaredField("flagged").getName());
            reader.aliasField("wR", FieldNode.class, FieldNode.class.getDeclaredField("modified").getName());
            reader.aliasField("bhQ", FieldNode.class, FieldNode.class.getDeclaredField("comment").getName());
            reader.aliasField("bhR", FieldNode.class, FieldNode.class.getDeclaredField("array").getName());
            reader.aliasField("bhS", FieldNode.class, FieldNode.class.getDeclaredField("mergeMode").getName());
            reader.aliasField("bhT", FieldNode.class, FieldNode.class.getDeclaredField("binding").getName());
            reader.aliasField("bhU", FieldNode.class, FieldNode.class.getDeclaredField("expanded").getName());
            reader.aliasField("bhV", FieldNode.class, FieldNode.class.getDeclaredField("linked").getName());

        } catch (final NoSuchFieldException e) {
            Logger.error( e, "Field not found" );
        }
    }

}
