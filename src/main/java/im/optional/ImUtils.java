/*
 * Static helpers shared by the IM code. They cover language and country lookup through framework
 * services, JSON conversion through a shared Gson instance, lenient number parsing, conversation
 * checks, report-parameter assembly, and copying content-provider files into the app cache.
 * Several helpers catch every Throwable and return a fallback (null, empty string, 0 or -1)
 * instead of throwing, so callers must check results. The two report-map builders read ImConfig
 * flags and IDs and ImManager's context, so those must be set before they are called.
 * addMessageExtras builds on addCommonParams, and copyFileToSandbox uses getFileName and
 * copyStream.
 */
package im.optional;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.loccom.api.ILocationCommonService;
import com.bytedance.ttgame.sdk.module.location.model.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImUtils {


    /**
     * Looks up the main internal service on each call and uses it without a null check, so the
     * service must be registered.
     */
    public static String getCurrentLanguage() {
        IMainInternalService mainInternalService = (IMainInternalService) ModuleManager.INSTANCE.getService(IMainInternalService.class);
        return mainInternalService.getCurrentLanguage();
    }

    /**
     * Prefers the country code stored by the location service. When the service is missing or has
     * no stored location, it logs a warning and falls back to the default locale's country, which
     * can be an empty string.
     */
    public static String getCountryCode(Context context) {
        ILocationCommonService locationService = (ILocationCommonService) ModuleManager.INSTANCE.getService(ILocationCommonService.class);
        Location locationInfoFromSp = null;
        if (locationService != null) {
            locationInfoFromSp = locationService.getLocationInfo(context);
        }
        if (locationInfoFromSp != null) {
            return locationInfoFromSp.getCountryCode();
        } else {
            ImLogger.warn("LocationCommon.getLocationInfoFromSp(context) == null");
            return Locale.getDefault().getCountry();
        }
    }


    /**
     * Any parse error is logged and turned into null, so callers must treat null as either a
     * missing or a failed result.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return JsonHolder.GSON.fromJson(json, clazz);
        } catch (Throwable throwable) {
            ImLogger.error("fromJson failed:", throwable);
            return null;
        }
    }

    /**
     * Serialization failures are logged and give an empty string, not null.
     */
    public static String toJson(Object object) {
        try {
            return JsonHolder.GSON.toJson(object);
        } catch (Throwable throwable) {
            ImLogger.error("toJson failed:", throwable);
            return "";
        }
    }

    /**
     * Null, empty or unparsable input all yield 0. For example, "42" gives 42, "4x" gives 0, and
     * "9223372036854775808" (one past Long.MAX_VALUE) gives 0, so a 0 result cannot be told apart
     * from a failure.
     */
    public static long parseLongSafe(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Same rule within int range: "2147483648" overflows and yields 0.
     */
    public static int parseIntSafe(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Conversation types 2 and 3 count as group conversations; null or any other type returns
     * false.
     */
    public static boolean isGroupConversation(ImConversation conversation) {
        if (conversation == null) {
            return false;
        }
        switch (conversation.getConversationType()) {
            case 2:
                return true;
            default:
                return 3 == conversation.getConversationType();
        }
    }

    /**
     * Parsing is delegated to ConversationIdUtils; any exception is logged and reported as -1.
     */
    public static long getUidFromConversationId(String cid) {
        try {
            return ConversationIdUtils.parseUid(cid);
        } catch (Throwable e) {
            ImLogger.error("getUidFromConversationId", e);
            return -1;
        }
    }

    /**
     * Builds a short log label of the form "cid:<id>, uuid:<uuid>", or returns null for a null
     * message.
     */
    public static String describeConversation(ImMessage message) {
        if (message == null) {
            return null;
        }
        return "cid:" + message.getConversationId() + ", uuid:" + message.getUuid();
    }

    /**
     * Adds the common sender parameters first, then the message-type and receiver keys, each only
     * when absent, so values already in the map win. When reporting is disabled, the map is
     * returned untouched, except that null becomes a new empty map. Example: mediaType REPORT_202
     * with no existing type key stores "202"; a media type outside the four report constants adds
     * no type key.
     */
    public static Map<String, String> addMessageExtras(Map<String, String> map, int mediaType, String recvRoleId, String recvOpenId) {
        String msgType;
        if (map == null) {
            map = new HashMap<>();
        }
        if (!ImConfig.sharkReportEnabled) {
            return map;
        }
        Map<String, String> params = addCommonParams(map);
        if (!params.containsKey("a:im_shark_msg_type")) {
            if (mediaType == ImConstants.MediaType.REPORT_203) {
                msgType = "203";
            } else if (mediaType == ImConstants.MediaType.REPORT_202) {
                msgType = "202";
            } else {
                // REPORT_201 and REPORT_201_ALT both map to the same "201" code.
                msgType = (mediaType == ImConstants.MediaType.REPORT_201 || mediaType == ImConstants.MediaType.REPORT_201_ALT) ? "201" : null;
            }
            if (msgType != null) {
                params.put("a:im_shark_msg_type", msgType);
            }
        }
        // Null receiver IDs are skipped rather than stored as null values.
        if (!params.containsKey("a:im_shark_recv_role_id") && recvRoleId != null) {
            params.put("a:im_shark_recv_role_id", recvRoleId);
        }
        if (!params.containsKey("a:im_shark_recv_open_id") && recvOpenId != null) {
            params.put("a:im_shark_recv_open_id", recvOpenId);
        }
        return params;
    }

    /**
     * Fills in the sender open ID, server ID, role ID, language and region, each only when
     * missing. Unlike addMessageExtras, the disabled check comes before the null check, so a null
     * map comes back as null when reporting is off.
     */
    public static Map<String, String> addCommonParams(Map<String, String> map) {
        if (!ImConfig.sharkReportEnabled) {
            return map;
        }
        if (map == null) {
            map = new HashMap<>();
        }
        if (!map.containsKey("a:im_shark_sender_open_id")) {
            IGameSdkConfigService appConfigService = (IGameSdkConfigService) ModuleManager.INSTANCE.getService(IGameSdkConfigService.class);
            map.put("a:im_shark_sender_open_id", appConfigService.getUniqueId());
        }
        if (!map.containsKey("a:im_shark_server_id")) {
            map.put("a:im_shark_server_id", ImConfig.serverId);
        }
        if (!map.containsKey("a:im_shark_sender_role_id")) {
            map.put("a:im_shark_sender_role_id", ImConfig.roleId);
        }
        if (!map.containsKey("a:im_shark_language_code")) {
            map.put("a:im_shark_language_code", getCurrentLanguage());
        }
        if (!map.containsKey("a:im_shark_region_iso")) {
            // Region comes from getCountryCode using ImManager's context, so ImManager must hold a
            // context by this point.
            map.put("a:im_shark_region_iso", getCountryCode(ImManager.getInstance().getContext()));
        }
        return map;
    }

    /**
     * Reads the "_display_name" column of the first row. If the query returns no cursor or
     * anything throws, the name stays "tmp_" followed by the current epoch milliseconds.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = "tmp_" + System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("_display_name");
                cursor.moveToFirst();
                fileName = cursor.getString(columnIndex);
            }
        } catch (Throwable e) {
            ImLogger.error("getFileName", e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Uses a default buffer of 8024 bytes.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyStream(inputStream, outputStream, 8024);
    }

    /**
     * Copies until read returns -1 and returns the total byte count, so an empty input gives 0.
     * Neither stream is closed here; the caller owns both.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while (-1 != (read = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Copies a content URI into the app cache directory under the provider's display name and
     * returns the new file's path. It returns null for null arguments or any failure, which is
     * logged. An existing cache file with the same name is overwritten.
     */
    public static String copyFileToSandbox(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String fileName = getFileName(context, uri);
        String path = null;
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                    // keep only the last path segment so the copy stays inside the cache directory
                    File file = new File(context.getCacheDir(), new File(fileName).getName());
                    // try-with-resources closes the output before the path is recorded, so the
                    // file is closed when its path is returned.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        copyStream(fileInputStream, fileOutputStream);
                    }
                    path = file.getPath();
                } finally {
                    // Closing the descriptor in finally releases it even when the copy throws; the
                    // exception still reaches the outer catch.
                    descriptor.close();
                }
            }
        } catch (Throwable e) {
            ImLogger.error("copyFileToSandbox", e);
            e.printStackTrace();
        }
        return path;
    }

}
