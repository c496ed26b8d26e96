package com.obrolix.magazinecentral.interfaces;

import com.obrolix.magazinecentral.beans.Content;

/**
 * Interface for notifying the caller when the content has finished downloading
 */
public interface DownloadServiceInterface {

    /**
     * Called when the download of the given content has finished.
     * @param content
     */
    public void downloadFinished(Content content);
}
