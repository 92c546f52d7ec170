/*
 * Tests the contact dialog opened from the menus. send() starts Main, types a message and presses
 * the send button. The tests then follow the message into the messages.txt file that the
 * DataServer writes in the data folder, or into the toasts and button states when the message is
 * refused or fails. The last test checks the about dialog and the contact entry of the charts
 * screen's menu.
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cat.olivarra1.livewind.global.ContactarDialog;
import cat.olivarra1.livewind.grafics.GraficsActivity;
import cat.olivarra1.livewind.main.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactTest extends AppTestBase {

	private Dialog contact;

	/**
	 * Keeps the dialog in the contact field, so the tests can later check whether it still shows.
	 */
	private Button send(String message) {
		Main main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_contacte);
		contact = ShadowDialog.getLatestDialog();
		assertTrue(contact instanceof ContactarDialog);
		((EditText) contact.findViewById(R.id.txtDescripcio)).setText(message);
		Button button = (Button) contact.findViewById(R.id.btEnviar);
		button.performClick();
		return button;
	}

	@Test
	public void aMessageIsSentAndTheDialogClosesWithASuccessToast() throws Exception {
		// The device account becomes the sender's address in the stored line, followed by a tab
		// and the message. The & and + in the text arrive unchanged.
		shadowOf(AccountManager.get(App.getContext())).addAccount(new Account("sailor@example.com", "com.example"));
		Button button = send("Salou & Cambrils: ratxes de 30+ nusos");
		// While the message is being sent, the button is disabled and relabelled.
		assertFalse(button.isEnabled());
		assertEquals("Enviant…", button.getText().toString());

		waitFor(() -> !contact.isShowing());
		assertEquals("Missatge enviat", ShadowToast.getTextOfLatestToast());
		assertEquals("sailor@example.com\tSalou & Cambrils: ratxes de 30+ nusos\n",
				new String(Files.readAllBytes(new File(data, "messages.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aMessageOfThreeCharactersIsNotSent() {
		// Three characters are too short: nothing is sent, the button stays enabled and the dialog
		// stays open.
		Button button = send("abc");
		idle();

		assertTrue(button.isEnabled());
		assertTrue(contact.isShowing());
		assertFalse(new File(data, "messages.txt").exists());
	}

	@Test
	public void withNoAnswerTheFailureToastShowsAndTheButtonWorksAgain() {
		server.stop();
		Button button = send("Is anybody there?");

		// After the failure the button is enabled and relabelled again, and the dialog stays open
		// for another try.
		waitFor(() -> button.isEnabled());
		assertEquals("Enviar", button.getText().toString());
		assertEquals("No s'ha pogut enviar el missatge", ShadowToast.getTextOfLatestToast());
		assertTrue(contact.isShowing());
	}

	@Test
	public void theChartsMenuShowsTheAboutAndContactDialogs() {
		// Main is started first because it sets Globals.VERSION, which is the 30 in the about
		// message.
		startMain();
		GraficsActivity charts = start(Robolectric.buildActivity(GraficsActivity.class,
				new Intent(App.getContext(), GraficsActivity.class).putExtra("codi", "cnle"))).get();

		shadowOf(charts).clickMenuItem(R.id.menu_about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("LiveWind", shadowOf(about).getTitle().toString());
		assertEquals("LiveWind v30", shadowOf(about).getMessage().toString());

		shadowOf(charts).clickMenuItem(R.id.menu_contacte);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ContactarDialog);
	}
}
