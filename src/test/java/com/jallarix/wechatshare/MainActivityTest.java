/*
 * Drives the app's launcher activity under Robolectric and checks its classifying and sharing
 * behaviour: a badge labels typed input as text, link or picture, and the share button starts a
 * chooser wrapping an ACTION_SEND. Each test gets a fresh activity from launch and a cleared
 * FileProvider cache from forgetFileProviderRoots. The share helper types, clicks and pops the
 * next started intent, and sent unwraps it. Picture tests build bitmaps, encode them as PNG
 * base64, share them, and read the resulting content URI back to compare pixels. Whether package
 * com.tencent.mm is registered, via installWeChat, decides the chooser's target package and the
 * status line.
 */
package com.jallarix.wechatshare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected badge and status labels, shared by several tests so that a changed label fails in
     * one place.
     */
    static final String TEXT = "📝 文本";
    static final String IMAGE = "🖼️ 图片 (base64)";
    static final String NO_WECHAT = "⚠️ 未检测到微信，已切换到系统选择器";

    /**
     * Replaced before every test by launch, so no view state carries over between tests.
     */
    Activity activity;

    /** Starts the activity that the manifest's launcher entry names, as a launcher would. */
    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // The intent comes from the manifest's launcher entry, and the class is loaded by its
        // name, so the first test checks the manifest as well as MainActivity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jallarix.wechatshare");
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the lifecycle through to a resumed, visible activity, so its views exist
        // and its listeners are attached before any test clicks.
        activity = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** FileProvider keeps the roots it has read in a static map, but each test has a cache folder of its own. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The field is read by reflection because it is not public; the get(null) below works only
        // because it is static.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Stands WeChat in: an activity of com.tencent.mm that takes ACTION_SEND of text and images. */
    static void installWeChat() throws Exception {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        filter.addDataType("image/*");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering the activity before its filter is needed, since the filter is attached to a
        // component the package manager already knows.
        packages.addActivityIfNotPresent(wechat);
        packages.addIntentFilterForActivity(wechat, filter);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String badge() {
        return text(R.id.typeBadge);
    }

    String status() {
        return text(R.id.statusText);
    }

    void type(String text) {
        ((EditText) activity.findViewById(R.id.universalInput)).setText(text);
    }

    /** Types the text, presses share and returns the chooser that was started, or null. */
    Intent share(String text) {
        type(text);
        activity.findViewById(R.id.shareBtn).performClick();
        // Pops one started intent, so each call sees only what its own click started; null means
        // nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent sent(Intent chooser) {
        // The chooser wraps the real send intent under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A picture with a colour of its own in each pixel, so that its PNG stays large. */
    static Bitmap picture(int width, int height) {
        int[] pixels = new int[width * height];
        // Pixel i gets i * 7919 with its alpha forced opaque, so neighbouring pixels differ and
        // PNG compression cannot shrink the image much; pixel 1 is 0xFF001EEF.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | i * 7919;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The picture as a PNG in base64, with line breaks every 76 characters. */
    static String base64(Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /** Reads back the picture that the chooser's ACTION_SEND points at. */
    static Bitmap sharedPicture(Intent chooser) throws Exception {
        Uri uri = sent(chooser).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Opening the URI through the content resolver reads the file back through the app's
            // FileProvider, not straight from disk.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void launcherOpensMainActivityWithItsViews() {
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.findViewById(R.id.universalInput) instanceof EditText);
        assertTrue(activity.findViewById(R.id.shareBtn) instanceof Button);
        assertTrue(activity.findViewById(R.id.clearBtn) instanceof Button);
        assertEquals("（等待输入）", badge());
        assertEquals("就绪", status());
    }

    @Test
    public void badgeFollowsTyping() {
        type("今天天气不错");
        assertEquals(TEXT, badge());
        type("HTTPS://example.com/a?b=1");
        assertEquals("🔗 链接", badge());
        // A host without a dot, another scheme and a link inside a sentence are text.
        for (String notLink : new String[] {"http://localhost", "ftp://example.com", "见 https://example.com"}) {
            type(notLink);
            // The input is passed as the failure message, so a failing case names itself.
            assertEquals(notLink, TEXT, badge());
        }
        type("  \n ");
        assertEquals("（等待输入）", badge());
    }

    @Test
    public void sharesTextAndLinksThroughTheChooser() throws Exception {
        installWeChat();
        // The leading spaces and trailing newline are trimmed from EXTRA_TEXT. The subject keeps
        // the first 30 of the 39 trimmed characters and appends "...".
        Intent chooser = share("  0123456789abcdefghijABCDEFGHIJ and more\n");
        assertEquals("分享到微信", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = sent(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("0123456789abcdefghijABCDEFGHIJ and more", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("0123456789abcdefghijABCDEFGHIJ...", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("✅ 已唤起微信（文本）", status());

        // Thirty characters exactly are kept whole.
        send = sent(share("0123456789abcdefghijABCDEFGHIJ"));
        assertEquals("0123456789abcdefghijABCDEFGHIJ", send.getStringExtra(Intent.EXTRA_SUBJECT));

        send = sent(share("https://example.com/x"));
        assertEquals("https://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://example.com/x", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("✅ 已唤起微信（链接）", status());
    }

    @Test
    public void aimsAtWeChatOnlyWhereItIsInstalled() throws Exception {
        // With no activity from com.tencent.mm registered, the send intent names no package and
        // the status reports the switch to the system chooser.
        assertNull(sent(share("hello")).getPackage());
        assertEquals(NO_WECHAT, status());

        installWeChat();
        assertEquals("com.tencent.mm", sent(share("hello")).getPackage());
        assertEquals("✅ 已唤起微信（文本）", status());
    }

    @Test
    public void emptyInputShowsToastAndStartsNothing() {
        // Whitespace-only input starts nothing, shows a toast, and leaves the status at its ready
        // text.
        assertNull(share("   "));
        assertEquals("请先输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals("就绪", status());
    }

    @Test
    public void clearEmptiesInputAndResetsStatusAndBadge() {
        share("hello");
        activity.findViewById(R.id.clearBtn).performClick();
        assertEquals("", text(R.id.universalInput));
        assertEquals("就绪", status());
        assertEquals("（等待输入）", badge());
    }

    @Test
    public void sharesDataUriPictureThroughFileProvider() throws Exception {
        Bitmap picture = picture(64, 64);
        String png = base64(picture);
        String data = "data:image/png;base64," + png;
        // Before registration, the picture is still classified and shared, but through the
        // untargeted chooser.
        share(data);
        assertEquals(IMAGE, badge());
        assertEquals(NO_WECHAT, status());

        installWeChat();
        Intent chooser = share(data);
        assertEquals("分享图片到微信", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = sent(chooser);
        assertEquals("image/*", send.getType());
        // The read-grant flag is what lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String uri = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        // The authority is the app package plus .fileprovider, and the shared file keeps a .png
        // name.
        assertTrue(uri, uri.matches("content://com\\.jallarix\\.wechatshare\\.fileprovider/.+\\.png"));
        // sameAs compares every pixel, so the trip from PNG to base64 to a cached file must be
        // lossless.
        assertTrue(picture.sameAs(sharedPicture(chooser)));
        // Integer division rounds down, so a 5000-byte PNG would be reported as 4 KB.
        int kb = Base64.decode(png, Base64.DEFAULT).length / 1024;
        assertEquals("✅ 已唤起微信（图片: " + kb + " KB）", status());
    }

    @Test
    public void bareBase64IsAPictureOnlyWhenLongAndDecodable() throws Exception {
        Bitmap picture = picture(16, 16);
        Intent chooser = share(base64(picture));
        assertEquals(IMAGE, badge());
        assertTrue(picture.sameAs(sharedPicture(chooser)));

        // 300 zero bytes give a long, valid base64 string that decodes to no image, so length
        // alone does not make a picture.
        type(Base64.encodeToString(new byte[300], Base64.DEFAULT));
        assertEquals(TEXT, badge());
        String small = base64(picture(1, 1));
        // A 1×1 PNG encodes to fewer than 200 characters, which the badge treats as text even
        // though it decodes.
        assertTrue(small.length() < 200);
        type(small);
        assertEquals(TEXT, badge());
    }

    @Test
    public void dataUriThatIsNoPictureFailsAndStartsNothing() {
        String junk = Base64.encodeToString("这不是一张图片".getBytes(UTF_8), Base64.DEFAULT);
        assertNull(share("data:image/png;base64," + junk));
        // The status names the exception's simple class name before its message, while the toast
        // shows only the message.
        assertEquals("❌ 分享失败: IllegalArgumentException: base64 解码后不是有效图片", status());
        assertEquals("分享失败: base64 解码后不是有效图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widePictureIsScaledDownByAPowerOfTwo() throws Exception {
        // 4100 halved twice is 1025, so the activity divided the width by 4. The height of 4
        // shrinks to 1 by the same factor.
        assertEquals(1025, sharedPicture(share(base64(picture(4100, 4)))).getWidth());
    }
}
