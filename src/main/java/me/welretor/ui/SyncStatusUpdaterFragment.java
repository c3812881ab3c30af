/*
 * Relays the progress of background work to a listener. A CResultReceiver calls back into this
 * fragment, which maps result codes to the running, error and success methods of an optional
 * callback. The fragment has no view, is retained across configuration changes, and getInstance
 * reuses one found by tag. The receiver link is cut in onDetach and rebuilt in onAttach, so
 * getReceiver returns null while the fragment is detached.
 */
package me.welretor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import me.welretor.cache.service.CResultReceiver;
import me.welretor.util.DDLog;

public class SyncStatusUpdaterFragment extends Fragment implements CResultReceiver.Receiver{

	public static interface OnFinishedCallback {
		public void onRunning();
		public void onSuccess(Bundle resultData);
		public void onError(Bundle resultData);
	}

	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so results are
	 * delivered on that thread.
	 */
	private CResultReceiver mReceiver = new CResultReceiver(new Handler());
	private OnFinishedCallback mCallback;

	public SyncStatusUpdaterFragment() {
		super();
		mReceiver.setReceiver(this);
	}

	/**
	 * A fragment already registered under the tag is returned; otherwise a new one is added
	 * without a container, since it has no view.
	 */
	public static SyncStatusUpdaterFragment getInstance(String tag, FragmentManager fm) {
		SyncStatusUpdaterFragment fragment = (SyncStatusUpdaterFragment)fm.findFragmentByTag(tag);
		if (fragment == null) {
		    fragment = new SyncStatusUpdaterFragment();
		    fm.beginTransaction().add(fragment, tag).commit();
		}
		return fragment;
	}

	public CResultReceiver getReceiver() {
		return mReceiver;
	}

	public void setReceiver(CResultReceiver receiver) {
		this.mReceiver = receiver;
		mReceiver.setReceiver(this);
	}

	public void setCallback(OnFinishedCallback callback) {
		this.mCallback = callback;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	// Retaining keeps the receiver and callback across activity re-creation. If it fails,
        	// the failure is logged and the fragment behaves as an ordinary one.
        	setRetainInstance(true);
        } catch (Exception e) {
        	DDLog.e(getClass().getSimpleName(), "cannot setretaininstance as true", e);
        }
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

        // Codes other than 1, 2 and 3 are ignored, and with no callback set every result is
        // dropped.
        switch (resultCode) {

        	case 1: // running
        		if (mCallback != null) {
        			mCallback.onRunning();
        		}
        		break;

        	case 2: // error
        		if (mCallback != null) {
        			mCallback.onError(resultData);
        		}
        		break;

        	case 3: // finished
        		if (mCallback != null) {
        			mCallback.onSuccess(resultData);
        		}
        		break;
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mReceiver == null) {
			mReceiver = new CResultReceiver(new Handler());
			mReceiver.setReceiver(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mReceiver != null) {
			mReceiver.clearReceiver();
			mReceiver = null;
		}
	}
}
