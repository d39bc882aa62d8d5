/*
 * One callback, carrying the call and whether its far end now sends video.
 */
package unnamed;

import org.linphone.core.Call;

/**
 * Told when the far end of a call turns its video on, so the call screen can offer to answer
 * with video.
 */
public interface DragListener2 {
    void onVideoInfoReceived(Call call, boolean isRemoteVideoEnabled);
}
