/*
 * Implements the persistent-task contract for any element type: UserSyncAction here is the class's
 * own type parameter, not a concrete class, so each method accepts whatever type the caller binds.
 */
package me.welretor.offline;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UserSyncPersistentTaskQueue<UserSyncAction> implements PerisitantTask<UserSyncAction>{
	private Map<String, UserSyncAction> mUserSyncPendingActions;
	AtomicInteger pendingTaskCounter = new AtomicInteger();

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void add(UserSyncAction pendingAction) {

	}

	@Override
	public UserSyncAction peek() {
		return null;
	}

	@Override
	public void remove(UserSyncAction pendingAction) {

	}
}
