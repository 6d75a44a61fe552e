/*
 * Describes this app's running processes as f0_2.e_2.d_2.a_2.c_2 values built through a chained
 * builder. getAppProcesses asks ActivityManager for running processes, keeps those with the app's
 * uid and marks as default the one whose name matches the application's process name.
 * getCurrentProcess picks the entry whose c() equals Process.myPid(), and otherwise builds one
 * from the platform process name.
 */
package crashreporting

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import p9.f0_2

object ProcessDetector {

    /**
     * Android 13 and later use Process.myProcessName, Android 9 through 12 use
     * Application.getProcessName, and older releases get an empty string.
     */
    private fun getProcessName(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: ""
        } else {
            ""
        }
    }

    fun forProcess(
        processName: String,
        pid: Int,
        importance: Int
    ): f0_2.e_2.d_2.a_2.c_2 {
        return buildProcessInfo(processName = processName, pid = pid, importance = importance)
    }

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): f0_2.e_2.d_2.a_2.c_2 {
        return f0_2.e_2.d_2.a_2.c_2.a()
            .e(processName)
            .d(pid)
            .c(importance)
            .b(isDefaultProcess)
            .a()
    }

    fun getAppProcesses(
        context: Context,
    ): List<f0_2.e_2.d_2.a_2.c_2> {

        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName

        // A missing service or a null list becomes empty, so the result can be an empty list
        // instead of an error.
        val runningAppProcesses = ((context.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as? ActivityManager)
            ?.runningAppProcesses ?: emptyList())
            .filterNotNull()
            .filter {
                it.uid == uid
            }

        val processes = runningAppProcesses.map { processInfo ->
            buildProcessInfo(
                processName = processInfo.processName,
                pid = processInfo.pid,
                importance = processInfo.importance,
                // Consider that main process is only the default process
                isDefaultProcess = processInfo.processName == defaultProcessName
            )
        }

        return processes
    }

    /**
     * The fallback keeps importance 0 and isDefaultProcess false.
     */
    fun getCurrentProcess(context: Context): f0_2.e_2.d_2.a_2.c_2 {
        val pid = Process.myPid()
        return getAppProcesses(context).find { it.c() == pid }
            ?: buildProcessInfo(processName = getProcessName(), pid = pid,)
    }
}
