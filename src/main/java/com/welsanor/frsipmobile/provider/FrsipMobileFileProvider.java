/*
 * Empty app-specific subclass of AndroidX FileProvider that keeps all of its file-sharing behavior
 * unchanged.
 */
package com.welsanor.frsipmobile.provider;

import androidx.core.content.FileProvider;

public final class FrsipMobileFileProvider extends FileProvider {
}
