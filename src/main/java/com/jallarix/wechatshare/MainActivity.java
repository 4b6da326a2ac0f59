/*
 * Takes free text from one input field, sorts it into a base64 image, a web link or plain text,
 * and hands it to another app through an ACTION_SEND share. detectType runs on the raw text after
 * every edit to refresh the type badge, and again on the trimmed text when the share button is
 * pressed. Images are decoded, downsampled, saved as PNG in the app cache and exposed through a
 * FileProvider content URI, while text and links travel as EXTRA_TEXT. Both share paths first aim
 * at one fixed package and drop that target when nothing resolves, so the system chooser offers
 * every receiver.
 */
package com.jallarix.wechatshare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "WeChatShare";

    private EditText input;
    private TextView typeBadge;
    private TextView statusText;
    private Button shareBtn;
    private Button clearBtn;

    // URL 正则：以 http:// 或 https:// 开头的合法 URL
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^https?://[\\w\\-]+(\\.[\\w\\-]+)+([/\\?#].*)?$",
            Pattern.CASE_INSENSITIVE
    );
    // base64 data URI 前缀
    private static final Pattern BASE64_DATA_URI = Pattern.compile(
            "^data:image/(png|jpe?g|gif|webp|bmp);base64,", Pattern.CASE_INSENSITIVE
    );

    /** 识别出的内容类型 */
    private enum ShareType {
        IMAGE_BASE64("🖼️ 图片 (base64)"),
        URL("🔗 链接"),
        TEXT("📝 文本");

        /**
         * Shown both in the badge and after the status prefix when sharing.
         */
        final String label;
        ShareType(String label) { this.label = label; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        input = findViewById(R.id.universalInput);
        typeBadge = findViewById(R.id.typeBadge);
        statusText = findViewById(R.id.statusText);
        shareBtn = findViewById(R.id.shareBtn);
        clearBtn = findViewById(R.id.clearBtn);

        // 输入变化时实时识别类型
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Also fires for the clear button's setText(""), which puts the badge back to its
            // waiting state.
            @Override public void afterTextChanged(Editable s) {
                updateTypeBadge(s.toString());
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of whitespace counts as empty.
                String raw = input.getText().toString().trim();
                if (raw.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请先输入内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                // URL and TEXT take the same share path; the type only changes the status label.
                ShareType type = detectType(raw);
                statusText.setText("识别为: " + type.label + "\n正在准备分享…");

                // Catches decode, file and activity-start failures alike and reports the
                // exception's class and message.
                try {
                    switch (type) {
                        case IMAGE_BASE64: shareImageBase64(raw); break;
                        case URL:          shareText(raw); break;
                        case TEXT:         shareText(raw); break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "分享失败", e);
                    statusText.setText("❌ 分享失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    Toast.makeText(MainActivity.this, "分享失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
                statusText.setText("就绪");
            }
        });
    }

    /** 智能识别输入内容类型 */
    private ShareType detectType(String text) {
        // 1. data URI 形式的 base64
        if (BASE64_DATA_URI.matcher(text).find()) return ShareType.IMAGE_BASE64;
        // 2. 纯 base64（无前缀，尝试解码后是图片）
        if (isLikelyBase64Image(text)) return ShareType.IMAGE_BASE64;
        // 3. URL
        if (URL_PATTERN.matcher(text).matches()) return ShareType.URL;
        // 4. 兜底：纯文本
        return ShareType.TEXT;
    }

    /** 判断字符串是否是 base64 编码的图片（解码后看能否读出图片尺寸） */
    private boolean isLikelyBase64Image(String text) {
        // Short words made only of base64 letters, such as "hello", stay TEXT because anything
        // under 200 characters is rejected.
        if (text.length() < 200) return false;
        // base64 字符集
        if (!text.matches("^[A-Za-z0-9+/=\\s]+$")) return false;
        try {
            // Bad padding or length makes decode throw, and the catch below turns that into false.
            byte[] bytes = Base64.decode(cleanBase64(text), Base64.DEFAULT);
            if (bytes.length < 16) return false;
            // 尝试 BitmapFactory 解码（不真正加载像素，仅看边界）
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Reads only the header, so no pixel memory is allocated; an input the decoder cannot
            // recognise leaves width and height non-positive.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            return opt.outWidth > 0 && opt.outHeight > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void updateTypeBadge(String text) {
        if (text.trim().isEmpty()) {
            typeBadge.setText("（等待输入）");
            typeBadge.setBackgroundColor(0xFFE0E7FF);
            return;
        }
        ShareType type = detectType(text);
        typeBadge.setText(type.label);
        switch (type) {
            case IMAGE_BASE64: typeBadge.setBackgroundColor(0xFFFCE7F3); break;
            case URL:          typeBadge.setBackgroundColor(0xFFDBEAFE); break;
            case TEXT:         typeBadge.setBackgroundColor(0xFFD1FAE5); break;
        }
    }

    /** 分享 base64 图片 */
    private void shareImageBase64(String base64) throws Exception {
        // 去掉 data URI 前缀
        Matcher m = BASE64_DATA_URI.matcher(base64);
        // The prefix is removed only when present, so raw base64 passes through unchanged.
        String clean = m.find() ? base64.substring(m.end()) : base64;
        clean = cleanBase64(clean);

        byte[] bytes = Base64.decode(clean, Base64.DEFAULT);
        Bitmap bitmap = decodeSampledBitmap(bytes);
        // A data URI prefix alone makes detectType choose IMAGE_BASE64, so an unreadable payload
        // ends up here and is reported by the click handler.
        if (bitmap == null) {
            throw new IllegalArgumentException("base64 解码后不是有效图片");
        }

        File cacheDir = new File(getCacheDir(), "shared");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // The millisecond timestamp gives each share a new file in the shared cache folder.
        File imageFile = new File(cacheDir, "share_" + System.currentTimeMillis() + ".png");
        FileOutputStream fos = new FileOutputStream(imageFile);
        // Re-encodes to PNG whatever the source format was; PNG ignores the quality argument.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        bitmap.recycle();

        // The authority must match a FileProvider declared with the package name plus
        // ".fileprovider".
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Lets the receiving app read the content URI without storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setPackage("com.tencent.mm");

        // Integer division of the decoded payload size, not the PNG size: 1500 bytes shows as 1
        // KB.
        statusText.setText("✅ 已唤起微信（图片: " + bytes.length / 1024 + " KB）");
        // Null means no installed activity handles the intent in that package, so the target is
        // cleared and the status replaced.
        if (shareIntent.resolveActivity(getPackageManager()) == null) {
            shareIntent.setPackage(null);
            statusText.setText("⚠️ 未检测到微信，已切换到系统选择器");
        }
        startActivity(Intent.createChooser(shareIntent, "分享图片到微信"));
    }

    /** 分享文本或链接 */
    private void shareText(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // A 45-character text gets its first 30 characters plus "..." as subject; 30 or fewer go
        // unchanged.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text.length() > 30 ? text.substring(0, 30) + "..." : text);
        shareIntent.setPackage("com.tencent.mm");

        String label = URL_PATTERN.matcher(text).matches() ? "链接" : "文本";
        statusText.setText("✅ 已唤起微信（" + label + "）");
        if (shareIntent.resolveActivity(getPackageManager()) == null) {
            shareIntent.setPackage(null);
            statusText.setText("⚠️ 未检测到微信，已切换到系统选择器");
        }
        startActivity(Intent.createChooser(shareIntent, "分享到微信"));
    }

    // ========== 工具方法 ==========

    private String cleanBase64(String s) {
        // 移除空白字符（换行、空格等）
        return s.replaceAll("\\s+", "");
    }

    /**
     * Doubles the sample size until both sides fit in 2048: for 5000x3000, a sample of 2 leaves
     * 2500 wide, so 4 is used, giving about 1250x750. If the header cannot be read, the sizes are
     * not positive, the sample stays 1 and the final decode returns null.
     */
    private Bitmap decodeSampledBitmap(byte[] bytes) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);

        int w = opt.outWidth, h = opt.outHeight;
        int maxDim = 2048;
        int sample = 1;
        while (w / sample > maxDim || h / sample > maxDim) sample *= 2;

        // Fresh options clear inJustDecodeBounds so this pass actually decodes pixels.
        opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
    }
}
