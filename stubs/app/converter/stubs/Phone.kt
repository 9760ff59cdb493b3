package app.converter.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.converter.MainActivity
import app.converter.MainViewModel
import java.io.File
import java.io.OutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Stand-in for the phone, the app's start here (README): starts MainActivity as the launcher
 * does, or, given -Dshare (file paths, comma-separated) or -Dtext, as the share sheet does; runs
 * the steps in -Dclicks (comma-separated) in order: a label clicks that control and waits until the
 * app is idle, `~label` clicks and waits only until the job moves, `Label=text` types into the field
 * showing that label, `#from-to` sets the clip slider (seconds). After each step it prints what the
 * app asked the phone to open (the document picker gets the files in -Dpick; the "install unknown
 * apps" screen allows installs) and copies the saved results into -Dsaved (target/Download). At the
 * end it prints the status lines and the results and writes a PNG of the screen (-Dscreen).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1000dp")
class Phone {
    @Test
    fun run() {
        val paths = list("share")
        val text = System.getProperty("text")
        val activity = start(when {
            text != null -> share(text)
            paths.isNotEmpty() -> share(paths.map { File(it).absoluteFile })
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        })
        val vm = vm(activity)
        val pick = list("pick").map { File(it).absoluteFile }
        val saved = File(System.getProperty("saved") ?: "target/Download").absoluteFile
        val copied = HashSet<Uri>()
        for (step in list("clicks")) {
            println("> $step")
            when {
                '=' in step -> type(activity, step.substringBefore('='), step.substringAfter('='))
                step.startsWith('#') -> step.drop(1).split('-').let { clip(activity, it[0].toFloat(), it[1].toFloat()) }
                step.startsWith('~') -> { click(activity, step.drop(1), wait = false); until { !vm.busy || vm.progress > 0.02f } }
                else -> click(activity, step)
            }
            apps(activity, pick)
            for (r in vm.results) if (copied.add(r.uri)) app().contentResolver.openInputStream(r.uri)!!.use { ins ->
                saved.mkdirs(); File(saved, r.name).outputStream().use { ins.copyTo(it) }
            }
        }
        println("${vm.statusTitle}\n${vm.statusSub}")
        vm.dlError?.let { println(it) }
        vm.results.forEach { println("  ${it.name}  ${it.uri}  → ${File(saved, it.name)}") }
        val png = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        screenshot(activity, png)
        println("tela: $png")
    }

    /** A comma-separated system property, its items trimmed. */
    private fun list(name: String) = System.getProperty(name).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        fun share(files: List<File>): Intent {
            val uris = files.map { Uri.fromFile(it) }
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(files.first().extension.lowercase())
            return if (uris.size == 1) Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }

        fun share(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

        fun start(intent: Intent): Activity =
            Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app(), MainActivity::class.java))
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

        /** The last node that [test] takes, waiting up to 30 s for it to show (a person waits too). */
        private fun find(activity: Activity, what: String, test: (SemanticsNode) -> Boolean): SemanticsNode {
            var node: SemanticsNode? = null
            runCatching { until(30) { node = nodes(activity).lastOrNull(test); node != null } }
            return node ?: error("nenhum controle \"$what\" na tela: ${texts(activity)}")
        }

        /** Clicks the last control that shows [label] (the tabs come first), then waits for the app. */
        fun click(activity: Activity, label: String, wait: Boolean = true) {
            find(activity, label) { SemanticsActions.OnClick in it.config && label in texts(it) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            if (wait) idle(activity)
        }

        /** Types [text] into the field that shows [label], in place of what it held (the keyboard). */
        fun type(activity: Activity, label: String, text: String) {
            find(activity, label) { SemanticsActions.SetText in it.config && label in texts(it) }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle(activity)
        }

        /** Drags the two thumbs of the range slider to [from] and [to] (its own units). */
        fun clip(activity: Activity, from: Float, to: Float) {
            find(activity, "Baixar só um trecho") { SemanticsActions.SetProgress in it.config }
            for ((k, v) in listOf(from, to).withIndex()) {
                val thumb = nodes(activity).filter { SemanticsActions.SetProgress in it.config }[k]
                thumb.config[SemanticsActions.SetProgress].action!!.invoke(v)
                idle(activity)
            }
        }

        /**
         * The other apps: prints each activity the app asked to start; the document picker answers
         * with [pick]; on the "install unknown apps" screen the person allows installs.
         */
        fun apps(activity: Activity, pick: List<File>) {
            while (true) {
                val intent = shadowOf(app()).nextStartedActivity ?: return
                val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                println("  abre: " + listOfNotNull(describe(intent.action, intent.data, intent.type),
                    inner?.let { describe(it.action, it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java), it.type) }).joinToString(" → "))
                when (intent.action) {
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
                    Intent.ACTION_OPEN_DOCUMENT -> if (pick.isNotEmpty()) {
                        val uris = pick.map { Uri.fromFile(it) }
                        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
                        idle(activity)
                    }
                }
            }
        }

        /** Action, data and type; with the size of the data when the other app can read it. */
        private fun describe(action: String?, data: Uri?, type: String?): String {
            val size = data?.let { runCatching { app().contentResolver.openInputStream(it)!!.use { s -> s.copyTo(OutputStream.nullOutputStream()) } }.getOrNull() }
            return listOfNotNull(action, data, type, size?.let { "($it bytes)" }).joinToString(" ")
        }

        private fun app() = RuntimeEnvironment.getApplication()

        fun screenshot(activity: Activity, png: File) {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            png.parentFile?.mkdirs()
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
