package utils;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class PermissionGroups {
    // page group name -> Android permissions
    public static Map<String, String[]> groups = new HashMap<>();
    // WeChat app id last given by the page
    public static String appId;

    static {
        groups.put("camera", new String[]{Manifest.permission.CAMERA});
        groups.put("location", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        groups.put("file", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
}
