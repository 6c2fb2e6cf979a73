package br.edu.cynevia.dsc.saferefactor.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	/**
	 * Reads the whole file with its line breaks kept; an unreadable file prints the error and gives
	 * "".
	 */
	public static String leArquivoQuebraLinha(String path) {
		try {
			// Decoded with the platform's default charset.
			return new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
