/*
 * Masks secrets, message bodies and phone numbers in free text before it is shown or stored. The
 * regexes are built once from three key lists, with alt() turning each list into an alternation.
 * text() runs a fixed sequence of replacements: message bodies, then secrets, then long blobs,
 * then phone numbers. Each step works on the output of the step before. note() runs a shorter
 * subset of that sequence, and phone() does the digit masking both of them call for each phone
 * match. secretKey() answers the same "is this a secret" question for a single field name.
 */
package net.zalrivo.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Redact {
    static final String MASK = "\u2022\u2022\u2022";
    static final String REMOVED = "[removed]";
    static final String MESSAGE_TEXT = "[message text removed]";

    private static final List<String> SECRET_KEYS = Arrays.asList(
            "password", "passwd", "pwd", "pass",
            "secret", "secret_key", "secretkey", "client_secret",
            "api_key", "apikey", "x-api-key",
            "token", "access_token", "refresh_token", "auth_token", "id_token",
            "device_token", "fcm_token", "push_token", "ngrok_auth_token",
            "authorization", "cookie", "set-cookie", "session", "session_id",
            "private_key", "privatekey", "signing_key",
            "pcode", "signature", "x-signature", "x-pcode", "otp", "pin");

    private static final List<String> MESSAGE_KEYS = Arrays.asList(
            "text", "body", "caption", "conversation", "content",
            "message_text", "messagetext",
            "quoted", "quoted_text", "preview", "snippet", "last_message",
            "edited_text", "reply_text");

    private static final List<String> PHONE_KEYS = Arrays.asList(
            "phone", "to", "from", "number", "sender", "recipient", "msisdn",
            "mobile", "jid", "chat", "destination", "contact", "phone_number",
            "wa_id", "remote_jid", "participant", "address");

    /**
     * The value group accepts either a double-quoted string, where backslash escapes such as \" do
     * not end it, or a bare run of digits.
     */
    private static final Pattern JSON_SECRET = Pattern.compile(
            "(?i)\"(" + alt(SECRET_KEYS) + ")\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[0-9]+)");
    private static final Pattern JSON_MESSAGE = Pattern.compile(
            "(?i)\"(" + alt(MESSAGE_KEYS) + ")\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"");
    private static final Pattern PLAIN_SECRET = Pattern.compile(
            "(?i)\\b(" + alt(SECRET_KEYS) + ")(\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s&,;\"']+)");
    /**
     * Multiline mode lets $ stop at each line end, so everything after text=, body= and so on is
     * replaced up to the end of that line only.
     */
    private static final Pattern PLAIN_MESSAGE = Pattern.compile(
            "(?im)\\b(text|body|caption|message_text)(\\s*[=:]\\s*)\\S.*$");
    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(bearer|basic)\\s+[A-Za-z0-9._~+/=-]{8,}");
    private static final Pattern JWT = Pattern.compile(
            "\\beyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}");
    private static final Pattern LONG_SECRET = Pattern.compile(
            "[A-Za-z0-9+_-]{40,}={0,2}");
    private static final Pattern URL_CREDS = Pattern.compile(
            "(?i)\\b([a-z][a-z0-9+.-]*://)[^/\\s:@]+:[^/\\s@]+@");
    private static final Pattern PLUS_PHONE = Pattern.compile(
            "\\+\\d{1,3}(?:[ -]?\\d){7,13}");
    /**
     * The replacement in text() rebuilds only group 1 and group 3, so a device suffix such as :12
     * before the @ is dropped.
     */
    private static final Pattern WA_ADDRESS = Pattern.compile(
            "\\b(\\d{8,15})(:\\d+)?@(s\\.whatsapp\\.net|c\\.us)");
    private static final Pattern PK_PHONE = Pattern.compile(
            "\\b(?:92\\d{10}|03\\d{9})\\b");
    private static final Pattern JSON_PHONE = Pattern.compile(
            "(?i)\"(" + alt(PHONE_KEYS) + ")\"\\s*:\\s*(\"?)(\\+?\\d{8,15})\\2");

    private Redact() {
    }

    /**
     * Longest keys come first, so a key such as secret_key is tried before secret, its shorter
     * prefix. Pattern.quote keeps the - in x-api-key and similar keys literal.
     */
    private static String alt(List<String> items) {
        List<String> sorted = new ArrayList<>(items);
        Collections.sort(sorted, (a, b) -> b.length() - a.length());
        StringBuilder out = new StringBuilder();
        for (String s : sorted) {
            if (out.length() > 0) out.append('|');
            out.append(Pattern.quote(s));
        }
        return out.toString();
    }

    interface Fn {
        String apply(Matcher m);
    }

    /**
     * Unlike replaceAll, each match gets its own computed replacement. quoteReplacement stops any
     * $ or \ in that result from being read as a group reference.
     */
    private static String replace(Pattern p, String text, Fn fn) {
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Inputs with fewer than 8 or more than 15 digits come back unchanged. For example,
     * 923001234567 becomes +92 300 ••• 4567 and 03001234567 becomes 0300 ••• 4567. A short number
     * such as 12345678 becomes 12 ••• 78. Other numbers, such as 1234567890, keep all but the last
     * 7 digits and then the last 4, giving +123 ••• 7890.
     */
    static String phone(String value) {
        if (value == null) return "";
        String digits = value.replaceAll("\\D", "");
        if (digits.length() < 8 || digits.length() > 15) return value;
        if (digits.length() == 12 && digits.startsWith("92")) {
            return "+92 " + digits.substring(2, 5) + " " + MASK + " " + digits.substring(8);
        }
        if (digits.length() == 11 && digits.startsWith("03")) {
            return digits.substring(0, 4) + " " + MASK + " " + digits.substring(7);
        }
        if (digits.length() <= 9) {
            return digits.substring(0, 2) + " " + MASK + " " + digits.substring(digits.length() - 2);
        }
        return "+" + digits.substring(0, digits.length() - 7) + " " + MASK + " " + digits.substring(digits.length() - 4);
    }

    /**
     * JSON_SECRET runs before PLAIN_SECRET so a JSON value is replaced whole, quotes included.
     * Once that is done, "token": "[removed]" no longer matches the plain pattern, because a quote
     * sits between the key and the colon.
     */
    static String text(String value) {
        if (value == null) return "";
        String s = value;

        s = JSON_MESSAGE.matcher(s).replaceAll("\"$1\": \"" + MESSAGE_TEXT + "\"");
        s = JSON_SECRET.matcher(s).replaceAll("\"$1\": \"" + Matcher.quoteReplacement(REMOVED) + "\"");
        s = PLAIN_MESSAGE.matcher(s).replaceAll("$1$2" + Matcher.quoteReplacement(MESSAGE_TEXT));
        s = URL_CREDS.matcher(s).replaceAll("$1" + Matcher.quoteReplacement(REMOVED) + "@");
        s = BEARER.matcher(s).replaceAll("$1 " + Matcher.quoteReplacement(REMOVED));
        s = PLAIN_SECRET.matcher(s).replaceAll("$1$2" + Matcher.quoteReplacement(REMOVED));
        s = JWT.matcher(s).replaceAll(Matcher.quoteReplacement(REMOVED));

        // Long base64/hex-ish blobs containing both letters and digits.
        s = replace(LONG_SECRET, s, m -> {
            String token = m.group();
            return token.matches(".*\\d.*") && token.matches(".*[A-Za-z].*")
                    ? REMOVED : token;
        });

        // A quoted number matches only when its closing quote follows the digits, so an address
        // such as a WhatsApp jid is left for WA_ADDRESS. The output is always quoted, even when
        // the original number was a bare JSON number.
        s = replace(JSON_PHONE, s, m -> "\"" + m.group(1) + "\": \"" + phone(m.group(3)) + "\"");
        s = replace(WA_ADDRESS, s, m -> phone(m.group(1)) + "@" + m.group(3));
        s = replace(PLUS_PHONE, s, m -> phone(m.group()));
        s = replace(PK_PHONE, s, m -> phone(m.group()));

        return s;
    }

    /**
     * Leaves message bodies, JSON key/value pairs, long blobs and WhatsApp addresses untouched;
     * only URL credentials, auth headers, key=value secrets, JWTs and plus or Pakistani phone
     * formats are masked.
     */
    static String note(String value) {
        if (value == null) return "";
        String s = URL_CREDS.matcher(value).replaceAll("$1" + Matcher.quoteReplacement(REMOVED) + "@");
        s = BEARER.matcher(s).replaceAll("$1 " + Matcher.quoteReplacement(REMOVED));
        s = PLAIN_SECRET.matcher(s).replaceAll("$1$2" + Matcher.quoteReplacement(REMOVED));
        s = JWT.matcher(s).replaceAll(Matcher.quoteReplacement(REMOVED));
        s = replace(PLUS_PHONE, s, m -> phone(m.group()));
        s = replace(PK_PHONE, s, m -> phone(m.group()));
        return s;
    }

    /**
     * Matches the listed keys exactly, or any name containing token, password or secret, ignoring
     * case; a null name gives false.
     */
    static boolean secretKey(String name) {
        String k = name == null ? "" : name.toLowerCase(Locale.US);
        return SECRET_KEYS.contains(k) || k.contains("token")
                || k.contains("password") || k.contains("secret");
    }
}
