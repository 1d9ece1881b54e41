/*
 * When run, it calls TaskUtil.setTaskActive with the stored TaskState's request and owner, passing
 * null as the third argument.
 */
package com.tencent.android.tpush.service.tasks;

class ReleaseTask implements Runnable {

    ReleaseTask(final TaskState state) {
        super();
        this.owner = state;
    }

    final com.tencent.android.tpush.service.tasks.TaskState owner;

    @Override
    public void run() {
        TaskUtil.setTaskActive(this.owner.request, this.owner.owner, null);
    }
}
