package app.converter.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Stand-in for the device: the native libraries that Android's installer unpacks into
 * nativeLibraryDir, which Robolectric leaves null. Application.onCreate runs at the start of
 * App.onCreate, before it starts YoutubeDL.init and FFmpeg.init, and fills that folder:
 * libpython.so runs Debian's /usr/bin/python3 (PYTHONHOME unset: the one the apps set points at
 * the phone's own Python), libffmpeg.so is Debian's ffmpeg, and the zipped Python and ffmpeg
 * packages are empty (Debian's installed ones serve in their place). It also puts [DownloadsMedia]
 * in front of Robolectric's MediaStore. A phone sets up its native runtime's JNI constants at boot;
 * Robolectric does it on the first native call that needs them, and that first call, when it
 * comes from a worker thread (an image decoded in the background), at times aborts the process
 * ("JniConstants: Class not found: java/nio/FloatBuffer"): one tiny image decoded here, on the
 * main thread, makes that first call. Named in robolectric.properties.
 */
@Implements(Application::class)
class DeviceShadow : ShadowApplication() {
    @RealObject
    lateinit var app: Application

    @Implementation
    protected fun onCreate() {
        val info = app.applicationInfo
        val dir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File(dir, "libpython.so").apply {
            writeText("#!/bin/sh\nunset PYTHONHOME\nexec /usr/bin/python3 \"$@\"\n")
            setExecutable(true)
        }
        File(dir, "libffmpeg.so").let { if (!it.exists()) Files.createSymbolicLink(it.toPath(), File("/usr/bin/ffmpeg").toPath()) }
        for (zip in listOf("libpython.zip.so", "libffmpeg.zip.so")) ZipOutputStream(File(dir, zip).outputStream()).close()
        info.nativeLibraryDir = dir.absolutePath
        Robolectric.setupContentProvider(DownloadsMedia::class.java, "media")
        val boot = File(app.cacheDir, "boot.png")
        boot.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(boot))
        boot.delete()
    }
}
