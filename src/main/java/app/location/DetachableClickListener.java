package app.location;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

/**
 * A dialog click listener that drops the wrapped listener when the dialog's window is detached,
 * so a dialog kept by the framework holds no reference to its activity.
 */
public final class DetachableClickListener implements DialogInterface.OnClickListener {

	private DialogInterface.OnClickListener delegate;

	private DetachableClickListener(DialogInterface.OnClickListener delegate) {
		this.delegate = delegate;
	}

	public static DetachableClickListener wrap(DialogInterface.OnClickListener delegate) {
		return new DetachableClickListener(delegate);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (delegate != null) delegate.onClick(dialog, which);
	}

	/** Call after show(), when the dialog has its window. */
	public void clearOnDetach(Dialog dialog) {
		if (dialog == null || dialog.getWindow() == null) return;
		dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(
				new ViewTreeObserver.OnWindowAttachListener() {
					@Override
					public void onWindowAttached() {
					}

					@Override
					public void onWindowDetached() {
						delegate = null;
					}
				});
	}
}
