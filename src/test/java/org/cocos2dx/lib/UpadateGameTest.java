/*
 * Drives the update dialog UpadateGame against a local ApkServer under Robolectric. A click on
 * confirm downloads the package, and the test then checks the dialog's buttons, the
 * finished-download notification and the install intent for the saved file. A second dialog for
 * the same URL checks that a file already on disk is installed at once, and that a tap on its
 * progress button installs again.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import cc.solrelor.downloader.ApkServer;
import cc.solrelor.qinsmoon.coco.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpadateGameTest {

    @Test
    public void confirmDownloadsTheUpdateThenStartsItsInstall() throws Exception {
        ApkServer server = new ApkServer(100000);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UpadateGame dialog = new UpadateGame(game, R.style.UpadateDialog, "text", server.url("/game.apk"));
        dialog.show();
        // Robolectric holds work posted to the main looper until it is idled, so whatever show()
        // queued runs before the content text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("text", ((TextView) dialog.findViewById(R.id.upadategame_content_text)).getText().toString());

        dialog.findViewById(R.id.upadategame_comfirm_btn).performClick();
        TextView progress = dialog.findViewById(R.id.upadategame_upadating_btn);
        String installNow = game.getString(R.string.installNow);
        // The download takes real time, and its updates reach the view only when the main looper
        // is idled. So this polls up to 500 times 20 ms, about 10 seconds, until the button reads
        // the install text; on a timeout the assert below fails with the last text.
        for (int i = 0; i < 500 && !installNow.equals(progress.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(installNow, progress.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.upadategame_comfirm_btn).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upadategame_installfailretry_btn).getVisibility());

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is checked; its contentView is a RemoteViews, inflated
        // against the activity so the text of R.id.tv can be read.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        View shown = notification.contentView.apply(game, null);
        assertEquals(game.getString(R.string.downloadedNotification), ((TextView) shown.findViewById(R.id.tv)).getText().toString());
        assertNotNull(game.getDrawable(notification.icon));

        // Robolectric hands out each started intent once and in order, so the later calls read the
        // second dialog's intents.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's path is the saved file; matching all its bytes with server.data shows the
        // whole package arrived unchanged.
        assertArrayEquals(server.data, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        dialog.dismiss();

        // Opened again once the update is on disk, the dialog installs it without downloading again.
        UpadateGame again = new UpadateGame(game, R.style.UpadateDialog, "text", server.url("/game.apk"));
        again.show();
        again.findViewById(R.id.upadategame_comfirm_btn).performClick();
        // Read without idling the looper, so the click sets the install text directly when the
        // file is already present.
        assertEquals(installNow, ((TextView) again.findViewById(R.id.upadategame_upadating_btn)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        // A tap on its button then installs again; it does not pause a download that is not running.
        again.findViewById(R.id.upadategame_upadating_btn).performClick();
        Intent reinstall = shadowOf(game).getNextStartedActivity();
        assertNotNull(reinstall);
        assertEquals(Intent.ACTION_VIEW, reinstall.getAction());
        // server.ranges still holds one entry, so the reopened dialog fetched nothing more.
        assertEquals(1, server.ranges.size());
        again.dismiss();
        server.stop();
    }
}
