/*
 * Abstract activity base that holds state for building a conversation: ids in a list, details
 * keyed in an insertion-ordered map, a pending counter, a handler, and a busy flag; subclasses
 * supply the status bar color.
 */
package com.welsanor.messaging.activities;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welsanor.messaging.v2.data.ConversationDetails;

public abstract class FrsipCreateConversationActivity extends AppCompatActivity {
    public ArrayList<String> conversationIds = new ArrayList<>();
    public Map<String, ConversationDetails> conversationsByKey = new LinkedHashMap<>();
    public int pendingCount = 0;
    public Handler handler = new Handler();
    public boolean isBusy = false;

    public abstract int getStatusBarColor();
}
