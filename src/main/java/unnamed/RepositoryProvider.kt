/*
 * Lazily builds one in-memory repository over a remote one, both on the application context, and
 * gives that same repository to every caller.
 */
package unnamed

import android.content.Context
import com.welsanor.virtualmeeting.data.source.RepoInMemory
import com.welsanor.virtualmeeting.data.source.RepoRemote
import com.welsanor.virtualmeeting.data.source.VirtualMeetingDataSource

/**
 * The one meeting repository of the app: the server's meetings, cached in memory.
 */
object RepositoryProvider {
    @Volatile
    private var dataSource: VirtualMeetingDataSource? = null

    /**
     * The volatile field is first read without a lock and then read again inside synchronized, so
     * threads racing here never build two repositories.
     */
    fun provideDataSource(context: Context): VirtualMeetingDataSource =
        dataSource ?: synchronized(this) {
            dataSource ?: RepoInMemory(RepoRemote(context.applicationContext)).also { dataSource = it }
        }
}
