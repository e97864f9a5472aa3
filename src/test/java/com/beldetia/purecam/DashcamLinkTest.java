package com.beldetia.purecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldetia.p2p.parse.P2PBaseParseClass;
import com.beldetia.p2p.parse.VideoResolution;
import com.beldetia.p2p.post.DvrPost;
import com.google.gson.Gson;
import com.lin.OnDataReceivedListener;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.thirdpartnet.Network;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the dashcam jobs rest on: the offline answer, the reply heads and their encrypted JSON,
 * the login, and reads that time out or outlive the link.
 */
@RunWith(RobolectricTestRunner.class)
public class DashcamLinkTest {
    /**
     * Channel numbers for PPCS reads and Network.sendCommand: commands go out on CHANNEL_IOCTRL
     * and their replies are read back on CHANNEL_DATA.
     */
    private static final byte CHANNEL_DATA = 1, CHANNEL_IOCTRL = 2;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Replies arrive through the listener while the test thread polls the list sizes, so both
     * lists are copy-on-write; onJsonReceived adds to both in turn, so index i of each list
     * belongs to the same reply.
     */
    private final List<int[]> commands = new CopyOnWriteArrayList<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final OnDataReceivedListener listener = new OnDataReceivedListener() {
        @Override public void onVideoReceived(AVStreamIOHead head, byte[] data, int length) {}
        @Override public void onAudioReceived(AVStreamIOHead head, byte[] data, int length) {}
        @Override public void onThumbReceived(AVStreamIOHead head, byte[] data, int length) {}
        @Override public void onJsonReceived(AVStreamIOHead head, String json) {
            commands.add(new int[]{head.getCommand()});
            replies.add(json);
        }
    };
    /**
     * Set by login and kept in a field so that its own state callback can send the login and the
     * test can stop it.
     */
    private DashcamHost host;
    private Device device;

    @After
    public void release() {
        Network.release();
        if (host != null) host.standIn.stop();
    }

    @Test
    public void commandSentWhileOfflineIsAnsweredAtOnceUnderItsOwnNumber() {
        // This Device is never started and has no state callback, so DvrPost has no link and
        // setResolution must be answered locally.
        DvrPost.setP2PDevice(new Device(DashcamHost.DID, null, listener));

        // setResolution returns true even though its answer is an error, and the listener already
        // holds that answer when the call returns, with no waiting.
        assertTrue(DvrPost.setResolution(0));
        // 1013 is the command number setResolution sent, echoed in the head of the offline answer.
        assertEquals(1013, commands.get(0)[0]);
        P2PBaseParseClass answer = new Gson().fromJson(replies.get(0), P2PBaseParseClass.class);
        assertFalse(answer.isSuccess());
        assertEquals(P2PBaseParseClass.StatusCode.ERROR_OFFLINE, answer.error_code);
    }

    @Test
    public void onlyTheRightPasswordGoesOnlineAndRepliesComeDecryptedUnderTheirCommands() throws Exception {
        host = new DashcamHost(temp.newFolder());
        // The value that the get below must bring back in VideoResolution.video_quality.
        host.dashcam.settings().set("resolution", 2);
        Network.init("key", "", "");

        // With the wrong password, the first state after the login prompt is STATE_ERROR_ACCOUNT,
        // and the login reply at index 0 reports failure.
        assertEquals(Integer.valueOf(Device.STATE_ERROR_ACCOUNT), login("nimda").poll(5, TimeUnit.SECONDS));
        device.stop();
        assertFalse(new Gson().fromJson(replies.get(0), P2PBaseParseClass.class).isSuccess());
        // Cleared so that the second login's replies start again at index 0.
        replies.clear();
        commands.clear();

        assertEquals(Integer.valueOf(Device.STATE_ONLINE), login("admin").poll(5, TimeUnit.SECONDS));
        // A get with a one-space body; it yields two replies, so three in all together with the
        // login ack.
        device.sendCommand(1011, " ".getBytes());
        // Polls for up to five seconds, since the replies come from the link's own thread.
        long end = System.currentTimeMillis() + 5000;
        while (replies.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        device.stop();

        // The login ack, the get's ack under its own number, its value under the server number.
        assertEquals(1001, commands.get(0)[0]);
        assertEquals(1011, commands.get(1)[0]);
        assertEquals(1012, commands.get(2)[0]);
        assertTrue(new Gson().fromJson(replies.get(1), P2PBaseParseClass.class).isSuccess());
        // 2 is the resolution stored on the dashcam above, carried back decrypted in the 1012
        // reply.
        assertEquals(2, new Gson().fromJson(replies.get(2), VideoResolution.class).video_quality);
    }

    @Test
    public void aDeviceMadeForAnotherDashcamLeavesTheFirstOnItsOwn() throws Exception {
        host = new DashcamHost(temp.newFolder());
        Network.init("key", "", "");
        // A second Device for OTHER-DASHCAM is made, and never started, before this one starts;
        // the first Device must still reach STATE_ONLINE.
        BlockingQueue<Integer> states = login("admin", "OTHER-DASHCAM");
        assertEquals(Integer.valueOf(Device.STATE_ONLINE), states.poll(5, TimeUnit.SECONDS));
        device.stop();
    }

    @Test
    public void readTimesOutWithThePartThatCameTheReReadGetsTheRestAndADisconnectEndsReadsAtOnce() throws Exception {
        host = new DashcamHost(temp.newFolder());
        Network.init("key", "", "");
        Network network = new Network();
        assertEquals(PPCS_APIs.ERROR_PPCS_DEVICE_NOT_ONLINE, network.connectDev("NOT-THERE"));
        int session = network.connectDev(DashcamHost.DID);
        assertTrue(session >= 0);

        byte[] login = "{\"username\":\"admin\",\"pwd\":\"admin\"}".getBytes(StandardCharsets.UTF_8);
        // The login is sent raw, without DvrPost, so that its reply can be read piece by piece.
        network.sendCommand(session, CHANNEL_IOCTRL, login, login.length, 1001, 7);
        byte[] buf = new byte[4096];
        // size works both ways: it holds the byte count asked for and, after PPCS_Read, the count
        // delivered.
        int[] size = {AVStreamIOHead.HEAD_SIZE};
        // Reads just the head, so that getDataSize tells how long the login reply's body is.
        assertEquals(0, PPCS_APIs.PPCS_Read(session, CHANNEL_DATA, buf, size, 3000));
        AVStreamIOHead head = new AVStreamIOHead();
        head.setData(buf);
        assertEquals(1001, head.getCommand());
        // Asks for ten bytes more than the body holds, so the read waits 300 ms and returns
        // ERROR_PPCS_TIME_OUT; size is left at the body's length, e.g. a 40-byte body asked for as
        // 50 comes back as 40.
        size[0] = head.getDataSize() + 10;
        assertEquals(PPCS_APIs.ERROR_PPCS_TIME_OUT, PPCS_APIs.PPCS_Read(session, CHANNEL_DATA, buf, size, 300));
        assertEquals(head.getDataSize(), size[0]);

        // The timed-out read took the whole login body, so the next bytes belong to the 1011
        // reply; ten of them are enough for getCommand to find 1011.
        network.sendCommand(session, CHANNEL_IOCTRL, " ".getBytes(), 1, 1011, 8);
        size[0] = 10;
        assertEquals(0, PPCS_APIs.PPCS_Read(session, CHANNEL_DATA, buf, size, 3000));
        head.setData(buf);
        assertEquals(1011, head.getCommand());

        host.standIn.stop();
        Thread.sleep(300);
        size[0] = AVStreamIOHead.HEAD_SIZE;
        // Even with a timeout of -1, the read returns at once once the remote side has closed,
        // with size set to 0.
        assertEquals(PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE, PPCS_APIs.PPCS_Read(session, CHANNEL_DATA, buf, size, -1));
        assertEquals(0, size[0]);
    }

    /**
     * Starts device to the stand-in, logging in with password, after making a Device for each of
     * otherDids; the queue gets the states that follow.
     */
    private BlockingQueue<Integer> login(String password, String... otherDids) {
        // An unbounded queue, so adding a state never blocks the link's callback.
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        // The callback reads the field device, which is assigned here before start() below, so
        // sendLogin goes through this Device; STATE_LOGIN itself is never queued.
        device = new Device(DashcamHost.DID, state -> {
            if (state == Device.STATE_LOGIN) DvrPost.sendLogin(device, "admin", password);
            else states.add(state);
        }, listener);
        // These extra Devices are neither kept nor started.
        for (String did : otherDids) new Device(did, null, listener);
        device.start();
        return states;
    }
}
