/*
 * Stand-in for TedPermission (gun0912), which no registry serves: told whether the asked
 * permissions are granted.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
