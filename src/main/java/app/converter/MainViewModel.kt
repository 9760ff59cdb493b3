/*
 * Holds the Compose-observable state behind three flows: converting, resizing or upscaling chosen
 * files; downloading media from a link; and installing an app update. Files arrive through
 * handleIntent or setFiles, and links arrive through openDownload and probe. Every file or
 * download job goes through runJob, which sets busy, waits for ctx.ready and runs the job on the
 * IO dispatcher. It then publishes results and the status fields. Cancellation is cooperative:
 * cancel raises cancelFlag, each job polls it through its cancelled lambda, and a download is also
 * stopped by its processId. idleStatus rebuilds the resting status from the current tab and files.
 */
package app.converter

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * A getter rather than a stored field, so every use asks the application for App, whose ready
     * deferred gates all background work.
     */
    private val ctx get() = getApplication<App>()

    // ── navegação ──
    var tab by mutableStateOf(Tab.CONVERT)

    // ── conversão ──
    val files = mutableStateListOf<InFile>()
    var tool by mutableStateOf<String?>(null)
    var imageDims by mutableStateOf<Pair<Int, Int>?>(null)
    /**
     * Recomputed on every read from the current file extensions, so it follows files without extra
     * bookkeeping.
     */
    val groups: List<Pair<String, List<String>>> get() = Formats.commonTargets(files.map { it.ext })
    /**
     * Only true for two or more files that are all images; a single image never offers merging.
     */
    val canMerge: Boolean get() = files.size > 1 && files.all { Formats.isImage(it.ext) }

    // ── trabalho (status/resultado) ──
    var busy by mutableStateOf(false)
    var statusKind by mutableStateOf(StatusKind.IDLE)
    var statusTitle by mutableStateOf("Pronto")
    var statusSub by mutableStateOf("")
    /**
     * Fraction driven by each job's callbacks; runJob starts it at 0.02 and returns it to 0 when
     * the job ends.
     */
    var progress by mutableStateOf(0f)
    val results = mutableStateListOf<OutFile>()

    // ── download ──
    var dlUrl by mutableStateOf("")
    var dlInfo by mutableStateOf<DlInfo?>(null)
    var dlLoading by mutableStateOf(false)
    var dlError by mutableStateOf<String?>(null)
    var dlKind by mutableStateOf("video")
    var dlFmt by mutableStateOf("mp4")
    /**
     * Zero is what probe resets it to, and only video downloads pass it on.
     */
    var dlHeight by mutableStateOf(0)

    // baixar um trecho (recorte) em vez do vídeo inteiro
    var clipOn by mutableStateOf(false)
    var clipStart by mutableStateOf(0)
    /**
     * Only used when clipOn is set, the kind is not image and clipEnd is greater than clipStart.
     */
    var clipEnd by mutableStateOf(0)

    // atualização do app
    var update by mutableStateOf<UpdateInfo?>(null)
    var updating by mutableStateOf(false)
    var updateProgress by mutableStateOf(0f)
    var updateError by mutableStateOf<String?>(null)

    /**
     * Does nothing without a pending update or while one is downloading. The APK is fetched on IO,
     * with updateProgress fed by the callback, and then either the installer opens or updateError
     * is set.
     */
    fun startUpdate() {
        val info = update ?: return
        if (updating) return
        if (!Updater.canInstall(ctx)) { // sem permissão de instalar: abre a tela para concedê-la
            ctx.startActivity(Updater.permissionIntent(ctx))
            return
        }
        updating = true; updateError = null; updateProgress = 0f
        viewModelScope.launch {
            val apk = withContext(Dispatchers.IO) {
                runCatching { Updater.download(ctx, info) { updateProgress = it } }
            }
            // Cleared before both outcomes, so a failed download can be retried.
            updating = false
            apk.getOrNull()?.let { ctx.startActivity(Updater.installIntent(ctx, it)) }
            apk.exceptionOrNull()?.let { updateError = it.message ?: "Não foi possível baixar a atualização" }
        }
    }

    init {
        // Runs after tab and files exist, which are the only fields idleStatus reads.
        idleStatus()
        // checa atualização nova em segundo plano
        viewModelScope.launch(Dispatchers.IO) { Updater.check()?.let { update = it } }
    }

    /**
     * The download tab takes priority: with files loaded but tab set to DOWNLOAD, the title is
     * still the download one.
     */
    fun idleStatus() {
        statusKind = StatusKind.IDLE
        when {
            tab == Tab.DOWNLOAD -> { statusTitle = "Pronto para baixar"; statusSub = "Cole um link e toque em Buscar" }
            files.isEmpty() -> { statusTitle = "Nenhum arquivo"; statusSub = "Escolha arquivos ou use Compartilhar → Sketchfile" }
            else -> { statusTitle = "Pronto para converter"; statusSub = "Escolha um formato" }
        }
    }

    private var job: Job? = null
    /**
     * Written on the main thread by cancel and read on the IO thread by the running block, hence
     * volatile.
     */
    @Volatile private var cancelFlag = false
    /**
     * Set by startDownload so cancel can stop that download process.
     */
    private var processId: String? = null
    private var jobNote: String = "" // anotação acrescentada à mensagem de sucesso

    // ── entrada ──
    fun handleIntent(intent: Intent?) {
        // A null intent or any action other than the two send actions is ignored.
        intent ?: return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // From API 33 the typed getter is used; older versions fall back to the deprecated
                // untyped one.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
                // A stream extra wins; otherwise the shared text is searched for a link, which
                // opens the download tab and probes it at once.
                if (uri != null) setFiles(listOf(uri), intent.type)
                else Downloader.findUrl(intent.getStringExtra(Intent.EXTRA_TEXT))?.let { openDownload(it) }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // A missing list is ignored, but an empty one still clears the current selection
                // through setFiles.
                if (list != null) setFiles(list, intent.type)
            }
        }
    }

    /**
     * Ignored while a job runs. It also resets the tool, dimensions, merge flag and page
     * arrangement, so no state from the previous selection survives.
     */
    fun setFiles(uris: List<Uri>, mimeHint: String? = null) {
        if (busy) return
        files.clear(); results.clear(); tool = null; imageDims = null; mergePdf = false; arrange.clear()
        files += uris.map { Storage.describe(ctx, it, mimeHint) }
        tab = Tab.CONVERT
        idleStatus()
        if (files.isNotEmpty() && files.all { Formats.isImage(it.ext) }) {
            val first = files.first()
            viewModelScope.launch {
                // Dimensions come from the first file only. A read failure leaves them null, and a
                // read that ends after newer files were loaded is dropped.
                val dims = withContext(Dispatchers.IO) { runCatching { Media.imageSize(ctx, first) }.getOrNull() }
                // Identity check against the first file of this call, so a slower read from an
                // earlier selection cannot overwrite newer dimensions.
                if (files.firstOrNull() === first) imageDims = dims
            }
        }
    }

    /**
     * With a URL, it stores it and probes immediately; without one, it only switches tab and shows
     * the idle status.
     */
    fun openDownload(url: String? = null) {
        if (busy) return
        tab = Tab.DOWNLOAD
        results.clear()
        if (url != null) { dlUrl = url; probe() } else idleStatus()
    }

    /**
     * Ignored while busy; changing tab discards the last results.
     */
    fun switchTab(t: Tab) { if (!busy) { tab = t; results.clear(); idleStatus() } }

    // ── juntar em PDF + ordem e rotação individuais (como "organizar páginas") ──
    var mergePdf by mutableStateOf(false)
    /**
     * rot is in degrees and kept within 0..359 by rotateAt.
     */
    data class ArrItem(val file: InFile, val rot: Int = 0)
    val arrange = mutableStateListOf<ArrItem>()
    fun setMerge(on: Boolean) {
        mergePdf = on
        // The list is rebuilt only when turning merging on and it no longer matches files.
        // Otherwise the user's order and rotations are kept, and turning merging off leaves them
        // in place.
        if (on && !(arrange.size == files.size && arrange.all { files.contains(it.file) })) {
            arrange.clear(); arrange += files.map { ArrItem(it) }
        }
    }
    /**
     * Adding 360 keeps left turns positive: rot 0 with deg -90 gives (0 - 90 + 360) % 360 = 270.
     */
    fun rotateAt(k: Int, deg: Int) { arrange[k] = arrange[k].copy(rot = (arrange[k].rot + deg + 360) % 360) }
    fun moveItem(from: Int, to: Int) {
        if (from !in arrange.indices || to !in arrange.indices || from == to) return
        // Removal happens before insertion: [A, B, C] moving 0 to 2 becomes [B, C] and then [B, C,
        // A].
        arrange.add(to, arrange.removeAt(from))
    }

    // ── conversão ──
    fun convert(ext: String) = runJob("Convertendo", "para ${ext.uppercase()}…") { cancelled ->
        val out = mutableListOf<OutFile>()
        // A fresh folder under cache/out for each run; a failed run is cleaned by runJob deleting
        // all of out.
        val work = File(ctx.cacheDir, "out/${System.nanoTime()}").also { it.mkdirs() }
        // Merging needs the PDF target, the switch on, and canMerge still true.
        if (ext == "pdf" && mergePdf && canMerge) {
            statusSub = "Juntando ${files.size} imagens em um PDF…"
            val res = work.resolve("Imagens combinadas.pdf")
            // reflete a ordem e a rotação definidas pelo usuário
            val items = if (arrange.size == files.size) arrange.toList() else files.map { ArrItem(it) }
            // Each entry is a function, so decoding and rotation happen only when imagesToPdf
            // calls it.
            val supps = items.map { { Media.rotate(Media.decode(ctx, it.file), it.rot) } }
            // Cancellation works by throwing from the progress callback, which aborts the PDF
            // build.
            Media.imagesToPdf(supps, res) { p -> progress = p; if (cancelled()) throw ConvertException("Cancelado") }
            out += Storage.save(ctx, res, res.name)
        } else {
            files.forEachIndexed { i, f ->
                // ignora arquivos que já estão no formato de destino
                if (Formats.norm(f.ext) == ext) return@forEachIndexed
                statusSub = f.name + " → " + ext.uppercase() + if (files.size > 1) "  ·  ${i + 1}/${files.size}" else ""
                // Overall progress spreads each file over its share: file index 1 at half done
                // with 4 files gives (1 + 0.5) / 4 = 0.375.
                out += Media.convert(ctx, f, ext, work, cancelled) { p ->
                    progress = (i + p) / files.size
                }.map { if (cancelled()) throw ConvertException("Cancelado"); Storage.save(ctx, it, it.name) }
                // Skipped files still count in the divisor, so the bar jumps past them.
                progress = (i + 1).toFloat() / files.size
            }
        }
        work.deleteRecursively()
        // If every file was already in the target format, this is empty and the job reports "0
        // arquivos".
        out
    }

    // ── redimensionar ──
    fun resize(w: Int, h: Int, mode: String) = runJob("Redimensionando", "") { cancelled ->
        val out = mutableListOf<OutFile>()
        val work = File(ctx.cacheDir, "out/${System.nanoTime()}").also { it.mkdirs() }
        files.forEachIndexed { i, f ->
            statusSub = f.name
            val res = Media.resize(Media.decode(ctx, f), w, h, mode)
            // Keeps the source format when it can be written; otherwise the output is PNG.
            val e = Formats.norm(f.ext).let { if (it in Formats.IMAGE_OUT) it else "png" }
            // The name carries the actual result size, for example "foto (800x600).png".
            val tmp = File(work, f.base + " (${res.width}x${res.height})." + e)
            Media.writeImage(res, e, tmp)
            // Checked only after the file is written, so the current file always finishes before
            // cancelling.
            if (cancelled()) throw ConvertException("Cancelado")
            out += Storage.save(ctx, tmp, tmp.name)
            progress = (i + 1).toFloat() / files.size
        }
        work.deleteRecursively(); out
    }

    // ── upscale ──
    fun upscale(factor: Int, kind: String) = runJob("Fazendo upscale", "") { cancelled ->
        val out = mutableListOf<OutFile>()
        // Insertion-ordered and deduplicated, so each model is named once in first-use order.
        val models = linkedSetOf<String>()
        val work = File(ctx.cacheDir, "out/${System.nanoTime()}").also { it.mkdirs() }
        files.forEachIndexed { i, f ->
            statusSub = f.name + if (files.size > 1) "  ·  ${i + 1}/${files.size}" else ""
            val (res, model) = Upscaler.upscale(ctx, Media.decode(ctx, f), factor, kind) { p ->
                progress = (i + p) / files.size
            }
            models += model
            val e = Formats.norm(f.ext).let { if (it in Formats.IMAGE_OUT) it else "png" }
            val tmp = File(work, f.base + " (upscale " + factor + "x)." + e)
            Media.writeImage(res, e, tmp)
            // The bitmap is released once written, before the next file is decoded.
            res.recycle()
            if (cancelled()) throw ConvertException("Cancelado")
            out += Storage.save(ctx, tmp, tmp.name)
        }
        work.deleteRecursively()
        // Any file that fell back to "simples" makes the note say no AI was used; models A and B
        // give "IA na A e B".
        jobNote = if ("simples" in models) "sem IA (ampliação simples)" else "IA na " + models.joinToString(" e ")
        out
    }

    // ── download ──
    fun probe() {
        val url = dlUrl.trim()
        if (busy) return
        // Only the "http" prefix is checked, so http links pass too.
        if (!url.startsWith("http")) { dlError = "Cole um link completo (começando com https://)."; dlInfo = null; return }
        dlLoading = true; dlError = null; dlInfo = null; dlHeight = 0; results.clear()
        statusKind = StatusKind.RUN; statusTitle = "Lendo o link"; statusSub = url
        viewModelScope.launch {
            // Waits for app readiness; a readiness failure surfaces as this probe's error.
            val r = withContext(Dispatchers.IO) { runCatching { ctx.ready.await().getOrThrow(); Downloader.probe(ctx, url) } }
            dlLoading = false
            r.onSuccess {
                dlInfo = it
                // recorte padrão = vídeo inteiro
                clipOn = false; clipStart = 0; clipEnd = it.duration
                // If the link does not offer the current kind, it switches to the first kind
                // offered, which also resets the format.
                if (dlKind !in it.kinds) setKind(it.kinds.first())
                statusKind = StatusKind.IDLE; statusTitle = "Pronto para baixar"; statusSub = "Escolha o formato e toque em Baixar"
            }
            r.onFailure { dlError = it.message ?: "Erro"; statusKind = StatusKind.ERR; statusTitle = "Não foi possível ler o link"; statusSub = it.message ?: "Erro" }
        }
    }

    /**
     * Each kind gets its default format: mp3 for audio, original for image, mp4 otherwise.
     */
    fun setKind(k: String) { dlKind = k; dlFmt = if (k == "audio") "mp3" else if (k == "image") "original" else "mp4" }

    fun startDownload() {
        val info = dlInfo ?: return
        // A new id for each download, stored before the job starts so cancel can reach it.
        val pid = UUID.randomUUID().toString(); processId = pid
        // trecho a recortar (ou null para baixar o vídeo inteiro)
        val section = if (clipOn && dlKind != "image" && clipEnd > clipStart) clipStart to clipEnd else null
        runJob("Baixando", "Conectando…") { cancelled ->
            val h = if (dlKind == "video") dlHeight else 0
            Downloader.download(ctx, info, dlKind, dlFmt, h, pid, cancelled, section) { p, txt ->
                progress = p; if (txt.isNotEmpty()) statusSub = txt
            }
        }
    }

    /**
     * Single entry for all jobs: it is ignored while busy and resets progress, results and jobNote
     * before launching. It passes the block a lambda that reports cancelFlag.
     */
    private fun runJob(title: String, sub: String, block: suspend (() -> Boolean) -> List<OutFile>) {
        if (busy) return
        busy = true; cancelFlag = false; progress = 0.02f; results.clear(); jobNote = ""
        statusKind = StatusKind.RUN; statusTitle = title; statusSub = sub
        job = viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { ctx.ready.await().getOrThrow(); block { cancelFlag } } }
            busy = false; progress = 0f
            r.onSuccess {
                results += it; statusKind = StatusKind.OK; statusTitle = "Concluído"
                // For example, three files with a note give "3 arquivos · Downloads/Sketchfile ·
                // <note>".
                statusSub = (if (it.size == 1) it.first().name else "${it.size} arquivos") + " · Downloads/Sketchfile" + if (jobNote.isNotEmpty()) " · $jobNote" else ""
            }
            r.onFailure {
                // Clears what a failed or cancelled conversion left in its work folder (one job at a time).
                File(ctx.cacheDir, "out").deleteRecursively()
                // A raised flag or a downloader cancellation counts as a cancel, not an error.
                if (cancelFlag || it is YoutubeDL.CanceledException) {
                    statusKind = StatusKind.IDLE; statusTitle = "Cancelado"; statusSub = "Nada foi salvo"
                } else {
                    statusKind = StatusKind.ERR; statusTitle = "Não foi possível concluir"; statusSub = it.message ?: it.javaClass.simpleName
                }
            }
        }
    }

    fun cancel() {
        // Raises the flag for polling jobs and asks Downloader to stop the last download process,
        // ignoring any failure from that call.
        cancelFlag = true; processId?.let { runCatching { Downloader.cancel(it) } }
    }
}
