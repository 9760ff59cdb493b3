package app.converter.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import org.robolectric.shadows.ShadowContentResolver

/**
 * Stand-in for the phone's MediaStore, over Robolectric's own provider, which stores the real
 * bytes but refuses video files outside DCIM, Movies and Pictures. The phone's Downloads
 * collection takes files of any type under Download/: such a video is stored under a neutral type
 * and its own type is answered for it. Installed for "media" by [DeviceShadow].
 */
class DownloadsMedia : ContentProvider() {
    private val fake = ShadowContentResolver.getProvider(Uri.parse("content://media/external/downloads"))
    private val types = HashMap<Uri, String>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val mime = values?.getAsString("mime_type")
        if (mime == null || !mime.startsWith("video/") || uri.lastPathSegment != "downloads") return fake.insert(uri, values)
        values.put("mime_type", "application/octet-stream")
        return fake.insert(uri, values)?.also { types[it] = mime }
    }

    override fun getType(uri: Uri) = types[uri] ?: fake.getType(uri)
    override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?) = fake.query(uri, projection, args, signal)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        fake.query(uri, projection, selection, selectionArgs, sortOrder)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = fake.update(uri, values, selection, selectionArgs)
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = fake.delete(uri, selection, selectionArgs)
    override fun openFile(uri: Uri, mode: String) = fake.openFile(uri, mode)
}
