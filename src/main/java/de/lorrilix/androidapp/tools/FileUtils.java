package de.lorrilix.androidapp.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * The file path of a picked image: the path of a file URI, or the MediaStore data column of a
     * content URI (a media document is looked up by its id). Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document id is "<type>:<media id>", e.g. "image:42".
            String documentId = DocumentsContract.getDocumentId(uri);
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{documentId.substring(documentId.indexOf(':') + 1)};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return (column >= 0 && cursor.moveToFirst()) ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
