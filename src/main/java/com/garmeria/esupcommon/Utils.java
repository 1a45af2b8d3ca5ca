/*
 * Static helpers for the app: converting dp to pixels, reading and writing the "/Date(ms±hhmm)/"
 * wire date format, formatting a Jalali date and time, and turning a User into JSON with its image
 * arrays emptied. It also builds oval and rounded-rectangle backgrounds, reads and writes files in
 * app-private storage, checks permissions, and works out a device id. getApplicationData combines
 * the version, installation, device and config helpers into a single map. Most I/O and parsing
 * helpers catch every exception, print the stack trace and return null or false.
 */
package com.garmeria.esupcommon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.garmeria.common.AppUtil;
import com.garmeria.common.JalaliCalendar;
import com.garmeria.esupcommon.contracts.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utils {
    /**
     * The float result is truncated by the int cast: 10 dp at density 2.625 gives 26.25, which
     * becomes 26 px.
     */
    public static int dip2pix(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Parses a server date such as "/Date(1500000000000+0330)/" into a Date. The digits before the
     * offset's sign are epoch milliseconds. Returns null for null or empty input, or when parsing throws.
     */
    @Nullable
    public static Date fromMsDate(String msdate) {
        if (TextUtils.isEmpty(msdate))
            return null;

        try {
            // Keeps only the text between the parentheses, so "/Date(1500000000000+0330)/" becomes
            // "1500000000000+0330". Input without '(' is parsed as it stands, such as
            // "1500000000000".
            if (msdate.indexOf('(') > -1)
                msdate = msdate.substring(msdate.indexOf('(') + 1, msdate.indexOf(')'));

            String timeZoneId = "GMT+00:00";
            long time;
            // The offset's sign: a '+', or a '-' after the first character (a leading '-' is the
            // time's own sign).
            int sign = Math.max(msdate.indexOf('+'), msdate.lastIndexOf('-'));
            if (sign > 0) {
                // For "1500000000000+0330" the sign is at index 13, so time is 1500000000000 and
                // tz is "0330".
                time = Long.parseLong(msdate.substring(0, sign));
                String tz = msdate.substring(sign + 1);
                // The offset is applied only when it has exactly four digits as hhmm: "0330"
                // becomes "GMT+03:30", "-0500" "GMT-05:00". Any other length leaves GMT+00:00.
                if (tz.length() == 4)
                    timeZoneId = "GMT" + msdate.charAt(sign) + tz.substring(0, 2) + ":" + tz.substring(2, 4);
            }
            else
                time = Long.parseLong(msdate);

            // The zone changes only the Calendar's fields, not the instant, so the returned Date
            // holds the same epoch milliseconds whatever offset was parsed.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            utc.setTimeInMillis(time);
            return utc.getTime();
        }
        catch (Exception ex) {
            // Covers non-numeric digits and a '(' with no ')', where substring throws. Each of
            // these ends in the null below.
            ex.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static String toMsDate(Date date) {
        // No offset is written, so fromMsDate reads this back through its no-sign branch. date
        // must not be null.
        return "/Date(" + date.getTime() + ")/";
    }

    @NonNull
    public static String getPersianDateTime(Date date) {
        // The time part uses the default time zone and a US locale, which keeps it as ASCII
        // 24-hour digits, such as "14:05:09".
        JalaliCalendar c = JalaliCalendar.gregorianToJalali(date);
        return c.toString() + " " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
    }

    @Nullable
    public static String compactUserInstance(User user) {
        try {
            // The Gson output is reparsed into a JSONObject so keys can be overwritten. UserImage,
            // UserSignature and UserHand are then set to empty arrays, whether or not Gson wrote
            // them.
            JSONObject json = new JSONObject(GsonUtil.createGson().toJson(user));
            json.put("UserImage", new JSONArray());
            json.put("UserSignature", new JSONArray());
            json.put("UserHand", new JSONArray());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setRoundBackground(final View view, final int strokeWidth, final int fillColor, final int strokeColor, final int padding) {
        // unit is whole pixels per dp, truncated (2 at density 2.625). Width and height become
        // half the layout size in those units: a 96 px width with unit 3 gives 96/3/2 = 16.
        final int unit = Utils.dip2pix(view.getContext(), 1);
        final float width = view.getLayoutParams().width / unit / 2;
        final float height = view.getLayoutParams().height / unit / 2;
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // The Paint handed in is replaced by a fresh anti-aliased one on every draw, so
                // caller paint settings are ignored.
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                // The fill oval is inset by padding units on each side. With width 16, padding 2
                // and unit 3, it spans 6 px to (32-2)*3 = 90 px horizontally.
                canvas.drawOval(new RectF(padding * unit, padding * unit, (width * 2 - padding) * unit, (height * 2 - padding) * unit), paint);
                paint.setStrokeWidth(strokeWidth * unit);
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                // The ring is inset by a further strokeWidth units and drawn over the fill, with
                // its stroke width also in pixels (strokeWidth*unit).
                canvas.drawOval(new RectF((padding + strokeWidth) * unit, (padding + strokeWidth) * unit, (width * 2 - padding - strokeWidth) * unit, (height * 2 - padding - strokeWidth) * unit), paint);
            }
        });
        ViewCompat.setBackground(view, shapeDrawable);
    }

    public static GradientDrawable getBackground(int backColor, int strokeColor, int strokeWidth, float roundRadius) {
        // strokeWidth and roundRadius go to GradientDrawable unchanged, so they are pixels, not
        // dp.
        GradientDrawable roundBack = new GradientDrawable();
        roundBack.setColor(backColor);
        roundBack.setStroke(strokeWidth, strokeColor);
        roundBack.setCornerRadius(roundRadius);
        return roundBack;
    }

    @Nullable
    public static String readTextFile(Context context, String filePath) {
        try {
            // openFileInput opens filePath as a name in the app's private files directory. Every
            // line gets "\n" appended, so a file without a final newline gains one, and "\r\n"
            // endings come back as "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filePath)));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append("\n");
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A missing file or a read error gives null rather than an empty string.
            return null;
        }
    }

    @Nullable
    public static byte[] readBinaryFile(Context context, String filePath) {
        try {
            BufferedInputStream reader = new BufferedInputStream(context.openFileInput(filePath));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read reports end of stream with -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = reader.read(buffer)) != -1)
                output.write(buffer, 0, length);
            output.flush();
            byte[] result = output.toByteArray();
            output.close();
            reader.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeTextFile(Context context, String filePath, String content) {
        // MODE_PRIVATE replaces any existing file. Text is written in the platform default
        // charset, and the method returns false on any failure, with the file closed.
        try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(filePath, Context.MODE_PRIVATE))) {
            writer.write(content);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeBinaryFile(Context context, String filePath, byte[] bytes) {
        try {
            // Same MODE_PRIVATE overwrite as writeTextFile. The explicit flush before close pushes
            // out the buffered bytes.
            BufferedOutputStream writer = new BufferedOutputStream(context.openFileOutput(filePath, Context.MODE_PRIVATE));
            writer.write(bytes);
            writer.flush();
            writer.close();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context, boolean allowDebugId) {
        // Without READ_PHONE_STATE the default id is returned before the debug config is
        // consulted, even when allowDebugId is true.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return Constants.DEFAULT_DEVICE_ID;

        // The configured debug id is returned with its first character dropped, for example "x123"
        // gives "123".
        String debugId = AppUtil.getConfig(context, "setting.debug.device.id");
        if (allowDebugId && !TextUtils.isEmpty(debugId))
            return debugId.substring(1);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getSimSerialNumber();
        return Constants.DEFAULT_DEVICE_ID;
    }

    public static String getDeviceId(Context context) {
        // The one-argument form allows the configured debug id.
        return getDeviceId(context, true);
    }

    public static boolean hasPermissionExternalStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissionLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Map<String, String> getApplicationData(Context context) {
        // Entries are put one by one, so an exception partway leaves the entries added before it.
        final Map<String, String> data = new HashMap<>();
        try {
            data.put("TimeStamp", String.valueOf(new Date().getTime()));
            data.put("AppName", AppUtil.getConfig(context, "setting.app.name"));
            data.put("AppVersionName", AppUtil.getVersionName(context));
            data.put("AppVersionCode", String.valueOf(AppUtil.getVersionCode(context)));
            data.put("InstallationId", AppUtil.getInstallationId(context));
            // false skips the configured debug id, so the SIM serial or the default id is
            // reported.
            data.put("DeviceId", Utils.getDeviceId(context, false));
            final String configId = EsupFactory.getConfigId(context);
            data.put("ConfigId", configId);
            // ConfigValues is added only when a config id exists and its file is present. It is
            // put from the callback, so it is in the returned map only if getConfig calls
            // onComplete before returning.
            if (!TextUtils.isEmpty(configId) && EsupFactory.configFileExists(context))
                EsupFactory.getConfig(context, configId, new EsupFactory.GetConfigCallback() {
                    @Override
                    public void onComplete() {
                        data.put("ConfigValues", EsupFactory.getConfigString());
                    }
                }, false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The map is returned even after an exception, holding whatever was put before it.
        return data;
    }
}
