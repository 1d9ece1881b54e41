// Stand-in for the push SDK's TaskHost (not served by any registry): only the fields SyncTask reads.
package com.tencent.android.tpush.service.tasks;

class TaskHost {
    Object source;
    Object request;
    Object callback;
}
