/*
 * Decodes File models by wrapping each one in a FileFetcher and reports every model as handled;
 * both methods cast the model to File.
 */
package fileloader;

import java.io.File;

import load.LoadOptions;
import load.ModelDecoder;

import resource.DecodedResource;

public class FileModelLoaderFactory implements ModelDecoder {
	@Override
	public DecodedResource decode(Object model, int width, int height, LoadOptions options) {
		File file = (File) model;
		return new FileFetcher(file);
	}

	@Override
	public boolean handles(Object model, LoadOptions options) {
		File file = (File) model;
		return true;
	}

}
