package com.tortelix.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Swaps a jar that a program is running from. StartProgram starts it in its own JVM and exits,
 * so the swap waits until the jar can be replaced.
 */
public class FileUtils {

	/**
	 * With a one-second pause after each failure but the last, 30 tries wait about 29 seconds for
	 * the exiting JVM to release the jar.
	 */
	private static final int Tries = 30;

	/**
	 * FileUtils current backup new target: copies current to backup, then puts new in the
	 * place of target (the current jar again) and removes new.
	 */
	public static void main(String[] args) {
		if (args.length != 4) {
			System.err.println("usage: FileUtils current backup new target");
			System.exit(-1);
		}
		File current = new File(args[0]);
		File backup = new File(args[1]);
		File newFile = new File(args[2]);
		File target = new File(args[3]);
		// This stays -1 until a pass completes. It becomes the exit status, so 0 means the move
		// happened.
		int result = -1;
		for (int i = 0; i < Tries && result != 0; i++) {
			try {
				if (current.exists()) {
					// The copy is repeated on every retry, because a failed move leaves the loop
					// to start again from the copy.
					Files.copy(current.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(newFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				result = 0;
			} catch (IOException e) {
				// the exiting program may still hold the jar
				if (i == Tries - 1) {
					e.printStackTrace();
				} else {
					sleep(1000);
				}
			}
		}
		System.exit(result);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// go on
		}
	}
}
