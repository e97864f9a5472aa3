package com.beldetia.purecam;

import static com.beldetia.purecam.AppHost.click;
import static com.beldetia.purecam.AppHost.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetia.api.PureCamPost;
import com.beldetia.storage.PureCamParameter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudServer;

/**
 * Runs the cloud server replacement for a test class on loopback and points the app at it by the
 * JVM's http.proxyHost / http.proxyPort. Accounts and dashcams a test starts from are made through
 * the app's own PureCamPost.
 */
final class CloudHost {
    private static CloudServer server;
    private static File data;
    private static int accounts;
    private static String buildProxyPort;

    private CloudHost() {}

    static void start() throws IOException {
        data = Files.createTempDirectory("cloud").toFile();
        server = CloudServer.start(data, 0, 0);
        buildProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    static void stop() {
        server.stop();
        // Back to the build's setting, a loopback port where nothing answers.
        System.setProperty("http.proxyPort", buildProxyPort);
    }

    /** The server's data folder (cloud clips go under clips/<DID>/). */
    static File data() {
        return data;
    }

    /** The last confirmation code in the outbox mailed to that address. */
    static String code(String email) throws IOException {
        List<String> mails = Files.readAllLines(new File(data, "outbox.txt").toPath(), StandardCharsets.UTF_8);
        Pattern pattern = Pattern.compile("\tTo: " + Pattern.quote(email) + "\t.*code is (\\d+)");
        String code = null;
        for (String mail : mails) {
            Matcher matcher = pattern.matcher(mail);
            if (matcher.find()) code = matcher.group(1);
        }
        if (code == null) throw new AssertionError("no code mailed to " + email);
        return code;
    }

    /** The mail the cloud replacement wrote to that address under that subject, waited for a while. */
    static String waitForMail(String to, String subject) throws IOException {
        File outbox = new File(data, "outbox.txt");
        for (int i = 0; i < 100; i++) {
            for (String mail : Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8)) {
                if (mail.contains("\tTo: " + to + "\tSubject: " + subject)) return mail;
            }
            AppHost.settle(50);
        }
        throw new AssertionError("no mail to " + to + " on " + subject);
    }

    /** Registers and confirms an account; returns its login token. */
    static String account(String email, String nickName) throws IOException {
        PureCamPost.postRegisterNewAccount(email, nickName, "Empty");
        String reply = PureCamPost.postAppLoginConfirm(email, code(email), "Empty");
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("Detail")
                .getAsJsonObject("AccountData").get("CurrentToken").getAsString();
    }

    static String newEmail() {
        return "user" + (++accounts) + "@example.org";
    }

    /** A new account logged in on this phone as the confirm screens leave it; returns its token. */
    static String logIn(Context context, String email, String nickName) throws IOException {
        String token = account(email, nickName);
        PureCamParameter parameter = new PureCamParameter(context);
        parameter.setCurrentToken(token);
        parameter.setUserEmail(email);
        parameter.setUserNickname(nickName);
        return token;
    }

    /** Fills in the start screen's register / log-in form, the terms agreed to. */
    static void fillRegisterForm(MainActivity main, String nickName, String email) {
        ((EditText) main.findViewById(R.id.etNickName)).setText(nickName);
        ((EditText) main.findViewById(R.id.etEmail)).setText(email);
        ((EditText) main.findViewById(R.id.etConfirmEmail)).setText(email);
        if (((CheckBox) main.findViewById(R.id.ckPolicy)).isChecked()) return;
        main.findViewById(R.id.ckPolicy).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.settle(300);
        click(dialog(main, "MyServiceDialog").getView().findViewById(R.id.btnAgreed));
    }

    /** Enters a mailed code on a confirm screen. */
    static void enterCode(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.etCode)).setText(code);
        click(main.findViewById(R.id.btnOk));
    }

    static void bind(String token, String did, String name) {
        String reply = PureCamPost.postRegisterNewDeviceDVR(token, did, name);
        if (!reply.contains("\"StatusCode\":0")) throw new AssertionError(reply);
    }

    /**
     * Writes an account's emergency data (names and values in turn, as /1006 names them) into the
     * server's state.json, which nothing in the app sets, and restarts the server on its ports to read it.
     */
    static void emergencyData(String email, String... namesAndValues) throws IOException {
        int port = server.getPort(), port2 = server.getPort2();
        server.stop();
        File file = new File(data, "state.json");
        JsonObject state = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject emergency = state.getAsJsonObject("accounts").getAsJsonObject(email).getAsJsonObject("emergency");
        for (int i = 0; i < namesAndValues.length; i += 2) emergency.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        server = CloudServer.start(data, port, port2);
    }

    /** The latest app version the server holds. */
    static void latestVersion(String version) throws IOException {
        Files.write(new File(data, "version.properties").toPath(),
                ("latest=" + version + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
