/*
 * Supplies a ViewModelProvider.Factory that builds the chat screens' view models, each over the
 * data source of the application's MessageRepository. The factory captures the optional Bundle and
 * hands it only to the view models that take start arguments. The others get the data source, and
 * most of them also get the application.
 */
package unnamed

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.search.SearchViewModel
import com.welsanor.messaging.v2.archive.list.ArchiveListViewModel
import com.welsanor.messaging.v2.conversation.list.ConversationListViewModel
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogViewModel
import com.welsanor.messaging.v2.group.info.GroupInfoViewModel
import com.welsanor.messaging.v2.message.list.BroadcastMessageListViewModel
import com.welsanor.messaging.v2.message.list.MessageListViewModel
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoViewModel

/**
 * Makes the chat screens' view models over the signed-in profile's store.
 */
object ViewModelFactoryProvider {

    /**
     * JvmOverloads also gives Java callers a one-argument getFactory, which passes null extras.
     */
    @JvmStatic
    @JvmOverloads
    fun getFactory(application: Application, extras: Bundle? = null): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            // The unchecked cast to T holds because each branch builds an instance of a class that
            // modelClass was just found assignable from.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The repository is looked up again on every create call, not once when the
                // factory is made.
                val dataSource = MessageRepository.getInstance(application).dataSource
                // Branches are tried in order, and the first one whose class is modelClass or a
                // subclass of it wins. A request for a shared supertype therefore gets the
                // earliest listed model, and an unlisted class throws IllegalArgumentException
                // naming it.
                return when {
                    modelClass.isAssignableFrom(SearchViewModel::class.java) -> SearchViewModel(dataSource)
                    modelClass.isAssignableFrom(MessageMediaViewModel::class.java) -> MessageMediaViewModel(dataSource, application)
                    // extras is null here when the factory was made without a Bundle.
                    modelClass.isAssignableFrom(MessageListViewModel::class.java) -> MessageListViewModel(dataSource, application, extras)
                    modelClass.isAssignableFrom(BroadcastMessageListViewModel::class.java) -> BroadcastMessageListViewModel(dataSource, application, extras)
                    modelClass.isAssignableFrom(GroupInfoViewModel::class.java) -> GroupInfoViewModel(dataSource, application, extras)
                    modelClass.isAssignableFrom(OneToOneInfoViewModel::class.java) -> OneToOneInfoViewModel(dataSource, application, extras)
                    modelClass.isAssignableFrom(EditGroupNameDialogViewModel::class.java) -> EditGroupNameDialogViewModel(dataSource, application, extras)
                    modelClass.isAssignableFrom(CreateConversationViewModel::class.java) -> CreateConversationViewModel(dataSource, application, extras)
                    // The conversation and archive lists take no extras.
                    modelClass.isAssignableFrom(ConversationListViewModel::class.java) -> ConversationListViewModel(dataSource, application)
                    modelClass.isAssignableFrom(ArchiveListViewModel::class.java) -> ArchiveListViewModel(dataSource, application)
                    else -> throw IllegalArgumentException("No view model ${modelClass.name}")
                } as T
            }
        }
}
