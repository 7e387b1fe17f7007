package t3.utils.bson;

import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;

/**
 * Converts between the driver's document forms and the program's field trees.
 */
public class DocumentConverter {

    private static final DocumentCodec documentCodec = new DocumentCodec();

    private DocumentConverter() {
    }

    /**
     * A parsed query (typed BSON values) as a driver Document with plain Java values.
     */
    public static Document toBsonDocument(final BsonDocument parsed) {
        return documentCodec.decode(new BsonDocumentReader(parsed), DecoderContext.builder().build());
    }
}
