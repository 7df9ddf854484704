/*
 * Unit tests for the static IM helpers, run under Robolectric so that Android classes such as Uri,
 * Context and ContentProvider work on the JVM. Before each test, setUp registers the host services
 * with a fixed open id, sets a French default locale and turns reporting on with fixed server and
 * role ids, so every test starts from the same host values. The tests cover the report extras map,
 * language and region lookup, JSON fallbacks, safe number parsing, conversation helpers, copying a
 * content Uri into the cache directory, and MD5 hex output.
 */
package im.optional;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bytedance.ttgame.sdk.module.location.model.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.HostServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImUtilsTest {
    private HostServices host;

    @Before
    public void setUp() {
        // register() returns the host, so its fields, which the helpers read, can be changed per
        // test; open-1 is the sender open id the report is expected to carry.
        host = new HostServices(RuntimeEnvironment.getApplication()).register();
        host.uniqueId = "open-1";
        // Makes the language code fr and, while no host location is set, the country code FR.
        Locale.setDefault(Locale.FRANCE);
        // Reset here because reportParamsFillMissingKeys turns reporting off, and ImConfig's
        // statics keep their values beyond a single test.
        ImConfig.sharkReportEnabled = true;
        ImConfig.serverId = "s1";
        ImConfig.roleId = "r1";
    }

    @Test
    public void reportParamsFillMissingKeys() {
        host.location = new Location("JP");
        Map<String, String> map = new HashMap<>();
        // A key already in the map keeps its value: the test expects mine, not the configured s1.
        map.put("a:im_shark_server_id", "mine");
        // REPORT_201_ALT is expected to report as 201; the null receiver open id leaves that key
        // out, as asserted below.
        Map<String, String> extras = ImUtils.addMessageExtras(map, ImConstants.MediaType.REPORT_201_ALT, "role-2", null);
        assertEquals("open-1", extras.get("a:im_shark_sender_open_id"));
        assertEquals("mine", extras.get("a:im_shark_server_id"));
        assertEquals("r1", extras.get("a:im_shark_sender_role_id"));
        // fr comes from the default locale set in setUp, while JP comes from the host location
        // rather than the locale.
        assertEquals("fr", extras.get("a:im_shark_language_code"));
        assertEquals("JP", extras.get("a:im_shark_region_iso"));
        assertEquals("201", extras.get("a:im_shark_msg_type"));
        assertEquals("role-2", extras.get("a:im_shark_recv_role_id"));
        assertFalse(extras.containsKey("a:im_shark_recv_open_id"));
        assertEquals("202", ImUtils.addMessageExtras(null, ImConstants.MediaType.REPORT_202, null, null).get("a:im_shark_msg_type"));
        assertEquals("203", ImUtils.addMessageExtras(null, ImConstants.MediaType.REPORT_203, null, null).get("a:im_shark_msg_type"));
        // A media type with no code mapping adds no msg_type key at all.
        assertFalse(ImUtils.addMessageExtras(null, -1, null, null).containsKey("a:im_shark_msg_type"));

        // With reporting off, no keys are added even when receiver ids are given, and a null map
        // passed to addCommonParams stays null.
        ImConfig.sharkReportEnabled = false;
        assertTrue(ImUtils.addMessageExtras(null, ImConstants.MediaType.REPORT_201, "x", "y").isEmpty());
        assertNull(ImUtils.addCommonParams(null));
    }

    @Test
    public void languageAndRegionComeFromHost() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("fr", ImUtils.getCurrentLanguage());
        // With no host location, the country falls back to the default locale's country, FR; once
        // the host reports BR, BR is returned instead.
        assertEquals("FR", ImUtils.getCountryCode(context));
        host.location = new Location("BR");
        assertEquals("BR", ImUtils.getCountryCode(context));
    }

    @Test
    public void jsonGivesFallbacksOnFailure() {
        // Gson fills ImMessage by field name, so these JSON keys must match the fields
        // conversationId and uuid.
        ImMessage message = ImUtils.fromJson("{\"conversationId\":\"0:1:5\",\"uuid\":\"u\"}", ImMessage.class);
        assertEquals("cid:0:1:5, uuid:u", ImUtils.describeConversation(message));
        assertEquals("{\"conversationId\":\"c\",\"uuid\":\"v\"}", ImUtils.toJson(new ImMessage("c", "v")));
        // Malformed JSON is expected to give null instead of throwing.
        assertNull(ImUtils.fromJson("{not json", ImMessage.class));
        // Gson refuses NaN by default, so this checks that toJson turns a serialization failure
        // into an empty result instead of an exception.
        assertEquals("", ImUtils.toJson(Double.NaN));
    }

    @Test
    public void parseSafeGivesZeroForBadText() {
        assertEquals(42L, ImUtils.parseLongSafe("42"));
        assertEquals(0L, ImUtils.parseLongSafe(""));
        // One past Long.MAX_VALUE overflows and, like empty text, gives 0 rather than an
        // exception.
        assertEquals(0L, ImUtils.parseLongSafe("9223372036854775808"));
        assertEquals(-7, ImUtils.parseIntSafe("-7"));
        // One past Integer.MAX_VALUE; overflow and non-numeric text both give 0, while -7 shows
        // that a sign is accepted.
        assertEquals(0, ImUtils.parseIntSafe("2147483648"));
        assertEquals(0, ImUtils.parseIntSafe("x"));
    }

    @Test
    public void conversationHelpers() {
        assertTrue(ImUtils.isGroupConversation(new ImConversation(2)));
        assertTrue(ImUtils.isGroupConversation(new ImConversation(3)));
        assertFalse(ImUtils.isGroupConversation(new ImConversation(1)));
        assertFalse(ImUtils.isGroupConversation(null));
        // The uid is the number after the last colon; for a non-numeric tail or no colon, where
        // ConversationIdUtils.parseUid would throw, this helper is expected to give -1.
        assertEquals(10086L, ImUtils.getUidFromConversationId("0:1:10086"));
        assertEquals(-1L, ImUtils.getUidFromConversationId("0:1:abc"));
        assertEquals(-1L, ImUtils.getUidFromConversationId("10086"));
        assertNull(ImUtils.describeConversation(null));
    }

    @Test
    public void copyFileToSandboxKeepsDisplayName() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        String path = ImUtils.copyFileToSandbox(context, Uri.parse("content://picked/1"));
        // The copy is named after the provider's display name, photo.txt, and placed in the app
        // cache directory.
        assertEquals(new File(context.getCacheDir(), "photo.txt").getPath(), path);
        assertEquals("picked bytes", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // With no provider to ask, the name falls back to one starting with tmp_, yet the copy
        // itself gives null because nothing can be opened.
        assertTrue(ImUtils.getFileName(context, Uri.parse("content://none/1")).startsWith("tmp_"));
        assertNull(ImUtils.copyFileToSandbox(context, Uri.parse("content://none/1")));
        // A null context gives null rather than throwing.
        assertNull(ImUtils.copyFileToSandbox(null, Uri.parse("content://picked/1")));
    }

    @Test
    public void md5GivesLowercaseHex() {
        // The expected value is the well-known MD5 of abc, in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        // Empty and null input both give null, not a hash.
        assertNull(Md5Utils.md5(""));
        assertNull(Md5Utils.md5(null));
        // Each byte becomes two lowercase hex digits, zero padded and read as unsigned: 0 gives
        // 00, 0xAF (negative as a Java byte) gives af, and 0x7F gives 7f.
        assertEquals("00af7f", Md5Utils.toHex(new byte[]{0, (byte) 0xAF, 0x7F}));
    }

    /**
     * A picked file: its display name and its bytes.
     */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the uri and projection and returns one row whose _display_name column, the
            // name OpenableColumns uses, holds photo.txt.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"photo.txt"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Writes a new temp file on each call and returns a read-only descriptor to it.
                File file = File.createTempFile("picked", ".txt");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write("picked bytes".getBytes(StandardCharsets.UTF_8));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so other I/O errors are wrapped
                // in an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
