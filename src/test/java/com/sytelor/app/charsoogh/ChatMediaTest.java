/*
 * Tests chat media end to end: an image picked from the gallery with a caption, the full-screen
 * viewer, a voice note recorded by holding the record button, and the ad owner downloading and
 * playing that note. It also covers camera shots, the 2 MB limit on gallery images, and a download
 * that breaks off. Robolectric shadows stand in for the picker and camera results, the media
 * player, the clock and the microphone, while the stub server and its ChatStore hold the messages.
 * Helpers at the end open chats, answer the picker, pick attach options and reach message rows by
 * adapter position, idling the main looper first so posted work has run before a view is read.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.FullScreenImageActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.PlaybackManager;
import com.sytelor.app.charsoogh.utils.AttachOptionsBottomSheet;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.ChatStore;
import stubserver.StubServer;

public class ChatMediaTest extends AppTest {
    /**
     * These bytes go into the recorder's file in place of sound, and the owner's download must
     * give back the same bytes.
     */
    static final byte[] VOICE = "a recorded voice note".getBytes();

    @Test
    public void sendsAnImageAndAVoiceNoteThatTheOwnerOpensAndPlays() throws Exception {
        signUp("09350000004");
        MainActivity main = startApp();
        ActivityChat chat = openAdChat(main);

        // A 3000-byte image stays well under the size limit, so the caption dialog opens.
        pickImage(chat, Uri.fromFile(file("home.jpg", 3000)));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_et_message_input)).setText("عکس خانه");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_iv_send).performClick();
        // Position 0 is the newest message, and it counts as sent once its row shows the just-now
        // time label.
        waitFor("the image", () -> ChatTest.row(chat, 0).contains("لحظاتی پیش"));
        holder(chat, 0).findViewById(R.id.image_view_message).performClick();
        FullScreenImageActivity full = follow(chat, FullScreenImageActivity.class);
        // A tap on the full-screen photo closes its activity.
        full.findViewById(R.id.photoView).performClick();
        assertTrue(full.isFinishing());

        // The record permission is granted first, so a press on the record button starts
        // recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = chat.findViewById(R.id.cha_record_button);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The recorder writes no sound here: the test stands in for the microphone.
        File recorded = newestVoice(chat);
        Files.write(recorded.toPath(), VOICE);
        // The shadow clock moves two seconds between press and release, so the finger lifts two
        // seconds into the note.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("the voice note", () -> ChatTest.row(chat, 0).contains("لحظاتی پیش"));
        assertEquals(View.VISIBLE, holder(chat, 0).findViewById(R.id.ll_view_voice).getVisibility());

        // The ad's owner opens the chat from the chat list.
        Session.getInstance(main).setLogin("1");
        ((View) main.findViewById(R.id.ic_icon4).getParent()).performClick();
        // The owner's chat list names the buyer by phone number.
        waitFor("the owner's chat list", () -> texts(main.getWindow().getDecorView()).contains("09350000004"));
        clickText(main.getWindow().getDecorView(), "09350000004");
        ActivityChat owner = follow(main, ActivityChat.class);
        waitFor("the owner's messages", () -> owner.adapter != null);
        // The owner's chat holds three items, newest first: the voice note at 0 and the captioned
        // image at 1.
        assertEquals(3, owner.adapter.getItemCount());
        assertEquals(2, owner.adapter.getItemViewType(0));
        assertEquals("عکس خانه", ChatTest.row(owner, 1).get(0));
        assertEquals(View.VISIBLE, holder(owner, 1).findViewById(R.id.image_view_message).getVisibility());

        // The server's newest message in this chat holds the voice note as audio/aac.
        JSONObject media = ChatTest.messages("1", owner.chatId).getJSONObject(0).getJSONObject("media");
        assertEquals("audio/aac", media.getString("media_type"));
        String url = media.getString("media_url");
        // The downloaded file is looked for in the app's files dir under the last path segment of
        // the media URL.
        File voice = new File(owner.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
        // ShadowMediaPlayer needs info for this data source, here a 3000 ms duration and no
        // preparation delay, before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = holder(owner, 0).findViewById(R.id.image_play_audio);
        // Before the download the button shows the download icon, and the first tap fetches the
        // file and switches to the play icon.
        assertEquals(R.drawable.download_ic, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        waitFor("the download", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.baseline_play_arrow_24);
        assertArrayEquals(VOICE, Files.readAllBytes(voice.toPath()));
        // A first play that cannot open the file leaves the next tap to set the player up again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voice.getAbsolutePath()), new IOException("busy"));
        play.performClick();
        assertFalse(PlaybackManager.getInstance().isPlaying(voice.getAbsolutePath()));
        // Resetting the static state drops the queued exception and the media info, so the info is
        // added once more.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        // The next tap plays and shows the pause icon, and a further tap stops playback and brings
        // back the play icon.
        assertTrue(PlaybackManager.getInstance().isPlaying(voice.getAbsolutePath()));
        assertEquals(R.drawable.pause_ic, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(PlaybackManager.getInstance().isPlaying(voice.getAbsolutePath()));
        assertEquals(R.drawable.baseline_play_arrow_24, shadowOf(play.getDrawable()).getCreatedFromResId());
        // PlaybackManager comes from getInstance and outlives this test, so it is stopped here.
        PlaybackManager.getInstance().stop();
    }

    @Test
    public void sendsCameraShotsAndRefusesGalleryImagesOverTwoMegabytes() throws Exception {
        signUp("09350000004");
        ActivityChat chat = ChatTest.openChat(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera intent has to resolve to some activity, so a made-up camera is registered for
        // ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        attach(chat, R.id.camera_card);
        // The result carries a 40×30 bitmap under the data extra, the thumbnail form of a camera
        // result.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shot);
        // Idling the main looper runs the handling of the result, which opens the caption dialog
        // used next.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_iv_send).performClick();
        waitFor("the camera shot", () -> ChatTest.row(chat, 0).contains("لحظاتی پیش"));
        // The camera shot is sent as image/jpeg.
        assertEquals("image/jpeg", ChatTest.messages("1", chat.chatId).getJSONObject(0).getJSONObject("media").getString("media_type"));

        // 2 × 1024 × 1024 + 500 × 1024 = 2,609,152 bytes, over the 2,097,152-byte limit, so a
        // toast refuses the image.
        pickImage(chat, Uri.fromFile(file("big.jpg", 2 * 1024 * 1024 + 500 * 1024)));
        assertEquals(chat.getString(R.string.image_size_is_larger_than_2_MB_please_choose_a_smaller_image), ShadowToast.getTextOfLatestToast());
        // The latest dialog has no send button, so no caption dialog opened after the pick.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_iv_send));
        // A picked stream that arrives in parts is measured whole.
        Uri piped = Uri.parse("content://media/picked/1");
        // The parts are 1,048,576 and 1,572,864 bytes, each under the limit but 2,621,440
        // together, so a size read from the first part alone would let the image through.
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(piped, () -> new SequenceInputStream(
                new ByteArrayInputStream(new byte[1024 * 1024]), new ByteArrayInputStream(new byte[1536 * 1024])));
        pickImage(chat, piped);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_iv_send));
    }

    @Test
    public void aDownloadCutShortLeavesNoVoiceFile() throws Exception {
        String me = signUp("09350000004");
        // The buyer writes first. ChatStore then gets a reply from user 1 in chat 1 with VOICE
        // attached as a file named v.aac.
        ChatTest.handle("createNewMessage", "user_id", me, "post_id", "1", "message_content", "سلام");
        Map<String, String> fields = new HashMap<>();
        fields.put("user_id", "1");
        fields.put("chat_id", "1");
        ChatStore.handle("createNewMessage", fields, Collections.singletonMap("file", VOICE), Collections.singletonMap("file", "v.aac"));
        ActivityChat chat = ChatTest.openChat(1);
        String url = ChatTest.messages(me, 1).getJSONObject(0).getJSONObject("media").getString("media_url");
        File voice = new File(chat.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));

        // The server's connection breaks after the first bytes of the voice note.
        StubServer.stop();
        // A bare socket server takes the freed port with a backlog of one and serves a single
        // connection from its own thread.
        try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getByName("localhost"))) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The chunk header 5 announces the five bytes a rec, the start of VOICE. No
                    // closing zero-length chunk follows, so closing the socket ends the body
                    // early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\na rec\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            holder(chat, 0).findViewById(R.id.image_play_audio).performClick();
            // The wait ends when the download error toast appears.
            waitFor("the failed download", () -> chat.getString(R.string.error_downloading_file).equals(ShadowToast.getTextOfLatestToast()));
        }
        // The partial download must not be left behind as the voice file.
        assertFalse(voice.exists());
    }

    /** From the home list: the ad, its chat button, the chat with the ad's owner. */
    static ActivityChat openAdChat(MainActivity main) {
        clickText(main.getWindow().getDecorView(), ChatTest.AD);
        ActivitySingleAdvertise ad = follow(main, ActivitySingleAdvertise.class);
        View chatButton = ad.findViewById(R.id.chat_card);
        // The chat button gets its click listener only once the ad has loaded, so the listener's
        // presence marks the ad as ready.
        waitFor("the ad", chatButton::hasOnClickListeners);
        chatButton.performClick();
        ActivityChat chat = follow(ad, ActivityChat.class);
        // A non-null adapter marks the chat's messages as loaded.
        waitFor("the chat", () -> chat.adapter != null);
        return chat;
    }

    /** The attach icon, the gallery choice, and the picker answering with the image. */
    static void pickImage(ActivityChat chat, Uri image) {
        attach(chat, R.id.gallery_card);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker is answered with the image's URI as the result data, and idling runs its
        // handling.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void attach(ActivityChat chat, int choice) {
        chat.findViewById(R.id.cha_iv_attach).performClick();
        // Idling lets the attach sheet show, so it can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AttachOptionsBottomSheet sheet = (AttachOptionsBottomSheet) chat.getSupportFragmentManager().findFragmentByTag("AttachOptionsBottomSheet");
        sheet.getView().findViewById(choice).performClick();
    }

    static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the size matters for these checks, and the file's bytes are all zero.
            out.write(new byte[size]);
        }
        return file;
    }

    static File newestVoice(ActivityChat chat) {
        File newest = null;
        for (File f : chat.getFilesDir().listFiles()) {
            // The newest .aac file by modified time wins, and with >= a file listed later wins a
            // tie. The result is null when there is none.
            if (f.getName().endsWith(".aac") && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        }
        return newest;
    }

    static View holder(ActivityChat chat, int position) {
        // Idling first lets the list lay out its rows. The position must be laid out, or
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return chat.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.cha_rv_message_list).findViewHolderForAdapterPosition(position).itemView;
    }
}
