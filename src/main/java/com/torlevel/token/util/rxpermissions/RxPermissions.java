/*
 * Asks for Android runtime permissions and reports the outcome as an Observable that gives one
 * boolean. When every permission is already held, the answer comes at once. Otherwise a headless
 * fragment is found under a fixed tag or added, given a fresh subject, and used to start the
 * system dialog. Its result callback emits a single value and completes that subject.
 */
package com.torlevel.token.util.rxpermissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * 运行时权限申请：request()给出一个Observable，权限全部授予时发出true，否则发出false。
 * The answer of the permission dialog reaches a headless fragment added to the activity.
 */
public class RxPermissions {

	private static final String FRAGMENT_TAG = "RxPermissions";
	private static final int REQUEST_CODE = 42;

	private final FragmentActivity activity;

	public RxPermissions(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Emits true at once when every permission is already granted; otherwise asks the user and
	 * emits the answer.
	 */
	public Observable<Boolean> request(final String... permissions) {
		if (isGranted(permissions)) {
			return Observable.just(true);
		}
		FragmentManager manager = activity.getSupportFragmentManager();
		PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new PermissionsFragment();
			// commitNow attaches the fragment synchronously, because requestPermissions on a
			// fragment needs it attached to the activity first.
			manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
		}
		PublishSubject<Boolean> subject = PublishSubject.create();
		// The subject is set before the dialog starts, so the result callback has something to
		// answer.
		fragment.subject = subject;
		fragment.requestPermissions(permissions, REQUEST_CODE);
		return subject;
	}

	private boolean isGranted(String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static class PermissionsFragment extends Fragment {

		PublishSubject<Boolean> subject;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			if (requestCode != REQUEST_CODE || subject == null) {
				return;
			}
			// An empty result array counts as refused; the system gives one when the request is
			// interrupted. Otherwise a single denied permission makes the whole answer false.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			// The field is cleared before emitting, so a repeated callback for the same request
			// finds null and returns early.
			PublishSubject<Boolean> answered = subject;
			subject = null;
			answered.onNext(granted);
			answered.onComplete();
		}
	}
}
