package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.TestPhone.await;
import static unnamed.TestPhone.field;

import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;

import org.junit.Test;

import com.seven.j2me.client.midlet.AomClient;

import relay.RelayServer;

public class ResetTest
{
	/** Settings' Reset user info, yes: the account and its mail are wiped and the activation screen is back. */
	@Test
	public void resetUserInfoStartsOverUnactivated() throws Exception
	{
		// Its own IMEI and state folder keep this relay apart from the one in RelayTest.
		RelayServer relay = TestPhone.startRelay(Files.createTempDirectory("relay").toFile(), "356938035643825");
		try
		{
			AomClient client = TestPhone.startClient(relay);
			AppContext context = client.getContext();
			Display display = client.getDisplay();
			await("connected", () -> ConnectionState.getInstance().isConnected());
			// Taken before the reset, so the test can check that the reset makes a new one.
			byte[] key = context.getSessionInfo().getNonce();

			SettingsForm form = new SettingsForm(context, display, display.getCurrent());
			form.commandAction((Command) field(form, "resetCommand"), (Item) field(form, "resetUserInfoItem"));
			await("asked", () -> display.getCurrent() instanceof ScrollableTextCanvas);
			form.commandAction((Command) field(form, "yesCommand"), display.getCurrent());
			await("the activation screen", () -> display.getCurrent() instanceof ProvisioningScreen);

			assertFalse(context.getSessionInfo().isActivated());
			assertFalse(java.util.Arrays.equals(key, context.getSessionInfo().getNonce()));
			// A fresh AppContext reads the stored state, so this shows that the reset reached
			// storage as well.
			assertFalse(new AppContext().getSessionInfo().isActivated());
			assertEquals(0, context.getFolderList(0).size());

			// exit from the activation screen ends the MIDlet, its timers and its session
			ProvisioningScreen screen = (ProvisioningScreen) display.getCurrent();
			screen.commandAction((Command) field(screen, "exitCommand"), screen);
			assertFalse(client.running);
			assertEquals(null, field(client, "timer"));
			assertFalse(ConnectionState.getInstance().isConnected());
		}
		finally
		{
			// Stopped even when an assertion fails, so the relay never outlives the test.
			relay.stop();
		}
	}
}
