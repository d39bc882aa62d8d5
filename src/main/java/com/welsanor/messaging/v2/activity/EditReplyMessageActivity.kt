package com.welsanor.messaging.v2.activity

import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity

/**
 * The quick-reply editor opened from the chips of a conversation (MessageListActivity).
 */
class EditReplyMessageActivity : FrsipEditReplyMessageActivity()
