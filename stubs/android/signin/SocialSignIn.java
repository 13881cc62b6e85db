/*
 * STAND-IN for the Facebook and Google+ sign-in services (their account pickers and login
 * dialogs). A sign-in service is not rebuilt here: this asks for the account's name and e-mail
 * in a small dialog and hands back an identity, as the provider would after its own picker.
 */
package signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class SocialSignIn {

	/** The account the provider hands back. */
	public static class Identity {
		public final String socialId, name, email, photoUrl;

		Identity(String socialId, String name, String email, String photoUrl) {
			this.socialId = socialId;
			this.name = name;
			this.email = email;
			this.photoUrl = photoUrl;
		}
	}

	public interface Listener {
		/** Called on the UI thread once the user has picked an account; never on cancel. */
		void onSignedIn(Identity identity);
	}

	/**
	 * Shows the provider's account picker. The social id is stable for a provider and e-mail.
	 * photoUrlFormat is the provider's picture address with %s for the social id ("" when the
	 * provider gives none).
	 */
	public static void signIn(Activity activity, final String provider, final String photoUrlFormat,
			final Listener listener) {
		final EditText etName = new EditText(activity);
		etName.setHint("Name");
		final EditText etEmail = new EditText(activity);
		etEmail.setHint("E-mail");
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(etName);
		layout.addView(etEmail);

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("Sign in with " + provider);
		dialog.setView(layout);
		dialog.setNegativeButton("Cancel", null);
		dialog.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = etName.getText().toString().trim();
				String email = etEmail.getText().toString().trim();
				if (name.isEmpty() || email.isEmpty())
					return;
				String socialId = Long.toString(UUID.nameUUIDFromBytes((provider + ":" + email.toLowerCase())
						.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
				listener.onSignedIn(new Identity(socialId, name, email, String.format(photoUrlFormat, socialId)));
			}
		});
		dialog.create().show();
	}
}
