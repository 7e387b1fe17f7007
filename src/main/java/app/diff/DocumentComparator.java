package app.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.bson.Document;

import app.diff.match.CompareOptions;
import app.diff.match.DiffContext;
import t3.utils.bson.compare.DocumentComparer;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;

/**
 * Compares two field trees and records the outcome on the nodes themselves. Each differing pair
 * gets DIFFERING_SOURCE_SIDE or DIFFERING_TARGET_SIDE, fields on one side only get the *_ONLY_*
 * statuses, and the two sides of each compared pair are linked to each other.
 */
public class DocumentComparator {

	private final CompareOptions options;
	private final boolean strictTypes;

	public DocumentComparator(CompareOptions options) {
		this(options, false);
	}

	public DocumentComparator(boolean strictTypes) {
		// Options stay null here and are passed on to DocumentComparer.isEquivalent as they are.
		this(null, strictTypes);
	}

	public DocumentComparator(CompareOptions options, boolean strictTypes) {
		this.options = options;
		this.strictTypes = strictTypes;
	}

	public DocumentComparator() {
		this(false);
	}

	/**
	 * Compare a source and a target node, marking each's merge-mode
	 * correspondingly
	 *
	 * @param source
	 *            node to compare
	 * @param target
	 *            node to compare
	 *
	 * @return whether documents differed
	 */
	public boolean differs(DiffLeaf source, DiffLeaf target) {
		// Uses a new default context rather than one supplied by the caller.
		DiffContext dc = new DiffContext();
		return differs(source, target, dc);
	}

	/**
	 * Compare a source and a target node, marking each's merge-mode
	 * correspondingly and giving 'context' for which nodes to ignore
	 *
	 * @param source
	 *            node to compare
	 * @param target
	 *            node to compare
	 * @param context
	 *            what nodes to ignore
	 *
	 * @return whether documents differed
	 */
	public boolean differs(DiffLeaf source, DiffLeaf target, DiffContext context) {

		// Only the result of compareNodes is returned; callers can also read the outcome from the
		// merge modes it sets.
		boolean differs = compareNodes(source, target, context == null ? new DiffContext() : context);
		return differs;
	}

	private boolean isIgnored(FieldNode source, DiffContext context) {
		// A null context ignores nothing.
		if (context == null) {
			return false;
		} else {
			return context.isPathIgnored(source.getQualifiedName());
		}
	}

	/**
	 * The checks run in a fixed order: documents, arrays, byte arrays, patterns, then same-named
	 * scalars. A pair that matches none of them, such as a document against a scalar or two
	 * scalars with different names, is left unmarked and reported as not differing.
	 */
	private boolean compareNodes(FieldNode source, FieldNode target, DiffContext context) {
		boolean differences = false;
		if (!isIgnored(source, context)) {
			if ((source instanceof DiffDocument) && (target instanceof DiffDocument)) {
				if (compareDocuments((DiffDocument) source, (DiffDocument) target, context)) {
					source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
					target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
					differences = true;
				}
			} else if ((source instanceof DiffArray) && (target instanceof DiffArray)) {
				if (compareArrays((DiffArray) source, (DiffArray) target, context)) {
					source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
					target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
					differences = true;
				}
			} else if ((source.getValue() instanceof byte[]) && (target.getValue() instanceof byte[])) {
				if (bytesDiffer((byte[]) source.getValue(), (byte[]) target.getValue())) {
					source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
					target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
					differences = true;
				}
			} else if ((source.getValue() instanceof Pattern) && (target.getValue() instanceof Pattern)) {
				if (patternDiffers((Pattern) source.getValue(), (Pattern) target.getValue())) {
					source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
					target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
					differences = true;
				}
			} else if (Objects.equals(source.getName(), target.getName())) {

				FieldType targetType = target.getType();
				FieldType sourceType = source.getType();
				// With strictTypes, a type mismatch counts as a difference even when the values
				// compare equal.
				if (strictTypes && !sourceType.equals(targetType)) {
					source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
					target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
					differences = true;
				} else if (!Objects.equals(source.getValue(), target.getValue())) {

					// When plain equals fails, each value is wrapped in a one-field Document and
					// the options decide equivalence, so differences the options allow are not
					// reported.
					boolean sourceMatchesTarget =
							DocumentComparer.isEquivalent(new Document(source.getName(), source.getValue()), new Document(
									target.getName(), target.getValue()), options);

					if (!sourceMatchesTarget) {
						source.setMergeMode(DiffStatus.DIFFERING_SOURCE_SIDE);
						target.setMergeMode(DiffStatus.DIFFERING_TARGET_SIDE);
						differences = true;
					}
				}
			}
		}
		// Linking happens even when the node is ignored or equal, so every compared pair stays
		// navigable.
		source.setLinked(target);
		target.setLinked(source);

		return differences;
	}

	private boolean compareDocuments(DiffDocument source, DiffDocument target, DiffContext context) {
		boolean differences = false;
		// Children are matched by name. Children present on both sides are compared only in this
		// loop; the second loop only looks for target-only children.
		for (FieldNode sourceChild : source.getChildren()) {
			if (!context.isIgnored(sourceChild)) {
				FieldNode targetChild = target.getChild(sourceChild.getName());
				if (targetChild == null) {
					sourceChild.setMergeModeValue(DiffStatus.SOURCE_ONLY_SOURCE_SIDE);
					differences = true;
				} else {
					if (compareNodes(sourceChild, targetChild, context)) {
						differences = true;
					}
				}
			}
		}
		for (FieldNode targetChild : target.getChildren()) {
			if (!context.isIgnored(targetChild)) {
				FieldNode sourceChild = source.getChild(targetChild.getName());
				if (sourceChild == null) {
					targetChild.setMergeModeValue(DiffStatus.TARGET_ONLY_TARGET_SIDE);
					differences = true;
				}
			}
		}

		return differences;
	}

	/**
	 * compareNodes passes the source array as the first argument and the target as the second,
	 * whatever the parameter names say.
	 */
	private boolean compareArrays(DiffArray targetArray, DiffArray sourceArray, DiffContext context) {
		// A length mismatch alone makes the arrays differ, even if every extra element is ignored.
		boolean differences = (targetArray.childCount() != sourceArray.childCount());

		// Elements past the shorter length are marked one-sided by position. For example, [a,b,c]
		// against [a,c] compares b with c at index 1 and marks c at index 2 as source-only.
		for (int targetOnlyIdx = sourceArray.childCount(); targetOnlyIdx < targetArray.childCount(); targetOnlyIdx++) {
			FieldNode targetOnlyItem = targetArray.getElement(targetOnlyIdx);
			if (!context.isIgnored(targetOnlyItem)) {
				targetOnlyItem.setMergeModeValue(DiffStatus.SOURCE_ONLY_SOURCE_SIDE);
			}
		}
		for (int sourceOnlyIdx = targetArray.childCount(); sourceOnlyIdx < sourceArray.childCount(); sourceOnlyIdx++) {
			FieldNode sourceOnlyItem = sourceArray.getElement(sourceOnlyIdx);
			if (!context.isIgnored(sourceOnlyItem)) {
				sourceOnlyItem.setMergeModeValue(DiffStatus.TARGET_ONLY_TARGET_SIDE);
			}
		}
		// Elements are paired by index, so one insertion shifts every later pair. A pair is
		// compared only when neither element is ignored.
		for (int i = 0; i < Math.min(targetArray.childCount(), sourceArray.childCount()); i++) {
			FieldNode cS = targetArray.getElement(i);
			if (!context.isIgnored(cS)) {
				FieldNode cT = sourceArray.getElement(i);
				if (!context.isIgnored(cT)) {
					if (compareNodes(cS, cT, context)) {
						differences = true;
					}
				}
			}
		}
		return differences;
	}

	private boolean bytesDiffer(byte[] sourceBytes, byte[] targetBytes) {
		return !Arrays.equals(sourceBytes, targetBytes);
	}

	/**
	 * Pattern does not override equals, so the pattern text and flags are compared instead. "a"
	 * with CASE_INSENSITIVE differs from plain "a".
	 */
	private static boolean patternDiffers(Pattern sourcePattern, Pattern targetPattern) {
		return (!sourcePattern.pattern().equals(targetPattern.pattern())) || sourcePattern.flags() != targetPattern.flags();
	}

	/**
	 * Returns diff entries that identify the differing points of two documents
	 *
	 * @param source
	 *            node to compare
	 * @param target
	 *            node to compare
	 *
	 * @return list of diff entries
	 */
	public List diff(FieldNode source, FieldNode target) {
		List entries = new ArrayList<>();
		collectDiffs(source, target, entries);
		return entries;
	}

	/**
	 * Each compareNodes call here uses a fresh DiffContext, so nothing is ignored, and it also
	 * sets merge modes and links as a side effect. The method recurses only into pairs that
	 * compareNodes reports as differing.
	 */
	private void collectDiffs(FieldNode source, FieldNode target, List entries) {
		if (source instanceof DiffDocument && target instanceof DiffDocument) {
			DiffDocument cS = (DiffDocument) source;
			DiffDocument cT = (DiffDocument) target;

			for (FieldNode sourceChild : cS.getChildren()) {
				FieldNode targetChild = cT.getChild(sourceChild.getName());
				if (targetChild == null) {
					entries.add(new DiffEntry(this, Optional.of(sourceChild), Optional.empty()));
				} else {
					if (compareNodes(sourceChild, targetChild, new DiffContext())) {
						collectDiffs(sourceChild, targetChild, entries);
					}
				}
			}

			for (FieldNode targetChild : cT.getChildren()) {
				FieldNode cS2 = cS.getChild(targetChild.getName());
				// Pairs on both sides were handled by the first loop.
				if (cS2 == null) {
					entries.add(new DiffEntry(this, Optional.empty(), Optional.of(targetChild)));
				}
			}

		} else if (source instanceof DiffArray && target instanceof DiffArray) {
			// These locals are swapped: targetArray holds the source side, and its extra elements
			// become source-only entries.
			DiffArray targetArray = (DiffArray) source;
			DiffArray sourceArray = (DiffArray) target;

			for (int sourceOnlyIdx = sourceArray.childCount(); sourceOnlyIdx < targetArray.childCount(); sourceOnlyIdx++) {
				FieldNode sourceOnlyItem = targetArray.getElement(sourceOnlyIdx);
				entries.add(new DiffEntry(this, Optional.of(sourceOnlyItem), Optional.empty()));
			}
			for (int targetOnlyIdx = targetArray.childCount(); targetOnlyIdx < sourceArray.childCount(); targetOnlyIdx++) {
				FieldNode targetOnlyItem = sourceArray.getElement(targetOnlyIdx);
				entries.add(new DiffEntry(this, Optional.empty(), Optional.of(targetOnlyItem)));
			}
			for (int i = 0; i < Math.min(targetArray.childCount(), sourceArray.childCount()); i++) {
				FieldNode cS = targetArray.getElement(i);
				FieldNode cT = sourceArray.getElement(i);
				if (compareNodes(cS, cT, new DiffContext())) {
					collectDiffs(cS, cT, entries);
				}
			}

		} else {
			// Leaves and mismatched kinds become one entry with both sides. Either side may be
			// null, hence ofNullable.
			entries.add(new DiffEntry(this, Optional.ofNullable(source), Optional.ofNullable(target)));
		}
	}
}
