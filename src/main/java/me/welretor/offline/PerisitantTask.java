/*
 * Contract for a task store: count items, add one, read the head, remove a given item.
 */
package me.welretor.offline;

public interface PerisitantTask<T> {
	int size();

	void add(T pendingAction);

	T peek();

	void remove(T pendingAction);
}
