/*
 * A content-triggered job that shows a toast for each changed image URI it receives and then
 * schedules itself again. Content-trigger jobs fire only once, so each run reschedules. The first
 * run in a process builds the JobInfo with id 999, watching both MediaStore image collections, and
 * caches it in the static field. Later runs reuse that cached JobInfo.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.service;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

@SuppressLint("NewApi")
public class JobSchedulerService extends JobService {
    /**
     * Static, so it is shared across service instances but lost when the process dies, and then
     * rebuilt on the next triggered run.
     */
    public static JobInfo jobInfo;
    public Context context;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean onStartJob(JobParameters params) {
        this.context = this;
        // Both lists are null when the run was not caused by a content change.
        if (params.getTriggeredContentAuthorities() != null && params.getTriggeredContentUris() != null) {
            for (Uri uri : params.getTriggeredContentUris()) {
                if (uri != null) {
                    // onStartJob runs on the main thread, so this Handler posts to the main
                    // looper, where a Toast may be shown.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(JobSchedulerService.this.context, "new Image found", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            jobFinished(params, true);
            if (jobInfo != null) {
                getSystemService(JobScheduler.class).schedule(jobInfo);
            } else {
                JobScheduler jobScheduler = getSystemService(JobScheduler.class);
                JobInfo.Builder builder = new JobInfo.Builder(999, new ComponentName(this.getPackageName(), JobSchedulerService.class.getName()));
                // Changes under the collection URI also trigger the job.
                builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                // A change is reported at most 500 ms after it happens, at the cost of less
                // batching.
                builder.setTriggerContentMaxDelay(500);
                jobInfo = builder.build();
                jobScheduler.schedule(jobInfo);
            }
        } else {
            // Nothing runs on, so the job is done at once.
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to retry a run that was stopped early.
        return false;
    }
}
