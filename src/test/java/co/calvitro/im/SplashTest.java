package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import co.calvitro.im.database.ChatsDb;
import co.calvitro.im.database.PrefManager;
import co.calvitro.im.extras.Utils;
import co.calvitro.im.objects.ChatUser;
import co.calvitro.im.services.ChatClientService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Logged in: the update pass, then the service and the chat screen; the launcher icon question
 * from Splash when the hiding app is installed.
 */
public class SplashTest extends AppTest {

	@Test
	public void loggedInUpdatesThenStartsServiceAndChat() throws Exception {
		String me = Host.savedLogin();
		ChatsDb db = ChatsDb.getInstance(Host.app());
		ChatUser room = new ChatUser("lobby@conference.chat.example");
		room.setMucRole(ChatUser.MultiUserChatRole._can_moderate);
		db.addUser(room);
		String friend = Host.newName("friend");
		db.addUser(new ChatUser(Utils.fromUsernameToJid(friend)));

		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.waitFor("the update pass", () -> splash.isFinishing());
		assertEquals("Update complete", ShadowToast.getTextOfLatestToast());
		assertFalse(PrefManager.getInstance(Host.app()).updateRequired());
		// The room's role comes from the backend (the lobby lets anyone post); the contact is posted to it.
		assertEquals(ChatUser.MultiUserChatRole._can_post, db.getChatUsers().get(0).muc_role);
		File roster = Host.backendFile("roster/" + me + ".txt");
		assertEquals(friend, Files.readAllLines(roster.toPath()).get(0));

		assertEquals(ChatClientService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hidingAppInstalledAsksToRemoveTheIcon() throws Exception {
		PackageInfo hider = new PackageInfo();
		hider.packageName = "com.dalsanex.hideitpro";
		shadowOf(Host.app().getPackageManager()).installPackage(hider);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.waitFor("the splash screen", () -> splash.isFinishing());
		Host.next(RemoveOrKeepLaunchIconActivity.class).findViewById(R.id.remove_icon).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Host.app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Host.app(), "co.calvitro.im.Launcher")));
		assertTrue(Host.next(LoginOrRegisterActivity.class) != null);
	}
}
