package unnamed

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.search.SearchViewModel

/**
 * Makes the chat screens' view models over the signed-in profile's store.
 */
object ViewModelFactoryProvider {

    @JvmStatic
    @JvmOverloads
    fun getFactory(application: Application, extras: Bundle? = null): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val dataSource = MessageRepository.getInstance(application).dataSource
                return when {
                    modelClass.isAssignableFrom(SearchViewModel::class.java) -> SearchViewModel(dataSource)
                    modelClass.isAssignableFrom(MessageMediaViewModel::class.java) -> MessageMediaViewModel(dataSource, application)
                    else -> throw IllegalArgumentException("No view model ${modelClass.name}")
                } as T
            }
        }
}
