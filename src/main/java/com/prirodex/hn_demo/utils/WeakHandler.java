/*
 * Wraps a Handler bound to the main looper around a weak reference to its owner; subclasses call
 * getOwner on each message and must handle a null result.
 */
package com.prirodex.hn_demo.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main looper that holds its owner weakly, so queued messages do not keep a
 * finished activity alive. getOwner returns null once the owner is gone.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		super(Looper.getMainLooper());
		this.owner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return owner.get();
	}
}
