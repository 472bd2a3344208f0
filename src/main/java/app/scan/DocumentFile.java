/*
 * Wraps one document of a storage-access-framework tree as the tree URI plus a document id, and
 * builds document and children URIs from that pair on each call. A caller starts at fromTreeUri,
 * which loads the root's existence, and descends with child by exact display name, one provider
 * query per level. Existence is a cached flag that only load and a successful delete change. A
 * document from child therefore reports exists() as false until load is called on it.
 */
package app.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document in a tree the user granted through the storage access framework, found by walking
 * the tree from its root by name (RemovalHandler deletes files it may not delete directly).
 */
public final class DocumentFile {
    private final Context context;
    private final Uri treeUri;
    private final String documentId;
    /**
     * The cached result of the last load. It is false until load runs, which fromTreeUri does and
     * child does not.
     */
    private boolean exists;

    private DocumentFile(Context context, Uri treeUri, String documentId) {
        this.context = context;
        this.treeUri = treeUri;
        this.documentId = documentId;
    }

    /** The root document of a granted tree. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        DocumentFile root = new DocumentFile(context, treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        root.load();
        return root;
    }

    /** The child document with the given display name, or null when there is none. */
    public DocumentFile child(String name) {
        // Lists this document's children with only the id and display-name columns and passes no
        // selection, so each call scans every child in Java.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(children, projection, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                // Column 1 is the display name, and the match is exact and case-sensitive. When
                // names repeat, the first row the provider returns wins.
                if (name.equals(cursor.getString(1))) {
                    return new DocumentFile(context, treeUri, cursor.getString(0));
                }
            }
        } catch (RuntimeException e) {
            // Provider failures such as a revoked grant arrive as runtime exceptions and read as
            // no child.
            return null;
        }
        return null;
    }

    /** Reads the document's state again (whether it exists). */
    public void load() {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            // Any row at all counts as existing; a null cursor or an empty one means absent.
            exists = cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            exists = false;
        }
    }

    /** Whether the document existed when it was last loaded. */
    public boolean exists() {
        return exists;
    }

    /** Deletes the document; true when it is gone. */
    public boolean delete() {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        try {
            // Only a true result clears the cached flag, so a false or thrown delete leaves the
            // flag as it was.
            boolean deleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            if (deleted) {
                exists = false;
            }
            return deleted;
        } catch (Exception e) {
            // Every failure, checked or not, reads as not deleted. The document may still exist,
            // and load can confirm it.
            return false;
        }
    }
}
