package alertdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorreza.spaceship.R;

import storage.Store;

/**
 * Asks the player to rate the game. Voting is recorded in the store; "Later" only closes the
 * dialog, so it comes back on the next launch.
 */
public class AlertDialogVote extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.vote_title)
				.setMessage(R.string.vote_message)
				.setPositiveButton(R.string.vote_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Store(getActivity()).setUserVote(true);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
						if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
							startActivity(intent);
						}
					}
				})
				.setNegativeButton(R.string.vote_later, null)
				.create();
	}
}
