/*
 * Static helpers shared by the plugin: hex and Base64 conversion between strings and bytes,
 * byte-order reversal, SHA-256 and CRC32 digests, timestamp formatting, and conversion of
 * collections to org.json arrays. checkSetupCode chains the byte helpers: it turns hex into bytes,
 * reverses them, concatenates them and takes a checksum. The UTC helpers rely on getUTCDate
 * shifting the clock, so that the default-zone formatters print UTC wall-clock time. main is a
 * console demo of the checksum, a preset bitmask and time-zone values.
 */
package com.quaronia.hki;

import android.util.Base64;

import com.quaronia.hki.model.Jsonable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Renders each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
     * FF " with a trailing space; this log format is not valid input for hexStringToByteArray.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the byte into an int from 0 to 255, so -1 prints as FF.
            sb.append(String.format("%02x", b & 0xff).toUpperCase());
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Reads two hex characters per byte with no separators, so "00F28A65" becomes {0x00, 0xF2,
     * 0x8A, 0x65}. The length must be even, because an odd length makes charAt run past the end
     * and throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Zero-padded to eight uppercase digits; negatives appear in two's complement, so -1 gives
     * "FFFFFFFF".
     */
    public static String intToHexString(int intValue) {
        return String.format("%08x", intValue).toUpperCase();
    }

    /**
     * Returns a reversed copy and leaves the input untouched, e.g. {1, 2, 3} gives {3, 2, 1}.
     */
    public static byte[] invertArray(byte[] array) {
        byte[] inverted = new byte[array.length];
        int j = 0;
        for (int i = array.length - 1; i >= 0; i--) {
            inverted[j] = array[i];
            j++;
        }
        return inverted;
    }

    /**
     * Hashes the seeds as one input in argument order, so sha256(a, b) equals the hash of a
     * followed by b.
     */
    public static byte[] sha256(final byte[] ... seeds) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] seed : seeds) {
            digest.update(seed);
        }
        return digest.digest();
    }

    /**
     * Takes the CRC32 of the setup code bytes, then the response bytes reversed, then a fixed
     * literal, and returns its complement as eight uppercase hex digits; with response "00F28A65"
     * the middle part is 65 8A F2 00.
     */
    public static String checkSetupCode(String response, String setupCode) {
        byte[] checksum = hexStringToByteArray(response);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bytes.write(setupCode.getBytes());
            bytes.write(Utils.invertArray(checksum));
            bytes.write("Nice4U".getBytes());
        } catch (IOException e) {
            // ignore
        }

        Checksum crc32 = new CRC32();
        crc32.update(bytes.toByteArray(), 0, bytes.size());
        // ~ flips every bit of the CRC value and the int cast keeps the low 32, so the result
        // always formats as exactly eight digits.
        int negCrc = (int)((~crc32.getValue()) & 0xFFFFFFFF);
        return String.format("%08x", negCrc).toUpperCase();
    }

    public static void main(String[] args) {
        String response = "00F28A65";
        String setupCode = "878-77-989";
        String crc = checkSetupCode(response, setupCode);

        System.out.print("CRC: " + crc + ", Expected: 4F82B255");

        final String presets = "4,5,6";

        int presetsBitArray = 0;
        // Each preset number sets that bit: "4,5,6" sets bits 4, 5 and 6, giving 0x70, which
        // prints as "70".
        for (String p : presets.split(",")) {
            presetsBitArray |= 1 << Integer.parseInt(p);
        }

        String p = Integer.toHexString(presetsBitArray).toUpperCase();
        // Pads a single digit to two, e.g. preset "1" gives 0x2, which prints as "02".
        if (p.length() == 1) {
            p = "0" + p;
        }

        System.out.println("repeatAttribute = w" + p);
        System.out.println("UTC date = " + getUTCDate());
        System.out.println("UTC date formatted = " + formatUTCTimestamp(getUTCDate()));

        TimeZone tz = Calendar.getInstance().getTimeZone();
        System.out.println(tz.getID());
        System.out.println(tz.getDSTSavings());
        System.out.println(tz.getRawOffset());
        String displayTZOffset = String.format("%02d:%02d", Math.abs(tz.getRawOffset() / 3600000), Math.abs((tz.getRawOffset() / 60000) % 60));
        String tzOffset = ((tz.getRawOffset() >= 0) ? "+" : "-") + displayTZOffset;
        System.out.println(tzOffset);
    }

    public static String base64Encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(final String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * With no zone in the pattern, the text is read in the device's default zone. A new formatter
     * on each call means no SimpleDateFormat is shared between threads.
     */
    public static Date parseISO8601Timestamp(final String timestamp) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
    }

    public static String formatISO8601Timestamp(final Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /**
     * 'Z' is a quoted literal, so it must appear in the text but is not read as a zone; the time
     * is still interpreted in the default zone.
     */
    public static Date parseUTCTimestamp(final String timestamp) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(timestamp);
    }

    /**
     * Formats in the default zone and appends a literal Z, so the result reads as UTC only for a
     * Date from getUTCDate.
     */
    public static String formatUTCTimestamp(final Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
    }

    /**
     * Returns the current time moved back by the local offset. Formatting it in the local zone
     * therefore shows UTC wall-clock time; the Date's instant is the real current instant only in
     * a UTC zone.
     */
    public static Date getUTCDate() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // Offset to get UTC
        int offset = tz.getRawOffset();
        // The DST saving is added when the current moment is in daylight time, e.g. raw +1h plus
        // 1h DST gives 7200000 ms, so two hours are subtracted.
        if (tz.inDaylightTime(new Date())) {
            offset = offset + tz.getDSTSavings();
        }
        // Integer division truncates toward zero, so both parts keep the offset's sign: -12600000
        // ms (UTC-3:30) gives -3 hours and -30 minutes, and subtracting them adds 3h30.
        int offsetHrs = offset / 1000 / 60 / 60;
        int offsetMins = offset / 1000 / 60 % 60;
        cal.add(Calendar.HOUR_OF_DAY, -(offsetHrs));
        cal.add(Calendar.MINUTE, -(offsetMins));
        return cal.getTime();
    }

    /**
     * Uses the raw offset only, ignoring daylight saving. For UTC-3:30 the raw offset is -12600000
     * ms, which gives -3 hours and (-210 % 60) = -30 minutes; the absolute values make "03:30",
     * and the sign turns it into "-03:30".
     */
    public static String getTimezoneOffset() {
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        final String displayTZOffset = String.format("%02d:%02d", Math.abs(tz.getRawOffset() / 3600000), Math.abs((tz.getRawOffset() / 60000) % 60));
        return ((tz.getRawOffset() >= 0) ? "+" : "-") + displayTZOffset;
    }

    /**
     * The order of the dates does not matter; the absolute difference is truncated to whole
     * minutes, so 150 seconds gives 2.
     */
    public static int getMinutesDiff(final Date date1, final Date date2) {
        long diff = Math.abs(date2.getTime() - date1.getTime());
        return (int) (diff / (60 * 1000));
    }

    public static JSONObject buildJsonError(final String code) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty collection yields an empty array. Jsonable elements go through toJSON and
     * other elements are added as they are; an element whose toJSON throws is left out and the
     * loop goes on.
     */
    public static JSONArray toJsonArray(final Collection objects) {
        final JSONArray result = new JSONArray();
        if (objects == null || objects.isEmpty()) {
            return result;
        }

        for (Object o : objects) {
            try {
                if (o instanceof Jsonable) {
                    result.put(((Jsonable) o).toJSON());
                } else {
                    result.put(o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike the Collection overload, this one adds elements as they are, with no Jsonable
     * conversion.
     */
    public static JSONArray toJsonArray(final Object[] objects) {
        final JSONArray result = new JSONArray();

        if (objects == null || objects.length == 0) {
            return result;
        }

        for (Object o : objects) {
            result.put(o);
        }
        return result;
    }

}
