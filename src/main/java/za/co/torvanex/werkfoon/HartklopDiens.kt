package za.co.torvanex.werkfoon

import android.app.job.JobParameters
import android.app.job.JobService

/** Periodieke werk: pas die beleid weer toe en stuur die hartklop. */
class HartklopDiens : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        Stoor.begin(this)
        // onStartJob runs on the main thread, so the work goes to its own thread. Returning true
        // keeps the job alive until jobFinished.
        Thread {
            try {
                if (!Stoor.isOntsluit) Beleid.pasToe(this)   // net solank die foon nie ontsluit is nie
            } catch (_: Throwable) {}
            // Zeroing this forces a heartbeat into this send, whatever the 5-hour check would say.
            Stoor.laasHartklop = 0L
            Hartklop.stuurNou(this)
            jobFinished(params, false)
        }.start()
        return true
    }
    override fun onStopJob(params: JobParameters?): Boolean = true
}
