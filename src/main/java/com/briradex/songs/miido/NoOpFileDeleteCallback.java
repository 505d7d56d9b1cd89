package com.briradex.songs.miido;

/**
 * Callback for deleting a playlist file; the result is ignored.
 */

final class NoOpFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {

    final AudioCacheService service;
    final String path;

    /**
     * Holds the service and the path it was created for; neither is used when the deletion
     * finishes.
     */
    NoOpFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service; this.path = path;
    }

    @Override
    public final void onDeleteFinished(boolean successful) {
    }
}
