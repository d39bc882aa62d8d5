/*
 * Drives a media viewer for one conversation. It takes the opened message, the conversation and a
 * start position from an Intent, then observes that conversation's messages and keeps only the
 * non-audio attachments. conversationDetails feeds messagesByConversation through switchMap, which
 * feeds mediaItems through a second switchMap, so the list reloads whenever new details are set
 * and only while mediaItems is observed. Building the list also refreshes currentMessage and
 * publishes its index, and selection calls update the title, subtitle and index LiveData.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.switchMap
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import java.util.Date

class MessageMediaViewModel(
        private val mRepository: MessageDataSource,
        private val context: Application
) : BaseViewModel() {

    private val conversationDetails = MutableLiveData<ConversationDetails>()

    private lateinit var currentMessage: MessageDetails
    private var currentText: String = ""
    var position: Int = 0
        private set
    lateinit var fileProviderPackage: String

    private val mutableTitle = MutableLiveData<String>()
    val title: LiveData<String> = mutableTitle

    private val mutableSubtitle = MutableLiveData<String>()
    val subtitle: LiveData<String> = mutableSubtitle

    private val mutablePosition = MutableLiveData<Int>()
    val positionLiveData: LiveData<Int> = mutablePosition

    private val mutableCurrentIndex = MutableLiveData<Int>()
    val currentIndex: LiveData<Int> = mutableCurrentIndex

    private val messagesByConversation: LiveData<List<MessageDetails>> =
        conversationDetails.switchMap { details ->
            loadMessagesForConversation(details) ?: MutableLiveData()
        }

    // attachments of the conversation, audio excluded
    val mediaItems: LiveData<List<MessageDetails>> = messagesByConversation.switchMap { list ->
        updateMediaList(list)
    }

    fun formatDateTime(date: Date?): String {
        return DateFormatter.formatDate(date) + ' ' + DateFormatter.formatTime(date)
    }

    fun loadFromIntent(intent: Intent) {
        // currentMessage is assigned before conversationDetails because building the media list
        // reads it, and the lateinit field throws if read before assignment.
        currentMessage = intent.getSerializableExtra(MESSAGE_DETAIL) as MessageDetails
        conversationDetails.setValue(
                intent.getSerializableExtra(CONVERSATION_DETAIL) as ConversationDetails)
        position = intent.getIntExtra(POSITION, 0)
        fileProviderPackage = intent.getStringExtra(FILE_PROVIDER) ?: ""
    }

    /**
     * currentIndex is set at once on the calling main thread, while positionLiveData is posted and
     * reaches observers later.
     */
    fun selectIndex(index: Int) {
        mutableCurrentIndex.setValue(index)
        mutablePosition.postValue(index)
    }

    /**
     * Other positions index into the latest media list; with no list loaded yet, the title and
     * subtitle are built from null.
     */
    fun onMediaSelected(position: Int) {
        // -2 selects the media list itself
        if (position == -2) {
            mutableTitle.postValue("Media List")
            mutableSubtitle.postValue("")
            return
        }

        val value = mediaItems.value
        val currentMessage = value?.get(position)
        mutableTitle.postValue(currentMessage?.attachment?.name)
        mutableSubtitle.postValue(formatDateTime(currentMessage?.message?.dateTime))
    }

    private fun loadMessagesForConversation(
            conversationDetail: ConversationDetails?
    ): LiveData<List<MessageDetails>>? {
        // With no details, an empty LiveData that never emits is returned; a missing conversation
        // uid returns null, which the switchMap replaces with an empty LiveData too.
        return if (conversationDetail == null) {
            MutableLiveData<List<MessageDetails>>()
        } else {
            conversationDetail.conversation?.uid?.let {
                mRepository.observeMessages(it)
            }
        }
    }

    private fun updateMediaList(
            messages: List<MessageDetails>
    ): LiveData<List<MessageDetails>> {
        val liveData = MutableLiveData<List<MessageDetails>>()

        val filterAttachments = messages.filter {
            it.attachment != null && !it.attachment!!.isAudio
        }

        // Swaps currentMessage for the reloaded message with the same messageId, so indexOf below
        // finds it as that instance. Example: [text, image A, audio, image B] with B opened
        // filters to [A, B] and currentIndex becomes 1; if B is gone, indexOf gives -1.
        liveData.setValue(filterAttachments.map { message ->
            if (message.message.messageId == currentMessage.message.messageId) {
                currentMessage = message
            }
            message
        })

        mutableCurrentIndex.setValue(filterAttachments.indexOf(currentMessage))

        return liveData
    }

    companion object {
        const val MESSAGE_DETAIL = "extra_messages"
        const val CONVERSATION_DETAIL = "extra_conversation_detail"
        const val POSITION = "extra_position"
        const val FILE_PROVIDER = "extra_file_provider_package"
    }
}
