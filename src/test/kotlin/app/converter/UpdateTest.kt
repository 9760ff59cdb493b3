/*
 * Runs the app update flow against two local sites, one serving the APK bytes and one serving
 * update descriptors. Updater.check must give null for a same-code descriptor, for a non-JSON body
 * and for a missing path, and must return the higher-code update. startUpdate first sends the user
 * to the unknown-sources settings, then, once installs are allowed, downloads the file and starts
 * the installer.
 */
package app.converter

import android.content.Intent
import android.provider.Settings
import app.converter.Support.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's update from a local update server. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = Support.app()
    private val vm = MainViewModel(app)

    @Test
    fun checksDownloadsAndInstalls() {
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        val json = { code: Int, url: String -> """{"versionCode":$code,"versionName":"1.3.0","url":"$url"}""".toByteArray() }
        Support.Site(mapOf("/app.apk" to apk)).use { files ->
            Support.Site(mapOf("/new.json" to json(5, files.url("/app.apk")), "/same.json" to json(4, files.url("/app.apk")),
                "/bad.json" to "<html>".toByteArray())).use { site ->
                assertNull(Updater.check(site.url("/same.json")))
                assertNull(Updater.check(site.url("/bad.json")))
                assertNull(Updater.check(site.url("/none.json")))
                // Code 4 gives null while code 5 gives an update, and the result is stored on the
                // view model for startUpdate.
                vm.update = Updater.check(site.url("/new.json"))
                assertEquals("1.3.0", vm.update!!.versionName)
            }
            val started = shadowOf(app)
            vm.startUpdate()
            // Without permission to install packages, startUpdate only opens that settings screen
            // and does not start downloading.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
            assertEquals(false, vm.updating)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            vm.startUpdate(); await(vm)
            assertNull(vm.updateError)
            assertEquals(1f, vm.updateProgress)
            val install = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install intent's content uri must return exactly the bytes the site served.
            assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        }
    }
}
