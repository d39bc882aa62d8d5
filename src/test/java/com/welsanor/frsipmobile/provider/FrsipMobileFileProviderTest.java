/*
 * Asks androidx FileProvider for a content URI to a file under the app's files directory. The
 * expected URI is the authority, then the files root name, then the file's path relative to that
 * directory.
 */
package com.welsanor.frsipmobile.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FrsipMobileFileProviderTest {

    @Test
    public void theAppsOwnFilesAreSharedUnderTheBrandAuthority() {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getFilesDir(), "pictures/avatar.jpg");
        Uri uri = FileProvider.getUriForFile(context, "com.welsanor.frsipmobile.provider", picture);
        assertEquals("content://com.welsanor.frsipmobile.provider/files/pictures/avatar.jpg", uri.toString());
    }
}
