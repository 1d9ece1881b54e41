/*
 * When run, it passes the stored TaskHost's source, request and callback to
 * TaskUtil.syncWithServer.
 */
package com.tencent.android.tpush.service.tasks;

class SyncTask implements Runnable {

    SyncTask(final TaskHost host) {
        super();
        this.owner = host;
    }

    final com.tencent.android.tpush.service.tasks.TaskHost owner;

    @Override
    public void run() {
        TaskUtil.syncWithServer(this.owner.source, this.owner.request, this.owner.callback);
    }
}
