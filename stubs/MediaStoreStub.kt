// Stand-in for a device host part that Robolectric lacks: the media provider behind MediaStore (authority "media").
// Tests register it as the host's part with
//   Robolectric.buildContentProvider(MediaStoreStub::class.java).create(ProviderInfo().apply { authority = "media" })
// Rows live in memory, each backed by a real file under cacheDir/media-stub; rows owned by another
// package (MediaColumns.OWNER_PACKAGE_NAME on insert) can be read but not written or deleted, as on a device.
package com.bralarix.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Holds media rows in memory, each backed by its own file in the cache directory, and checks
 * ownership when a file is opened for writing or a row is deleted; unlike the device media
 * provider, it has no database behind it.
 */
class MediaStoreStub : ContentProvider() {
    class Row(val uri: Uri, val file: File, val displayName: String, val mimeType: String, val relativePath: String, val owner: String)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L
    private var nextRequestCode = 1

    private val ownPackage: String get() = context!!.packageName
    private val dir: File get() = File(context!!.cacheDir, "media-stub").apply { mkdirs() }

    override fun onCreate(): Boolean = true

    private fun row(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }?.takeIf { it.uri == uri }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.lastPathSegment?.toLongOrNull() != null) return null // a row, not a collection
        val id = nextId++
        val itemUri = ContentUris.withAppendedId(uri, id)
        val file = File(dir, id.toString()).apply { createNewFile() }
        rows[id] = Row(
            uri = itemUri,
            file = file,
            displayName = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: id.toString(),
            mimeType = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream",
            relativePath = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "",
            owner = values?.getAsString(MediaStore.MediaColumns.OWNER_PACKAGE_NAME) ?: ownPackage,
        )
        return itemUri
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw FileNotFoundException("no media row $uri")
        if (("w" in mode || "a" in mode) && row.owner != ownPackage) throw SecurityException("$ownPackage has no write access to $uri (owned by ${row.owner})")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Unlike the device provider, a null projection gives only these four columns, and
        // selection, selectionArgs and sortOrder are ignored; a collection uri yields an empty
        // cursor instead of its rows.
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
        )
        val cursor = MatrixCursor(columns)
        val row = row(uri) ?: return cursor
        cursor.addRow(columns.map { column ->
            when (column) {
                MediaStore.MediaColumns.DISPLAY_NAME -> row.displayName
                MediaStore.MediaColumns.SIZE -> row.file.length()
                MediaStore.MediaColumns.MIME_TYPE -> row.mimeType
                MediaStore.MediaColumns.RELATIVE_PATH -> row.relativePath
                else -> null
            }
        })
        return cursor
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val row = row(uri) ?: return 0
        if (row.owner != ownPackage) throw SecurityException("$ownPackage may not delete $uri (owned by ${row.owner})")
        rows.remove(ContentUris.parseId(uri))
        row.file.delete()
        return 1
    }

    @Synchronized
    override fun getType(uri: Uri): String? = row(uri)?.mimeType

    /**
     * Always returns 0 and changes nothing, whereas the device provider updates the columns of
     * rows the caller may write.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    /** MediaStore.createDeleteRequest: extras "clip_data" holds the uris; answers a PendingIntent under "result". */
    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != CREATE_DELETE_REQUEST) return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: throw IllegalArgumentException("no clip_data")
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        uris.forEach { require(it.authority == MediaStore.AUTHORITY) { "not a media uri: $it" } }
        val intent = Intent(ACTION_REQUEST_DELETE).apply {
            clipData = clip
            putParcelableArrayListExtra(EXTRA_URIS, ArrayList(uris))
        }
        val pending = PendingIntent.getActivity(context, nextRequestCode++, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pending) }
    }

    companion object {
        const val CREATE_DELETE_REQUEST = "create_delete_request"
        const val ACTION_REQUEST_DELETE = "com.bralarix.stubs.action.REQUEST_DELETE"
        const val EXTRA_URIS = "com.bralarix.stubs.extra.URIS"
    }
}
