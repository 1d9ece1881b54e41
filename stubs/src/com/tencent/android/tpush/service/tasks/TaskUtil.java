// Stand-in for the push SDK's TaskUtil (not served by any registry); the push service is not rebuilt, so these do nothing.
package com.tencent.android.tpush.service.tasks;

class TaskUtil {

    static void syncWithServer(Object source, Object request, Object callback) {
    }

    static void setTaskActive(Object request, Object owner, Object extra) {
    }
}
