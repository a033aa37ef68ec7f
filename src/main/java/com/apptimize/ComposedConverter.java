/*
 * Chains two converters: convert applies before and then after, convertBack undoes after and then
 * before, and the source and target types come from the outer ends of the chain.
 */
package com.apptimize;

import org.json.JSONException;

public class ComposedConverter<R, S, T> implements Converter<R, T> {
	private Converter<S, T> after;

	private Converter<R, S> before;

	private ComposedConverter(Converter<S, T> after, Converter<R, S> before) {
		this.after = after;
		this.before = before;
	}

	/**
	 * Arguments go outer first, so compose(after, before) applies before first.
	 */
	public static <R, S, T> ComposedConverter<R, S, T> compose(Converter<S, T> after, Converter<R, S> before) {
		return new ComposedConverter<R, S, T>(after, before);
	}

	@Override
	public T convert(R from) throws JSONException {
		return after.convert(before.convert(from));
	}

	@Override
	public R convertBack(T from) throws JSONException {
		return before.convertBack(after.convertBack(from));
	}

	@Override
	public Class<R> getSourceType() {
		return before.getSourceType();
	}

	@Override
	public Class<? extends T> getTargetType() {
		return after.getTargetType();
	}
}
