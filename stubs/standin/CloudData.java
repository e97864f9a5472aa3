/*
 * The work of the cloud server replacement (see CloudServer), not the maker's server: accounts,
 * e-mailed confirmation codes, login tokens, dashcams per account, emergency contacts per dashcam,
 * the version check, support and emergency mails, cloud clips. State is kept in <dataDir>/state.json
 * (read at start); an account's emergency data that /1001 and /1006 answer (its map "emergency", by the
 * names there: SMSPhone1-3, SMSMessage, EmergencyPhone, ...) is set by no request of the app, only in
 * that file. Mails are appended to <dataDir>/outbox.txt, one a line; the latest app version is read from
 * <dataDir>/version.properties (keys "latest" and "url") at each check. A dashcam's cloud clips are
 * the files <dataDir>/clips/<DID>/<yyyyMMddHHmmss...>.mp4, each with its thumbnail <same name>.jpg
 * beside it; the app groups them by the date their name starts with.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class CloudData {
    // The StatusCodes of PureCamPost.StatusCode.
    static final int OK = 0;
    static final int INVALID_PARAMETERS = 1;
    static final int ACCOUNT_EXISTED = 2;
    static final int ACCOUNT_NOT_EXISTED = 3;
    static final int DID_HAS_BEEN_BINDED = 4;
    static final int DEVICE_NOT_REGISTERED = 6;
    static final int DATA_DECRYPT_ERROR = 21;
    static final int TOKEN_INVALID = 41;
    static final int VALIDCODE_INVALID = 42;
    static final int ERROR = 9999;

    private static final List<String> API = Arrays.asList("1001", "1002", "1003", "1005", "1006", "1007",
            "2003", "2005", "4001", "5001", "5002", "5003", "5004");
    private static final List<String> API2 = Arrays.asList("5201", "5202", "5203", "5204");
    private static final String SUPPORT_MAIL = "support@cloud.standin";

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private State state;

    /** What state.json holds. */
    static final class State {
        int nextAccountId = 1;
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, String> tokens = new LinkedHashMap<>();
        Map<String, Dashcam> dashcams = new LinkedHashMap<>();
    }

    static final class Account {
        String email, nickName, code = "", mobileType = "", mobileTokenId = "";
        String phoneDid, phoneLicense;
        Map<String, String> emergency = new LinkedHashMap<>();
        int id;
        boolean confirmed;
        long created;
    }

    static final class Dashcam {
        String did, name, owner;
        String email1 = "", email2 = "", email3 = "", emailMessage = "";
        long bound;
    }

    CloudData(File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        File file = new File(dir, "state.json");
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                state = gson.fromJson(in, State.class);
            }
        }
        if (state == null) state = new State();
    }

    boolean serves(String endpoint, boolean second) {
        return (second ? API2 : API).contains(endpoint);
    }

    synchronized JsonObject call(String endpoint, JsonObject in) {
        try {
            JsonObject reply = dispatch(endpoint, in);
            save();
            return reply;
        } catch (IOException e) {
            return reply(ERROR, e.getMessage(), null);
        }
    }

    private JsonObject dispatch(String endpoint, JsonObject in) throws IOException {
        switch (endpoint) {
            case "1001": return register(in);
            case "1005": return login(in);
            case "1006": return confirm(in);
            case "4001": return checkVersion(in);
        }
        Account account = state.accounts.get(state.tokens.get(text(in, "CurrentToken")));
        if (account == null || !account.confirmed) return reply(TOKEN_INVALID, "Token invalid", null);
        switch (endpoint) {
            case "1007":
                account.mobileType = text(in, "MobileType");
                account.mobileTokenId = text(in, "MobileTokenId");
                return reply(OK, "UpdateToken Successfully", null);
            case "1002": return bind(account, in);
            case "1003": return list(account);
            case "5001": return emergencyMail(account);
            case "5002":
                mail(SUPPORT_MAIL, "Customer service, topic " + text(in, "Topic") + ", from " + account.email,
                        text(in, "TopicContent"));
                return reply(OK, "SendCustomerService Successfully", null);
            case "5204":
                state.tokens.values().remove(account.email);
                account.mobileTokenId = "";
                return reply(OK, "Logout Successfully", null);
            case "2003": return clips(account, text(in, "DVRDID"));
            case "2005": return deleteClips(account, in.get("VideoUIDs"));
        }
        Dashcam dashcam = state.dashcams.get(text(in, "ClientDID"));
        if (dashcam == null || !dashcam.owner.equals(account.email))
            return reply(DEVICE_NOT_REGISTERED, "Device not registered", null);
        switch (endpoint) {
            case "5003": return contacts(dashcam);
            case "5004": return setContacts(dashcam, in);
            case "5201":
                if (text(in, "DeviceName").isEmpty()) return reply(INVALID_PARAMETERS, "DeviceName is empty", null);
                dashcam.name = text(in, "DeviceName");
                return reply(OK, "RenameDevice Successfully", null);
            case "5202":
                state.dashcams.remove(dashcam.did);
                return reply(OK, "DeleteDevice Successfully", null);
            case "5203":
                // The dashcam goes back to its factory state: it stays bound, its contacts go.
                dashcam.email1 = dashcam.email2 = dashcam.email3 = dashcam.emailMessage = "";
                return reply(OK, "FactoryDevice Successfully", null);
        }
        return reply(ERROR, "Unknown endpoint", null);
    }

    private JsonObject register(JsonObject in) throws IOException {
        String email = text(in, "Email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || !email.contains("@") || text(in, "NickName").isEmpty())
            return reply(INVALID_PARAMETERS, "Email and NickName are required", null);
        Account account = state.accounts.get(email);
        if (account != null && account.confirmed) return reply(ACCOUNT_EXISTED, "Account existed", null);
        if (account == null) {
            account = new Account();
            account.email = email;
            account.id = state.nextAccountId++;
            account.created = System.currentTimeMillis();
            account.phoneDid = "PHONE-" + String.format(Locale.ROOT, "%06d", account.id) + "-" + randomLetters(5);
            account.phoneLicense = randomLetters(6);
            state.accounts.put(email, account);
        }
        account.nickName = text(in, "NickName");
        account.mobileType = text(in, "MobileType");
        account.mobileTokenId = text(in, "MobileTokenId");
        sendCode(account, 0);
        return reply(OK, "RegisterResult Successfully", accountDetail(account, newToken(account)));
    }

    private JsonObject login(JsonObject in) throws IOException {
        Account account = state.accounts.get(text(in, "Email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.confirmed) return reply(ACCOUNT_NOT_EXISTED, "Account not existed", null);
        int language = 0;
        try {
            language = Integer.parseInt(text(in, "LanguageCode"));
        } catch (NumberFormatException e) {
            // English
        }
        sendCode(account, language);
        return reply(OK, "AppLogin Successfully", null);
    }

    private JsonObject confirm(JsonObject in) {
        Account account = state.accounts.get(text(in, "Email").trim().toLowerCase(Locale.ROOT));
        if (account == null) return reply(ACCOUNT_NOT_EXISTED, "Account not existed", null);
        if (account.code.isEmpty() || !account.code.equals(text(in, "ValidCode").trim()))
            return reply(VALIDCODE_INVALID, "ValidCode invalid", null);
        account.code = "";
        account.confirmed = true;
        account.mobileType = text(in, "MobileType");
        account.mobileTokenId = text(in, "MobileTokenId");
        return reply(OK, "AppLoginConfirm Successfully", accountDetail(account, newToken(account)));
    }

    private JsonObject checkVersion(JsonObject in) throws IOException {
        Properties version = new Properties();
        File file = new File(dir, "version.properties");
        if (file.isFile()) {
            try (InputStream stream = new FileInputStream(file)) {
                version.load(stream);
            }
        }
        String latest = version.getProperty("latest", "");
        JsonObject detail = new JsonObject();
        detail.addProperty("HasNewVersion", !latest.isEmpty() && compareVersions(latest, text(in, "CurrentVersion")) > 0);
        detail.addProperty("Url", version.getProperty("url", ""));
        return reply(OK, "CheckNewVersion Successfully", detail);
    }

    /** Compares the runs of digits in turn: "1.0.10" > "1.0.9", "1.0.0-54" > "1.0.0-53". */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private JsonObject bind(Account account, JsonObject in) {
        String did = text(in, "DVRDID").trim();
        if (did.isEmpty()) return reply(INVALID_PARAMETERS, "DVRDID is empty", null);
        Dashcam dashcam = state.dashcams.get(did);
        if (dashcam != null && !dashcam.owner.equals(account.email))
            return reply(DID_HAS_BEEN_BINDED, "DID has been binded", null);
        if (dashcam == null) {
            dashcam = new Dashcam();
            dashcam.did = did;
            dashcam.owner = account.email;
            dashcam.bound = System.currentTimeMillis();
            state.dashcams.put(did, dashcam);
        }
        dashcam.name = text(in, "DeviceName").isEmpty() ? did : text(in, "DeviceName");
        JsonObject detail = new JsonObject();
        detail.addProperty("DVRDID", did);
        return reply(OK, "RegisterNewDevice Successfully", detail);
    }

    private JsonObject list(Account account) {
        return reply(OK, "RequestCarDevicesList Successfully", dashcams(account));
    }

    private JsonArray dashcams(Account account) {
        JsonArray list = new JsonArray();
        int sern = 0;
        for (Dashcam dashcam : state.dashcams.values()) {
            if (!dashcam.owner.equals(account.email)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("Sern", String.valueOf(++sern));
            item.addProperty("AccountID", String.valueOf(account.id));
            item.addProperty("ClientDID", dashcam.did);
            item.addProperty("DIDType", "2");
            item.addProperty("TokenId", account.mobileTokenId);
            item.addProperty("APILicense", "");
            item.addProperty("DeviceName", dashcam.name);
            list.add(item);
        }
        return list;
    }

    /** /2003: the clips of a dashcam of the account, as RequestVideoList reads them. */
    private JsonObject clips(Account account, String did) {
        Dashcam dashcam = state.dashcams.get(did);
        if (dashcam == null || !dashcam.owner.equals(account.email))
            return reply(DEVICE_NOT_REGISTERED, "Device not registered", null);
        JsonArray list = new JsonArray();
        File[] files = clipFolder(did).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith(".mp4")) continue;
            String base = file.getName().substring(0, file.getName().length() - 4);
            long time = clipTime(file);
            JsonObject item = new JsonObject();
            item.addProperty("UploadTime_TimeStamp", time);
            item.addProperty("UploadTime", new SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.ROOT).format(new Date(time)));
            item.addProperty("VideoRemk", "");
            item.addProperty("VideoGroupUID", clipUid(did, file.getName()));
            item.addProperty("AccountID", String.valueOf(account.id));
            item.addProperty("PartNo", 1);
            item.addProperty("Filesize", file.length());
            item.addProperty("FileName", file.getName());
            item.addProperty("IsUe", false);
            item.addProperty("VideoThumbnail", "/DVRUpload/" + did + "/" + base + ".jpg");
            item.addProperty("ThumbPath", "/DVRUpload/" + did + "/" + base + ".jpg");
            item.addProperty("VideoFormat", "MP4");
            item.addProperty("IsMerged", true);
            item.addProperty("VideoUID", clipUid(did, file.getName()));
            list.add(item);
        }
        return reply(OK, "RequestVideoList Successfully", list);
    }

    /** /2005: deletes the clips (and their thumbnails) of the account's dashcams named by VideoUIDs. */
    private JsonObject deleteClips(Account account, JsonElement uids) {
        int deleted = 0;
        for (JsonElement uid : uids != null && uids.isJsonArray() ? uids.getAsJsonArray() : new JsonArray()) {
            for (Dashcam dashcam : state.dashcams.values()) {
                File clip = dashcam.owner.equals(account.email) ? clip(dashcam.did, uid.getAsString()) : null;
                if (clip == null) continue;
                new File(clip.getParent(), clip.getName().replaceAll("\\.mp4$", ".jpg")).delete();
                if (clip.delete()) deleted++;
            }
        }
        return deleted == 0 ? reply(INVALID_PARAMETERS, "No such video", null) : reply(OK, "DeleteVideo Successfully", null);
    }

    /** The clip file of a dashcam with that VideoUID, or null. */
    File clip(String did, String uid) {
        File[] files = clipFolder(did).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".mp4") && clipUid(did, file.getName()).equals(uid)) return file;
        }
        return null;
    }

    /** The file of a thumbnail path "/DVRUpload/<DID>/<name>.jpg", or null. */
    File thumbnail(String path) {
        String[] parts = path.substring(path.indexOf("/DVRUpload/") + 11).split("/");
        if (parts.length != 2 || !parts[1].endsWith(".jpg")) return null;
        File file = new File(clipFolder(parts[0]), parts[1]);
        return file.isFile() ? file : null;
    }

    private File clipFolder(String did) {
        // A DID is a folder name, never a path.
        return new File(new File(dir, "clips"), did.replaceAll("[/\\\\]|^\\.+$", "_"));
    }

    /** The time the clip's name starts with (yyyyMMddHHmmss), else its file's time. */
    private static long clipTime(File file) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(file.getName().substring(0, 14)).getTime();
        } catch (Exception e) {
            return file.lastModified();
        }
    }

    /** A stable, URL-safe id of 16 letters for a dashcam's file. */
    private static String clipUid(String did, String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((did + "/" + name).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(Arrays.copyOf(hash, 12));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject contacts(Dashcam dashcam) {
        JsonObject detail = new JsonObject();
        detail.addProperty("Email1", dashcam.email1);
        detail.addProperty("Email2", dashcam.email2);
        detail.addProperty("Email3", dashcam.email3);
        detail.addProperty("EmailMessage", dashcam.emailMessage);
        return reply(OK, "GetEmergencyContact Successfully", detail);
    }

    private JsonObject setContacts(Dashcam dashcam, JsonObject in) {
        if (!text(in, "Email1").contains("@") || text(in, "EmailMessage").isEmpty())
            return reply(INVALID_PARAMETERS, "Email1 and EmailMessage are required", null);
        dashcam.email1 = text(in, "Email1");
        dashcam.email2 = text(in, "Email2");
        dashcam.email3 = text(in, "Email3");
        dashcam.emailMessage = text(in, "EmailMessage");
        return reply(OK, "SetEmergencyContact Successfully", null);
    }

    private JsonObject emergencyMail(Account account) throws IOException {
        int sent = 0;
        for (Dashcam dashcam : state.dashcams.values()) {
            if (!dashcam.owner.equals(account.email)) continue;
            for (String to : new String[]{dashcam.email1, dashcam.email2, dashcam.email3}) {
                if (to.isEmpty()) continue;
                mail(to, "Emergency: " + account.nickName + " (" + account.email + "), dashcam " + dashcam.name,
                        dashcam.emailMessage);
                sent++;
            }
        }
        return sent == 0 ? reply(INVALID_PARAMETERS, "No emergency contact", null)
                : reply(OK, "SendNotification", null);
    }

    private JsonObject accountDetail(Account account, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("CurrentToken", token);
        data.addProperty("CreateTime_TimeStamp", String.valueOf(account.created));
        data.addProperty("Email", account.email);
        data.addProperty("NickName", account.nickName);
        for (String key : new String[]{"Email1", "Email2", "Email3", "EmailMessage", "SMSPhone1", "SMSPhone2",
                "SMSPhone3", "SMSMessage", "EmergencyPhone", "MessageTitle", "MessageContent"})
            data.addProperty(key, account.emergency.containsKey(key) ? account.emergency.get(key) : "");
        JsonObject mobile = new JsonObject();
        mobile.addProperty("ClientDID", account.phoneDid);
        mobile.addProperty("APILicense", account.phoneLicense);
        JsonObject detail = new JsonObject();
        detail.add("AccountData", data);
        detail.add("MobileData", mobile);
        detail.add("DVRData", dashcams(account));
        return detail;
    }

    /** A new login token for the account; its earlier one stops working. */
    private String newToken(Account account) {
        state.tokens.values().remove(account.email);
        String token = randomLetters(32);
        state.tokens.put(token, account.email);
        return token;
    }

    private void sendCode(Account account, int language) throws IOException {
        account.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        String[] subject = {"Your confirmation code", "Votre code de confirmation", "Su código de confirmación"};
        mail(account.email, subject[language >= 0 && language < 3 ? language : 0], "Your confirmation code is " + account.code);
    }

    /** Appends one mail to the outbox: time, To, Subject and body, tab-separated, on one line. */
    private void mail(String to, String subject, String body) throws IOException {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + "\tTo: " + to + "\tSubject: " + subject + "\t" + body.replaceAll("[\\r\\n\\t]+", " ") + "\n";
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "outbox.txt"), true),
                StandardCharsets.UTF_8)) {
            out.write(line);
        }
    }

    private void save() throws IOException {
        File file = new File(dir, "state.json"), temp = new File(dir, "state.json.tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            gson.toJson(state, out);
        }
        if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    private String randomLetters(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static JsonObject reply(int code, String message, JsonElement detail) {
        JsonObject reply = new JsonObject();
        reply.addProperty("StatusCode", code);
        reply.addProperty("StatusMessage", message);
        reply.addProperty("APIVersion", "1.0");
        if (detail == null) reply.addProperty("Detail", "");
        else reply.add("Detail", detail);
        return reply;
    }
}
