/*
 * Imitates the system's projection token: callbacks from start or registerCallback are each told
 * once on the first stop, after which isValid answers false; it reports video only.
 */
package device;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;
import android.app.ActivityOptions.LaunchCookie;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the system's screen projection: the grant that the consent screen hands back in
 * its result intent. Stopping it, from the app or as the user would, tells each callback once.
 */
public class ProjectionGrant extends IMediaProjection.Stub {
	private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<IMediaProjectionCallback>();
	private volatile boolean stopped;
	private LaunchCookie launchCookie;
	private int taskId = -1;

	/** The consent screen's result data, holding this grant. */
	public Intent resultIntent() {
		return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
	}

	@Override
	public void start(IMediaProjectionCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void stop() throws RemoteException {
		if (stopped) {
			return;
		}
		stopped = true;
		for (IMediaProjectionCallback callback : callbacks) {
			callback.onStop();
		}
	}

	@Override
	public boolean canProjectAudio() {
		return false;
	}

	@Override
	public boolean canProjectVideo() {
		return true;
	}

	@Override
	public boolean canProjectSecureVideo() {
		return false;
	}

	@Override
	public int applyVirtualDisplayFlags(int flags) {
		return flags;
	}

	@Override
	public void registerCallback(IMediaProjectionCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public LaunchCookie getLaunchCookie() {
		return launchCookie;
	}

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public void setLaunchCookie(LaunchCookie launchCookie) {
		this.launchCookie = launchCookie;
	}

	@Override
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	@Override
	public boolean isValid() {
		return !stopped;
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId) {
	}
}
