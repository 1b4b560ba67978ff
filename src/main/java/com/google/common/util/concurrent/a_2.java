package com.google.common.util.concurrent;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Installed as a listener of the input future; run() reads the input's outcome and completes this
 * future with the transformed value or the failure.
 */
abstract class a_2<I, O, F, T> extends AbstractFuture.h<O> implements Runnable {

	/**
	 * The input. Cleared once the transformation has run.
	 */
	com.google.common.util.concurrent.h<? extends I> j;
	/**
	 * The transformation. Cleared once it has run.
	 */
	F k;

	a_2(com.google.common.util.concurrent.h<? extends I> inputFuture, F function) {
		com.google.common.base.m.a(inputFuture);
		this.j = inputFuture;
		com.google.common.base.m.a(function);
		this.k = function;
	}

	/**
	 * Applies a transformation to the given future, producing a future that
	 * completes once the input has completed and the function has run.
	 */
	static <I, O> com.google.common.util.concurrent.h<O> a(com.google.common.util.concurrent.h<I> input,
			com.google.common.base.f<? super I, ? extends O> function) {
		com.google.common.base.m.a(function);
		a_3<I, O> future = new a_3<I, O>(input, function);
		input.a(future, MoreExecutors.a());
		return future;
	}

	abstract T a(F function, I value) throws Exception;

	abstract void b(T result);

	@Override
	public final void run() {
		com.google.common.util.concurrent.h<? extends I> localInputFuture = j;
		F localFunction = k;
		// The non-short-circuit | evaluates all three checks. A null field means run() has already
		// taken them or a() has cleared them, so a second call does nothing.
		if (isCancelled() | localInputFuture == null | localFunction == null) {
			return;
		}
		// Clear the references so that the transformation runs only once.
		j = null;
		k = null;

		I sourceResult;
		try {
			sourceResult = com.google.common.util.concurrent.d.a(localInputFuture);
		} catch (CancellationException e) {
			// The input was cancelled, so cancel this future as well.
			cancel(false);
			return;
		} catch (ExecutionException e) {
			// Set the cause of the exception as this future's exception.
			a(e.getCause());
			return;
		} catch (RuntimeException e) {
			a(e);
			return;
		} catch (Error e) {
			a(e);
			return;
		}

		T transformResult;
		try {
			transformResult = a(localFunction, sourceResult);
		} catch (UndeclaredThrowableException e) {
			a(e.getCause());
			return;
		} catch (Throwable e) {
			a(e);
			return;
		}
		// Reached only when both the input and the function succeeded.
		b(transformResult);
	}

	@Override
	protected final void a() {
		a(j);
		// Clearing both fields also makes a later run() return at its null check.
		j = null;
		k = null;
	}

	private static final class a_3<I, O> extends a_2<I, O, com.google.common.base.f<? super I, ? extends O>, O> {
		a_3(com.google.common.util.concurrent.h<? extends I> inputFuture,
				com.google.common.base.f<? super I, ? extends O> function) {
			super(inputFuture, function);
		}

		@Override
		O a(com.google.common.base.f<? super I, ? extends O> function, I input) {
			return function.apply(input);
		}

		@Override
		void b(O result) {
			a(result);
		}
	}
}
