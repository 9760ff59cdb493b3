package app.converter.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.converter.MainActivity
import app.converter.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Stand-in for the phone, the app's start here (README): starts MainActivity as the launcher
 * does, or, given -Dshare (file paths, comma-separated) or -Dtext, as the share sheet does; clicks
 * the controls named in -Dclicks (labels, comma-separated) in order, waiting until the app is idle
 * after each; prints the status lines and the saved results; writes a PNG of the screen (-Dscreen).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1000dp")
class Phone {
    @Test
    fun run() {
        val paths = System.getProperty("share").orEmpty().split(',').filter { it.isNotBlank() }
        val text = System.getProperty("text")
        val activity = start(when {
            text != null -> share(text)
            paths.isNotEmpty() -> share(paths.map { File(it).absoluteFile })
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        })
        for (label in System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }) {
            println("> $label")
            click(activity, label.trim())
        }
        val vm = vm(activity)
        println("${vm.statusTitle}\n${vm.statusSub}")
        vm.dlError?.let { println(it) }
        vm.results.forEach { println("  ${it.name}  ${it.uri}") }
        val png = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        screenshot(activity, png)
        println("tela: $png")
    }

    companion object {
        fun share(files: List<File>): Intent {
            val uris = files.map { Uri.fromFile(it) }
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(files.first().extension.lowercase())
            return if (uris.size == 1) Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }

        fun share(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

        fun start(intent: Intent): Activity =
            Robolectric.buildActivity(MainActivity::class.java, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java))
                .setup().get().also { idle(it) }

        fun vm(activity: Activity) = ViewModelProvider(activity as MainActivity)[MainViewModel::class.java]

        /** Runs the main looper until [done], calling [tick] after each step. */
        fun until(seconds: Long = 180, tick: () -> Unit = {}, done: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                tick()
                if (done()) return
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end)
            error("o app não terminou em $seconds s")
        }

        /** Runs the main looper until no job, link reading or update download is running. */
        fun idle(activity: Activity) {
            val vm = vm(activity)
            val free = { !vm.busy && !vm.dlLoading && !vm.updating }
            // once free, a little more time for the screen to recompose, then free still
            until { free() && shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)).let { free() } }
        }

        private fun composeRoot(v: View): ViewRootForTest? = when {
            v is ViewRootForTest -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
            else -> null
        }

        fun nodes(activity: Activity): List<SemanticsNode> {
            val all = ArrayList<SemanticsNode>()
            fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
            walk(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
            return all
        }

        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

        /** Every text on the screen, in order. */
        fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::texts)

        /** Clicks the last control that shows [label] (the tabs come first), then waits for the app. */
        fun click(activity: Activity, label: String) {
            val node = nodes(activity).lastOrNull { SemanticsActions.OnClick in it.config && label in texts(it) }
                ?: error("nenhum controle \"$label\" na tela: ${texts(activity)}")
            node.config[SemanticsActions.OnClick].action!!.invoke()
            idle(activity)
        }

        fun screenshot(activity: Activity, png: File) {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            png.parentFile?.mkdirs()
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
