package app.diff.match;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.diff.DocumentComparator;
import t3.diff.compare.task.ComparisonTask;
import app.diff.view.DocumentPair;
import app.diff.view.DocumentPairSides;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.FieldTextWriter;
import t3.utils.bson.query.parser.QueryParser;
import t3.utils.connman.ConnectionHandle;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.parse.ParseException;

public class DiffLoader {

	private final FieldTextWriter idMapper = new FieldTextWriter();
	private final CompareOptions options;

	public DiffLoader(CompareOptions options) {
		this.options = options;
	}

	/**
	 * Fetch document in pair from live database
	 *
	 * @param task
	 *            of which to make a pair for comparison
	 * @param sourceDb
	 *            connection to source side
	 * @param targetDb
	 *            connection to target side
	 * @return document pair
	 */
	public DocumentPair loadPair(ComparisonTask task, ConnectionHandle sourceDb, ConnectionHandle targetDb) {
		Document source = findDocument(task.getSourceId(), task.getSourceQuery(), sourceDb);
		Document target = findDocument(task.getTargetId(), task.getTargetQuery(), targetDb);
		return new DocumentPair(source, target);
	}

	/**
	 * Compare a loaded document pair and record the outcome on the task.
	 */
	public DocumentPairSides compareSides(DocumentPair pair, ComparisonTask task, DiffContext context) {
		DocumentPairSides dps = null;
		if (pair.hasBoth()) {
			dps = compareLoaded(task.getSourceId(), task.getTargetId(), pair, context);
			if (dps.getSource() == null) {
				task.setStatus(DiffStatus.DIFFERING);
			} else if (dps.getSource().getMergeMode() == DiffStatus.IDENTICAL) {
				task.setStatus(DiffStatus.IDENTICAL);
			} else {
				task.setStatus(DiffStatus.DIFFERING);
			}
		} else if (pair.isSourceOnly()) {
			dps = buildOneSided(task.getSourceId(), pair.getSource(), DiffStatus.SOURCE_ONLY_SOURCE_SIDE, DiffStatus.SOURCE_ONLY_TARGET_SIDE, "No target document matched");
			task.setStatus(DiffStatus.SOURCE_ONLY);
		} else if (pair.isTargetOnly()) {
			dps = buildOneSided(task.getTargetId(), pair.getTarget(), DiffStatus.TARGET_ONLY_TARGET_SIDE, DiffStatus.TARGET_ONLY_SOURCE_SIDE, "No source document matched");
			task.setStatus(DiffStatus.TARGET_ONLY);
		}
		// Counterparts are added and sides assigned only after the status has been set.
		if (dps != null) {
			dps.markSourceAndTargetSides();
			dps.assignSides();
		}
		return dps;
	}

	private DocumentPairSides compareLoaded(Object sourceId, Object targetId, DocumentPair loadedPair, DiffContext context) {
		DiffLeaf source = toNode(sourceId, loadedPair.getSource());
		DiffLeaf target = toNode(targetId, loadedPair.getTarget());
		// The comparator links these roots again; the merge modes it sets are read, and its return
		// value is ignored.
		source.setLinked(target);
		target.setLinked(source);

		// This comparator uses the loader's options without strict type checks.
		DocumentComparator dc = new DocumentComparator(options);
		dc.differs(source, target, context);
		return new DocumentPairSides(source, target);
	}

	/**
	 * Find the document by ID and matchQuery in database, or 'null' if not
	 * found.
	 *
	 * @param id
	 *            of document
	 * @param query
	 *            for matching of the document
	 * @param db
	 *            to query
	 * @return document from DB that matches ID, or null if not found
	 * @throws IllegalArgumentException when the filter cannot be parsed; a failed read throws too
	 */
	public Document findDocument(final Object id, final QuerySpec query, final ConnectionHandle db) {
		Document filter;
		try {
			QueryParser parser = new QueryParser();
			filter = DocumentConverter.toBsonDocument(parser.parse(query.getFilterQuery(), false));
		} catch (ParseException ex) {
			Logger.warn(ex, "Unable to parse filter query '" + query.getFilterQuery());
			throw new IllegalArgumentException("Unable to parse filter query '" + query.getFilterQuery() + "': " + ex.getMessage(), ex);
		}

		// The given id replaces any _id in the parsed filter.
		filter.put("_id", id);
		Document doc;
		// Only a missing document gives null; a read failure is thrown on to the caller.
		try {
			MongoDatabase mongoDB = db.getDatabase(query.getDatabaseName());
			MongoCollection coll = mongoDB.getCollection(query.getCollectionName());
			doc = (Document) coll.find(filter).first();
		} catch (Exception ex) {
			Logger.warn(ex, "Unable to read document from db:\n" + query.getFilterQuery());
			throw ex;
		}

		return doc;
	}

	private DiffLeaf toNode(Object id, Document doc) {
		DiffLeaf result;
		if (doc == null) {
			// A missing document becomes a leaf carrying a message, for example "'42' not present"
			// for id 42.
			result = new DiffLeaf("'" + id + "' not present", "_id");
		} else {
			result = DocumentConverter.toDiffLeaf(doc);
			result.setName(idMapper.format(id));
		}
		return result;
	}

	private DocumentPairSides buildOneSided(Object id, Document doc, DiffStatus whenLeft, DiffStatus whenRight, String whyAbsentOnRight) {

		DiffLeaf left = toNode(id, doc);
		left.setMergeModeValue(whenLeft);
		DiffLeaf placeHolder = new DiffLeaf(whyAbsentOnRight, "_id");
		placeHolder.setMergeModeValue(whenRight);
		left.setLinked(placeHolder);
		placeHolder.setLinked(left);

		// The real document goes on the source side only when whenLeft is SOURCE_ONLY_SOURCE_SIDE,
		// and on the target side otherwise.
		return DiffStatus.SOURCE_ONLY_SOURCE_SIDE.equals(whenLeft) ? new DocumentPairSides(left, placeHolder) : new DocumentPairSides(placeHolder, left);
	}
}
