// Stand-in for Android's print spooler and print dialog (Robolectric has neither): an IPrintManager
// registered as the "print" system service. Like the dialog, it lays the document out with the
// requested attributes, has it written to a spool file, then queues the job. No printer picks a job
// up, so a queued job stays QUEUED until it is cancelled.
package host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ICancellationSignal
import android.os.ParcelFileDescriptor
import android.print.ILayoutResultCallback
import android.print.IPrintDocumentAdapter
import android.print.IPrintManager
import android.print.IWriteResultCallback
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object PrintSpooler {
    private val jobs = ConcurrentHashMap<PrintJobId, PrintJobInfo>()
    private val spooling = AtomicInteger()
    private val spoolDir: File by lazy { Files.createTempDirectory("print-spool").toFile() }

    /** Spool files by job id: what the printer would get. */
    val spooled = ConcurrentHashMap<PrintJobId, File>()

    /** Registers the print service and turns the printing feature on; call before the app's first use. */
    fun install(context: Context) {
        jobs.clear()
        spooled.clear()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_PRINTING, true)
        // Calls not matched below, such as registering job state listeners or restarting a job, do
        // nothing and return false or null, so listeners never hear of state changes, unlike the
        // real print service.
        val service = Proxy.newProxyInstance(IPrintManager::class.java.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            when (method.name) {
                "print" -> print(context, args[0] as String, args[1] as IPrintDocumentAdapter, args[2] as PrintAttributes?)
                "getPrintJobInfos" -> jobs.values.map { PrintJobInfo(it) }
                "getPrintJobInfo" -> jobs[args[0]]?.let { PrintJobInfo(it) }
                "cancelPrintJob" -> jobs[args[0]]?.setState(PrintJobInfo.STATE_CANCELED)
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as IPrintManager
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager::class.java, service)
    }

    /** Whether every job handed to the dialog is spooled or has failed. */
    val idle get() = spooling.get() == 0

    private fun print(context: Context, name: String, document: IPrintDocumentAdapter, attributes: PrintAttributes?): Bundle {
        val id = PrintJobId()
        val info = PrintJobInfo().apply {
            setId(id)
            setLabel(name)
            setState(PrintJobInfo.STATE_CREATED)
            setAttributes(attributes)
            // The copy count is fixed at one, where the real dialog lets the user choose it.
            setCopies(1)
            setCreationTime(System.currentTimeMillis())
        }
        jobs[id] = info
        spooling.incrementAndGet()
        fun done(state: Int) {
            info.state = state
            document.finish()
            spooling.decrementAndGet()
        }
        val spool = File(spoolDir, "$id.pdf")
        val write = object : IWriteResultCallback.Stub() {
            lateinit var output: ParcelFileDescriptor
            override fun onWriteStarted(cancellation: ICancellationSignal?, sequence: Int) {}
            override fun onWriteFinished(pages: Array<out PageRange>?, sequence: Int) { output.close(); spooled[id] = spool; done(PrintJobInfo.STATE_QUEUED) }
            override fun onWriteFailed(error: CharSequence?, sequence: Int) { output.close(); done(PrintJobInfo.STATE_FAILED) }
            override fun onWriteCanceled(sequence: Int) { output.close(); done(PrintJobInfo.STATE_CANCELED) }
        }
        val layout = object : ILayoutResultCallback.Stub() {
            override fun onLayoutStarted(cancellation: ICancellationSignal?, sequence: Int) {}
            override fun onLayoutFinished(laidOut: PrintDocumentInfo?, changed: Boolean, sequence: Int) {
                write.output = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                // This always asks for every page, where the real dialog writes only the ranges
                // the user picked.
                document.write(arrayOf(PageRange.ALL_PAGES), write.output, write, sequence + 1)
            }
            override fun onLayoutFailed(error: CharSequence?, sequence: Int) = done(PrintJobInfo.STATE_FAILED)
            override fun onLayoutCanceled(sequence: Int) = done(PrintJobInfo.STATE_CANCELED)
        }
        document.start()
        document.layout(null, attributes, layout, Bundle(), 0)
        val dialog = PendingIntent.getActivity(context, 0, Intent(PrintManager.ACTION_PRINT_DIALOG), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply {
            putParcelable(PrintManager.EXTRA_PRINT_JOB, PrintJobInfo(info))
            putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT, dialog.intentSender)
        }
    }
}
