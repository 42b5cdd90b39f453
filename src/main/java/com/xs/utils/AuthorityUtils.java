/*
 * Reports whether the running process, identified by its own pid and uid, holds the given
 * permission.
 */
package com.xs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检查
 */
public class AuthorityUtils {

    public static boolean permissionChecks(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
