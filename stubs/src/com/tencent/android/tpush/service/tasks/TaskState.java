// Stand-in for the push SDK's TaskState (not served by any registry): only the fields ReleaseTask reads.
package com.tencent.android.tpush.service.tasks;

class TaskState {
    Object request;
    Object owner;
}
