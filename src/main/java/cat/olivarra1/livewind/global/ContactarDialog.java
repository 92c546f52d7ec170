/*
 * A dialog that lets the user send a free-text contact request, together with an email address
 * taken from the device accounts. onCreate builds the view, picks the email and wires the send
 * button. send posts the URL-encoded form on a background thread and reports back through a
 * Handler on the UI thread. The message's arg1 chooses between showSuccess and showFail. The
 * button stays disabled while a request is in flight and is turned back on only after a failure.
 */
package cat.olivarra1.livewind.global;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cat.olivarra1.livewind.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Dialog que permite pedir contacto con nosotros.
 * 
 * */
public class ContactarDialog extends Dialog {
	private Button btEnviar;
	private EditText txtDescripcio;
	private Handler handler;
	private String email;

	public ContactarDialog(Context context) {
		super(context);
	}
	
	public ContactarDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public ContactarDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getContext().getString(R.string.contactar_str));
		setContentView(R.layout.contactar_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The width fills the screen and the height follows the content; the attributes are set
		// back on the window so the change takes effect.
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		setCancelable(true);
		
		//Rescatar controles
		txtDescripcio = (EditText) findViewById(R.id.txtDescripcio);
		btEnviar = (Button) findViewById(R.id.btEnviar);
		// This handler is created on the UI thread in onCreate, so handleMessage runs there and
		// may touch views; arg1 of 1 means success, 0 means failure, and other values are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 0) showFail();
				else if (msg.arg1 == 1) showSuccess();
			}
		};
		
		//obtener email por defecto
		email = "";
		// The first account name that matches the email pattern wins, in the order getAccounts
		// returns them; if none matches, the email stays empty.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager manager = AccountManager.get(getContext());
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
		     if (emailPattern.matcher(account.name).matches()) {
		    	 email = account.name;
		         break;
		     }
		}
		
		//listeners
		btEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	/**
	 * Envia la petición
	 */
	private void send() {
		String descripcio = txtDescripcio.getText().toString();
		// The text needs at least 4 characters; shorter text is ignored with no message.
		if (descripcio.length() > 3) {
			// Disabling the button blocks a second request while one is still running; showFail
			// turns it back on.
			btEnviar.setEnabled(false);
			btEnviar.setText(getContext().getString(R.string.enviant));
			final String data;
			try {
				// Both values are URL-encoded so that characters such as & or = in the text can't
				// split the form fields.
				data = "email=" + URLEncoder.encode(email, "UTF-8") + "&descripcio=" + URLEncoder.encode(descripcio, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported on Java platforms, so this branch isn't expected to
				// run.
				throw new RuntimeException(e);
			}
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = Globals.sendPost("http://data.stations.example/mobile/solicitar.php?android=true", data);
					Message msg = new Message();
					// Only the exact reply "1" counts as success; a null, an error or any other
					// reply is a failure.
					if (result != null && result.equals("1"))
						msg.arg1 = 1; // exitoso
					else
						msg.arg1 = 0; // error
					handler.sendMessage(msg);
				}
			});
			t.start();
		}
	}
	
	/**
	 * Avisa que se ha enviado correctamente el mensaje
	 */
	private void showSuccess() {
		Toast.makeText(getContext(), getContext().getString(R.string.soliOK),Toast.LENGTH_LONG).show();
		// The dialog closes only on success; on failure the text stays so it can be sent again.
		dismiss();
	}
	
	/**
	 * Avisa que no se ha mandado la solicitud
	 */
	private void showFail() {
		btEnviar.setEnabled(true);
		btEnviar.setText(getContext().getString(R.string.enviar));
		Toast.makeText(getContext(), getContext().getString(R.string.soliErr),Toast.LENGTH_LONG).show();
	}
}
