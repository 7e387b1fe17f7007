/*
 * Validates flat field names and turns a flat list of fields into a tree of documents and arrays
 * by splitting dotted names. checkNames sorts out names the current options cannot place and
 * raises one exception listing each kind. buildRoot calls buildTree, which groups fields by the
 * part of the name before the first dot, builds each group recursively, and produces a DiffArray
 * when detection is on and every key is numeric, otherwise a DiffDocument. The options decide
 * whether every dotted name nests or only those with a numeric rest, and how array gaps are
 * handled; fields are renamed in place during the build.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import t3.utils.DefaultValueMap;

public class FieldTreeBuilder {

    /**
     * Splits at the first dot into head and non-empty rest: "a.b.c" gives a and b.c; names without
     * a dot, or starting or ending with one, do not match.
     */
    private static final Pattern segmentPattern = Pattern.compile("^([^.]+)[.](.+)$");
    /** Matches plain names, optionally followed by numeric segments. */
    private static final Pattern plainNamePattern = Pattern.compile("^([^.$][^.]*([.]([0-9]+))*)?$");
    /**
     * Digits, optionally followed by more dot-separated digit groups: "3" and "3.1" match, "a" and
     * "" do not.
     */
    private static final Pattern indexPattern     = Pattern.compile("^[0-9]+([.]([0-9]+))*$");
    /**
     * Dot-separated segments that are non-empty and do not start with "$": "a.b" matches, "a.$b"
     * and "a..b" do not, and the empty string does.
     */
    private static final Pattern identifierPattern = Pattern.compile("^([^.$][^.]*([.]([^.$][^.]*))*)?$");

    protected final ConversionOptions options;
    protected final boolean detectEnabled;

    public FieldTreeBuilder(final ConversionOptions options) {

        this.options       = options;
        this.detectEnabled = options.getIndexMode() != IndexMode.DO_NOT_DETECT;
    }

    public ConversionOptions getOptions() {
        return this.options;
    }

    private static boolean isIndexName(String name) {
        return FieldTreeBuilder.indexPattern.matcher(name).find();
    }

    /**
     * Returns each proper prefix ending at a dot, never the whole path: "a.b.c" gives a and a.b,
     * and a name without a dot gives an empty set.
     */
    static Set<String> getPathPrefixes(String path) {
        final Set<String> result = new HashSet<>();

        String prefix = "";
        String rest = path;

        while (rest != null) {
            final Matcher m = FieldTreeBuilder.segmentPattern.matcher(rest);
            if (!m.find()) break;

            final String head = m.group(1);
            rest = m.group(2);

            prefix += prefix.isEmpty() ? head : "." + head;
            result.add(prefix);
        }

        return result;
    }

    /**
     * Reverse sorting puts a path ahead of its prefixes, since a prefix sorts lower; for ["a",
     * "a.b"] the pass sees a.b first, records a as excluded, then reports a. A name seen twice is
     * also reported, and with nestedPaths off only such duplicates are. The result keeps discovery
     * order.
     */
    static Set selectDuplicatePaths(Stream<String> stream, boolean nestedPaths) {
        final Set<String> excluded = new HashSet<>();
        final Set<String> leaves = new HashSet<>();
        final Set subTrees = new LinkedHashSet<>();

        stream.sorted(Comparator.reverseOrder())
            .forEach(leaf -> {
                if (leaves.contains(leaf) || excluded.contains(leaf)) {
                    subTrees.add(leaf);
                } else {
                    leaves.add(leaf);

                    if (nestedPaths) {
                        final Set<String> prefixes = getPathPrefixes(leaf);

                        if (prefixes.stream().anyMatch(leaves::contains)) {
                            subTrees.add(leaf);
                        } else {
                            excluded.addAll(prefixes);
                        }
                    }
                }
            });

        return subTrees;
    }

    /**
     * Removes names starting with "$" first, then applies one rule: detection on without nested
     * paths rejects names that are neither plain nor plain plus numbers (a.0 passes, a.b fails);
     * with both off every dotted name is reported; with nested paths on, names with an empty or
     * "$"-led segment join the dollar list.
     */
    public void checkNames(Collection fieldNames) throws InvalidNamesException {

        // Works on a copy, leaving the caller's collection unchanged; entries are treated as
        // Strings.
        final Collection<String> names = new ArrayList<String>(fieldNames);
        final boolean nestedPaths = this.options.isNestedPaths();

        final List<String> dollarNames = names.stream()
            .filter(name -> name.startsWith("$"))
            .collect(Collectors.toList());

        names.removeAll(dollarNames);

        List<String> invalidNames = Collections.emptyList();
        List<String> pathNames = Collections.emptyList();

        if (this.detectEnabled && !nestedPaths) {
            invalidNames = names.stream()
                .filter(name -> !FieldTreeBuilder.plainNamePattern.matcher(name).find())
                .collect(Collectors.toList());

            names.removeAll(invalidNames);
        }
        else if (!nestedPaths) {
            pathNames = names.stream()
                .filter(name -> name.contains("."))
                .collect(Collectors.toList());

            names.removeAll(pathNames);
        }
        else {
            names.stream()
                .filter(name -> !FieldTreeBuilder.identifierPattern.matcher(name).find())
                .forEach(dollarNames::add);

            names.removeAll(dollarNames);
        }

        final Set outerPaths = selectDuplicatePaths(names.stream(), this.options.isNestedPaths());
        names.removeAll(outerPaths);

        if (!Stream.of(dollarNames, invalidNames, pathNames, outerPaths)
            .allMatch(Collection::isEmpty)) {

            throw new InvalidNamesException(dollarNames, pathNames, invalidNames, outerPaths);
        }
    }

    /**
     * If building throws NoSuchElementException, or NumberFormatException for an index beyond int,
     * the fields are added to the root exactly as given.
     */
    public DiffLeaf buildRoot(List fields) {

        if (this.options.isNestedPaths() || this.detectEnabled) {
            try {
                final DiffLeaf root = new DiffLeaf();
                // The built group's children move into a fresh DiffLeaf, and the group itself is
                // dropped.
                buildTree(fields).getChildren().forEach(root::addChild);
                return root;
            } catch (NoSuchElementException | NumberFormatException ex) {
                // fall through to flat root
            }
        }

        DiffLeaf root = new DiffLeaf();
        fields.forEach((Consumer<FieldNode>) root::addChild);
        return root;
    }

    protected DocumentGroup buildTree(List fields) throws NoSuchElementException {

        final Map<String, FieldNode> children = new LinkedHashMap<>(fields.size());
        final Map<String, List<FieldNode>> pathNameChildren = new DefaultValueMap(new LinkedHashMap(), key -> new ArrayList());

        for (Object obj : fields) {
            FieldNode field = (FieldNode) obj;

            final Matcher m = FieldTreeBuilder.segmentPattern.matcher(field.getName());

            if (m.find()) {
                final String head = m.group(1);
                final String tail = m.group(2);

                // A dotted name is grouped under its head only with nested paths on, or with
                // detection on and a numeric rest; with detection alone "a.0" goes to group a as
                // "0" while "a.b" stays a plain field.
                if (!this.options.isNestedPaths() && (!this.detectEnabled || !isIndexName(tail))) {
                    children.put(field.getName(), field);
                } else {
                    field.setName(tail);
                    pathNameChildren.get(head).add(field);
                }
            } else {
                children.put(field.getName(), field);
            }
        }

        for (Object child : pathNameChildren.entrySet()) {
            final Map.Entry subEntry = (Map.Entry) child;
            final String key = (String) subEntry.getKey();
            final List value = (List) subEntry.getValue();

            if (this.options.isNestedPaths() || this.detectEnabled) {
                FieldNode newChild;

                try {
                    newChild = buildTree(value);

                    // An array is kept only with detection on, and a document only with nested
                    // paths on, and either only when no plain field has the head's name. Any other
                    // result flattens the group.
                    if ((this.detectEnabled || !(newChild instanceof DiffArray))
                        && (this.options.isNestedPaths() || !(newChild instanceof DiffDocument))
                        && !children.containsKey(key)) {
                        // ok
                    } else {
                        throw new NoSuchElementException();
                    }
                } catch (NoSuchElementException | NumberFormatException ex) {
                    // Flattening puts each field back under its dotted name, so "0" in group a
                    // becomes "a.0", as a plain child.
                    value.forEach((Consumer<FieldNode>) subChild -> {
                        subChild.setName(key + "." + subChild.getName());
                        children.put(subChild.getName(), subChild);
                    });
                    continue;
                }

                newChild.setName(key);
                children.put(key, newChild);
            } else {
                value.forEach((Consumer<FieldNode>) subChild -> {
                    subChild.setName(key + "." + subChild.getName());
                    children.put(subChild.getName(), subChild);
                });
            }
        }

        // allMatch also holds with no children, so an empty list yields an empty DiffArray. An
        // index beyond int, or a key such as "3.1" left by a flattened group, makes parseInt throw
        // NumberFormatException; keys parsing to one number, such as "1" and "01", keep only the
        // last.
        if (this.detectEnabled && children.keySet().stream().allMatch(FieldTreeBuilder::isIndexName)) {
            final Map<Integer, FieldNode> indexed = new HashMap<>();
            children.values().forEach(field -> indexed.put(Integer.parseInt(field.getName()), field));

            final DiffArray result = new DiffArray("");

            switch (this.options.getIndexMode()) {
                // Sorted by index, dropping elements whose hasValue is false: indices 0, 2 and 5
                // with 2 empty give two elements.
                case REMOVE_EMPTY:
                    indexed.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(Map.Entry::getValue).filter(FieldNode::hasValue)
                        .forEach(result::addElement);
                    break;
                // Sorted by index with gaps closed: indices 0, 2 and 5 give three elements at
                // positions 0, 1 and 2.
                case SQUASH:
                    indexed.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .map(Map.Entry::getValue)
                        .forEach(result::addElement);
                    break;
                // Counts n upward until every index has been taken, filling each gap with an
                // unnamed NULL node: indices 0 and 2 give element 0, a filler, then element 2.
                case EXACT:
                    int n = 0;

                    while (!indexed.isEmpty()) {
                        FieldNode element = indexed.remove(n++);
                        if (element == null) {
                            element = new FieldNode("", FieldType.NULL, null);
                        }
                        result.addElement(element);
                    }
                    break;
                // Any other mode throws, which callers treat as a failed build.
                default:
                    throw new NoSuchElementException();
            }

            return result;
        }
        else {
            final DiffDocument result = new DiffDocument("");
            // Children keep first-insertion order, and a later field with a repeated name replaced
            // the earlier one in that position.
            children.values().forEach(result::addChild);
            return result;
        }
    }
}
