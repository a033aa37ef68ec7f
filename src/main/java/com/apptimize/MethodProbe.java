/*
 * Installs MethodInvoker hooks through MethodHooks on two methods, found by reflection: one
 * declared on Throwable and one public on Thread. The Thread method name and both warning texts
 * come from a three-entry string table. The static initializer fills that table, and the JVM runs
 * it before probe can execute.
 */
package com.apptimize;

public class MethodProbe {

	static final String tag;
	private static final String[] strings;

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[3];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int step = -1;
		// Each outer pass decodes one literal with a per-character XOR whose key cycles every five
		// positions. It stores the result in the next slot (0, 1, then 2) and loads the next
		// literal. Only the last pass publishes the array and sets tag.
		outer:
		while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length == 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				if (mode == 0) {
					char[] work = buffer;
					int cursor = position;
					while (true) {
						char c = work[cursor];
						int key;
						switch (position % 5) {
							case 0:
								key = 30;
								break;
							case 1:
								key = 67;
								break;
							case 2:
								key = 44;
								break;
							case 3:
								key = 38;
								break;
							default:
								key = 109;
								break;
						}
						work[cursor] = (char) (c ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						cursor = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[slot] = value;
							target = decoded;
							slot = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[slot] = value;
							strings = decoded;
							tag = MethodProbe.class.getSimpleName();
							break outer;
						default:
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				mode = 0;
			}
		}
	}

	/**
	 * Installs hooks on a Throwable method and on a Thread method.
	 */
	public static void probe() {
		try {
			MethodHooks.install(Throwable.class.getDeclaredMethod(MethodHooks.lookupKey), new MethodInvoker());
		} catch (final NoSuchMethodException ex) {
			DebugLogger.logWarning(tag, strings[0]);
		}
		// Runs even if the first lookup failed, since each hook has its own try block.
		try {
			MethodHooks.install(Thread.class.getMethod(strings[1]), new MethodInvoker());
		} catch (final NoSuchMethodException ex) {
			DebugLogger.logWarning(tag, strings[2]);
		}
	}

}
